package org.sytavik.wbpalmstar.plugin.uexCalendar;

import android.graphics.Color;

/**
 * Colours as page script writes them: "#rgb", "#rrggbb", "#aarrggbb" or a colour name.
 */
public class ColorUtils {

	public static int parseColor(String color) {
		String c = color.trim();
		if (c.length() == 4 && c.charAt(0) == '#') {
			c = new StringBuilder("#").append(c.charAt(1)).append(c.charAt(1)).append(c.charAt(2))
					.append(c.charAt(2)).append(c.charAt(3)).append(c.charAt(3)).toString();
		}
		return Color.parseColor(c);
	}
}
