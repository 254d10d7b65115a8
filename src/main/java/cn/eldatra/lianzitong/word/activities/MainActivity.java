/*
 * Registers with the EventBus for its lifetime so BaseActivity's pen handlers reach this screen.
 * On creation it compares the stored server version with the build's version code and offers the
 * download page when the server's number is higher. Each button id opens one screen, and the pen
 * button starts BaseActivity's search, whose result connects the pen.
 */
package cn.eldatra.lianzitong.word.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.eldatra.lianzitong.request.ReqSysVersion;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.activities.PageActivity;
import cn.eldatra.lianzitong.ui.activities.PasswordActivity;
import cn.eldatra.lianzitong.ui.activities.UserActivity;
import cn.eldatra.lianzitong.ui.dialog.UpdateDialog;
import cn.eldatra.lianzitong.word.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The hub after login: one button for each screen that nothing else opens, and the update prompt
 * when the server names a newer version. The pen's battery warnings and offline transfer show here
 * too (BaseActivity).
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        ReqSysVersion.VersionBean version = App.getInstance().getVersionInfo();
        // client_version is text parsed as an integer: "12" against version code 11 shows the
        // prompt, while "11" or a missing value shows nothing.
        if (version != null && version.client_version != null
                && Integer.parseInt(version.client_version) > App.getInstance().getVersionCode()) {
            // The dialog's button opens download_url with ACTION_VIEW, handing the link to
            // whatever app handles it.
            dialogShow(new UpdateDialog(this, (dialog, which) ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.download_url)))));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate; a destroyed screen left registered would keep
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.practise:
                startActivity(new Intent(this, PageActivity.class));
                break;
            case R.id.homework:
                startActivity(new Intent(this, GradeListActivity.class));
                break;
            case R.id.template:
                startActivity(new Intent(this, TemplateListActivity.class));
                break;
            case R.id.user:
                startActivity(new Intent(this, UserActivity.class));
                break;
            case R.id.password:
                startActivity(new Intent(this, PasswordActivity.class));
                break;
            case R.id.teacher:
                startActivity(new Intent(this, TeacherActivity.class));
                break;
            case R.id.pen:
                deviceSearch();
                break;
        }
    }
}
