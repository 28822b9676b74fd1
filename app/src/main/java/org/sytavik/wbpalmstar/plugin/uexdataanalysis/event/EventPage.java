/*
 * Records one page view: the page id, the stay duration, the position in the session, the next
 * page, and a visitIndex that identifies the visit. equals compares only visitIndex, and
 * EventAppReport's EventBase overload of addEvent uses it to replace the last page entry when the
 * same visit is reported again. setPageEndAtMillisAndComputeDurationSecs accumulates the stay time
 * from the start and end marks, and those marks are not serialized.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.event;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * <p>
 * 每次单个页面的打开，记入日志序列。即为一次pv。
 * </p>
 * 注意:单个页面的打开会有多个EventPage，因此EventPage重写equals方法，以visitIndex是否相同为比较依据<br/>
 */
public class EventPage extends EventBase implements IAppEvent {

    public static final String TAG = "EventPage";

    private String pageId;// 页面ID

    /**
     * A running total that starts at zero and grows by whole seconds on each end-time call.
     */
    private Long stayDurationSecs = 0L;// 页面打开期间的停留时长（以秒为单位）

    private Long createdAtMs = System.currentTimeMillis();// 创建时间标记(如果有)

    // 临时变量，便于计算停留时长
    private long pageStartAtMillis = System.currentTimeMillis();// 页面打开的时间点,单位ms

    // 临时变量，便于计算停留时长
    private long pageEndAtMillis = System.currentTimeMillis();// 页面结束的时间点,单位ms

    // 同一次会话中的第几次访问（如果有）
    private int pageViewCntInSession = 0;

    // 代表页面的第几次打开，用于判断是否为同一次页面访问
    private int visitIndex = 0;

    private String nextPage;// 下一页

    public EventPage() {
    }

    public EventPage(EventBase eventBase) {
        super(eventBase);
        eventTypeName = TAG;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof EventPage
                && ((EventPage) o).visitIndex == visitIndex) {
            result = true;
        }
        LogUtils.i(TAG, "equals?" + result);
        return result;
    }

    public String getNextPage() {
        return nextPage;
    }

    public String getPageId() {
        return pageId;
    }

    public long getPageStartAtMillis() {
        return pageStartAtMillis;
    }

    public int getPageViewCntInSession() {
        return pageViewCntInSession;
    }

    public Long getStayDurationSecs() {
        return stayDurationSecs;
    }

    public int getVisitIndex() {
        return visitIndex;
    }

    @Override
    public void initWithJSONObject(JSONObject jsonObject) throws Exception {
        try {
            createdAtMs = jsonObject.getLong("createdAtMs");
            pageViewCntInSession = jsonObject.getInt("pageViewCntInSession");
            pageId = jsonObject.getString("pageId");
            visitIndex = jsonObject.getInt("visitIndex");
            nextPage = jsonObject.optString("nextPage");
            stayDurationSecs = jsonObject.getLong("stayDurationSecs");
        } catch (Exception e) {
            LogUtils.oe(TAG + " initWithJSONObject", e);
        }
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * 设置页面结束时间 <br/>
     * 本方法一旦执行，停留时间立即计算并累加
     *
     * @param pageEndAtMillis 页面结束时刻的时间戳
     */
    public void setPageEndAtMillisAndComputeDurationSecs(long pageEndAtMillis) {
        this.pageEndAtMillis = pageEndAtMillis;
        // Adds the whole seconds between start and end, truncated by integer division: start 10000
        // and end 12999 add 2. Each call adds again from the same start, so two calls with end
        // 12999 give 4 unless setPageStartAtMillis moves the start in between. An end before the
        // start adds a negative amount.
        stayDurationSecs += (this.pageEndAtMillis - pageStartAtMillis) / 1000;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPageStartAtMillis(long pageStartAtMillis) {
        this.pageStartAtMillis = pageStartAtMillis;
    }

    public void setPageViewCntInSession(int pageViewCntInSession) {
        this.pageViewCntInSession = pageViewCntInSession;
    }

    public void setStayDurationSecs(Long stayDurationSecs) {
        this.stayDurationSecs = stayDurationSecs;
    }

    public void setVisitIndex(int visitIndex) {
        this.visitIndex = visitIndex;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // The start and end marks are not written, so a page rebuilt from JSON has marks from
            // its construction time, and only the accumulated duration carries over.
            json.put("createdAtMs", createdAtMs);
            json.put("pageViewCntInSession", pageViewCntInSession);
            json.put("pageId", pageId);
            json.put("visitIndex", visitIndex);
            json.put("nextPage", nextPage);
            json.put("stayDurationSecs", stayDurationSecs);
        } catch (JSONException e) {
            LogUtils.oe(TAG + " toJSONObject", e);
        }
        return json;
    }

}
