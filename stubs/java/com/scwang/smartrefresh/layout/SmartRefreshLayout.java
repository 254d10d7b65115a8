/*
 * Small working replacement for SmartRefreshLayout (no registry serves it under this name): a
 * vertical layout around the list that keeps the refresh state. A refresh starts by autoRefresh
 * after its delay; load-more starts from the footer under the list ("点击加载更多"), shown while
 * load-more is enabled and there may be more data.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private OnRefreshLoadMoreListener listener;
    private RefreshState state = RefreshState.None;
    private boolean loadMoreEnabled = true, noMoreData;
    private TextView footer;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
            params.height = 0;
            params.weight = 1;
        }
        footer = new TextView(getContext());
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 24, 0, 24);
        footer.setOnClickListener(v -> {
            if (state == RefreshState.None && loadMoreEnabled && !noMoreData && listener != null) {
                state = RefreshState.Loading;
                update();
                listener.onLoadMore(this);
            }
        });
        addView(footer);
        update();
    }

    private void update() {
        footer.setVisibility(loadMoreEnabled ? VISIBLE : GONE);
        footer.setText(state == RefreshState.Loading ? "正在加载…" : noMoreData ? "没有更多了" : "点击加载更多");
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
    }

    public void setEnableLoadMore(boolean enabled) {
        loadMoreEnabled = enabled;
        update();
    }

    public RefreshState getState() {
        return state;
    }

    /** Starts a refresh after the delay (ms); the other arguments shape an animation there is none of. */
    public boolean autoRefresh(int delayed, int duration, float dragRate, boolean animationOnly) {
        postDelayed(() -> {
            if (state == RefreshState.None) {
                state = RefreshState.Refreshing;
                if (listener != null) {
                    listener.onRefresh(this);
                }
            }
        }, delayed);
        // Always true here; the library answers false, and starts nothing, when it is not idle.
        return true;
    }

    public void finishRefresh(boolean success) {
        // success is ignored here; the library shows a failed refresh in its header.
        finish(noMoreData);
    }

    public void finishRefreshWithNoMoreData() {
        finish(true);
    }

    public void finishLoadMore(boolean success) {
        finish(noMoreData);
    }

    public void finishLoadMoreWithNoMoreData() {
        finish(true);
    }

    public void resetNoMoreData() {
        noMoreData = false;
        update();
    }

    private void finish(boolean noMore) {
        state = RefreshState.None;
        noMoreData = noMore;
        update();
    }
}
