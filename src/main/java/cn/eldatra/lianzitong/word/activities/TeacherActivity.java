/*
 * Lets the logged-in user look up another user by phone number and choose that user as teacher.
 * Pressing the keyboard's search action sends ReqUserQuery with the login user's id and the typed
 * text, and the reply fills TeacherAdapter. Tapping a row sends ReqTeacherSet. On success the
 * chosen user's id, name and phone are copied into the login user before the screen closes.
 * UserActivity rereads the login user in onResume, so the new teacher name shows there.
 */
package cn.eldatra.lianzitong.word.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.adapter.TeacherAdapter;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.request.ReqTeacherSet;
import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.request.ReqUserQuery;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

import org.greenrobot.eventbus.EventBus;

public class TeacherActivity extends BaseActivity implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        BaseResponse<ReqUserQuery.Data>,
        TeacherAdapter.OnItemClickListener {

    /**
     * Used only to hide the soft keyboard opened for the phone field when the screen is left.
     */
    private InputMethodManager manager;
    private EditText phone;
    private TeacherAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher);
        EventBus.getDefault().register(this);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        phone = findViewById(R.id.phone);
        phone.setOnEditorActionListener(this);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_default));
        adapter = new TeacherAdapter(this, this);
        RecyclerView list = findViewById(R.id.list);
        list.addItemDecoration(divider);
        list.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden with the phone field's window token after super.onBackPressed().
        // The transition override then plays the bottom slide animations for the close.
        manager.hideSoftInputFromWindow(phone.getApplicationWindowToken(), 0);
        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onBackPressed();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action from the phone field starts a query, and returning true consumes
        // it. Any other action returns false so the default handling applies.
        if (v.getId() == R.id.phone && actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The entered text is sent exactly as typed, with no trimming and no empty check.
            ReqUserQuery.Params params = new ReqUserQuery.Params(App.getInstance().getLoginUser().user_id, phone.getText().toString());
            new ReqUserQuery(params, this, new LoadingDialog(this)).request();
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(BaseRequest request, ReqUserQuery.Data data) {
        // Each search reply replaces what the adapter shows, not appends to it.
        adapter.refresh(data);
    }

    @Override
    public void onResponseError(BaseRequest request) {
        App.getInstance().showToast(R.string.request_error);
    }

    @Override
    public void onItemClick(final ReqUserQuery.UserInfo item) {
        ReqTeacherSet.Params params = new ReqTeacherSet.Params(App.getInstance().getLoginUser().user_id, item.user_id);
        new ReqTeacherSet(params, new BaseResponse<BaseData>() {
            @Override
            public void onResponse(BaseRequest request, BaseData data) {
                // If return_code is not "success", the server's return_msg is shown and the screen
                // stays open for another choice.
                if (!"success".equals(data.return_code)) {
                    App.getInstance().showToast(data.return_msg);
                } else {
                    App.getInstance().showToast(R.string.request_success);
                    // The login user object is changed in place and then handed to setUser.
                    // UserActivity.onResume reads it from there and shows the new teacher name.
                    ReqUserLogin.UserBean user = App.getInstance().getLoginUser();
                    user.teacher_id = item.user_id;
                    user.teacher_name = item.user_name;
                    user.teacher_phone = item.user_phone;
                    App.getInstance().setUser(user);
                    // Closing goes through onBackPressed, so the keyboard is hidden and the bottom
                    // slide animation plays, as with the cancel button.
                    TeacherActivity.this.onBackPressed();
                }
            }

            @Override
            public void onResponseError(BaseRequest request) {
                App.getInstance().showToast(R.string.request_error);
            }
        }, new LoadingDialog(this)).request();
    }

}
