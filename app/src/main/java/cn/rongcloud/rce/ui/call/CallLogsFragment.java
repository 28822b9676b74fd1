/*
 * Hosts the call-log list. When its view is created it builds the RecyclerView and the adapter,
 * then loads records through CallLogTask and either hands them to the adapter or shows the empty
 * layout. It registers with EventBus in onCreate and unregisters in onDestroy. Each
 * CallLogUpdateEvent delivered on the main thread triggers a fresh load.
 */
package cn.rongcloud.rce.ui.call;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.calllog.CallLogInfo;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CallLogsFragment extends Fragment{

    private LinearLayout emptyLayout;
    private CallLogsAdapter recyclerAdapter;

    /**
     * Asynchronous load whose callbacks run on the UI thread. It uses recyclerAdapter and
     * emptyLayout, which onCreateView assigns before its first call.
     */
    private void getCallLogs() {
        CallLogTask.getInstance().getCallLogList(new SimpleResultCallback<List<CallLogInfo>>() {
            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
            }

            @Override
            public void onSuccessOnUiThread(List<CallLogInfo> data) {
                // A null or empty result clears the adapter's data and shows the empty layout.
                if(data!=null && data.size()>0){
                    recyclerAdapter.setData(data);
                    emptyLayout.setVisibility(View.GONE);
                }else{
                    recyclerAdapter.setData(new ArrayList<CallLogInfo>());
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts for the fragment's lifetime and is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rce_fragment_call_log, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.callLog_recyclerview);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.callLog_empty_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter takes this fragment for its context and resources and to launch calls.
        recyclerAdapter = new CallLogsAdapter(this);
        recyclerView.setAdapter(recyclerAdapter);
        getCallLogs();
        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus invokes this on the main thread for each CallLogUpdateEvent, and each event reloads
     * the whole list.
     */
    public void onEventMainThread(Event.CallLogUpdateEvent event){
        getCallLogs();
    }
}
