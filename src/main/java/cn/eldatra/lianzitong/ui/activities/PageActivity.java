/*
 * Shows the words of the current book page by page, filtered by three tabs: all words, practised
 * words and unpractised words. onResume sends a GetBookWord request for the logged-in user and the
 * logical book ID held by App. onResponse stores the result in data and fills the page index list
 * and the word grid for the current tab and pageIndex. Tab clicks and page index clicks later
 * re-filter the stored data without a new request. Clicking a word records the page, book and word
 * in App and opens ReviewActivity, while device events keep the status icon in step.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.adapter.PageAdapter;
import cn.eldatra.lianzitong.adapter.PageIndexAdapter;
import cn.eldatra.lianzitong.request.GetBookWord;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.utils.Events;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The one instance serves as the listener for view clicks, for the GetBookWord callback, for word
 * clicks from PageAdapter and for page clicks from PageIndexAdapter; the two onItemClick overloads
 * are told apart by their parameter types.
 */
public class PageActivity extends BaseActivity implements View.OnClickListener, BaseResponse<GetBookWord.Data>, PageAdapter.OnItemClickListener, PageIndexAdapter.OnItemClickListener {

    private ImageView ivBack, deviceStatus;
    private TextView selectBook, tab1, tab2, tab3, title, countAll, countPage;
    private RecyclerView rvList, rvPageIndex;
    /**
     * The request currently awaited; callbacks carrying any other request object are dropped, and
     * it is set to null once a response has been handled.
     */
    private GetBookWord bookWordRequest;
    /**
     * Last successful response, null until the first one arrives; every tab and page switch
     * filters this object.
     */
    private GetBookWord.Data data;
    private PageAdapter pageAdapter;
    private PageIndexAdapter pageIndexAdapter;

    //0 全部  1 已背    2 未背
    private int tabIndex = 0;

    //当前应显示的页码
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        ivBack = findViewById(R.id.iv_back);
        deviceStatus = findViewById(R.id.device_status);
        selectBook = findViewById(R.id.select_book);
        rvPageIndex = findViewById(R.id.rv_page_index);
        rvList = findViewById(R.id.rv_list);
        title = findViewById(R.id.title);
        tab1 = findViewById(R.id.tab1);
        tab2 = findViewById(R.id.tab2);
        tab3 = findViewById(R.id.tab3);
        countAll = findViewById(R.id.count_all);
        countPage = findViewById(R.id.count_page);

        ivBack.setOnClickListener(this);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        deviceStatus.setOnClickListener(this);
        selectBook.setOnClickListener(this);

        // Paired with unregister in onDestroy; the getEvent overrides below receive device events
        // for as long as the activity exists.
        EventBus.getDefault().register(this);

        pageAdapter = new PageAdapter(this);
        pageAdapter.setOnItemClickListener(this);
        rvList.setAdapter(pageAdapter);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width in dp, e.g. 1080 px at density 3 gives 360 dp.
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        GridLayoutManager gridLayoutManager;
        // Span count is the width left after fixed subtractions divided by a per-device-class
        // divisor, with integer division: a 360 dp phone gives (360-150-100)/66 = 1 column; a 1280
        // dp large tablet gives 970/78 = 12, a smaller tablet class 970/109 = 8.
        if (App.getInstance().isTablet()) {
            if (App.getInstance().isTabletLarge()) {
                gridLayoutManager = new GridLayoutManager(this, (screenWidth - 190 - 120) / 78);
            } else {
                gridLayoutManager = new GridLayoutManager(this, (screenWidth - 190 - 120) / 109);
            }
        } else {
            gridLayoutManager = new GridLayoutManager(this, (screenWidth - 150 - 100) / 66);
        }

        rvList.setLayoutManager(gridLayoutManager);

