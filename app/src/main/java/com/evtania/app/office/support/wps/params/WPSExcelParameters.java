package com.evtania.app.office.support.wps.params;

/**
 * Options for opening a workbook.
 */
public class WPSExcelParameters extends WPSDocumentParameters {
}
