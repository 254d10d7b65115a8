/*
 * Tests what happens on start: a launch opens HelloActivity, which after the version fetch moves
 * on to login. The login screen is filled with any saved account and password. A saved user with a
 * token goes to the hub instead. The login form is checked locally in order: account length,
 * password length, then the protocol box, which is ticked only after both protocol texts have been
 * agreed to.
 */
package cn.eldatra.lianzitong.word.activities;

import android.widget.CheckBox;
import android.widget.EditText;

import cn.eldatra.lianzitong.Phone;
import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.ui.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startFetchesVersionThenShowsLoginWithSavedAccount() throws Exception {
        // The account and password are saved before launch so the login screen can fill them in.
        App.getInstance().setAccount("13800000001");
        App.getInstance().setPassword("abc123");
        Phone phone = new Phone().launch();
        assertTrue(phone.top() instanceof HelloActivity);
        // By the time login appears, the version info from the server is stored and client_version
        // reads 241.
        phone.run(1500);
        assertEquals("241", App.getInstance().getVersionInfo().client_version);
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals("13800000001", ((EditText) phone.view("account")).getText().toString());
        assertEquals("abc123", ((EditText) phone.view("pwd")).getText().toString());
    }

    @Test
    public void savedUserWithTokenGoesStraightToHub() throws Exception {
        // Only user_id and token are set, and that is enough for the launch to skip login and open
        // the hub.
        ReqUserLogin.UserBean user = new ReqUserLogin.UserBean();
        user.user_id = 1;
        user.token = "token";
        App.getInstance().setUser(user);
        Phone phone = new Phone().launch().run(1500);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void loginChecksAccountPasswordAndProtocol() throws Exception {
        Phone phone = new Phone().launch().run(1500);
        // Each tap fixes the previous error. A seven-digit account gives login_tips1 and a
        // five-character password gives login_tips2. A valid form without cbAgree gives the
        // protocol message, with login still on top.
        phone.type("account", "1380000").tap("login");
        assertEquals(App.getInstance().getString(R.string.login_tips1), ShadowToast.getTextOfLatestToast());
        phone.type("account", "13800000001").type("pwd", "12345").tap("login");
        assertEquals(App.getInstance().getString(R.string.login_tips2), ShadowToast.getTextOfLatestToast());
        phone.type("pwd", "123456").tap("login");
        assertEquals(App.getInstance().getString(R.string.app_protocol_read), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void agreeingToBothProtocolsTicksTheBox() throws Exception {
        Phone phone = new Phone().launch().run(1500);
        String agree = App.getInstance().getString(R.string.app_protocol_agree);
        // Agreeing to tvProtocol2 alone leaves cbAgree unticked; agreeing to tvProtocol4 as well
        // ticks it.
        phone.tap("tvProtocol2").tap(agree);
        assertFalse(((CheckBox) phone.view("cbAgree")).isChecked());
        phone.tap("tvProtocol4").tap(agree);
        assertTrue(((CheckBox) phone.view("cbAgree")).isChecked());
    }
}
