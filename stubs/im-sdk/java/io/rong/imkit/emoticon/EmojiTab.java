// Stand-in for the IM SDK's UI kit emoji tab: a grid of Unicode emoji and a delete key.
package io.rong.imkit.emoticon;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

public class EmojiTab implements IEmoticonTab {
    /**
     * This stub offers only these ten fixed emoji on a single grid, whereas the kit's emoji tab
     * shows its full emoji set over several pages.
     */
    private static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F622, 0x1F620, 0x1F44D, 0x1F44F, 0x1F64F, 0x2764};
    private IEmojiItemClickListener listener;

    public void setOnItemClickListener(IEmojiItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View obtainTabPager(Context context) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(6);
        for (int codePoint : EMOJI) {
            final String emoji = new String(Character.toChars(codePoint));
            Button button = new Button(context);
            button.setText(emoji);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onEmojiClick(emoji);
                }
            });
            grid.addView(button);
        }
        Button delete = new Button(context);
        delete.setText("\u232B");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDeleteClick();
            }
        });
        grid.addView(delete);
        return grid;
    }
}
