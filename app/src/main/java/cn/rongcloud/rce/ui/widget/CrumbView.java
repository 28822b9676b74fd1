/*
 * Breadcrumb bar made of a root label followed by arrow-and-label pairs in a horizontal container,
 * with a parallel list of tags kept in the same order. setRootPiece starts a trail by clearing
 * both; addPiece, backPieceTo, popPiece and clearPiece then grow or trim the views and the tags
 * together. The tail label is drawn grey, while earlier labels use the primary colour and report
 * their tag to the listener when clicked.
 */
package cn.rongcloud.rce.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;

import java.util.ArrayList;
import java.util.List;

public class CrumbView extends LinearLayout {

    private OnPieceClickListener onPieceClickListener;
    private LinearLayout containerLinearLayout;
    /**
     * Tags in display order with the root first; getPieceCount and getPiecePosition read this list
     * rather than counting views.
     */
    private List<Object> tagList = new ArrayList<>();
    private float textSize;
    private int padding; // 箭头间距：左右的padding。

    public CrumbView(Context context) {
        super(context);

        init(null);
    }

    public CrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        this.inflate(getContext(), R.layout.rce_view_crumb, this);
        containerLinearLayout = (LinearLayout) findViewById(R.id.ll_crumb_container);

        // getDimension returns pixels, which is why labels later set their size with
        // COMPLEX_UNIT_PX rather than sp.
        textSize = getResources().getDimension(R.dimen.rce_text_size_16);
        padding = (int) getResources().getDimension(R.dimen.rce_dimen_size_5);
    }

    /**
     * 添加一个小块。
     *
     * @param text 显示的文本。
     * @param tag  对应的tag。
     */
    public void addPiece(@NonNull String text, @NonNull Object tag) {
        int count = containerLinearLayout.getChildCount();
        // 先将前一个TextView的颜色设置为可用状态。
        if (count > 0) {
            View v = containerLinearLayout.getChildAt(count - 1);
            if (v instanceof TextView) {
                v.setClickable(true);
                ((TextView) v).setTextColor(getResources().getColor(R.color.color_primary));
            }
        }

        TextView piece = new TextView(getContext());
        piece.setText(text);
        piece.setTextColor(getResources().getColor(R.color.color_gray_text));
        piece.setTag(tag);
        piece.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        piece.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPieceClickListener.onPieceClick(v.getTag());
            }
        });

        // The arrow goes in before the label, so after the root each piece takes two children;
        // root A with pieces B and C gives [A, arrow, B, arrow, C].
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.rce_ic_right_arrow);
        arrow.setPadding(padding, 0, padding, 0);
        containerLinearLayout.addView(arrow);
        containerLinearLayout.addView(piece);

        tagList.add(tag);
    }

    /**
     * 移除tag之后的所有的piece。
     */
    public void backPieceTo(@NonNull Object tag) {
        // Walks children from the end, and arrows carry no tag, so only a label can match. With
        // [A, arrow, B, arrow, C], backPieceTo(B) stops at index 2.
        int i = -1;
        for (i = containerLinearLayout.getChildCount() - 1; i >= 0; i--) {
            View v = containerLinearLayout.getChildAt(i);
            if (tag.equals(v.getTag())) {
                break;
            }
        }

        // Reached only when nothing matched, because the loop then leaves i at -1.
        if (i == -1) {
            throw new IllegalArgumentException("Not include tag : " + tag);
        }

        // Drops every child after the match, here indices 4 and 3, which leaves [A, arrow, B].
        for (int index = containerLinearLayout.getChildCount() - 1; index > i; index--) {
            containerLinearLayout.removeViewAt(index);
        }

        // The matched label is now the tail, so it turns grey and stops responding to clicks.
        View v = containerLinearLayout.getChildAt(i);
        if (v instanceof TextView) {
            v.setClickable(false);
            ((TextView) v).setTextColor(getResources().getColor(R.color.color_gray_text));
        }

        // Trims tags from the end until the matching one, keeping the list in step with the views:
        // [A, B, C] becomes [A, B].
        for (int index = tagList.size() - 1; index >= 0; index--) {
            if (tagList.get(index).equals(tag)) {
                break;
            }

            tagList.remove(index);
        }
    }

    /**
     * 清空所有的piece。
     */
    public void clearPiece() {
        // Removes everything after the root label, counting down so the remaining indices stay
        // valid during removal.
        for (int index = containerLinearLayout.getChildCount() - 1; index > 0; index--) {
            containerLinearLayout.removeViewAt(index);
        }
        if (containerLinearLayout.getChildCount() == 1) {
            ((TextView)containerLinearLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.color_gray_text));
        }

        // The root's tag is kept along with the root view.
        tagList.subList(Math.min(1, tagList.size()), tagList.size()).clear();
    }

    /**
     * 设置顶部名字。
     *
     * @param text 名字。
     * @param tag  标签内容。
     */
    public void setRootPiece(String text, Object tag) {

        // The root label starts grey because on its own it is the tail; setClickable(false) comes
        // after setOnClickListener, which would otherwise leave it clickable.
        TextView piece = new TextView(getContext());
        piece.setText(text);
        piece.setTextColor(getResources().getColor(R.color.color_gray_text));
        piece.setTag(tag);
        piece.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPieceClickListener.onPieceClick(v.getTag());
            }
        });
        piece.setClickable(false);
        piece.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // A new root resets the whole trail, discarding every old view and tag.
        containerLinearLayout.removeAllViews();
        containerLinearLayout.addView(piece);
        tagList.clear();

        tagList.add(tag);
    }

    /**
     * 移除最后一个piece。
     */
    public Object popPiece() {
        // Removes the tail arrow-label pair. With [A, arrow, B] (count 3), indices 2 and 1 go and
        // A at index 0 becomes the grey, unclickable tail. With only the root (count 1) the views
        // stay, but the last tag is still removed below.
        int count = containerLinearLayout.getChildCount();
        if (count > 2) {
            containerLinearLayout.removeViewAt(count - 1);
            containerLinearLayout.removeViewAt(count - 2);
            View v = containerLinearLayout.getChildAt(count - 3);
            if (v instanceof TextView) {
                v.setClickable(false);
                ((TextView) v).setTextColor(getResources().getColor(R.color.color_gray_text));
            }
        }

        // Returns the tag that was at the tail; an empty tag list makes remove throw
        // IndexOutOfBoundsException.
        return tagList.remove(tagList.size() - 1);
    }

    /**
     * 获取piece的数量。
     */
    public int getPieceCount() {
        return tagList.size();
    }

    /**
     * 获取某个piece在其中的位置。从0开始。
     *
     * @return 如果没有发现指定的tag，则返回-1，否则从0开始计数返回索引值。
     */
    public int getPiecePosition(@NonNull Object tag) {
        // Matches with equals, so when equal tags repeat, the earliest position is returned.
        return tagList.indexOf(tag);
    }

    public void setOnPieceClickListener(OnPieceClickListener onPieceClickListener) {
        this.onPieceClickListener = onPieceClickListener;
    }

    /**
     * Receives the tag of a clicked label; set it before any clickable label can be tapped, since
     * the click handlers call it directly.
     */
    public interface OnPieceClickListener {
        public void onPieceClick(@NonNull Object tag);
    }

    /**
     * Parcelable pair of a display name and an id, so it can travel in Bundles and Intents.
     */
    public static class CrumbNode implements Parcelable {

        public String name; // 节点的显示内容。
        public String id; // 点击节点返回的值。

        public CrumbNode(String name, String id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the read order in createFromParcel: name first, then id.
            dest.writeString(name);
            dest.writeString(id);
        }

        public static final Parcelable.Creator<CrumbNode> CREATOR = new Parcelable.Creator<CrumbNode>() {
            public CrumbNode createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so the first readString fills name and
                // the second fills id, matching writeToParcel.
                return new CrumbNode(source.readString(), source.readString());
            }

            @Override
            public CrumbNode[] newArray(int size) {
                return new CrumbNode[size];
            }
        };
    }
}
