// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

public enum PictureFormat {
    JPEG, PNG, BMP24, BMP24GRAY, BMP8GRAY, BMP1
}
