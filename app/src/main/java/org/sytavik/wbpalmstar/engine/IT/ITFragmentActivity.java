/*
 * Hosts a two-tab screen whose pages are an ITbackFragment and an ITListFragment, with tab titles
 * taken from mTitleList by the same index. onCreate wires the views, titles and fragments, then
 * opens the page given by the "position" extra. onStart asks the application to hide its button
 * and onDestroy asks it to show it again. Other code can register a FragmentSkipInterface and
 * later call skipToFragment to hand it this activity's ViewPager.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.scal.portal.R;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.WidgetOneApplication;

public class ITFragmentActivity extends AppCompatActivity {

    /**
     * Fragments and titles are paired by index; both lists go to the same FragmentAdapter.
     */
    private List<Fragment> mFragmentList;
    private List<String> mTitleList;
    private TabLayout mTb;
    private ViewPager mVp;

    private ImageView backimg;
    private TextView backtxt;

    /**
     * Stays null until setFragmentSkipInterface is called, and skipToFragment does nothing while
     * it is null.
     */
    private FragmentSkipInterface mFragmentSkipInterface;


    /**
     * 创建Fragment
     */
    private void initFragment() {
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new ITbackFragment());
        mFragmentList.add(new ITListFragment());
    }

    /**
     * 创建标题
     */
    private void initTitile() {
        mTitleList = new ArrayList<>();
        mTitleList.add("意见反馈");
        mTitleList.add("反馈列表");
        mTb.setTabMode(TabLayout.MODE_FIXED);
        // The bound of 2 must stay equal to the number of titles added above, because
        // mTitleList.get throws for any index past its size.
        for (int i = 0; i < 2; i++) {
            mTb.addTab(mTb.newTab().setText(mTitleList.get(i)));
        }
    }

    private void initView() {
        mTb = (TabLayout) findViewById(R.id.order_tab);
        mVp = (ViewPager) findViewById(R.id.order_viewpager);
        backimg = (ImageView) findViewById(R.id.iv_backit);
        backtxt = (TextView) findViewById(R.id.iv_back_text);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_itfargment);
        // initView must come first, since initTitile calls methods on mTb.
        initView();
        initTitile();
        initFragment();
        // With no "position" extra this is 0, so the first tab (feedback) is selected.
        int state1 = getIntent().getIntExtra("position", 0);
        mVp.setAdapter(new FragmentAdapter(getSupportFragmentManager(), mFragmentList, mTitleList));
        mTb.setupWithViewPager(mVp);
        //返回
        backimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 通过跳转标记来控制选中项
        mVp.setCurrentItem(state1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with hidebutton in onStart. onStart can run several times while onDestroy runs
        // once, so the button is shown again only when the activity is destroyed.
        WidgetOneApplication app = (WidgetOneApplication) ITFragmentActivity.this
                .getApplication();
        app.showbutton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        WidgetOneApplication app = (WidgetOneApplication) ITFragmentActivity.this
                .getApplication();
        app.hidebutton();
    }


    public void setFragmentSkipInterface(FragmentSkipInterface fragmentSkipInterface) {
        this.mFragmentSkipInterface = fragmentSkipInterface;
    }

    public void skipToFragment() {
        if (mFragmentSkipInterface != null) {
            mFragmentSkipInterface.gotoFragment(mVp);
        }
    }

    public interface FragmentSkipInterface {
        public void gotoFragment(ViewPager viewPager);
    }
}
