package org.sytavik.wbpalmstar.widgetone.uexWheel;

public final class R {
}
