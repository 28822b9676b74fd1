package com.evtania.app.support.components;

import com.evtania.app.support.DocumentServiceBindEvents;

import java.util.LinkedList;

/**
 * Hands out the listeners told of document services being attached or detached.
 */
public interface DocumentServiceBindEventsSetter {
    LinkedList<DocumentServiceBindEvents> getDocumentServiceBindEvents();
}
