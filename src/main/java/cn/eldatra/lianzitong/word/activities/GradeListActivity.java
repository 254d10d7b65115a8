/*
 * Shows two swipeable tabs, a homework list and a draft list, in a ViewPager linked to a
 * SmartTabLayout. The homework fragment receives a "type" argument of 1, and the draft fragment
 * gets no arguments. Each tab view is built by SimpleTabProvider so the two tabs split the screen
 * width evenly. The activity is registered with the default EventBus from onCreate until
 * onDestroy.
 */
package cn.eldatra.lianzitong.word.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;
import cn.eldatra.lianzitong.word.fragments.DraftListFragment;
import cn.eldatra.lianzitong.word.fragments.HomeworkListFragment;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import org.greenrobot.eventbus.EventBus;

public class GradeListActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grade_list);
        EventBus.getDefault().register(this);
        SmartTabLayout tabs = findViewById(R.id.tabs);
        // The custom tab view must be set before setViewPager, which is where the tab views get
        // built.
        tabs.setCustomTabView(new SimpleTabProvider(R.layout.tab_grade_title, R.id.text));
        ViewPager pager = findViewById(R.id.viewpager);
        FragmentPagerItems pagerItems = new FragmentPagerItems(this);
        // The bundle becomes the homework fragment's arguments and tells it which kind of list to
        // load.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        pagerItems.add(FragmentPagerItem.of(getString(R.string.main_homework), HomeworkListFragment.class, bundle));
        pagerItems.add(FragmentPagerItem.of(getString(R.string.main_draft), DraftListFragment.class));
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pagerItems);
        pager.setAdapter(adapter);
        // Linking the tabs last means the adapter already holds both pages when the tab views are
        // created.
        tabs.setViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds each tab from a layout, setting the label text and a fixed width computed once from
     * the display.
     */
    private class SimpleTabProvider implements SmartTabLayout.TabProvider {
        private final LayoutInflater inflater;
        private final int tabViewLayoutId;
        private final int tabViewTextViewId;
        private final int size;

        private SimpleTabProvider(int tabViewLayoutId, int tabViewTextViewId) {
            this.inflater = LayoutInflater.from(GradeListActivity.this);
            this.tabViewLayoutId = tabViewLayoutId;
            this.tabViewTextViewId = tabViewTextViewId;
            DisplayMetrics dm = new DisplayMetrics();
            // The metrics are read once at construction; for example, a 1080 px wide screen gives
            // 540 px per tab.
            GradeListActivity.this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // each of the two tabs takes half the screen width
            this.size = (int)(dm.widthPixels / 2.0F);
        }

        @Override
        public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
            // attachToRoot is false because SmartTabLayout adds the returned view to its own
            // container.
            View tabView = this.inflater.inflate(this.tabViewLayoutId, container, false);
            TextView textView = tabView.findViewById(this.tabViewTextViewId);
            // The title comes from the page item, that is, the strings passed in onCreate.
            textView.setText(adapter.getPageTitle(position));
            textView.setWidth(this.size);
            return tabView;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }
}
