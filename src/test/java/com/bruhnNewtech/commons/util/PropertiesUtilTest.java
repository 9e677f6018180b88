/*
 * Checks that loading a properties file that does not exist fails with LoadFailureException, whose
 * message names the file's absolute path and whose cause is the IOException behind it.
 */
package com.bruhnNewtech.commons.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bruhnNewtech.commons.exception.LoadFailureException;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilTest {

  /** temp **/
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();


  @Test
  public void missingFileGivesLoadFailureNamingTheFile() {

    // The temporary folder starts empty, so this file does not exist.
    File missing = new File(temp.getRoot(), "modules.txt");

    LoadFailureException failure = assertThrows(LoadFailureException.class, () -> PropertiesUtil.loadFromFile(missing));

    assertTrue(failure.getMessage(), failure.getMessage().contains(missing.getAbsolutePath()));
    assertTrue(failure.getCause() instanceof IOException);
  }
}
