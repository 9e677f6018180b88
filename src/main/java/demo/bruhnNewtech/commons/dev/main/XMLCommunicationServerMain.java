/*
 * Runs a TCP server that saves each XML document received from a client into
 * baseDirectory/incoming and sends every file dropped into baseDirectory/outgoing to all connected
 * clients, then moves the file into baseDirectory/sent. main checks the port and directory
 * arguments, creates the three directories, and starts a daemon thread that polls the outgoing
 * directory. It then accepts connections: each one gets its own daemon thread and an
 * IndexedStreamCommunicationHandler keyed by a running connection number. That handler pairs a
 * file-writing input handler with a writeable output handler. The static COMMUNICATION_HANDLERS
 * map is shared by the accept loop and the polling thread, both of which lock on it, and the
 * poller removes handlers that are no longer connected. If the server socket fails, it is closed
 * and reopened after a pause.
 */
package demo.bruhnNewtech.commons.dev.main;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.lib.InputStreamHandler;
import com.bruhnNewtech.commons.lib.OutputStreamHandler;
import com.bruhnNewtech.commons.lib.SimpleWriteableOutputStreamHandler;
import com.bruhnNewtech.commons.lib.StreamCommunicationHandler;
import com.bruhnNewtech.commons.lib.WriteableOutputStreamHandler;
import com.bruhnNewtech.commons.lib.XMLInputStreamHandler;
import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.commons.util.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Server that saves incoming XML messages to files and sends the files placed in the outgoing
 * directory to all connected clients.
 * 
 */
public final class XMLCommunicationServerMain {
  
  
  // ***************************************************
  // *               Static Attributes                 *
  // ***************************************************
  
  /** RECEIVE_BUFFER_SIZE - specifies how much data the OS should buffer on its side (5MB) **/
  protected static final int RECEIVE_BUFFER_SIZE = 5 * 1024 * 1024;
  
  /** logger **/
  protected static final BNLogger logger = BNLoggerFactory.getLogger(XMLCommunicationServerMain.class);
  /** COMMUNICATION_HANDLERS **/
  protected static final HashMap<Integer, IndexedStreamCommunicationHandler> COMMUNICATION_HANDLERS = new HashMap<>();
  
  /** INCOMING - Default Incoming Directory **/
  private static final String INCOMING = "incoming";
  /** OUTGOING - Default Outgoing Directory **/
  private static final String OUTGOING = "outgoing";
  /** SENT - Default Sent Directory **/
  private static final String SENT = "sent";
  /** OUTGOING_PROCESSOR_SLEEP_INTERVAL **/
  private static final long OUTGOING_PROCESSOR_SLEEP_INTERVAL = 2000;
  /** XPATH_PING_MESSAGE **/
  private static final String XPATH_PING_MESSAGE = "Request[@action='Ping']";
  /** REGEXP_OUTGOING_SLEEP_INDICATOR **/
  private static final String REGEXP_OUTGOING_SLEEP_INDICATOR = ".*s([0-9]{6})\\.[^.]*";

  
  // ***************************************************
  // *           Static Attribute Accessors            *
  // ***************************************************
  
  /** baseDirectory **/
  private static File baseDirectory;
  /** port **/
  private static int port;
  /** inDir **/
  private static File inDir;
  /** outDir **/
  private static File outDir;
  /** sentDir **/
  private static File sentDir;
  
  
  /**
   * @return the directory incoming messages are saved to
   */
  public static File getIncomingDirectory() {
    
    // Set by main before the first connection is accepted; until then it is null.
    return inDir;
  }
  
  
  // ***************************************************
  // *               Nested Classes                    *
  // ***************************************************
  
  private enum CleanMethod {
    
    /**
     * With NONE the file is neither renamed nor excluded by the filter, so it is picked up again
     * on every poll.
     */
    NONE,
    DELETE,
    /**
     * MOVE treats the clean parameter as a target directory path; PREFIX, SUFFIX and EXTENSION
     * rename the file in place, and the filter then skips names that carry the marker.
     */
    MOVE,
    PREFIX,
    SUFFIX,
    EXTENSION,
  }
  
  
  /**
   * Writes each parsed document to a file named <lowercased root tag>_<clientId>_<messageId>.xml
   * in the given directory and skips ping requests. One instance is created per connection, so the
   * message counter runs separately for each client.
   */
  private static class FileOutputXMLInputStreamHandler extends XMLInputStreamHandler {
    
    // ***************************************************
    // *                   Attributes                    *
    // ***************************************************
    
