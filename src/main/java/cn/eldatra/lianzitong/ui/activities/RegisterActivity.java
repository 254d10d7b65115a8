/*
 * Registration form with name, phone, SMS code and a password entered twice. The get-code button
 * sends ReqSysSms and starts a 60-second countdown that keeps the button disabled. If sending
 * fails, the countdown is stopped and the button restored at once. Confirm checks the fields in
 * order, toasting the first failure and stopping there, then sends ReqUserRegister with the
 * activity itself as the callback. A success response closes the activity.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.eldatra.lianzitong.request.ReqSysSms;
import cn.eldatra.lianzitong.request.ReqUserRegister;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.word.activities.LoginActivity;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, BaseResponse<BaseData> {

    private EditText name, phone, code, password1, password2;
    private Button get_code;
    /**
     * Runs 60000 ms with a tick each 1000 ms; each tick shows the whole seconds left, e.g. 59000
     * ms remaining shows 59, and keeps the button disabled until onFinish restores its label and
     * enables it.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            get_code.setText(getString(R.string.register_code_backward, millisUntilFinished / 1000));
            get_code.setEnabled(false);
        }

        @Override
        public void onFinish() {
            get_code.setText(R.string.register_code_get);
            get_code.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        get_code = findViewById(R.id.get_code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled here so that no tick touches the button after the activity is destroyed.
        timer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // The name is trimmed, so input made only of spaces is rejected, and the trimmed
                // name is what gets sent.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    App.getInstance().showToast(R.string.register_tips1);
                    break;
                }
                // Only the length is checked: the phone must be exactly 11 characters, and the
                // code below exactly 6.
                if (phone.getText().length() != 11) {
                    App.getInstance().showToast(R.string.register_tips2);
                    break;
                }
                if (code.getText().length() != 6) {
                    App.getInstance().showToast(R.string.register_tips3);
                    break;
                }
                if (password1.getText().length() < 6) {
                    App.getInstance().showToast(R.string.register_tips4);
                    break;
                }
                // The second password field is only compared for equality with the first, which
                // has already passed the six-character check.
                if (!password1.getText().toString().equals(password2.getText().toString())) {
                    App.getInstance().showToast(R.string.register_tips5);
                    break;
                }
                new ReqUserRegister(new ReqUserRegister.Params(name.getText().toString().trim(), phone.getText().toString(), code.getText().toString(), password1.getText().toString()), this, new LoadingDialog(this)).request();
                break;
            // Opens the login screen and finishes this one, so it is not left on the back stack.
            case R.id.btReturn:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.get_code:
                if (phone.getText().length() != 11) {
                    App.getInstance().showToast(R.string.register_tips2);
                    break;
                }
                // The countdown starts before the request is sent, so the button is disabled at
                // once and cannot be pressed again while waiting.
                timer.start();
                // 2: verification code for registration
                new ReqSysSms(new ReqSysSms.Params(2, phone.getText().toString()), new BaseResponse<BaseData>() {
                    @Override
                    public void onResponseError(BaseRequest request) {
                        App.getInstance().showToast(R.string.request_error);
                        // CountDownTimer.cancel does not call onFinish, so it is called directly
                        // to restore the label and re-enable the button.
                        timer.cancel();
                        timer.onFinish();
                    }

                    @Override
                    public void onResponse(BaseRequest request, BaseData response) {
                        // On success the countdown keeps running; only a failure code frees the
                        // button early.
                        if (!"success".equals(response.return_code)) {
                            App.getInstance().showToast(response.return_msg);
                            timer.cancel();
                            timer.onFinish();
                        }
                    }
                }, new LoadingDialog(this)).request();
                break;
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        // Network-level failure of the register request; the form stays open with its input.
        App.getInstance().showToast(R.string.request_error);
    }

    @Override
    public void onResponse(BaseRequest request, BaseData response) {
        // The server message is toasted in every case, but only a success code finishes the
        // activity.
        App.getInstance().showToast(response.return_msg);
        if ("success".equals(response.return_code)) {
            finish();
        }
    }
}
