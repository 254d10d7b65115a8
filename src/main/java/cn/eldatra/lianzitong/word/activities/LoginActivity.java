/*
 * Signs a user in with an account and password, pre-filled from values stored in the App. Two
 * protocol texts open in full-screen dialogs, and agreeing to both ticks the agreement box, which
 * must be checked before the login request is sent. A successful reply stores the account,
 * password and user in the App, opens the main screen and closes this one. Any other reply shows
 * the server message.
 */
package cn.eldatra.lianzitong.word.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.activities.RegisterActivity;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.v3.FullScreenDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener, BaseResponse<ReqUserLogin.Data> {
    private EditText account;
    private EditText pwd;
    private TextView protocol1;
    private TextView protocol2;
    private CheckBox checkBox;
    /**
     * Each protocol dialog's agree button sets its flag to true; the checkbox is ticked once both
     * are true, in whichever order they were accepted.
     */
    private boolean protocol1Agree = false, protocol2Agree = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        account = findViewById(R.id.account);
        pwd = findViewById(R.id.pwd);
        // tvProtocol2 opens the first protocol text and tvProtocol4 the second.
        protocol1 = findViewById(R.id.tvProtocol2);
        protocol2 = findViewById(R.id.tvProtocol4);
        checkBox = findViewById(R.id.cbAgree);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // These are the values onResponse stores with setAccount and setPassword after a
        // successful login.
        account.setText(App.getInstance().getAccount());
        pwd.setText(App.getInstance().getPassword());
        protocol1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenDialog.show(LoginActivity.this,R.layout.dialog_protocol1,null)
                        .setStyle(DialogSettings.STYLE.STYLE_MATERIAL)
                        .setCancelButton(R.string.cancel)
                        .setOkButton(R.string.app_protocol_agree, new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                protocol1Agree = true;
                                // Only the later of the two agreements ticks the box; agreeing to
                                // one alone leaves the box as it was.
                                if (protocol1Agree && protocol2Agree) {
                                    checkBox.setChecked(true);
                                }
                                return false;
                            }
                        });
            }
        });
        protocol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenDialog.show(LoginActivity.this,R.layout.dialog_protocol2,null)
                        .setStyle(DialogSettings.STYLE.STYLE_MATERIAL)
                        .setCancelButton(R.string.cancel)
                        .setOkButton(R.string.app_protocol_agree, new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                protocol2Agree = true;
                                if (protocol1Agree && protocol2Agree) {
                                    checkBox.setChecked(true);
                                }
                                return false;
                            }
                        });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // The account must be at least 11 characters (longer is accepted), the password at
                // least 6, and the box checked; only the first failing check is reported. Only the
                // box's state is read, so ticking it by hand also passes.
                if (account.getText().length() < 11) {
                    App.getInstance().showToast(R.string.login_tips1);
                } else if (pwd.getText().length() < 6) {
                    App.getInstance().showToast(R.string.login_tips2);
                } else if (!checkBox.isChecked()){
                    App.getInstance().showToast(R.string.app_protocol_read);
                }else {
                    new ReqUserLogin(new ReqUserLogin.Params(account.getText().toString(), pwd.getText().toString()), this, new LoadingDialog(this)).request();
                }
                break;
            case R.id.forget:
                startActivity(new Intent(this, ForgetActivity.class));
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    @Override
    public void onResponse(BaseRequest request, ReqUserLogin.Data data) {
        // Both a "success" code and a user_info are required; a success code without user_info is
        // treated as a failure and shows return_msg.
        if ("success".equals(data.return_code) && data.user_info != null) {
            // The text is read from the fields again here, so what gets stored is their content
            // when the reply arrives.
            App.getInstance().setAccount(account.getText().toString());
            App.getInstance().setPassword(pwd.getText().toString());
            App.getInstance().setUser(data.user_info);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            App.getInstance().showToast(data.return_msg);
        }
    }

    @Override
    public void onResponseError(BaseRequest request) {
        // A failed request shows a generic message and leaves the form as it was filled.
        App.getInstance().showToast(R.string.request_error);
    }
}
