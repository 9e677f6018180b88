package com.bruhnNewtech.commons.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Splits a stream into XML messages, each ended by a NUL byte or by the end of the stream, and
 * hands each parsed message on.  Blank messages are skipped; one that does not parse is handed
 * on as null.
 */
public abstract class XMLInputStreamHandler implements InputStreamHandler {

  /**
   * Handles one message.
   * @param document the parsed message, or null if it was not well-formed
   * @throws IOException if the message cannot be handled
   */
  protected abstract void processDocument(Document document) throws IOException;


  /* (non-Javadoc)
   * @see com.bruhnNewtech.commons.lib.InputStreamHandler#handleInputStream(java.io.InputStream)
   */
  @Override
  public void handleInputStream(InputStream in) throws IOException {

    // One buffer serves every message; processMessage empties it after each.
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    int nextByte;
    while ((nextByte = in.read()) != -1) {

      // A NUL ends a message and is not part of it; two NULs in a row give an empty message, which
      // is skipped.
      if (nextByte == 0) {

        processMessage(message);
      } else {

        message.write(nextByte);
      }
    }

    // Whatever follows the last NUL is a final message; after a trailing NUL it is empty and
    // skipped.
    processMessage(message);
  }


  /**
   * Parses the collected message, hands it on unless it is blank, and empties the buffer.
   * @param message the bytes of the message
   * @throws IOException if the message cannot be handled
   */
  private void processMessage(ByteArrayOutputStream message) throws IOException {

    // Decoded only once the message is complete, and UTF-8 never holds a zero byte inside a
    // character, so no character is split.
    String text = message.toString(StandardCharsets.UTF_8);
    // Emptied before parsing, so the buffer is reset even if parsing or processDocument throws.
    message.reset();
    if (text.isBlank()) {

      return;
    }

    Document document;
    try {

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Secure processing limits entity expansion; the empty values allow no protocol for external
      // DTDs and schemas.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new InputSource(new StringReader(text)));
    } catch (SAXException saxException) {

      // A message that is not well-formed is handed on as null instead of ending the stream.
      document = null;
    } catch (ParserConfigurationException configurationException) {

      throw new IOException("Unable to create XML parser", configurationException);
    }

    processDocument(document);
  }
}