        pageIndexAdapter = new PageIndexAdapter(this);
        pageIndexAdapter.setOnItemClickListener(this);
        rvPageIndex.setAdapter(pageIndexAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a book chosen in BookActivity is reloaded;
        // building a new request replaces bookWordRequest, and any answer to an older request is
        // then ignored.
        title.setText("《" + App.getInstance().getBookName() + "》");
        bookWordRequest = new GetBookWord(new GetBookWord.Params(App.getInstance().getLoginUser().user_id, App.getInstance().getLogicBookID()), this, null);
        bookWordRequest.request();
        // The icon starts from App's current connection state; the DeviceConnected and
        // DeviceDisconnected handlers update it afterwards.
        if (App.getInstance().isConnected()) {
            deviceStatus.setImageResource(R.drawable.device_connect);
        } else {
            deviceStatus.setImageResource(R.drawable.device_disconnect);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.device_status:
                deviceSearch();
                break;
            case R.id.select_book:
                startActivity(new Intent(this, BookActivity.class));
                // Reset so that the reload in onResume shows the first page of the newly chosen
                // book instead of an index carried over from the old one.
                pageIndex = 0;
                break;
            case R.id.tab1:
                // Clicking the tab that is already selected changes nothing.
                if (tabIndex == 0) {
                    return;
                }
                tab1.setBackground(getDrawable(R.drawable.tab_select));
                tab2.setBackground(getDrawable(R.drawable.tab_unselect));
                tab3.setBackground(getDrawable(R.drawable.tab_unselect));
                tab1.setTextColor(getResources().getColor(R.color.cFFFFFF));
                tab2.setTextColor(getResources().getColor(R.color.cFF9B36));
                tab3.setTextColor(getResources().getColor(R.color.cFF9B36));
                tabIndex = 0;
                // The all tab shows the page at pageIndex directly; with no data or an empty page
                // list the grid is cleared and the count shows 0.
                if (data != null && data.data.allPageWord.bookPageList != null && data.data.allPageWord.bookPageList.size() > 0) {
                    setWordCount(data.data.allPageWord.bookPageList.get(pageIndex).pageWordList.size());
                    pageAdapter.refresh(data.data.allPageWord.bookPageList.get(pageIndex).pageWordList);
                } else {
                    setWordCount(0);
                    pageAdapter.refresh(null);
                }
                break;
            case R.id.tab2:
                if (tabIndex == 1) {
                    return;
                }
                tab1.setBackground(getDrawable(R.drawable.tab_unselect));
                tab2.setBackground(getDrawable(R.drawable.tab_select));
                tab3.setBackground(getDrawable(R.drawable.tab_unselect));
                tab1.setTextColor(getResources().getColor(R.color.cFF9B36));
                tab2.setTextColor(getResources().getColor(R.color.cFFFFFF));
                tab3.setTextColor(getResources().getColor(R.color.cFF9B36));
                tabIndex = 1;
                // Practised pages are looked up by pageNo: if the page at pageIndex in the all
                // list has pageNo 5 and the practised list holds pages 3 and 5, page 5's words are
                // shown; a page with no practised entry shows an empty grid and count 0.
                if (data != null && data.data.practiseBookWord.bookPageList != null && data.data.practiseBookWord.bookPageList.size() > 0) {
                    GetBookWord.Page match = null;
                    for (GetBookWord.Page page : data.data.practiseBookWord.bookPageList) {
                        if (data.data.allPageWord.bookPageList.get(pageIndex).pageNo == page.pageNo) {
                            match = page;
                            break;
                        }
                    }
                    if (match != null) {
                        pageAdapter.refresh(match.pageWordList);
                        setWordCount(match.pageWordList.size());
                    } else {
                        pageAdapter.refresh(null);
                        setWordCount(0);
                    }
                } else {
                    pageAdapter.refresh(null);
                    setWordCount(0);
                }
                break;
            case R.id.tab3:
                if (tabIndex == 2) {
                    return;
                }
                tab1.setBackground(getDrawable(R.drawable.tab_unselect));
                tab2.setBackground(getDrawable(R.drawable.tab_unselect));
                tab3.setBackground(getDrawable(R.drawable.tab_select));
                tab1.setTextColor(getResources().getColor(R.color.cFF9B36));
                tab2.setTextColor(getResources().getColor(R.color.cFF9B36));
                tab3.setTextColor(getResources().getColor(R.color.cFFFFFF));
                tabIndex = 2;
                // Same pageNo lookup as the practised tab, against the unpractised list.
                if (data != null && data.data.notPractiseBookWord.bookPageList != null && data.data.notPractiseBookWord.bookPageList.size() > 0) {
                    GetBookWord.Page match = null;
                    for (GetBookWord.Page page : data.data.notPractiseBookWord.bookPageList) {
                        if (data.data.allPageWord.bookPageList.get(pageIndex).pageNo == page.pageNo) {
                            match = page;
                            break;
                        }
                    }
                    if (match != null) {
                        pageAdapter.refresh(match.pageWordList);
                        setWordCount(match.pageWordList.size());
                    } else {
                        pageAdapter.refresh(null);
                        setWordCount(0);
                    }
                } else {
                    pageAdapter.refresh(null);
                    setWordCount(0);
                }
                break;
        }
    }

