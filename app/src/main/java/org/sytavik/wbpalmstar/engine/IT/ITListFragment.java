/*
 * Shows the signed-in user's feedback entries in a ListView. A background thread fetches the list,
 * parses each JSON entry into an ITidea, and posts the result to a Handler on the main thread,
 * which appends the entries to fruitList and rebinds the list. A server code of "-1" posts an
 * empty message instead, and the handler then shows a dialog. Tapping a row opens ITinfoActivity
 * with that entry.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.scal.portal.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.util.SpManager;
import org.sytavik.wbpalmstar.engine.IT.adapter.ITlistAdapter;
import org.sytavik.wbpalmstar.engine.IT.model.ITidea;

public class ITListFragment extends Fragment {

    /**
     * Backs both adapters and the click listener. It is changed only inside the handler, which
     * runs on the main thread.
     */
    private List<ITidea> fruitList = new ArrayList<ITidea>();

    private String mTitle;
    private ListView lv;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        private int process = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the server replies with code "-1". Any exception while building or
                // showing the dialog is ignored, so no dialog appears.
                case 0:
                    try {
                        AlertDialog.Builder bd2 = new AlertDialog.Builder(getActivity());
                        bd2.setTitle("获取数据为空");
                        bd2.setNegativeButton("返回", null);
                        bd2.setMessage("");
                        bd2.show();
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    // Appends to whatever the list already holds rather than replacing it.
                    fruitList.addAll((List<ITidea>) msg.obj);
                    try {
                        ITlistAdapter adapter1 = new ITlistAdapter(getActivity(),
                                R.layout.item_list_it, fruitList);
                        lv = (ListView) getActivity().findViewById(R.id.itlv);
                        lv.setAdapter(adapter1);
                        adapter1.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    private void initItlist() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String username = SpManager.getInstance().getString("username", "");
                ItHttpUtil httpUtil = new ItHttpUtil();
                // The user name comes from SpManager and defaults to "". httpGet can return error
                // text instead of JSON; the JSONObject constructor then throws and is caught
                // below.
                String xml = httpUtil.httpGet("/getListByEmpNo?empNo=" + username);
                try {

                    JSONObject jsonObject = new JSONObject(xml);

                    String data = jsonObject.getString("data");
                    String code = jsonObject.getString("code");
                    // Only code "0" with data other than the string "null" is parsed. Any code
                    // other than "0" or "-1" sends no message.
                    if (code.equals("0") && !data.equals("null")) {
                        JSONArray jsonArray = new JSONArray(jsonObject
                                .getString("data"));
                        List<ITidea> loaded = new ArrayList<ITidea>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String appname = "";
                            String status = "";
                            String atime = "";
                            String atime2 = "";
                            String result = "";
                            String plan = "";
                            String person = "";
                            String suggestion="";
                            String patternCoo = "yyyy年MM月dd日 HH:mm";
                            SimpleDateFormat sdf;
                            sdf = new SimpleDateFormat(patternCoo);
                            // getString yields the text "null" for a JSON null, so such fields
                            // keep "". A missing key throws JSONException and abandons the whole
                            // list. Times are read as epoch milliseconds and formatted with the
                            // pattern above in the device time zone.
                            if(!jsonArray.getJSONObject(i).getString("createTime").equals("null")){
                                atime = sdf.format(new Date(Long.parseLong(jsonArray.getJSONObject(i)
                                        .getString("createTime"))));
                            }
                            if(!jsonArray.getJSONObject(i).getString("feedTime").equals("null")){
                                atime2 = sdf.format(new Date(Long.parseLong(jsonArray.getJSONObject(i)
                                        .getString("feedTime"))));
                            }
                            if(!jsonArray.getJSONObject(i).getString("app").equals("null")){
                                appname = jsonArray.getJSONObject(i).getString("app");
                            }
                            if(!jsonArray.getJSONObject(i).getString("comments").equals("null")){
                                result = jsonArray.getJSONObject(i).getString("comments");
                            }
                            if(!jsonArray.getJSONObject(i).getString("donePerson").equals("null")){
                                person = jsonArray.getJSONObject(i).getString("donePerson");
                            }
                            if(!jsonArray.getJSONObject(i).getString("plan").equals("null")){
                                plan = jsonArray.getJSONObject(i).getString("plan");
                            }
                            // Both "" and "null" become "无".
                            if(!jsonArray.getJSONObject(i).getString("suggestions").equals("")
                                    && !jsonArray.getJSONObject(i).getString("suggestions").equals("null")){
                                suggestion = jsonArray.getJSONObject(i).getString("suggestions");
                            }else{
                                suggestion = "无";
                            }
                            // A null state becomes "待受理", the value ITinfoActivity checks before
                            // hiding the processing rows.
                            if(jsonArray.getJSONObject(i).getString("state").equals("null")){
                                status = "待受理";
                            }else{
                                status = jsonArray.getJSONObject(i)
                                        .getString("state");
                            }
                            // The constructor order is app, createTime, state, feedTime, comments,
                            // plan, donePerson, suggestions.
                            ITidea fruit = new ITidea(appname,
                                    atime,
                                    status,atime2,result,plan,person,suggestion);
                            loaded.add(fruit);
                        }
                        handler.obtainMessage(1, loaded).sendToTarget();
                    } else if (code.equals("-1")) {
                        handler.sendEmptyMessage(0);
                        Log.d("1", "2");
                    }
                } catch (JSONException e) {
                    // On a parse failure nothing is posted, and the list keeps its current
                    // contents.
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with an adapter over the still-empty list. The activity lookup works because
        // onCreateView has already attached the layout.
        ITlistAdapter adapter = new ITlistAdapter(getActivity(), R.layout.item_list_it, fruitList);
        lv = (ListView) getActivity().findViewById(R.id.itlv);
        // The handler cannot run until this method returns on the main thread, so the adapter
        // below is still set before any result arrives.
        initItlist();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getContext(), ITinfoActivity.class);
                // position indexes fruitList, the same list the adapters display. The entry is
                // passed as Serializable under "itlist", the key ITinfoActivity reads.
                intent.putExtra("itlist",(Serializable) fruitList.get(position));
                startActivity(intent);
            }
        });

    }

    // 设置Fragment要显示的布局
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.itfragment_tab2, container, false);
        return view;
    }
}
