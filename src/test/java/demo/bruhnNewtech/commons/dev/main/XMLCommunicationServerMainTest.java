/*
 * Runs XMLCommunicationServerMain on a free port with a temporary base directory. Messages sent by
 * a client are expected as files under incoming, and a file placed in outgoing is expected to
 * reach every connected client and then move to sent. A second test runs the class in a child JVM
 * with a missing directory and checks the usage text and the exit code. The static
 * COMMUNICATION_HANDLERS list outlives the test, so it is cleared at the end.
 */
package demo.bruhnNewtech.commons.dev.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLCommunicationServerMainTest {

  /** temp **/
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();


  @Test
  public void savesIncomingMessagesAndSendsOutgoingFilesToAllClients() throws Exception {

    File base = temp.getRoot();
    int port;
    // Binding port 0 lets the system pick a free port, and closing the probe releases it for the
    // server.
    try (ServerSocket probe = new ServerSocket(0)) {

      port = probe.getLocalPort();
    }
    Thread server = new Thread(() -> XMLCommunicationServerMain.main(new String[] {String.valueOf(port), base.getPath()}));
    // The test never stops the server, so the thread is a daemon and cannot keep the JVM alive.
    server.setDaemon(true);
    server.start();

    try (Socket first = connect(port); Socket second = connect(port)) {

      // Per the names asserted below, Order and Invoice are saved under their lowercased root
      // names, the unparsable <broken> is saved as nullmessage, and the Request gets no file; the
      // second number runs 2, 3, 5.
      first.getOutputStream().write(
          "<Order id=\"1\"/>\0<Invoice/>\0<Request action=\"Ping\"/>\0<broken>\0".getBytes(StandardCharsets.UTF_8));
      File incoming = new File(base, "incoming");
      waitFor(() -> new File(incoming, "nullmessage_1_5.xml").exists());
      String[] saved = incoming.list();
      Arrays.sort(saved);
      assertArrayEquals(new String[] {"invoice_1_3.xml", "nullmessage_1_5.xml", "order_1_2.xml"}, saved);
      assertTrue(Files.readString(new File(incoming, "order_1_2.xml").toPath()).endsWith("<Order id=\"1\"/>"));

      // Both connections must be registered before the reply appears, or one client could miss it.
      waitFor(() -> XMLCommunicationServerMain.COMMUNICATION_HANDLERS.size() == 2);
      // The reply is written under another name and then renamed, so it shows up in outgoing
      // already complete.
      File draft = new File(base, "reply.tmp");
      Files.writeString(draft.toPath(), "<Reply/>");
      assertTrue(draft.renameTo(new File(base, "outgoing/reply.xml")));

      assertEquals("<Reply/>", readMessage(first));
      assertEquals("<Reply/>", readMessage(second));
      waitFor(() -> new File(base, "sent/reply.xml").exists() && new File(base, "outgoing").list().length == 0);
    } finally {

      synchronized (XMLCommunicationServerMain.COMMUNICATION_HANDLERS) {

        XMLCommunicationServerMain.COMMUNICATION_HANDLERS.clear();
      }
    }
  }


  @Test
  public void missingBaseDirectoryPrintsUsageAndExits255() throws Exception {

    File missing = new File(temp.getRoot(), "missing");

    // Exit code 255 is expected when the base directory does not exist.
    String output = ChildJava.run(255, Map.of(), XMLCommunicationServerMain.class, "0", missing.getPath());

    assertTrue(output, output.contains("No Such Directory: " + missing.getAbsolutePath()));
    assertTrue(output, output.contains("Usage: XMLCommunicationServerMain port baseDirectory"));
  }


  private static Socket connect(int port) throws Exception {

    for (int attempt = 0; ; attempt++) {

      try {

        return new Socket("localhost", port);
      } catch (ConnectException refused) {

        if (attempt == 100) {

          throw refused;
        }
        Thread.sleep(100);
      }
    }
  }


  private static String readMessage(Socket socket) throws Exception {

    // The ten-second timeout makes the read fail instead of hanging when no reply arrives.
    socket.setSoTimeout(10000);
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    int nextByte;
    // The loop stops at the NUL terminator (0) or at the end of the stream (-1).
    while ((nextByte = in.read()) > 0) {

      message.write(nextByte);
    }
    return message.toString(StandardCharsets.UTF_8);
  }


  private static void waitFor(BooleanSupplier condition) throws InterruptedException {

    // This polls at most 100 times, 100 ms apart, about ten seconds, then asserts once more so
    // that a timeout fails the test.
    for (int attempt = 0; attempt < 100 && !condition.getAsBoolean(); attempt++) {

      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }
}