    /** messageId **/
    private long messageId = 1;
    /** clientId **/
    private final int clientId;
    /** directory **/
    private final File directory;
    /** pingXPath **/
    private final String pingXPath;
    
    
    /** Constructor
     * @param clientId 
     * @param directory 
     * @param pingXPath 
     *
     */
    public FileOutputXMLInputStreamHandler(int clientId, File directory, String pingXPath) {
      
      this.clientId = clientId;
      this.directory = directory;
      this.pingXPath = pingXPath;
    }
    
    
    /* (non-Javadoc)
     * @see com.bruhnNewtech.commons.lib.XMLInputStreamHandler#processDocument(org.w3c.dom.Document)
     */
    @Override
    protected void processDocument(Document document) throws IOException {

      StringBuilder messageFilename = new StringBuilder();
      
      // A null document, or one with no root element, is stored under the "nullmessage" prefix
      // instead of a tag name.
      if (document != null && document.getDocumentElement() != null) {
        
        messageFilename.append(document.getDocumentElement().getTagName().toLowerCase());
      } else {
        
        messageFilename.append("nullmessage");
      }
      
      messageFilename.append("_").append(String.valueOf(getClientId()));
      // Example: the first document from client 3 with root <Order> becomes "order_3_2.xml",
      // because the counter starts at 1 and is incremented before use.
      messageFilename.append("_").append(String.valueOf(incrementMessageId())).append(".xml");

      File messageFile = new File(getDirectory(), messageFilename.toString());
      
      if (document != null) {
        
        try {
          
          // The ping check compares the root tag and its action attribute directly; the stored
          // pingXPath string is not consulted here. A ping still consumed a message id above, so
          // it leaves a gap in the numbering.
          boolean isPingElement = false;
          Element rootTag = document.getDocumentElement();
          if ("Request".equals(rootTag.getTagName())) {
            
            if ("Ping".equals(rootTag.getAttribute("action"))) {
              
              isPingElement = true;
            }
          }
          
          if (!isPingElement) {
            
            FileUtil.saveFile(messageFile, document);
          }
          
        } catch (XMLException xmlException) {
          
          // Save failures are printed and not rethrown from this method.
          System.out.println("Unable to save incoming message: " + messageFile.getAbsolutePath() +
              ".  " + xmlException.getMessage());
          xmlException.printStackTrace();
        } catch (IOException ioException) {
          
          System.out.println("Unable to save incoming message: " + messageFile.getAbsolutePath() +
              ".  " + ioException.getMessage());
          ioException.printStackTrace();
        }
      } else {
        
        // Going to just create an empty file at this place...
        FileUtil.saveFile(messageFile, "");
      }
    }


    /**
     * This method will increment the message id and then return the new value.
     * @return
     */
    public long incrementMessageId() {
      
      // Pre-increment, so the first id returned is 2.
      return ++this.messageId;
    }


    /**
     * @return the clientId
     */
    public int getClientId() {
      return clientId;
    }


    /**
     * @return the directory
     */
    public File getDirectory() {
      return directory;
    }
  }
  
  
  /** IndexedStreamCommunicationHandler **/
  private static class IndexedStreamCommunicationHandler extends StreamCommunicationHandler {
    
    /** index **/
    private final int index;
    
    /** Constructor
     * @param index
     * @param inputStreamHandler
     * @param outputStreamHandler
     */
    public IndexedStreamCommunicationHandler(int index, InputStreamHandler inputStreamHandler,
        OutputStreamHandler outputStreamHandler) {
      
      // The index is the connection number, which is also this handler's key in
      // COMMUNICATION_HANDLERS.
      super(inputStreamHandler, outputStreamHandler);
      this.index = index;
    }
    
    
    /**
     * @return the index
     */
    public int getIndex() {
      return index;
    }
  }
  
  
  /**
   * Polls one directory, writes the text of each new file to every connected client, then cleans
   * the file up according to the clean method. It can also pause after a file whose name matches
   * the per-file sleep pattern.
   */
  private static class DirectoryMonitoringRunnable implements Runnable {
    
    private final File directory;
    private final CleanMethod cleanMethod;
    private final String cleanParameter;
    private final long sleepInterval;
    private final FilenameFilter newFileFilter;
    private boolean suspended;
    private String perFileSleepRegexp;
    
