/*
 * Small working replacement for MultiStateView (no registry serves it under this name): a
 * FrameLayout that shows the children of one state. A child's android:tag names its state
 * ("loading", "error", "empty"); untagged children are the content.
 */
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;
    /**
     * Here a child's tag picks its state; the library takes these views from the msv_ layout
     * attributes.
     */
    private static final String[] TAGS = {null, "error", "empty", "loading"};
    private int mViewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setViewState(mViewState);
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int state) {
        mViewState = state;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean shown = TAGS[state] == null ? child.getTag() == null : TAGS[state].equals(child.getTag());
            child.setVisibility(shown ? VISIBLE : GONE);
        }
    }
}
