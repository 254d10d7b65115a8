/*
 * Shows a paged list of entries fetched by ReqDraftList inside a SmartRefreshLayout and opens
 * ReviewActivity for a tapped entry. Every resume starts an auto refresh whose onRefresh asks for
 * page 1, while a pull-up onLoadMore asks for a page derived from the current item count. Both go
 * through loadData, and the single onResponse callback tells a refresh from a load-more by reading
 * the layout's current state, feeds the adapter, then closes the matching animation. Load-more
 * stays off until a refresh succeeds, and paging ends once the adapter holds at least the server's
 * total count.
 */
package cn.eldatra.lianzitong.word.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.adapter.DraftAdapter;
import cn.eldatra.lianzitong.request.ReqDraftList;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.word.BaseFragment;
import cn.eldatra.lianzitong.word.R;
import cn.eldatra.lianzitong.word.activities.ReviewActivity;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * {@link androidx.fragment.app.Fragment} 未完成列表
 */

public class DraftListFragment extends BaseFragment
        implements OnRefreshLoadMoreListener, BaseResponse<ReqDraftList.Data>, DraftAdapter.OnItemClickListener {

    /**
     * Root view from onCreateView; its state (None, Loading, Refreshing) is what both response
     * callbacks switch on.
     */
    private SmartRefreshLayout refresh;
    private DraftAdapter mAdapter;
    /**
     * Rows asked per request; onLoadMore also divides the item count by it to pick the next page.
     */
    private static final int page_size = 20;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        refresh = (SmartRefreshLayout) inflater.inflate(R.layout.fragment_draft_list, container, false);
        refresh.setOnRefreshLoadMoreListener(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_default));
        mAdapter = new DraftAdapter(getContext());
        mAdapter.setOnItemClickListener(this);
        RecyclerView recyclerView = refresh.findViewById(R.id.list);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(mAdapter);
        // Load-more is switched on only in the Refreshing branch of onResponse, so paging cannot
        // start before a first page has loaded.
        refresh.setEnableLoadMore(false);
        return refresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads from page 1 each time the fragment comes back;
        // after the 500 ms delay it fires onRefresh.
        refresh.autoRefresh(500, 200, 1, false);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        loadData(1);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        // Next page from what is shown: 40 items gives 40 / 20 + 1 = 3, and integer division makes
        // 45 items give page 3 as well.
        loadData(mAdapter.getItemCount() / page_size + 1);
    }

    @Override
    public void onResponse(BaseRequest request, ReqDraftList.Data response) {
        // A null body or any return_code other than "success" takes the failure path, so the
        // running animation still stops.
        if (response == null || !"success".equals(response.return_code)) {
            onResponseError(request);
            return;
        }
        // The state says which action sent the request; in None nothing is pending and the data is
        // dropped.
        switch (refresh.getState()) {
            case None:
                break;
            case Loading:
                mAdapter.loadMore(response.form_def_list);
                // Compares rows held with the server total, e.g. 60 held of a count of 60 ends
                // paging with the no-more-data state.
                if (mAdapter.getItemCount() >= response.page_info.count) {
                    refresh.finishLoadMoreWithNoMoreData();
                } else {
                    // Clears an earlier no-more-data mark so later pull-ups work again.
                    refresh.resetNoMoreData();
                    refresh.finishLoadMore(true);
                }
                break;
            case Refreshing:
                refresh.setEnableLoadMore(true);
                mAdapter.refresh(response.form_def_list);
                if (mAdapter.getItemCount() >= response.page_info.count) {
                    refresh.finishRefreshWithNoMoreData();
                } else {
                    refresh.resetNoMoreData();
                    refresh.finishRefresh(true);
                }
                break;
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        // Ends whichever animation is active with a failure flag; the adapter's rows are left
        // untouched.
        switch (refresh.getState()) {
            case None:
                break;
            case Loading:
                refresh.finishLoadMore(false);
                break;
            case Refreshing:
                refresh.finishRefresh(false);
                break;
        }
    }

    @Override
    public void onItemClick(ReqDraftList.DraftBean item) {
        Intent intent = new Intent(getContext(), ReviewActivity.class);
        // With SINGLE_TOP, a ReviewActivity already on top receives this intent instead of a new
        // instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extra keys differ from the bean field names; ReviewActivity must read code_id, page_id
        // and unit_id.
        intent.putExtra("code_id", item.code_page_id);
        intent.putExtra("page_id", item.form_base_page_id);
        intent.putExtra("unit_id", item.form_def_id);
        startActivity(intent);
    }

    private void loadData(int page) {
        // The user id is read from the current login on every call, and this fragment serves as
        // the callback for both success and error.
        ReqDraftList.Params params = new ReqDraftList.Params(App.getInstance().getLoginUser().user_id, page, page_size);
        ReqDraftList req = new ReqDraftList(params, this, null);
        req.request();
    }
}