    /** Constructor
     * @param directory 
     * @param cleanMethod 
     * @param cleanParameter 
     * @param sleepInterval 
     * @param perFileSleepRegexp 
     *
     */
    public DirectoryMonitoringRunnable(File directory, CleanMethod cleanMethod, String cleanParameter, long sleepInterval,
        String perFileSleepRegexp) {
      
      this.directory = directory;
      this.cleanMethod = cleanMethod;
      this.cleanParameter = cleanParameter;
      this.sleepInterval = sleepInterval;
      this.perFileSleepRegexp = perFileSleepRegexp;
      // The filter keeps files that already carry the rename marker from being sent again. Example
      // with SUFFIX "_done": "a_done.xml" has base name "a_done", which ends with the marker, so
      // it is skipped.
      this.newFileFilter = new FilenameFilter() {
        
        @Override
        public boolean accept(File dir, String name) {
          
          switch (DirectoryMonitoringRunnable.this.getCleanMethod()) {
            
            case NONE:
            case DELETE:
            case MOVE:
              return true;
            case PREFIX:
              return !name.startsWith(DirectoryMonitoringRunnable.this.getCleanParameter());
            case SUFFIX:
              int lastIndexOfDot = name.lastIndexOf('.');
              String nameWithoutExtension = lastIndexOfDot < 0 ? name : name.substring(0, lastIndexOfDot);
              return !nameWithoutExtension.endsWith(DirectoryMonitoringRunnable.this.getCleanParameter());
            case EXTENSION:
              return !name.endsWith(DirectoryMonitoringRunnable.this.getCleanParameter());
            default:
              return true;
          }
        }
      };
    }


    /**
     * @return the directory
     */
    public File getDirectory() {
      return directory;
    }


    /**
     * @return the cleanMethod
     */
    public CleanMethod getCleanMethod() {
      return cleanMethod;
    }


    /**
     * @return the cleanParameter
     */
    public String getCleanParameter() {
      return cleanParameter;
    }


    /**
     * @return the sleepInterval
     */
    public long getSleepInterval() {
      return sleepInterval;
    }


    /**
     * @return the perFileSleepRegexp
     */
    public String getPerFileSleepRegexp() {
      
      return perFileSleepRegexp;
    }
    

    /**
     * @return the newFileFilter
     */
    public FilenameFilter getNewFileFilter() {
      return newFileFilter;
    }


    /**
     * @return the suspended
     */
    public boolean isSuspended() {
      return suspended;
    }
    
    
    @Override
    public void run() {

      while (true) {

        // With no registered clients nothing is read, so files wait in the directory until someone
        // connects.
        if (!this.suspended && XMLCommunicationServerMain.COMMUNICATION_HANDLERS.size() > 0) {
          
          File[] newFileArray = directory.listFiles(getNewFileFilter());
          // Sorting by path sends files in name order within one pass.
          Arrays.sort(newFileArray);
          
          for (File file : newFileArray) {
      
            try {
              
              // Should send the contents of the file to the outputstreams and then move it if appropriate
                // Read XML File into String
                // Loop through all outputStreams and send String to them 
              synchronized (XMLCommunicationServerMain.COMMUNICATION_HANDLERS) {
                
                // The keys are copied into an array first so that removing a handler inside this
                // loop does not disturb the iteration over the map.
                for (int handlerIndex : XMLCommunicationServerMain.COMMUNICATION_HANDLERS.keySet()
                    .toArray(new Integer[XMLCommunicationServerMain.COMMUNICATION_HANDLERS.keySet().size()])) {
                  
                  IndexedStreamCommunicationHandler handler = XMLCommunicationServerMain.COMMUNICATION_HANDLERS.get(handlerIndex);
                  
                  // Only connected handlers with a writeable output handler receive the file.
                  // Disconnected ones are removed from the map here, and this is the only place
                  // entries are removed.
                  if (handler.isConnected()) {
                    
                    if (handler.getOutputStreamHandler() instanceof WriteableOutputStreamHandler) {
                      
                      ((WriteableOutputStreamHandler) handler.getOutputStreamHandler()).write(
                          FileUtil.getFileContentsAsString(file), 1);
                    }
                  } else {
                    
                    COMMUNICATION_HANDLERS.remove(handlerIndex);
                  }
                }
              }
            } catch (IOException ioe) {
              
              // A write failure only prints a message; the cleanup below still runs, so the file
              // is not retried.
              System.out.println("Unable to write file: " + file.getAbsolutePath() + ".  " + ioe.getMessage());
            }
            
            // Cleanup runs once per file after the send attempt, whether or not any client
            // actually received it.
            switch (getCleanMethod()) {
              
              case DELETE:
                file.delete();
                break;
              case MOVE:
                // Any file of the same name already in the target directory is deleted first so
                // the rename can take its place.
                File newFile = new File(getCleanParameter(), file.getName());
                newFile.delete();
                file.renameTo(newFile);
                break;
              case PREFIX:
                // Example: the prefix "done_" turns "msg.xml" into "done_msg.xml" in the same
                // directory.
                String processedFilename = getCleanParameter() + file.getName();
                file.renameTo(new File(getDirectory(), processedFilename));
                break;
              case SUFFIX:
                String incomingFilename = file.getName();
                int lastIndexOfDot = incomingFilename.lastIndexOf('.');
                // The marker goes before the last extension. Example: "msg.xml" with "_sent"
                // becomes "msg_sent.xml", and a name with no dot simply gets the marker appended.
                String nameWithoutExtension = lastIndexOfDot < 0 ? incomingFilename : incomingFilename.substring(0, lastIndexOfDot);
                String extension = lastIndexOfDot < 0 ? "" : incomingFilename.substring(lastIndexOfDot);
                processedFilename = nameWithoutExtension + getCleanParameter() + extension;
                file.renameTo(new File(getDirectory(), processedFilename));
                break;
              case EXTENSION:
                // Example: "msg.xml" with ".done" becomes "msg.xml.done".
                processedFilename = file.getName() + getCleanParameter();
                file.renameTo(new File(getDirectory(), processedFilename));
                break;
              default:
                break;
            }
            
            // Check for a sleep regexp
            Pattern pattern = Pattern.compile(perFileSleepRegexp);
            // The name matched is the one the file had before the rename above. Example with the
            // outgoing pattern: "batch_s002000.xml" captures "002000", and the parsed value 2000
            // is passed to ThreadUtil.sleep, delaying the next file.
            Matcher matcher = pattern.matcher(file.getName());
            
            if (matcher.matches()) {
              
              long sleepTime = Long.parseLong(matcher.group(1));
              System.out.println("Sleeping for " + sleepTime);
              ThreadUtil.sleep(sleepTime);
            }
          }
        }
        
        // The pause between polls runs even when the loop was skipped for lack of clients.
        ThreadUtil.sleep(getSleepInterval());
      }
    }
  }
  
