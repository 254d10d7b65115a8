/*
 * Drives the login, registration, password-reset and password-change screens end to end under
 * Robolectric, through a Phone helper that types into and taps views by name and a Server object
 * the tests read and change directly. Each test starts from a login or a fresh launch and works
 * through the local validation toasts in order, fixing one field at a time. It then checks the
 * result that comes back after the request and which activity ends on top. Tests that take the
 * server down bring it back up in a finally block, so a failing step cannot leave the later code
 * facing an unreachable server.
 */
package cn.eldatra.lianzitong.word.activities;

import android.widget.Button;

import cn.eldatra.lianzitong.Phone;
import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.Server;
import cn.eldatra.lianzitong.Session;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.activities.PasswordActivity;
import cn.eldatra.lianzitong.ui.activities.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static cn.eldatra.lianzitong.Session.STUDENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Compares the latest toast with the app's string resource rather than with a literal, so
     * validation checks follow the resource text; messages checked as literals elsewhere are
     * compared directly with ShadowToast.
     */
    private static void assertToast(int resId) {
        assertEquals(App.getInstance().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSavesTheUserAndOpensTheHub() throws Exception {
        // Session.login hands back the Phone after logging in, and the test then checks that App
        // kept the account, the password and the same token the server holds for that user.
        Phone phone = Session.login(STUDENT, "123456");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(STUDENT, App.getInstance().getAccount());
        assertEquals("123456", App.getInstance().getPassword());
        assertEquals(Server.get().user(STUDENT).getString("token"), App.getInstance().getLoginUser().token);
    }

    @Test
    public void loginRefusalsAndUnreachableServerShowTheirMessage() throws Exception {
        // A wrong password keeps the login screen on top, so the same Phone can retype the account
        // and tap login again without relaunching.
        Phone phone = Session.login(STUDENT, "654321");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // An account the server has no record of gets a different refusal from a wrong password,
        // and that refusal replaces the previous toast.
        phone.type("account", "13700000000").tap("login").run(500);
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
        // With the server down, the failure shows the generic request_error resource instead of a
        // server reply, and login stays on top.
        Server.get().setDown(true);
        try {
            phone.tap("login").run(500);
        } finally {
            Server.get().setDown(false);
        }
        assertToast(R.string.request_error);
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void registerChecksInputThenCreatesAnAccountThatLogsIn() throws Exception {
        // Each tap fixes the field that just failed and leaves the next one wrong: an empty form,
        // then a seven-digit phone, then a three-digit code, then a five-character password, then
        // two passwords that differ. This gives register_tips1 through register_tips5 in that
        // order.
        Phone phone = new Phone().launch().run(1500).tap("register");
        assertTrue(phone.top() instanceof RegisterActivity);
        phone.tap("confirm");
        assertToast(R.string.register_tips1);
        phone.type("name", "王五").type("phone", "1370000").tap("confirm");
        assertToast(R.string.register_tips2);
        phone.type("phone", "13700000003").type("code", "123").tap("confirm");
        assertToast(R.string.register_tips3);
        phone.type("code", "123456").type("password1", "12345").tap("confirm");
        assertToast(R.string.register_tips4);
        phone.type("password1", "abcdef").type("password2", "abcdeg").tap("confirm");
        assertToast(R.string.register_tips5);

        // get_code asks the server for a code, which the test reads back from Server; the button
        // is disabled once the request has gone out.
        phone.tap("get_code").run(500);
        String code = Server.get().code("13700000003");
        assertNotNull(code);
        assertTrue(!((Button) phone.view("get_code")).isEnabled());
        // Sends a code certain to differ from the real one: if the server issued 000000 the test
        // types 111111, and otherwise it types 000000.
        phone.type("password2", "abcdef").type("code", code.equals("000000") ? "111111" : "000000").tap("confirm").run(500);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        phone.type("code", code).tap("confirm").run(500);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof LoginActivity);

        // Registering a phone number that already has an account passes the code check and is then
        // refused, and btReturn goes back to login.
        phone.tap("register").type("name", "赵六").type("phone", STUDENT).type("password1", "abcdef").type("password2", "abcdef")
                .tap("get_code").run(500).type("code", Server.get().code(STUDENT)).tap("confirm").run(500);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        phone.tap("btReturn");
        assertTrue(phone.top() instanceof LoginActivity);

        // cbAgree has to be ticked before login goes through, as StartTest shows; the new account
        // then reaches the hub.
        phone.type("account", "13700000003").type("pwd", "abcdef").tap("cbAgree").tap("login").run(500);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void forgetChecksInputThenResetsThePassword() throws Exception {
        // Same field-by-field order as registration, but with no name step: a short phone, a
        // two-digit code, a three-character password, then a mismatch, giving forget_tips1 through
        // forget_tips4.
        Phone phone = new Phone().launch().run(1500).tap("forget");
        assertTrue(phone.top() instanceof ForgetActivity);
        phone.type("phone", "1380000").tap("confirm");
        assertToast(R.string.forget_tips1);
        phone.type("phone", STUDENT).type("code", "12").tap("confirm");
        assertToast(R.string.forget_tips2);
        phone.type("code", "123456").type("password1", "123").tap("confirm");
        assertToast(R.string.forget_tips3);
        phone.type("password1", "newpass").type("password2", "newpas").tap("confirm");
        assertToast(R.string.forget_tips4);
        phone.type("password2", "newpass").tap("get_code").run(500);
        String code = Server.get().code(STUDENT);
        // Uses the same wrong-code choice as registration: 111111 if the real code is 000000, and
        // 000000 otherwise.
        phone.type("code", code.equals("000000") ? "111111" : "000000").tap("confirm").run(500);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        phone.type("code", code).tap("confirm").run(500);
        assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof LoginActivity);

        // After the reset the old password is refused and the new one logs in, so the reset did
        // change the stored password.
        phone.type("account", STUDENT).type("pwd", "123456").tap("cbAgree").tap("login").run(500);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        phone.type("pwd", "newpass").tap("login").run(500);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void changePasswordChecksInputThenLogsOut() throws Exception {
        // password1 holds the old password, and password2 and password3 hold the new one and its
        // repeat. The three local checks fire without any run call, but the wrong old password
        // 654321 is reported only after the form passes and run(500) lets the reply arrive.
        Phone phone = Session.login(STUDENT, "123456").tap("password");
        assertTrue(phone.top() instanceof PasswordActivity);
        phone.type("password1", "12345").tap("confirm");
        assertToast(R.string.password_tips1);
        phone.type("password1", "654321").type("password2", "12345").tap("confirm");
        assertToast(R.string.password_tips2);
        phone.type("password2", "abcdef").type("password3", "abcdeg").tap("confirm");
        assertToast(R.string.password_tips3);
        phone.type("password3", "abcdef").tap("confirm").run(500);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        // A successful change logs the user out: login is on top and the token App keeps is
        // cleared.
        phone.type("password1", "123456").tap("confirm").run(500);
        assertTrue(phone.top() instanceof LoginActivity);
        assertNull(App.getInstance().getLoginUser().token);

        // Only the password is typed here, so the login screen must already hold the account from
        // the session.
        phone.type("pwd", "abcdef").tap("cbAgree").tap("login").run(500);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void expiredSessionClearsTheTokenAndShowsLogin() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("password");
        // Replacing the server's token for the user makes the app's token stale, so the change
        // request is refused. The app drops to login and clears its token, and the server's stored
        // password field still holds its expected fixed value.
        Server.get().user(STUDENT).put("token", "logged-in-elsewhere");
        phone.type("password1", "123456").type("password2", "abcdef").type("password3", "abcdef").tap("confirm").run(500);
        assertTrue(phone.top() instanceof LoginActivity);
        assertNull(App.getInstance().getLoginUser().token);
        assertEquals("4047BD7AF68D2575", Server.get().user(STUDENT).getString("password"));
    }
}
