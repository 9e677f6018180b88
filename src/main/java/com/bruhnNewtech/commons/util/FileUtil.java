package com.bruhnNewtech.commons.util;

import com.bruhnNewtech.commons.exception.XMLException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * File helpers.
 */
public final class FileUtil {

  // Illegal Constructor
  private FileUtil() {}


  /**
   * Writes the string to the file as UTF-8, replacing what the file held.
   * @param file the file to write
   * @param contents the text to write
   * @throws IOException if the file cannot be written
   */
  public static void saveFile(File file, String contents) throws IOException {

    // With no options the file is created or truncated; its parent directory must already exist.
    Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
  }


  /**
   * Writes the document to the file as XML, replacing what the file held.
   * @param file the file to write
   * @param document the document to write
   * @throws IOException if the file cannot be written
   * @throws XMLException if the document cannot be transformed
   */
  public static void saveFile(File file, Document document) throws IOException, XMLException {

    // Opening truncates the file before transforming, so a failed transform leaves it truncated or
    // partly written.
    FileOutputStream out = new FileOutputStream(file);
    try {

      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
    } catch (TransformerException transformerException) {

      throw new XMLException("Unable to write XML to file: " + file.getAbsolutePath(), transformerException);
    } finally {

      // Closed in every case; a failure while closing is ignored.
      StreamUtil.closeStream(out);
    }
  }


  /**
   * Reads the file as UTF-8.
   * @param file the file to read
   * @return its contents
   * @throws IOException if the file cannot be read
   */
  public static String getFileContentsAsString(File file) throws IOException {

    // Reads the whole file into memory; bytes that are not valid UTF-8 become replacement
    // characters.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
