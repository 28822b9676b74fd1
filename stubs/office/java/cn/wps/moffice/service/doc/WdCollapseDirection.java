// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

public enum WdCollapseDirection {
    wdCollapseStart, wdCollapseEnd
}
