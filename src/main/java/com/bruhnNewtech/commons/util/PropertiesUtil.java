package com.bruhnNewtech.commons.util;

import com.bruhnNewtech.commons.exception.LoadFailureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties helpers.
 */
public final class PropertiesUtil {

  // Illegal Constructor
  private PropertiesUtil() {}


  /**
   * Loads a properties file.
   * @param file the file to load
   * @return the properties it holds
   * @throws LoadFailureException if the file is missing or cannot be read
   */
  public static Properties loadFromFile(File file) throws LoadFailureException {

    Properties properties = new Properties();
    FileInputStream in = null;
    try {

      in = new FileInputStream(file);
      // load(InputStream) reads the file as ISO 8859-1, with Unicode escapes for other characters.
      properties.load(in);
    } catch (IOException ioException) {

      // A missing file also ends here, as FileNotFoundException is an IOException; the message
      // holds the absolute path.
      throw new LoadFailureException("Unable to load properties file: " + file.getAbsolutePath(), ioException);
    } finally {

      // in is still null when opening failed; closeStream accepts that.
      StreamUtil.closeStream(in);
    }

    return properties;
  }
}
