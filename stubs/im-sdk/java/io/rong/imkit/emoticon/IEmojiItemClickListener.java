// Stand-in for the IM SDK's UI kit: told of a tapped emoji or the delete key of an emoji tab.
package io.rong.imkit.emoticon;

public interface IEmojiItemClickListener {
    void onEmojiClick(String emoji);

    void onDeleteClick();
}
