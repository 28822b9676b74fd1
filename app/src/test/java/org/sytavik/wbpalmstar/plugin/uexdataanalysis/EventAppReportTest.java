/*
 * Checks, under Robolectric, that an app report built from JSON gathers its page events into JSON
 * output and keeps a repeated page visit as one entry. It also checks that the report takes
 * nothing from a report for another app, and that the hex and string encryption helpers undo
 * themselves. Each page event is built by the page helper on the report's own base event and a
 * JSON body before it is added.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.plugin.uexdataanalysis.encryption.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexdataanalysis.encryption.SimpleEncrypt;
import org.sytavik.wbpalmstar.plugin.uexdataanalysis.event.EventAppReport;
import org.sytavik.wbpalmstar.plugin.uexdataanalysis.event.EventBase;
import org.sytavik.wbpalmstar.plugin.uexdataanalysis.event.EventPage;

@RunWith(RobolectricTestRunner.class)
public class EventAppReportTest {

    /**
     * Builds a page event on the given base and fills it from the JSON text; text that does not
     * parse fails the test with the parser's exception.
     */
    private static EventPage page(EventBase base, String json) throws Exception {
        EventPage page = new EventPage(base);
        page.initWithJSONObject(new JSONObject(json));
        return page;
    }

    @Test
    public void reportCollectsEventsAndRepeatedVisitReplacesTheLastPage() throws Exception {
        EventAppReport report = new EventAppReport();
        report.initWithJSONObject(new JSONObject("{\"appId\":\"a1\",\"deviceId\":\"d1\",\"appVersion\":\"1.0\","
                + "\"appChannel\":\"c\",\"appPlatform\":\"android\",\"appStartupLogs\":[{\"createdAtMs\":5,"
                + "\"carrier\":\"x\",\"osType\":\"android\"}]}"));
        // Page events below are built on this base, the one the report itself holds.
        EventBase base = report.getBaseEvent();
        report.addEvent((EventBase) page(base, "{\"createdAtMs\":1,\"pageViewCntInSession\":1,\"pageId\":\"index\","
                + "\"visitIndex\":1,\"stayDurationSecs\":2}"));
        // Same creation time, page id and visit index as the first event, only a longer stay: the
        // assertions expect it to take the first one's place rather than add an entry.
        report.addEvent((EventBase) page(base, "{\"createdAtMs\":1,\"pageViewCntInSession\":1,\"pageId\":\"index\","
                + "\"visitIndex\":1,\"stayDurationSecs\":9}"));
        // A second page with its own visit index, so the report ends with two page logs.
        report.addEvent((EventBase) page(base, "{\"createdAtMs\":3,\"pageViewCntInSession\":2,\"pageId\":\"list\","
                + "\"visitIndex\":2,\"stayDurationSecs\":1}"));

        JSONObject json = report.toJSONObject();
        assertEquals("a1", json.getString("appId"));
        // The input has no tenantId, yet the output holds it as an empty string.
        assertEquals("", json.getString("tenantId"));
        assertEquals(1, json.getJSONArray("appStartupLogs").length());
        assertEquals(2, json.getJSONArray("appPageLogs").length());
        // Index 0 is the index page, and its stay of 9 shows that the later duplicate replaced the
        // earlier 2.
        assertEquals(9, json.getJSONArray("appPageLogs").getJSONObject(0).getLong("stayDurationSecs"));
        // No error events were added, yet the array is present, empty.
        assertEquals(0, json.getJSONArray("appErrorLogs").length());
    }

    @Test
    public void reportOfAnotherAppIsNotMerged() throws Exception {
        EventAppReport host = new EventAppReport();
        host.initWithJSONObject(new JSONObject("{\"appId\":\"a1\",\"deviceId\":\"d\",\"appVersion\":\"1\",\"appChannel\":\"c\","
                + "\"appPlatform\":\"p\"}"));
        EventAppReport other = new EventAppReport();
        other.initWithJSONObject(new JSONObject("{\"appId\":\"a2\",\"deviceId\":\"d\",\"appVersion\":\"1\",\"appChannel\":\"c\","
                + "\"appPlatform\":\"p\",\"appStartupLogs\":[{\"createdAtMs\":5,\"carrier\":\"x\",\"osType\":\"android\"}]}"));
        // The other report carries a startup log but a different appId, a2 against the host's a1.
        host.addEvent(other);
        // None of its startup logs reaches the host.
        assertFalse(host.toJSONObject().getJSONArray("appStartupLogs").length() > 0);
    }

    @Test
    public void encryptionHelpersRoundTrip() {
        // Bytes 0, 15, -1 and 0x7a give the pairs 00, 0F, FF and 7A in upper case, with -1 read as
        // unsigned 255.
        byte[] bytes = {0, 15, -1, 0x7a};
        assertEquals("000FFF7A", HexConverter.BinaryToHexString(bytes));
        assertArrayEquals(bytes, HexConverter.HexStringToBinary("000FFF7A"));
        // One call both encrypts and decrypts: applied twice with the same key it gives back the
        // input.
        String secret = SimpleEncrypt.encryptStr("report", "k3y");
        assertFalse("report".equals(secret));
        assertEquals("report", SimpleEncrypt.encryptStr(secret, "k3y"));
    }
}
