/*
 * Exercises the paging of the homework list and the homework detail screen, whose buttons depend
 * on the comment's status and on whether a student or a teacher opens it. open starts the detail
 * activity directly with a bean holding only a comment id and a unit label. shown reports which of
 * five action buttons are visible as one space-separated string, so a single assertEquals covers
 * the whole set. The teacher test passes a written file straight to onComplete to reach the mark
 * dialog, then grades and sends it.
 */
package cn.eldatra.lianzitong.word.activities;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.Phone;
import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.Server;
import cn.eldatra.lianzitong.Session;
import cn.eldatra.lianzitong.request.ReqHomeworkList;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.dialog.GradeDialog;
import cn.eldatra.lianzitong.ui.dialog.MarkDialog;
import cn.eldatra.lianzitong.ui.dialog.PlayerDialog;

import com.kennyc.view.MultiStateView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static cn.eldatra.lianzitong.Session.STUDENT;
import static cn.eldatra.lianzitong.Session.TEACHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    /** Opens the homework screen on a comment, as the list does. */
    private static Phone open(Phone phone, int commentId) {
        ReqHomeworkList.HomeworkBean item = new ReqHomeworkList.HomeworkBean();
        item.comment_id = commentId;
        item.unit_nick = "一";
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not from an activity.
        App.getInstance().startActivity(new Intent(App.getInstance(), HomeworkInfoActivity.class).putExtra("item", item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return phone.run(1000);
    }

    private static String shown(Phone phone) {
        StringBuilder out = new StringBuilder();
        // The array order fixes the output order, so listen and playback visible gives "listen
        // playback". trim drops the trailing space, and with nothing visible the result is empty.
        for (String id : new String[]{"mark", "listen", "playback", "stop", "clear"}) {
            if (phone.view(id).getVisibility() == View.VISIBLE) {
                out.append(id).append(' ');
            }
        }
        return out.toString().trim();
    }

    @Test
    public void listShowsTwentyAtATimeUntilTheServersCount() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("homework").run(1000);
        RecyclerView list = (RecyclerView) phone.view("list");
        // The first page holds 20 items. Loading more adds the remaining 2 of the server's 22, and
        // then the end-of-list footer appears.
        assertEquals(20, list.getAdapter().getItemCount());
        phone.tap("点击加载更多").run(500);
        assertEquals(22, list.getAdapter().getItemCount());
        assertTrue(phone.view("没有更多了") != null);
        assertTrue(phone.tap("back").top() instanceof MainActivity);
    }

    @Test
    public void buttonsFollowTheStatusAndWhoOpensIt() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        // As the student, comments 1 and 2 show only playback and comment 3 adds listen. back
        // closes the previous detail screen before each further open.
        assertEquals("playback", shown(open(phone, 1)));
        assertEquals("playback", shown(open(phone.back(), 2)));
        assertEquals("listen playback", shown(open(phone.back(), 3)));
        phone = Session.login(TEACHER, "654321");
        // As the teacher, comment 1 adds mark, and once it is opened the server reports status 2
        // for that comment.
        assertEquals("mark playback", shown(open(phone, 1)));
        assertEquals("2", Server.get().comment(1).getString("status"));
        assertEquals("playback", shown(open(phone.back(), 3)));
    }

    @Test
    public void homeworkThatFailsToLoadRetriesFromTheErrorState() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        // The first load fails while the server is down and leaves the MultiStateView in its error
        // state. Tapping the error view after the server is restored reloads it into content.
        Server.get().setDown(true);
        try {
            open(phone, 1);
        } finally {
            Server.get().setDown(false);
        }
        assertEquals(MultiStateView.VIEW_STATE_ERROR, ((MultiStateView) phone.view("state")).getViewState());
        phone.tap("state_error").run(1000);
        assertEquals(MultiStateView.VIEW_STATE_CONTENT, ((MultiStateView) phone.view("state")).getViewState());
    }

    @Test
    public void teacherRecordsAMarkAndSendsIt() throws Exception {
        Phone phone = open(Session.login(TEACHER, "654321"), 2);
        // With RECORD_AUDIO denied, tapping mark only shows the permission message; once it is
        // granted the tap starts a recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        phone.tap("mark");
        assertEquals(App.getInstance().getString(R.string.homework_permission_message), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        phone.tap("mark").run(500);
        // No MediaProjection, codec or muxer runs here: the recording ends without a file.
        assertEquals(App.getInstance().getString(R.string.homework_record_error), ShadowToast.getTextOfLatestToast());

        File video = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "record.mp4");
        // Writes a short file into the external cache and passes it to onComplete, which brings up
        // the MarkDialog; play there opens a PlayerDialog and back closes it.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        ((HomeworkInfoActivity) phone.top()).onComplete(video);
        assertTrue(phone.run(300).dialog() instanceof MarkDialog);
        phone.tap("play");
        assertTrue(phone.dialog() instanceof PlayerDialog);
        phone.back();
        // grade is a ViewGroup of choices, and clicking child index 3 stores comment_fraction 4,
        // so the fraction is the index plus one; the student test gives index 4 and score 5.
        phone.view("grade").performClick();
        ((android.view.ViewGroup) phone.view("grade")).getChildAt(3).performClick();
        phone.tap("confirm").run(500);
        // Sending the mark sets status 3 and stores a value under the upload path in
        // comment_audio.
        assertEquals("3", Server.get().comment(2).getString("status"));
        assertEquals(4, Server.get().comment(2).getIntValue("comment_fraction"));
        assertTrue(Server.get().comment(2).getString("comment_audio").startsWith("http://api.example/upload/"));
    }

    @Test
    public void studentListensAndGradesTheMark() throws Exception {
        // On comment 3, listen opens a GradeDialog; its play button opens a PlayerDialog, and back
        // returns to the grade choices.
        Phone phone = open(Session.login(STUDENT, "123456"), 3).tap("listen");
        assertTrue(phone.dialog() instanceof GradeDialog);
        phone.tap("play");
        assertTrue(phone.dialog() instanceof PlayerDialog);
        phone.back();
        ((android.view.ViewGroup) phone.view("grade")).getChildAt(4).performClick();
        phone.tap("confirm").run(1000);
        // Grading sets status 4 and score_fraction 5 from child index 4, and the buttons stay
        // listen and playback.
        assertEquals("4", Server.get().comment(3).getString("status"));
        assertEquals(5, Server.get().comment(3).getIntValue("score_fraction"));
        assertEquals("listen playback", shown(phone));
    }
}
