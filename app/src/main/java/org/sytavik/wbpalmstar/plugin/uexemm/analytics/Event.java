package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * One analytics event of a page: its type, how often it was begun, its time and its values.
 */
public class Event {
    public int m_type;
    public int m_clickNum;
    public long m_beginTime_int;
    public long m_totalTime;
    public String m_dict;
}
