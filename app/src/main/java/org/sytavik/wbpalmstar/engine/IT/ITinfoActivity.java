/*
 * Shows the details of one feedback entry received as an ITidea under the "itlist" extra. When the
 * status is "待受理", the accept time, result, plan and person rows, their partner views and four
 * divider lines are hidden. Both back controls finish the activity.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import cn.com.scal.portal.R;

import org.sytavik.wbpalmstar.engine.IT.model.ITidea;

public class ITinfoActivity extends BaseActivity {
    /**
     * Fields are package-private so ITinfoActivity$$ViewBinder can assign them.
     */
    @Bind(R.id.iv_backit)
    ImageView backimg;
    @Bind(R.id.iv_back_text)
    TextView backtxt;
    @Bind(R.id.ItemText2)
    TextView appname;
    @Bind(R.id.ItemText4)
    TextView time;
    @Bind(R.id.ItemText6)
    TextView status;
    @Bind(R.id.ItemText61)
    TextView atime;
    @Bind(R.id.ItemText8)
    TextView result;
    @Bind(R.id.ItemText10)
    TextView plan;
    @Bind(R.id.ItemText12)
    TextView person;
    @Bind(R.id.ItemText14)
    TextView suggestion;
    @Bind(R.id.ItemText1)
    TextView appname1;
    @Bind(R.id.ItemText3)
    TextView time1;
    @Bind(R.id.ItemText5)
    TextView status1;
    @Bind(R.id.ItemText51)
    TextView atime1;
    @Bind(R.id.ItemText7)
    TextView result1;
    @Bind(R.id.ItemText9)
    TextView plan1;
    @Bind(R.id.ItemText11)
    TextView person1;
    @Bind(R.id.ItemText13)
    TextView suggestion1;
    @Bind(R.id.itline4)
    View line4;
    @Bind(R.id.itline5)
    View line5;
    @Bind(R.id.itline6)
    View line6;
    @Bind(R.id.itline7)
    View line7;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_itinfo;
    }

    @Override
    protected void init() {
        // A placeholder with all eight fields empty, used when no "itlist" extra is present.
        ITidea itdetail = new ITidea("", "", "", "", "", "", "", "");
        Intent intent = this.getIntent();
        //判断是否有数据传递
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("itlist")) {
                itdetail = (ITidea) intent.getSerializableExtra("itlist");
            }
        }
        //           判断是否受理
        if (itdetail.getStatus().equals("待受理")){
            atime.setVisibility(View.GONE);
            result.setVisibility(View.GONE);
            plan.setVisibility(View.GONE);
            person.setVisibility(View.GONE);
            atime1.setVisibility(View.GONE);
            result1.setVisibility(View.GONE);
            plan1.setVisibility(View.GONE);
            person1.setVisibility(View.GONE);
            line4.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
            line6.setVisibility(View.GONE);
            line7.setVisibility(View.GONE);
        }
        // Texts are set even on rows that were hidden above.
        appname.setText(itdetail.getTitle());
        time.setText(itdetail.getApplytime());
        status.setText((itdetail.getStatus()));
        atime.setText(itdetail.getAccepttime());
        result.setText(itdetail.getItResult());
        plan.setText(itdetail.getPlan());
        person.setText(itdetail.getPerson());
        suggestion.setText(itdetail.getSuggestion());
        //返回
        backtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ITinfoActivity.this.finish();
            }
        });
        backimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ITinfoActivity.this.finish();
            }
        });
    }
}
