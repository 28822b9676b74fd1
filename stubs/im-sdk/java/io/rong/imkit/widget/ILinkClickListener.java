// Stand-in for the IM SDK's UI kit: told of a tapped link; true when it handled the tap.
package io.rong.imkit.widget;

public interface ILinkClickListener {
    boolean onLinkClick(String link);
}
