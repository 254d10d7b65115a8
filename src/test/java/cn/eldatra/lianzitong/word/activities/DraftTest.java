/*
 * Checks the drafts tab, the review screen it opens, and the features for the teacher account:
 * course upload and the template list. Stroke data is seeded through the same upload request the
 * app's upload thread sends. write posts a stroke for book 1 on a chosen page, drafts opens the
 * homework screen on its drafts tab, and draftList finds the list through its footer. Every test
 * logs in first, because write reads the logged-in user's id from App.
 */
package cn.eldatra.lianzitong.word.activities;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.Phone;
import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.Server;
import cn.eldatra.lianzitong.Session;
import cn.eldatra.lianzitong.request.ReqStrokeUpload;
import cn.eldatra.lianzitong.request.ReqTemplateSet;
import cn.eldatra.lianzitong.ui.App;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static cn.eldatra.lianzitong.Session.STUDENT;
import static cn.eldatra.lianzitong.Session.TEACHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    /** Uploads a stroke on a page of book 1, as the upload thread does. */
    private static void write(int page, String... points) {
        // Only the page and the point strings vary between calls; the user id comes from App, so
        // this must run after Session.login.
        new ReqStrokeUpload(new ReqStrokeUpload.Params(App.getInstance().getLoginUser().user_id, 1, 0, 1, page, 0, 0, "2026-12-12 08:00:00", Arrays.asList(points))).requestAsync();
    }

    /** The drafts tab. */
    private static Phone drafts(Phone phone) {
        return phone.tap("homework").run(1000).tap("草稿").run(1000);
    }

    private static RecyclerView draftList(Phone phone) {
        // The list is reached through the parent of the footer view that shows that text, so the
        // footer has to be on screen when this is called.
        return (RecyclerView) ((View) phone.view("没有更多了").getParent()).findViewById(R.id.list);
    }

    @Test
    public void draftsListTheUnsentUnitsAndOpenTheOlderReview() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        // One stroke on page 2 yields exactly one draft, which is opened by tapping its unit
        // label.
        write(2, "13.00,59.00,300", "27.00,59.00,300");
        drafts(phone);
        assertEquals(1, draftList(phone).getAdapter().getItemCount());
        phone.tap("三").run(1500);
        assertTrue(phone.top() instanceof ReviewActivity);
        assertEquals(2, App.getInstance().getPageID());
        // The title is built from the review_title resource with the unit label and 90, and the
        // homework button is visible on this review.
        assertEquals(App.getInstance().getString(R.string.review_title, "三", 90), ((TextView) phone.view("title")).getText().toString());
        assertEquals(View.VISIBLE, phone.view("homework").getVisibility());
    }

    @Test
    public void homeworkButtonSendsTheUnitToTheTeacher() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        write(2, "13.00,59.00,300", "27.00,59.00,300");
        // Opens the draft, taps homework and confirms with the dialog's button1. Afterwards the
        // server's comment 23 has status 1 and form_def_id 202.
        drafts(phone).tap("三").run(1500).tap("homework").tap("button1").run(1000);
        assertEquals("作业已提交", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Server.get().comment(23).getString("status"));
        assertEquals(202, Server.get().comment(23).getIntValue("form_def_id"));
        phone.back().back();
        drafts(phone);
        // A unit sent as homework no longer appears among the drafts once the tab is reopened.
        assertEquals(0, draftList(phone).getAdapter().getItemCount());
    }

    @Test
    public void modelUserUploadsACourseOrSeesTheFailure() throws Exception {
        Phone phone = Session.login(TEACHER, "654321");
        write(1, "13.00,19.00,300", "27.00,19.00,300");
        drafts(phone).tap("一").run(1500);
        // The course button is visible for the teacher account. Uploading stores a value under the
        // server's upload path in the unit's coures field.
        assertEquals(View.VISIBLE, phone.view("course").getVisibility());
        phone.tap("course").run(1500);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Server.get().unit(101).getString("coures").startsWith("http://api.example/upload/"));
        // The intro upload with the server down reports the generic request_error resource rather
        // than a success toast.
        Server.get().setDown(true);
        try {
            phone.tap("intro").run(1500);
        } finally {
            Server.get().setDown(false);
        }
        assertEquals(App.getInstance().getString(R.string.request_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templatesListTheModelUsersBoxes() throws Exception {
        Phone phone = Session.login(TEACHER, "654321");
        write(1, "13.00,19.00,300", "27.00,19.00,300");
        // Assigns a template set through ReqTemplateSet before opening the list. The count line is
        // formatted from template_count with 1 and 7, and back returns to the hub.
        new ReqTemplateSet(new ReqTemplateSet.Params(2, 1011)).requestAsync();
        phone.tap("template").run(1000);
        assertTrue(phone.top() instanceof TemplateListActivity);
        assertTrue(phone.view("楷书入门") != null);
        assertTrue(phone.view(App.getInstance().getString(R.string.template_count, 1, 7)) != null);
        assertTrue(phone.tap("back").top() instanceof MainActivity);
    }
}