  /** CommunicationHandlerRunnable **/
  private static class CommunicationHandlerRunnable implements Runnable {
    
    /** handler **/
    private final StreamCommunicationHandler handler;
    /** in **/
    private final InputStream in;
    /** out **/
    private final OutputStream out;


    /** Constructor
     * @param handler
     * @param in
     * @param out
     *
     */
    public CommunicationHandlerRunnable(StreamCommunicationHandler handler, InputStream in,
        OutputStream out) {
      
      this.handler = handler;
      this.in = in;
      this.out = out;
    }


    @Override
    public void run() {
      
      // Blocks on this thread for as long as handleCommunication runs for the connection.
      handler.handleCommunication(in, out);
    }
  }
  
  
  // ***************************************************
  // *                   Constructor                   *
  // ***************************************************
  
  /** Constructor **/
  private XMLCommunicationServerMain() {}
  
  
  // ***************************************************
  // *                   Execution                     *
  // ***************************************************
  
  /** main
   * 
   * @param args
   */
  public static void main(String[] args) {
    
    // Exactly two arguments are accepted, the port and the base directory. printUsageAndExit ends
    // the JVM, so execution never continues past a failed check.
    if (args.length != 2) {

      printUsageAndExit();
    }

    try {

      // Stored in the static field so that listen() can read it through getPort().
      port = Integer.parseInt(args[0]);
    } catch (NumberFormatException nfe) {  

      System.out.println("Illegal port: " + args[0]);
      printUsageAndExit();
    }
    
    baseDirectory = new File(args[1]);
    if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
      
      System.out.println("No Such Directory: " + baseDirectory.getAbsolutePath());
      printUsageAndExit();
    }
    
    inDir = new File(baseDirectory, INCOMING);
    outDir = new File(baseDirectory, OUTGOING);
    sentDir = new File(baseDirectory, SENT);
    // The results of mkdir are ignored; the existence checks below accept directories that were
    // already there.
    inDir.mkdir();
    outDir.mkdir();
    sentDir.mkdir();
    
