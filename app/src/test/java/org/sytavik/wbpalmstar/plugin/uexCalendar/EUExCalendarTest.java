/*
 * Drives the uexCalendar plug-in through page script calls whose first argument is an id, and
 * inspects the views it adds and the scripts it sends back. One test covers the calendar placed in
 * the browser window: it opens it, colours days from JSON, taps a day, moves to another month and
 * closes it. The other covers the scrolling calendar, which is placed in the browser view itself.
 */
package org.sytavik.wbpalmstar.plugin.uexCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;

@RunWith(RobolectricTestRunner.class)
public class EUExCalendarTest {

    /**
     * Day cells are searched from row index 2, and the first two children are skipped. Each cell
     * must be a TextView. The method returns the first cell whose text equals the day, or null
     * when none does.
     */
    private static TextView dayView(ViewGroup calendar, String day) {
        for (int r = 2; r < calendar.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) calendar.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView view = (TextView) row.getChildAt(c);
                if (day.equals(view.getText().toString())) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Returns the newest script sent to the page. The list must not be empty.
     */
    private static String last(List<String> scripts) {
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void openColourTapUpdateAndClose() throws Exception {
        LoadingActivity window = PluginExample.start();
        List<String> scripts = PluginExample.call(window, "uexCalendar", "open", 0, "7",
                "{\"frame\":{\"y\":10},\"startDate\":\"2026-02-10\",\"mode\":\"1\"}");
        // mode 1 shows the month after the start date first and asks the page for its data
        assertTrue(last(scripts), last(scripts).contains("uexCalendar.loadData('7','2026','03','"));
        // Child 1 of the browser window is the calendar, and the frame's y of 10 becomes its top
        // margin.
        ViewGroup calendar = (ViewGroup) window.getBrowserView().getBrowserWindow().getChildAt(1);
        assertEquals(10, ((ViewGroup.MarginLayoutParams) calendar.getLayoutParams()).topMargin);

        PluginExample.call(window, "uexCalendar", "setJsonData", 0, "7",
                "[{\"day\":5,\"color\":\"#0f0\",\"isSelectBigCircle\":1},{\"day\":6,\"color\":\"#ff0000\"}]");
        // Day 5, which has isSelectBigCircle, gets a drawn background. Day 6, which lacks it,
        // keeps no background and gets a drawable at compound index 3, the bottom one.
        assertTrue(dayView(calendar, "5").getBackground() instanceof GradientDrawable);
        assertNull(dayView(calendar, "6").getBackground());
        assertTrue(dayView(calendar, "6").getCompoundDrawables()[3] != null);

        dayView(calendar, "9").performClick();
        // The tapped day comes back zero-padded to two digits, so 9 becomes '09', with the shown
        // month and the id first.
        assertTrue(last(window.getBrowserView().getScripts()).contains("uexCalendar.onTouchResult('7','2026','03','09')"));

        // As with mode 1 on open, the calendar shows the month after the given date: month 11
        // leads to '12'.
        scripts = PluginExample.call(window, "uexCalendar", "upDateCalendarDate", 0, "7", "2027-11-30");
        assertTrue(last(scripts), last(scripts).contains("uexCalendar.loadData('7','2027','12','"));
        assertNull("the colours belong to the month they were set for", dayView(calendar, "5").getBackground());

        PluginExample.call(window, "uexCalendar", "close", 0, "7");
        // After close only the browser window's other child remains.
        assertEquals(1, window.getBrowserView().getBrowserWindow().getChildCount());
    }

    @Test
    public void scrollingCalendarGoesIntoThePageAndShowsOneMonth() throws Exception {
        LoadingActivity window = PluginExample.start();
        List<String> scripts = PluginExample.call(window, "uexCalendar", "open", 0, "a",
                "{\"frame\":{\"y\":0},\"startDate\":\"2026-12-01\",\"needScroll\":\"1\",\"selectedColor\":\"#123456\"}");
        assertTrue(last(scripts), last(scripts).contains("loadData('a','2026','12','"));
        // The scrolling calendar is child 0 of the browser view, not of the browser window.
        ViewGroup calendar = (ViewGroup) window.getBrowserView().getChildAt(0);
        // In the header row, the third child is hidden in the scrolling form.
        assertEquals(View.INVISIBLE, ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).getVisibility());
        // selectedColor with full alpha added gives 0xff123456, which is set as the fill of day 1.
        assertEquals(0xff123456, ((GradientDrawable) dayView(calendar, "1").getBackground()).getColor().getDefaultColor());
        PluginExample.call(window, "uexCalendar", "close", 0, "a");
        assertEquals(0, window.getBrowserView().getChildCount());
    }
}
