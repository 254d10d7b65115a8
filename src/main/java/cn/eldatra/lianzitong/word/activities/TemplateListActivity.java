/*
 * Shows the login user's templates in a pull-to-refresh list that loads in pages of 20. A refresh,
 * including the automatic one at start, requests page 1 and replaces the list. A load-more works
 * out the next page from the current item count and appends the results. Both requests answer to
 * this activity, which reads the refresh layout's state to tell them apart. The server's total
 * count decides when the footer reports that no more data is left.
 */
package cn.eldatra.lianzitong.word.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.adapter.TemplateAdapter;
import cn.eldatra.lianzitong.request.ReqTemplateList;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import org.greenrobot.eventbus.EventBus;

public class TemplateListActivity extends BaseActivity implements
        View.OnClickListener,
        OnRefreshLoadMoreListener,
        BaseResponse<ReqTemplateList.Data> {

    /**
     * Page size sent to the server, and also the divisor that turns the item count into the next
     * page number.
     */
    private static final int page_size = 20;

    private TemplateAdapter adapter;
    private SmartRefreshLayout refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);
        EventBus.getDefault().register(this);
        refresh = findViewById(R.id.refresh);
        refresh.setOnRefreshLoadMoreListener(this);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_default));
        adapter = new TemplateAdapter(this);
        RecyclerView list = findViewById(R.id.list);
        list.addItemDecoration(divider);
        list.setAdapter(adapter);
        // Load-more stays off until the first successful refresh turns it on, so no page beyond 1
        // is requested before page 1 has arrived.
        refresh.setEnableLoadMore(false);
        // Starts a refresh after a short delay, which calls onRefresh and loads page 1.
        refresh.autoRefresh(500, 200, 1f, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onRefresh(RefreshLayout layout) {
        loadData(1);
    }

    @Override
    public void onLoadMore(RefreshLayout layout) {
        // Example: with 40 items shown, 40 / 20 + 1 requests page 3.
        loadData(adapter.getItemCount() / page_size + 1);
    }

    @Override
    public void onResponse(BaseRequest request, ReqTemplateList.Data data) {
        if (data != null && "success".equals(data.return_code)) {
            // The layout state tells which request this reply belongs to. In any other state the
            // data is dropped.
            switch (refresh.getState()) {
                case Refreshing:
                    refresh.setEnableLoadMore(true);
                    adapter.refresh(data.form_info_list);
                    // Example: with a total count of 45, the refresh shows 20 items and load-more
                    // stays open. Pages 2 and 3 bring the adapter to 45, and since 45 >= 45 the
                    // footer is set to no more data.
                    if (adapter.getItemCount() >= data.page_info.count) {
                        refresh.finishRefreshWithNoMoreData();
                    } else {
                        refresh.resetNoMoreData();
                        refresh.finishRefresh(true);
                    }
                    break;
                case Loading:
                    adapter.loadMore(data.form_info_list);
                    if (adapter.getItemCount() >= data.page_info.count) {
                        refresh.finishLoadMoreWithNoMoreData();
                    } else {
                        refresh.resetNoMoreData();
                        refresh.finishLoadMore(true);
                    }
                    break;
            }
        } else {
            // A null body or a non-success code is handled the same way as a network error.
            onResponseError(request);
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        // Ends whichever action is running with a failure so the header or footer stops spinning.
        // The list keeps the items it already has.
        switch (refresh.getState()) {
            case Refreshing:
                refresh.finishRefresh(false);
                break;
            case Loading:
                refresh.finishLoadMore(false);
                break;
        }
    }

    private void loadData(int page) {
        ReqTemplateList.Params params = new ReqTemplateList.Params(App.getInstance().getLoginUser().user_id, page, page_size, null);
        // No loading dialog is passed, because the refresh header or footer already shows
        // progress.
        new ReqTemplateList(params, this, null).request();
    }

}