    if (!inDir.exists() || !inDir.isDirectory()) {
      
      System.out.println("Unable to create incoming directory: " + inDir.getAbsolutePath());
      printUsageAndExit();
    }
    if (!outDir.exists() || !outDir.isDirectory()) {
      
      System.out.println("Unable to create outgoing directory: " + outDir.getAbsolutePath());
      printUsageAndExit();
    }
    if (!sentDir.exists() || !sentDir.isDirectory()) {
      
      System.out.println("Unable to create sent directory: " + sentDir.getAbsolutePath());
      printUsageAndExit();
    }
    
    // Start a thread to watch the outgoing directory
    Thread outgoingMessageThread = new Thread(new DirectoryMonitoringRunnable(outDir, CleanMethod.MOVE, sentDir.getAbsolutePath(),
            OUTGOING_PROCESSOR_SLEEP_INTERVAL, REGEXP_OUTGOING_SLEEP_INDICATOR));
    outgoingMessageThread.setName("Outgoing-Message-Processor");
    // As a daemon, the poller does not keep the JVM alive by itself.
    outgoingMessageThread.setDaemon(true);
    outgoingMessageThread.start();
    
    // Connection numbers start at 1 and are never reset, even across server socket restarts. This
    // keeps map keys, thread names and incoming filenames unique per connection.
    int connectionCount = 0;
    while (true) {
    
      ServerSocket serverSocket = null;
      try {
        
        serverSocket = listen();
        if (logger.isInfoEnabled()) {

          logger.info("ServerSocket Established.  Waiting for Connection...");
        }
        
        while (true) {

          Socket socket = serverSocket.accept();
          connectionCount++;
          
          if (logger.isInfoEnabled()) {
            
            logger.info("Received Connection");
          }
          
          BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
          BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
          
          FileOutputXMLInputStreamHandler inHandler = new FileOutputXMLInputStreamHandler(connectionCount, getIncomingDirectory(), XPATH_PING_MESSAGE);
          SimpleWriteableOutputStreamHandler handler = new SimpleWriteableOutputStreamHandler();
          IndexedStreamCommunicationHandler indexedHandler = new IndexedStreamCommunicationHandler(connectionCount, inHandler, handler);
          
          Thread requestHandlerThread = new Thread(new CommunicationHandlerRunnable(indexedHandler, in, out));
          requestHandlerThread.setName("CommunicationHandler-" + connectionCount);
          requestHandlerThread.setDaemon(true);
          requestHandlerThread.start();
          
          // Registration happens after the handler thread has started, and under the same lock the
          // poller uses while iterating.
          synchronized (COMMUNICATION_HANDLERS) {
            
            COMMUNICATION_HANDLERS.put(connectionCount, indexedHandler);
          }
        }
      } catch (Throwable t) {

        // Any failure, including one from accept, ends this socket. Handlers already running keep
        // their threads and map entries.
        if (logger.isWarnEnabled()) {

          logger.warn("Unexpected Exception.  Shutting Down ServerSocket.", t);
        }
      } finally {

        SocketUtil.closeServerSocket(serverSocket);
        // After closing, the server waits before the outer loop calls listen() again.
        ThreadUtil.sleep(5000);
      }
    }
  }
  
  
  
  // ***************************************************
  // *                   Private Methods               *
  // ***************************************************
  
  /**  This method will attempt to start a server socket at the port specified on
   * the command line.  It will only return when it has successfully received a
   * valid server socket.  So, it will "block" as long as necessary to make sure
   * that the server can successfully start.
   */
  private static ServerSocket listen() {
    
    // Retries every 15000 until a socket binds, so it does not return while the port is
    // unavailable.
    ServerSocket serverSocket = null;
    
    while (true) {

      try {

        serverSocket = new ServerSocket();
        // The receive buffer size is set before bind, because that is required for it to apply to
        // accepted sockets when the buffer is larger than 64K.
        serverSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        // An address built from the port alone binds to all local interfaces.
        InetSocketAddress serverPort = new InetSocketAddress(getPort());
        serverSocket.bind(serverPort);

        return serverSocket;
      } catch (Throwable t) {

        if (logger.isInfoEnabled()) {
          logger.info("Unable create ServerSocket.  Sleeping for 15 seconds than trying again.");
        }

        SocketUtil.closeServerSocket(serverSocket);

        ThreadUtil.sleep(15000);
      }
    }
  }
  
  
  private static void printUsageAndExit() {

    System.out.println("Usage: XMLCommunicationServerMain port baseDirectory");
    // Exits with status -1, so nothing after a usage error runs.
    System.exit(-1);
  }
  
  
  private static int getPort() {
    
    return port;
  }
}
