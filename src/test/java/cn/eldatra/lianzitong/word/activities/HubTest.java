/*
 * Covers the hub after login: the update dialog, the screen each hub button opens, the profile
 * screen with avatar upload and its failure messages, the instructions, logout and the teacher
 * search. It also covers an older profile activity in this package. Phone collects intents aimed
 * at other apps in its external list and can make the gallery return nothing through
 * galleryHasPicture. Permissions are set through Robolectric's application shadow before the tap
 * that needs them.
 */
package cn.eldatra.lianzitong.word.activities;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import cn.eldatra.lianzitong.Phone;
import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.Server;
import cn.eldatra.lianzitong.Session;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.activities.InstructionActivity;
import cn.eldatra.lianzitong.ui.activities.PasswordActivity;
import cn.eldatra.lianzitong.ui.activities.SearchActivity;
import cn.eldatra.lianzitong.ui.activities.UserActivity;
import cn.eldatra.lianzitong.ui.dialog.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static cn.eldatra.lianzitong.Session.STUDENT;
import static cn.eldatra.lianzitong.Session.TEACHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    @Test
    public void newerVersionShowsUpdateWhoseButtonOpensTheDownload() throws Exception {
        Phone phone = new Phone().launch().run(1500);
        phone.type("account", STUDENT).type("pwd", "123456").tap("cbAgree").tap("login").run(500);
        // Logging in shows an UpdateDialog. Closing it with bt_close sends no external intent and
        // leaves the hub working.
        assertTrue(phone.dialog() instanceof UpdateDialog);
        phone.tap("bt_close");
        assertNull(phone.dialog());
        assertTrue(phone.external.isEmpty());
        phone.tap("user").back();
        assertTrue(phone.top() instanceof MainActivity);

        // A fresh launch offers the update again without logging in. bt_update sends one
        // ACTION_VIEW intent carrying the download address.
        phone = new Phone().launch().run(1500);
        phone.tap("bt_update");
        Intent browser = phone.external.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://api.example/download/app.apk", browser.getDataString());
    }

    @Test
    public void hubButtonsOpenTheirScreens() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        assertTrue(phone.tap("user").top() instanceof UserActivity);
        assertTrue(phone.back().tap("password").top() instanceof PasswordActivity);
        assertTrue(phone.back().tap("teacher").top() instanceof TeacherActivity);
        assertTrue(phone.back().tap("pen").top() instanceof SearchActivity);
        assertTrue(phone.back().tap("practise").top() instanceof cn.eldatra.lianzitong.ui.activities.PageActivity);
        assertTrue(phone.back().tap("homework").top() instanceof GradeListActivity);
        assertTrue(phone.back().tap("template").top() instanceof TemplateListActivity);
    }

    @Test
    public void profileShowsTheUserAndUploadsACameraOrGalleryPicture() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("user");
        assertEquals(STUDENT, ((TextView) phone.view("phone")).getText().toString());
        assertEquals(App.getInstance().getVersionName(), ((TextView) phone.view("version_name")).getText().toString());
        // Each avatar choice uploads a picture, after which App's photo_url matches the server's.
        // Camera and gallery give different values, and cancel closes the picker.
        phone.tap("avatar").tap("camera").run(500);
        String camera = App.getInstance().getLoginUser().photo_url;
        assertEquals(Server.get().user(STUDENT).getString("photo_url"), camera);
        assertTrue(camera.startsWith("http://api.example/upload/"));
        phone.tap("avatar").tap("gallery").run(500);
        String gallery = App.getInstance().getLoginUser().photo_url;
        assertEquals(Server.get().user(STUDENT).getString("photo_url"), gallery);
        assertTrue(!gallery.equals(camera));
        phone.tap("avatar").tap("cancel");
        assertNull(phone.dialog());
    }

    @Test
    public void deniedPermissionsAndAnEmptyPickShowTheirMessages() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("user");
        // With both permissions denied, camera and gallery each show their own permission message.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.tap("avatar").tap("camera");
        assertEquals(App.getInstance().getString(R.string.user_permission1_message), ShadowToast.getTextOfLatestToast());
        // The picker stays open after a denial, so gallery can be tapped again without reopening
        // it.
        phone.tap("gallery");
        assertEquals(App.getInstance().getString(R.string.user_permission2_message), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage granted but an empty pick, the image-file error is shown and no photo is
        // stored on the server.
        phone.galleryHasPicture = false;
        phone.tap("gallery");
        assertEquals(App.getInstance().getString(R.string.user_image_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", Server.get().user(STUDENT).getString("photo_url"));
    }

    @Test
    public void instructionsOpenAndBackReturns() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("user").tap("cl_instruction");
        assertTrue(phone.top() instanceof InstructionActivity);
        assertTrue(phone.tap("iv_back").top() instanceof UserActivity);
    }

    @Test
    public void logoutClearsTheTokenAndAsksForALoginAgain() throws Exception {
        // Logout goes through a confirm dialog and clears the token. A fresh launch then lands on
        // login instead of the hub, unlike the saved-token case in StartTest.
        Phone phone = Session.login(STUDENT, "123456").tap("user").tap("logout").tap("bt_confirm");
        assertTrue(phone.top() instanceof LoginActivity);
        assertNull(App.getInstance().getLoginUser().token);
        phone = new Phone().launch().run(1500);
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void teacherSearchListsMatchesAndSetsTheTappedTeacher() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("teacher");
        // An unknown number lists no teacher. The student's own number lists a user that is
        // refused on tap because it is not a teacher.
        phone.type("phone", "13700000000").enter("phone").run(300);
        assertNull(phone.view("李老师"));
        phone.type("phone", STUDENT).enter("phone").run(300).tap("张三").run(300);
        assertEquals("该用户不是老师", ShadowToast.getTextOfLatestToast());
        // The student's teacher_id is reset to 0 on the server first. Tapping the teacher's result
        // then sets id 2, the name and the phone in App and on the server, and returns to the hub.
        Server.get().user(STUDENT).put("teacher_id", 0);
        phone.type("phone", TEACHER).enter("phone").run(300).tap("李老师").run(300);
        assertEquals(App.getInstance().getString(R.string.request_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, App.getInstance().getLoginUser().teacher_id);
        assertEquals("李老师", App.getInstance().getLoginUser().teacher_name);
        assertEquals(TEACHER, App.getInstance().getLoginUser().teacher_phone);
        assertEquals(2, Server.get().user(STUDENT).getIntValue("teacher_id"));
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void olderProfileShowsTheUserAndItsButtonsWork() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        // The full name selects this package's UserActivity, because the simple name refers to the
        // imported one from ui.activities.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), cn.eldatra.lianzitong.word.activities.UserActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run(300);
        // The older screen shows the user's name and teacher, and its buttons open the password
        // and teacher screens, the avatar upload and logout.
        assertEquals("张三", ((TextView) phone.view("name")).getText().toString());
        assertEquals("李老师", ((TextView) phone.view("teacher")).getText().toString());
        assertTrue(phone.tap("content_password").top() instanceof PasswordActivity);
        assertTrue(phone.back().tap("find_teacher").top() instanceof TeacherActivity);
        phone.back().tap("content_avatar").tap("camera").run(500);
        assertEquals(Server.get().user(STUDENT).getString("photo_url"), App.getInstance().getLoginUser().photo_url);
        assertTrue(phone.tap("logout").top() instanceof LoginActivity);
    }
}
