/*
 * Binds the view fields of ITinfoActivity to views found by id in source. bind looks up each
 * required view and casts it to the field's type, and unbind sets every one of those fields back
 * to null.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.view.View;

import butterknife.ButterKnife;

import cn.com.scal.portal.R;

/**
 * T is bounded by ITinfoActivity so the binder can assign its package-private fields directly.
 */
public class ITinfoActivity$$ViewBinder<T extends ITinfoActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, T target, Object source) {

        // findRequiredView fails with an exception whose message includes the given field
        // description if the id is missing, and castView fails if the view has the wrong type.
        // Either way binding stops at the first bad field.
        target.backimg = (android.widget.ImageView) finder.castView((View) finder.findRequiredView(source, R.id.iv_backit, "field 'backimg'"), R.id.iv_backit, "field 'backimg'");
        target.backtxt = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.iv_back_text, "field 'backtxt'"), R.id.iv_back_text, "field 'backtxt'");
        // Each unsuffixed field and its "1" partner use adjacent ids, e.g. appname takes ItemText2
        // and appname1 takes ItemText1, while atime takes ItemText61 and atime1 takes ItemText51.
        target.appname = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText2, "field 'appname'"), R.id.ItemText2, "field 'appname'");
        target.time = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText4, "field 'time'"), R.id.ItemText4, "field 'time'");
        target.status = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText6, "field 'status'"), R.id.ItemText6, "field 'status'");
        target.atime = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText61, "field 'atime'"), R.id.ItemText61, "field 'atime'");
        target.result = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText8, "field 'result'"), R.id.ItemText8, "field 'result'");
        target.plan = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText10, "field 'plan'"), R.id.ItemText10, "field 'plan'");
        target.person = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText12, "field 'person'"), R.id.ItemText12, "field 'person'");
        target.suggestion = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText14, "field 'suggestion'"), R.id.ItemText14, "field 'suggestion'");
        target.appname1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText1, "field 'appname1'"), R.id.ItemText1, "field 'appname1'");
        target.time1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText3, "field 'time1'"), R.id.ItemText3, "field 'time1'");
        target.status1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText5, "field 'status1'"), R.id.ItemText5, "field 'status1'");
        target.atime1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText51, "field 'atime1'"), R.id.ItemText51, "field 'atime1'");
        target.result1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText7, "field 'result1'"), R.id.ItemText7, "field 'result1'");
        target.plan1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText9, "field 'plan1'"), R.id.ItemText9, "field 'plan1'");
        target.person1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText11, "field 'person1'"), R.id.ItemText11, "field 'person1'");
        target.suggestion1 = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.ItemText13, "field 'suggestion1'"), R.id.ItemText13, "field 'suggestion1'");
        // The line fields are plain View, so no castView step is needed.
        target.line4 = (View) finder.findRequiredView(source, R.id.itline4, "field 'line4'");
        target.line5 = (View) finder.findRequiredView(source, R.id.itline5, "field 'line5'");
        target.line6 = (View) finder.findRequiredView(source, R.id.itline6, "field 'line6'");
        target.line7 = (View) finder.findRequiredView(source, R.id.itline7, "field 'line7'");
    }

    /**
     * Must null exactly the fields bound above, so any field added to bind needs a matching line
     * here.
     */
    @Override
    public void unbind(T target) {

        target.backimg = null;
        target.backtxt = null;
        target.appname = null;
        target.time = null;
        target.status = null;
        target.atime = null;
        target.result = null;
        target.plan = null;
        target.person = null;
        target.suggestion = null;
        target.appname1 = null;
        target.time1 = null;
        target.status1 = null;
        target.atime1 = null;
        target.result1 = null;
        target.plan1 = null;
        target.person1 = null;
        target.suggestion1 = null;
        target.line4 = null;
        target.line5 = null;
        target.line6 = null;
        target.line7 = null;
    }
}
