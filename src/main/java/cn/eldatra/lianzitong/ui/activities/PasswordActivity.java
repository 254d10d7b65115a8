/*
 * Screen for changing the logged-in user's password, using three fields. On confirm it checks that
 * the first two fields hold at least six characters and that the second and third fields match,
 * showing a toast and stopping at the first check that fails. It then sends ReqUserPwd with the
 * user ID and the first two fields. A success response clears the open activities, opens
 * LoginActivity and removes the token from the stored user, so a new login is required.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.eldatra.lianzitong.request.ReqUserPwd;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.word.activities.LoginActivity;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText password1, password2, password3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        EventBus.getDefault().register(this);
        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        password3 = findViewById(R.id.password3);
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
            case R.id.confirm:
                // Lengths are counted in characters; the third field is not checked on its own but
                // must equal the second, so it must also be at least six characters long.
                if (password1.getText().length() < 6) {
                    App.getInstance().showToast(R.string.password_tips1);
                } else if (password2.getText().length() < 6) {
                    App.getInstance().showToast(R.string.password_tips2);
                } else {
                    if (!password2.getText().toString().equals(password3.getText().toString())) {
                        App.getInstance().showToast(R.string.password_tips3);
                    } else {
                        // The callback is an anonymous class, and a LoadingDialog is passed in
                        // while the request runs; the server's return_msg is toasted whether the
                        // change succeeds or fails.
                        new ReqUserPwd(new ReqUserPwd.Params(App.getInstance().getLoginUser().user_id, password1.getText().toString(), password2.getText().toString()), new BaseResponse<BaseData>() {
                            @Override
                            public void onResponseError(BaseRequest request) {
                                App.getInstance().showToast(R.string.request_error);
                            }

                            @Override
                            public void onResponse(BaseRequest request, BaseData response) {
                                App.getInstance().showToast(response.return_msg);
                                if ("success".equals(response.return_code)) {
                                    //修改成功，需重新登录
                                    App.getInstance().activityClear();
                                    startActivity(new Intent(PasswordActivity.this, LoginActivity.class));
                                    // The token is set to null on the current user object and that
                                    // object is passed back to setUser, so the stored user no
                                    // longer holds a token.
                                    App.getInstance().getLoginUser().token = null;
                                    App.getInstance().setUser(App.getInstance().getLoginUser());
                                }
                            }
                        }, new LoadingDialog(this)).request();
                    }
                }
                break;
        }
    }
}
