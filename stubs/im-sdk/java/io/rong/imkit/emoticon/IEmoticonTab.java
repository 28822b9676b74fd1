// Stand-in for the IM SDK's UI kit: one tab of the input's emoticon board.
package io.rong.imkit.emoticon;

import android.content.Context;
import android.view.View;

public interface IEmoticonTab {
    View obtainTabPager(Context context);
}
