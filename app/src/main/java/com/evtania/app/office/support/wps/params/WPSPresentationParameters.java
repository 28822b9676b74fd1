package com.evtania.app.office.support.wps.params;

/**
 * Options for opening a presentation.
 */
public class WPSPresentationParameters extends WPSDocumentParameters {
}
