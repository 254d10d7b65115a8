/*
 * Splash screen: calls ReqSysVersion.start(), then after 1.5 seconds opens the login screen when
 * no user is stored or its token is empty, otherwise the main screen, and closes itself.
 */
package cn.eldatra.lianzitong.word.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.eldatra.lianzitong.request.ReqSysVersion;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

public class HelloActivity extends BaseActivity {
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        ReqSysVersion.start();
        mHandler.postDelayed(() -> {
            // The null check comes first, so the token is only read when a user exists.
            if (App.getInstance().getLoginUser() == null || TextUtils.isEmpty(App.getInstance().getLoginUser().token)) {
                startActivity(new Intent(HelloActivity.this, LoginActivity.class));
            } else {
                startActivity(new Intent(HelloActivity.this, MainActivity.class));
            }
            finish();
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending callback stops the next screen from opening if the splash is left
        // before 1500 ms have passed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
