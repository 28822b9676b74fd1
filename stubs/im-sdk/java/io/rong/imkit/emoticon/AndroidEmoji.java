// Stand-in for the IM SDK's UI kit emoji handling: emoji are shown as the platform draws Unicode, so text passes as it is.
package io.rong.imkit.emoticon;

import android.text.Spannable;
import android.text.SpannableString;

public class AndroidEmoji {
    public static CharSequence ensure(String text) {
        return new SpannableString(text == null ? "" : text);
    }

    public static void ensure(Spannable text) {
    }
}
