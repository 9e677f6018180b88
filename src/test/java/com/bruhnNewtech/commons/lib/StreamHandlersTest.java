/*
 * Checks that XMLInputStreamHandler splits a UTF-8 byte stream on NUL bytes into parsed documents,
 * and that StreamCommunicationHandler reports itself disconnected once its input ends. JUnit
 * builds a fresh instance for each test, so the documents list always starts empty.
 */
package com.bruhnNewtech.commons.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class StreamHandlersTest {

  /** documents - handed on by the handler, in order **/
  private final List<Document> documents = new ArrayList<>();
  /** handler **/
  private final XMLInputStreamHandler handler = new XMLInputStreamHandler() {

    @Override
    protected void processDocument(Document document) {

      documents.add(document);
    }
  };


  @Test
  public void splitsStreamIntoMessages() throws Exception {

    // The stream holds four pieces: "<a>café</a>" parses, the blank " \n" is skipped, "<b>" is not
    // well-formed and is handed on as null, and "<c/>" ends at the end of the stream rather than
    // at a NUL byte, giving three documents.
    handler.handleInputStream(stream("<a>caf\u00e9</a>\0 \n\0<b>\0<c/>"));

    assertEquals(3, documents.size());
    // The two-byte é shows that bytes buffered one at a time still decode as UTF-8.
    assertEquals("caf\u00e9", documents.get(0).getDocumentElement().getTextContent());
    assertNull(documents.get(1));
    assertEquals("c", documents.get(2).getDocumentElement().getTagName());
  }


  @Test
  public void isNoLongerConnectedWhenInputEnds() {

    StreamCommunicationHandler communication = new StreamCommunicationHandler(handler,
        new SimpleWriteableOutputStreamHandler());
    assertTrue(communication.isConnected());

    // handleCommunication runs on this thread and returns only after the input ends, so connected
    // is already false here.
    communication.handleCommunication(stream("<a/>"), new ByteArrayOutputStream());

    assertFalse(communication.isConnected());
    assertEquals(1, documents.size());
  }


  private static ByteArrayInputStream stream(String text) {

    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }
}
