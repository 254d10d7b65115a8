/*
 * Shows a paged list of ReqHomeworkList entries filtered by a type taken from the fragment's
 * arguments, and opens HomeworkInfoActivity with the tapped entry. Resuming starts an auto refresh
 * that loads page 1, a pull-up loads the next page derived from the item count, and both share
 * loadData and one onResponse callback. That callback reads the SmartRefreshLayout's state to
 * decide whether the adapter's rows are refreshed or extended, and stops paging once the rows
 * reach the server's count. Load-more stays disabled until the first successful refresh.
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

import cn.eldatra.lianzitong.adapter.HomeworkAdapter;
import cn.eldatra.lianzitong.request.ReqHomeworkList;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.word.BaseFragment;
import cn.eldatra.lianzitong.word.R;
import cn.eldatra.lianzitong.word.activities.HomeworkInfoActivity;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * {@link androidx.fragment.app.Fragment} 作业列表
 */
public class HomeworkListFragment extends BaseFragment
        implements OnRefreshLoadMoreListener, BaseResponse<ReqHomeworkList.Data>, HomeworkAdapter.OnItemClickListener {

    private SmartRefreshLayout refresh;
    private HomeworkAdapter mAdapter;
    /**
     * Read once in onCreateView and handed to both the adapter and each request, so one fragment
     * instance shows one type.
     */
    private int type;
    private static final int page_size = 20;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // Falls back to 1 both when no arguments bundle was set and when it lacks the "type" key.
        type = (arg == null ? 1 : arg.getInt("type", 1));
        refresh = (SmartRefreshLayout) inflater.inflate(R.layout.fragment_homework_list, container, false);
        refresh.setOnRefreshLoadMoreListener(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_default));
        mAdapter = new HomeworkAdapter(getContext(), type);
        mAdapter.setOnItemClickListener(this);
        RecyclerView recyclerView = refresh.findViewById(R.id.list);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(mAdapter);
        // Enabled only after a successful refresh in onResponse, so no page beyond the first is
        // asked for first.
        refresh.setEnableLoadMore(false);
        return refresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground reloads from page 1 via onRefresh, after a 500 ms delay.
        refresh.autoRefresh(500, 200, 1, false);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        loadData(1);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        // 20 items gives 20 / 20 + 1 = 2; a short page of 7 items gives 7 / 20 + 1 = 1.
        loadData(mAdapter.getItemCount() / page_size + 1);
    }

    @Override
    public void onResponse(BaseRequest request, ReqHomeworkList.Data response) {
        // A null body or a return_code other than "success" is handled like a failed request.
        if (response == null || !"success".equals(response.return_code)) {
            onResponseError(request);
            return;
        }
        // None means no refresh or load-more is pending, so the data is ignored.
        switch (refresh.getState()) {
            case None:
                break;
            case Loading:
                mAdapter.loadMore(response.form_comment_list);
                if (mAdapter.getItemCount() >= response.page_info.count) {
                    refresh.finishLoadMoreWithNoMoreData();
                } else {
                    refresh.resetNoMoreData();
                    refresh.finishLoadMore(true);
                }
                break;
            case Refreshing:
                refresh.setEnableLoadMore(true);
                mAdapter.refresh(response.form_comment_list);
                // When the refreshed rows reach page_info.count, e.g. 15 of 15, the refresh
                // finishes with paging already marked done.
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
        // Stops the active animation as failed; rows already shown stay as they were.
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
    public void onItemClick(ReqHomeworkList.HomeworkBean item) {
        Intent intent = new Intent(getContext(), HomeworkInfoActivity.class);
        // The whole bean goes in as an extra, which compiles only if HomeworkBean is Serializable
        // or Parcelable; the receiver reads it under "item".
        intent.putExtra("item", item);
        startActivity(intent);
    }

    private void loadData(int page) {
        // Sends the login user's id and this fragment's type with the page; this fragment receives
        // both success and error.
        ReqHomeworkList.Params params = new ReqHomeworkList.Params(App.getInstance().getLoginUser().user_id, type, null, page, page_size);
        ReqHomeworkList req = new ReqHomeworkList(params, this, null);
        req.request();
    }
}
