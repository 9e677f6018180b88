package demo.bruhnNewtech.commons.dev.main;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs a main class in a child JVM with the test's own class path.
 */
final class ChildJava {

  // Illegal Constructor
  private ChildJava() {}


  /**
   * Runs the main class and checks its exit code.
   * @param expectedExitCode the exit code the run must end with
   * @param environment variables added to the child's environment
   * @param mainClass the class to run
   * @param args its arguments
   * @return what the child printed, stdout and stderr together
   */
  static String run(int expectedExitCode, Map<String, String> environment, Class<?> mainClass, String... args)
      throws Exception {

    // Uses the java of the running JVM and its class path, so the child sees the same classes as
    // the test.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), mainClass.getName()));
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout, so one read drains both and the child cannot stall on a full
    // pipe.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    builder.environment().putAll(environment);
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The output is the assertion message, so a failing run shows what the child printed.
    assertEquals(output, expectedExitCode, process.waitFor());
    return output;
  }
}
