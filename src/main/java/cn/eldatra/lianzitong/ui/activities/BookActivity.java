/*
 * Loads the logged-in user's books with ReqBookInfo behind a loading dialog. The grid adapter is
 * filled when the answer carries return_code "success" and a non-null list; otherwise the server's
 * message or the generic request error is shown. Tapping a cover stores its id as the logic book
 * id and its name in App, then finishes, returning to the screen that opened it.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.adapter.BookAdapter;
import cn.eldatra.lianzitong.request.ReqBookInfo;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;

/**
 * The user's books as a grid of covers; the tapped book becomes the one practised.
 */
public class BookActivity extends BaseActivity implements BookAdapter.OnItemClickListener, BaseResponse<ReqBookInfo.Data> {
    private BookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        RecyclerView list = findViewById(R.id.list);
        adapter = new BookAdapter(this, list);
        adapter.setOnItemClickListener(this);
        list.setAdapter(adapter);
        // getLoginUser() is used without a null check, so this screen expects a logged-in user.
        new ReqBookInfo(new ReqBookInfo.Params(App.getInstance().getLoginUser().user_id, 1), this, new LoadingDialog(this)).request();
    }

    public void onClick(View v) {
        // Any view whose click is routed here acts as the back key.
        onBackPressed();
    }

    @Override
    public void onResponse(BaseRequest request, ReqBookInfo.Data data) {
        if ("success".equals(data.return_code) && data.data != null) {
            adapter.refresh(data.data);
        } else {
            App.getInstance().showToast(data.return_msg);
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        App.getInstance().showToast(R.string.request_error);
    }

    @Override
    public void onItemClick(ReqBookInfo.BookInfo book) {
        App.getInstance().setLogicBookID(book.id);
        App.getInstance().setBookName(book.bookName);
        finish();
    }
}
