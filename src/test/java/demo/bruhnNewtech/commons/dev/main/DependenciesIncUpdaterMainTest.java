/*
 * Runs DependenciesIncUpdaterMain in a child JVM with SOURCE_HOME set to a temporary tree, then
 * checks the dependencies.inc files left behind.
 */
package demo.bruhnNewtech.commons.dev.main;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependenciesIncUpdaterMainTest {

  /** temp **/
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();


  @Test
  public void rewritesEachBnDependenciesIncThroughModules() throws Exception {

    File home = temp.getRoot();
    write(home, "modules.txt", "log4j-1.2.17=bn-log4j\ncommons-io-2.4=bn-commons-io\ntools=bn-tools\n");
    // Per the expected text, the comment, the blank line and the indented line are dropped, a path
    // whose file name is a modules.txt key, with or without .jar, becomes its value, and the
    // unknown jar stays.
    write(home, "bn-core/dependencies.inc",
        "# jars\n\n  ../lib/indented.jar\n../lib/log4j-1.2.17.jar\n../lib/commons-io-2.4.jar\n"
        + "../lib/unknown-1.0.jar\n../lib/tools\n");
    // This directory has no dependencies.inc, yet one holding only a newline is expected.
    new File(home, "bn-empty").mkdir();
    // The name lacks the bn- prefix, and its file is expected unchanged though it names a mapped
    // jar.
    write(home, "other/dependencies.inc", "../lib/log4j-1.2.17.jar\n");

    ChildJava.run(0, Map.of("SOURCE_HOME", home.getPath()), DependenciesIncUpdaterMain.class);

    assertEquals("bn-log4j\nbn-commons-io\n../lib/unknown-1.0.jar\nbn-tools\n", read(home, "bn-core/dependencies.inc"));
    assertEquals("\n", read(home, "bn-empty/dependencies.inc"));
    assertEquals("../lib/log4j-1.2.17.jar\n", read(home, "other/dependencies.inc"));
  }


  private static void write(File home, String path, String contents) throws Exception {

    File file = new File(home, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), contents);
  }


  private static String read(File home, String path) throws Exception {

    return Files.readString(new File(home, path).toPath());
  }
}
