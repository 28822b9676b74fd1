/*
 * Fills ITViewActivity's two @Bind fields from the view hierarchy in bind() and sets both back to
 * null in unbind().
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import cn.com.scal.portal.R;

public class ITViewActivity$$ViewBinder<T extends ITViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails when the id is absent, and the quoted field name goes into that error
    // message.
    target.mSelectedImageRv = finder.castView((View) finder.findRequiredView(source, R.id.rv_selected_image, "field 'mSelectedImageRv'"), R.id.rv_selected_image, "field 'mSelectedImageRv'");
    target.backimg = finder.castView((View) finder.findRequiredView(source, R.id.iv_back, "field 'backimg'"), R.id.iv_back, "field 'backimg'");
  }

  @Override public void unbind(T target) {
    target.mSelectedImageRv = null;
    target.backimg = null;
  }
}
