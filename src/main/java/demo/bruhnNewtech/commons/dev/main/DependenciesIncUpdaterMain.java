/*
 * Rewrites the dependencies.inc file in each "bn-" subdirectory of the folder named by the
 * SOURCE_HOME environment variable, swapping each listed jar for its replacement from modules.txt
 * in that folder. Each kept line is cut down to a bare jar name, which is the lookup key, and the
 * original line is kept when no entry matches. Entries are joined with newlines and end with one
 * trailing newline, and the old file is deleted before the new text is saved. A subdirectory
 * without the file gets one holding just a newline.
 */
package demo.bruhnNewtech.commons.dev.main;

import com.bruhnNewtech.commons.exception.LoadFailureException;
import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.PropertiesUtil;
import com.bruhnNewtech.commons.util.StreamUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Main class for updating the dependencies.inc file
 */
public final class DependenciesIncUpdaterMain {
  
  // Illegal Constructor
  private DependenciesIncUpdaterMain() {}

  
  /** main
   * 
   * @param args
   * @throws IOException 
   */
  public static void main(String[] args) throws IOException, LoadFailureException {
    
    File sourceFolder = new File(System.getenv("SOURCE_HOME"));
    File[] bnFolders = sourceFolder.listFiles(new FileFilter() {
      
      @Override
      public boolean accept(File pathname) {
          
        // Plain files are rejected even if their name starts with "bn-".
        if (pathname.isDirectory()) {
            
          return pathname.getName().startsWith("bn-");
        }
          
        return false;
      }
    });
    Properties moduleProps = PropertiesUtil.loadFromFile(new File(sourceFolder, "modules.txt"));
    
    for (File bnFolder : bnFolders) {
      
      // First read all the jars
      StringBuilder incBuilder = new StringBuilder();
      File dependencyFile = new File(bnFolder, "dependencies.inc");
      if (dependencyFile.exists()) {

        FileInputStream fileStream = new FileInputStream(dependencyFile);
        DataInputStream dataIn = new DataInputStream(fileStream);
        BufferedReader reader = null;
        try {
          
          reader = new BufferedReader(new InputStreamReader(dataIn));
          boolean newLineNeeded = false;
          String line = null;
          while ((line = reader.readLine()) != null) {
            
            line.trim();
            
            // Comment lines, lines indented with a space and empty lines are dropped from the
            // output.
            if (!line.startsWith("#") && !line.startsWith(" ") && line.length() > 0) {
            
              // The separator goes only between entries, so there is no leading blank line before
              // the first jar.
              if (newLineNeeded) {
                
                incBuilder.append("\n");
              }
              
              // Example: "lib/foo-1.2.jar" becomes "foo-1.2.jar", then the next line cuts at the
              // last dot to give key "foo-1"; a line with no slash keeps its full text because
              // lastIndexOf returns -1.
              String jarName = line.substring(line.lastIndexOf("/") + 1);
              jarName = jarName.contains(".") ? jarName.substring(0, jarName.lastIndexOf(".")) : jarName;
              incBuilder.append(moduleProps.getProperty(jarName, line));
              
              newLineNeeded = true;
            }
          }
          
        } finally {
          
          StreamUtil.closeStream(reader);
        }
      }
      
      // For a missing file the builder is still empty here, so the saved content is a single
      // newline.
      incBuilder.append("\n");
      dependencyFile.delete();
      FileUtil.saveFile(dependencyFile, incBuilder.toString());
    }
  }
}
