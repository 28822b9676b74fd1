/*
 * Serves as the base for one search category. startSearch records the current query and then runs
 * the subclass search. The subclass's asynchronous replies compare their keyword with this query
 * to drop stale answers, and cancel sets a flag that subclasses check before reporting.
 */
package cn.rongcloud.rce.ui.search.category;

import android.content.Context;
import android.view.View;

import cn.rongcloud.rce.ui.search.SearchSummaryView;

/**
 * @Description : 搜索类型抽象类
 */
public abstract class SearchCategory {

    Context context;
    SearchSummaryView summaryView;
    String query;
    boolean cancelled;

    SearchCategory(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    abstract void search(String query, CategoryResultCallback callback);

    public void cancel() {
        this.cancelled = true;
    }

    public void startSearch(String query, CategoryResultCallback callback) {
        this.query = query;
        search(query, callback);
    }


    public interface CategoryResultCallback {
        void onResult(View summaryView);
    }
}