    @Override
    public void getEvent(Events.DeviceConnected event) {
        super.getEvent(event);
        deviceStatus.setImageResource(R.drawable.device_connect);
    }

    @Override
    public void getEvent(Events.DeviceDisconnected event) {
        super.getEvent(event);
        deviceStatus.setImageResource(R.drawable.device_disconnect);
    }

    /**
     * Only delegates to BaseActivity; battery events do not change this screen.
     */
    @Override
    public void getEvent(Events.ReceiveDeviceBattery event) {
        super.getEvent(event);
    }

    @Override
    public void onResponse(BaseRequest request, GetBookWord.Data response) {
        // Drops answers to a request that has since been replaced in onResume.
        if (request != bookWordRequest) {
            return;
        }
        if (response != null) {
            if ("success".equals(response.return_code)) {
                data = response;
                bookWordRequest = null;
                // The page count and the page index list always come from the all list, whichever
                // tab is selected, and the current pageIndex is passed so it can stay marked.
                if (response.data.allPageWord.bookPageList != null) {
                    setPageCount(response.data.allPageWord.bookPageList.size());
                    pageIndexAdapter.refresh(response.data.allPageWord.bookPageList, pageIndex);
                } else {
                    setPageCount(0);
                    pageIndexAdapter.refresh(null, 0);
                }
                if (tabIndex == 0) {
                    // Unlike the tab clicks, this checks that pageIndex exists in the new list,
                    // since the book may have changed since pageIndex was set.
                    if (response.data.allPageWord.bookPageList != null && response.data.allPageWord.bookPageList.size() > pageIndex) {
                        pageAdapter.refresh(response.data.allPageWord.bookPageList.get(pageIndex).pageWordList);
                        setPageCount(response.data.allPageWord.bookPageList.size());
                        setWordCount(response.data.allPageWord.bookPageList.get(pageIndex).pageWordList.size());
                    } else {
                        pageAdapter.refresh(null);
                        setWordCount(0);
                    }
                } else if (tabIndex == 1) {
                    // Re-applies the selected tab's filter to the fresh data, matching by the
                    // pageNo of the page at pageIndex in the all list.
                    if (response.data.practiseBookWord.bookPageList != null && response.data.practiseBookWord.bookPageList.size() > 0) {
                        GetBookWord.Page match = null;
                        for (GetBookWord.Page page : response.data.practiseBookWord.bookPageList) {
                            if (response.data.allPageWord.bookPageList.get(pageIndex).pageNo == page.pageNo) {
                                match = page;
                                break;
                            }
                        }
                        if (match != null) {
                            pageAdapter.refresh(match.pageWordList);
                            setWordCount(match.pageWordList.size());
                        } else {
                            pageAdapter.refresh(null);
                            setWordCount(0);
                        }
                    } else {
                        pageAdapter.refresh(null);
                        setWordCount(0);
                    }
                } else {
                    if (response.data.notPractiseBookWord.bookPageList != null && response.data.notPractiseBookWord.bookPageList.size() > 0) {
                        GetBookWord.Page match = null;
                        for (GetBookWord.Page page : response.data.notPractiseBookWord.bookPageList) {
                            if (response.data.allPageWord.bookPageList.get(pageIndex).pageNo == page.pageNo) {
                                match = page;
                                break;
                            }
                        }
                        if (match != null) {
                            pageAdapter.refresh(match.pageWordList);
                            setWordCount(match.pageWordList.size());
                        } else {
                            pageAdapter.refresh(null);
                            setWordCount(0);
                        }
                    } else {
                        pageAdapter.refresh(null);
                        setWordCount(0);
                    }
                }
            } else {
                bookWordRequest = null;
                // A non-success return code is reported through an event bus error event carrying
                // the server's message. The words already shown keep their data.
                EventBus.getDefault().post(new Events.ReceiveError(response.return_msg));
            }
        } else {
            // A null response is treated as a failure and reported with the generic form error
            // text.
            bookWordRequest = null;
            EventBus.getDefault().post(new Events.ReceiveError(getString(R.string.form_error_message)));
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        // Errors for a replaced request are ignored; otherwise the generic error text is posted as
        // an event.
        if (request != bookWordRequest) {
            return;
        }
        EventBus.getDefault().post(new Events.ReceiveError(getString(R.string.form_error_message)));
    }

    @Override
    public void onItemClick(GetBookWord.Word data) {
        // pageIndex is a position in the "all" list, whichever tab shows the word.
        List<GetBookWord.Page> pages = this.data.data.allPageWord.bookPageList;

        // The page whose word was clicked is the one at pageIndex in the all list, so its pageId
        // and bookId are taken from there.
        int pageId = pages.get(pageIndex).pageId;

        // Page state in App is reset only when the page changes, so opening several words from the
        // same page keeps that state.
        if (App.getInstance().getPageID() != pageId) {
            //切换页面后需要重置
            App.getInstance().resetPage();
            App.getInstance().setPageID(pageId);
            App.getInstance().setBookID(pages.get(pageIndex).bookId);
        }

        App.getInstance().setWordID(data.id);
        App.getInstance().setWordName(data.word);

        Intent intent = new Intent(PageActivity.this, ReviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // With SINGLE_TOP, a ReviewActivity already on top of the stack is reused instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        //应用全局 不是当前activity
        App.getInstance().setIsShowReview(true);
    }

    @Override
    public void onItemClick(GetBookWord.Page data, int index) {
        // Stored so that later tab switches and word clicks use this page; the all tab indexes the
        // list by position, the other tabs match the clicked page's pageNo.
        pageIndex = index;
        if (tabIndex == 0) {
            pageAdapter.refresh(this.data.data.allPageWord.bookPageList.get(index).pageWordList);
            setWordCount(this.data.data.allPageWord.bookPageList.get(index).pageWordList.size());
        } else if (tabIndex == 1) {
            if (this.data.data.practiseBookWord.bookPageList != null && this.data.data.practiseBookWord.bookPageList.size() > 0) {
                GetBookWord.Page match = null;
                for (GetBookWord.Page page : this.data.data.practiseBookWord.bookPageList) {
                    if (data.pageNo == page.pageNo) {
                        match = page;
                        break;
                    }
                }
                if (match != null) {
                    pageAdapter.refresh(match.pageWordList);
                    setWordCount(match.pageWordList.size());
                } else {
                    pageAdapter.refresh(null);
                    setWordCount(0);
                }
            } else {
                pageAdapter.refresh(null);
                setWordCount(0);
            }
        }else {
            if (this.data.data.notPractiseBookWord.bookPageList != null && this.data.data.notPractiseBookWord.bookPageList.size() > 0) {
                GetBookWord.Page match = null;
                for (GetBookWord.Page page : this.data.data.notPractiseBookWord.bookPageList) {
                    if (data.pageNo == page.pageNo) {
                        match = page;
                        break;
                    }
                }
                if (match != null) {
                    pageAdapter.refresh(match.pageWordList);
                    setWordCount(match.pageWordList.size());
                } else {
                    pageAdapter.refresh(null);
                    setWordCount(0);
                }
            } else {
                pageAdapter.refresh(null);
                setWordCount(0);
            }
        }
    }

    private void setPageCount(int num) {
        // Shows the number of pages through a format string resource.
        countAll.setText(getString(R.string.count_all, num));
    }

    private void setWordCount(int num) {
        // Shows the number of words on the page currently shown, for the selected tab.
        countPage.setText(getString(R.string.count_page, num));
    }


}
