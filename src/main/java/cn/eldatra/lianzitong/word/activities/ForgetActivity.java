/*
 * Resets a forgotten password in two steps. The get-code button checks the phone number, starts a
 * 60-second countdown that locks the button, and sends an SMS request. The confirm button
 * validates the phone, the code and both password fields before sending the reset request.
 * Whenever the SMS request fails, the shared timer is forced to its finished state so the button
 * is usable again at once. The activity handles the reset reply itself and closes only on success.
 */
package cn.eldatra.lianzitong.word.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.request.ReqSysSms;
import cn.eldatra.lianzitong.request.ReqUserForget;
import cn.eldatra.lianzitong.request.core.BaseData;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

public class ForgetActivity extends BaseActivity implements View.OnClickListener, BaseResponse<BaseData> {
    private EditText phone;
    private EditText code;
    private EditText password1;
    private EditText password2;
    private Button get_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        get_code = findViewById(R.id.get_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.get_code:
                // The phone must be exactly 11 characters; anything shorter or longer shows the
                // tip and sends nothing.
                if (phone.getText().length() != 11) {
                    App.getInstance().showToast(R.string.forget_tips1);
                } else {
                    // The timer starts before the request, so the button is already disabled while
                    // the request runs.
                    timer.start();
                    new ReqSysSms(new ReqSysSms.Params(1, phone.getText().toString()), new BaseResponse<BaseData>() {
                        @Override
                        public void onResponseError(BaseRequest request) {
                            App.getInstance().showToast(R.string.request_error);
                            // cancel() alone does not call onFinish(), so it is called directly to
                            // restore the label and re-enable the button.
                            timer.cancel();
                            timer.onFinish();
                        }

                        @Override
                        public void onResponse(BaseRequest request, BaseData data) {
                            // A reply that arrives without "success" counts as a failure too and
                            // releases the button the same way; on success the countdown keeps
                            // running.
                            if (!"success".equals(data.return_code)) {
                                App.getInstance().showToast(data.return_msg);
                                timer.cancel();
                                timer.onFinish();
                            }
                        }
                    }, new LoadingDialog(this)).request();
                }
                break;
            case R.id.confirm:
                // Checks run in order and only the first failing one is reported: an 11-character
                // phone, a 6-character code, a password of at least 6 characters, and a matching
                // confirmation.
                if (phone.getText().length() != 11) {
                    App.getInstance().showToast(R.string.forget_tips1);
                } else if (code.getText().length() != 6) {
                    App.getInstance().showToast(R.string.forget_tips2);
                } else if (password1.getText().length() < 6) {
                    App.getInstance().showToast(R.string.forget_tips3);
                } else if (!password1.getText().toString().equals(password2.getText().toString())) {
                    App.getInstance().showToast(R.string.forget_tips4);
                } else {
                    new ReqUserForget(new ReqUserForget.Params(phone.getText().toString(), code.getText().toString(), password1.getText().toString()), this, new LoadingDialog(this)).request();
                }
                break;
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        App.getInstance().showToast(R.string.request_error);
    }

    @Override
    public void onResponse(BaseRequest request, BaseData data) {
        // The server message is shown for every reply; the screen closes only when the code is
        // "success".
        App.getInstance().showToast(data.return_msg);
        if ("success".equals(data.return_code)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer touch the button after the activity is gone.
        timer.cancel();
    }

    /**
     * Counts down 60 000 ms in 1 000 ms steps; get_code is assigned in onCreate before any click
     * can start it.
     */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left, e.g. 42 500 ms remaining displays 42;
            // disabling again on each tick keeps the button locked for the whole run.
            get_code.setText(getString(R.string.forget_code_backward, millisUntilFinished / 1000));
            get_code.setEnabled(false);
        }

        @Override
        public void onFinish() {
            get_code.setText(R.string.forget_code_get);
            get_code.setEnabled(true);
        }
    };
}
