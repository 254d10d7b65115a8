/*
 * Robolectric tests of the practise path: log in, choose a book, browse its pages and words, open
 * a word's review and act on it with taps and simulated pen dots. Strokes are put on the test
 * server beforehand through write(). Outcomes are read from App's stored ids and settings, the
 * views' texts, the top screen or dialog, and the latest toast. Tests that use the pen give the
 * PenCommAgent singleton an address before connecting through the device dialog.
 */
package cn.eldatra.lianzitong.ui;

import android.view.View;
import android.widget.TextView;

import cn.eldatra.lianzitong.Phone;
import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.Server;
import cn.eldatra.lianzitong.Session;
import cn.eldatra.lianzitong.request.ReqStrokeUpload;
import cn.eldatra.lianzitong.ui.activities.BookActivity;
import cn.eldatra.lianzitong.ui.activities.PageActivity;
import cn.eldatra.lianzitong.ui.activities.ReviewActivity;
import cn.eldatra.lianzitong.ui.activities.WebViewActivity;
import cn.eldatra.lianzitong.ui.dialog.CompareDialog;
import cn.eldatra.lianzitong.ui.dialog.PlayerDialog;

import com.kennyc.view.MultiStateView;
import com.midera.tqlpencomm.PenCommAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static cn.eldatra.lianzitong.Session.STUDENT;
import static cn.eldatra.lianzitong.Session.TEACHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * Reads a view's text by id; the view has to be a TextView.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /** Uploads a stroke on page 1 of book 1, as the upload thread does. */
    private static void write(String... points) {
        // Each argument is one point as comma-separated text, and the whole list is sent as one
        // stroke.
        new ReqStrokeUpload(new ReqStrokeUpload.Params(App.getInstance().getLoginUser().user_id, 1, 0, 1, 1, 0, 0, "2026-12-12 08:00:00", Arrays.asList(points))).requestAsync();
    }

    /** The practise screen on the first book. */
    private static Phone practise(String phone, String password) throws Exception {
        // Takes the same path as a user: hub, practise, the book chooser, then the first cover
        // (ll_book).
        return Session.login(phone, password).tap("practise").tap("select_book").run(500).tap("ll_book").run(500);
    }

    /** The review of word 一, after the given strokes were written. */
    private static Phone review(String phone, String password, String[]... strokes) throws Exception {
        // Logs in first, because write() takes the user id from the logged-in user.
        Phone device = Session.login(phone, password);
        for (String[] stroke : strokes) {
            write(stroke);
        }
        return device.tap("practise").tap("select_book").run(500).tap("ll_book").run(500).tap("一").run(1000);
    }

    @Test
    public void practiseShowsTheChosenBooksPagesAndWords() throws Exception {
        Phone phone = Session.login(STUDENT, "123456").tap("practise");
        // With no book chosen yet, the practise step only toasts that a book is needed first.
        assertEquals("请先选择练字本", ShadowToast.getTextOfLatestToast());
        phone.tap("select_book").run(500);
        assertTrue(phone.top() instanceof BookActivity);
        phone.tap("ll_book").run(500);
        assertTrue(phone.top() instanceof PageActivity);
        assertEquals(1, App.getInstance().getLogicBookID());
        assertEquals("《楷书入门》", text(phone, "title"));
        assertEquals("共2页", text(phone, "count_all"));
        assertEquals("本页2字", text(phone, "count_page"));
        assertTrue(phone.view("十") != null);
        // Page 2 holds 二 and 三 but not 一; tapping 二 opens its review with word id 201 and page id
        // 2.
        phone.tap("第2页");
        assertTrue(phone.view("二") != null && phone.view("三") != null && phone.view("一") == null);
        phone.tap("二").run(1000);
        assertTrue(phone.top() instanceof ReviewActivity);
        assertEquals(2, App.getInstance().getPageID());
        assertEquals(1, App.getInstance().getBookID());
        assertEquals(201, App.getInstance().getWordID());
        assertEquals("2 - 二", text(phone, "tv_title"));
    }

    @Test
    public void tabsShowThePracticedWordsOfTheSelectedPageOrNone() throws Exception {
        Phone phone = Session.login(STUDENT, "123456");
        // The stroke is written before the page list opens, so the tabs are built from a server
        // that already holds it.
        write("13.00,16.00,300", "27.00,16.00,300");
        phone.tap("practise").tap("select_book").run(500).tap("ll_book").run(500);
        phone.tap("tab2");
        assertEquals("本页2字", text(phone, "count_page"));
        // On page 2 the second and third tabs split its words, with 二 in tab2 and 三 in tab3, and
        // the page count follows the tab.
        phone.tap("第2页").tap("tab2");
        assertTrue(phone.view("二") != null && phone.view("三") == null);
        assertEquals("本页1字", text(phone, "count_page"));
        phone.tap("tab3");
        assertTrue(phone.view("三") != null && phone.view("二") == null);
        phone.tap("三").run(1000);
        assertEquals(202, App.getInstance().getWordID());
        assertEquals(2, App.getInstance().getPageID());
    }

    @Test
    public void choosingAnotherBookShowsItFromItsFirstPage() throws Exception {
        Phone phone = practise(STUDENT, "123456").tap("第2页").tap("select_book").run(500);
        // A tap at half the list's width and 10 px from its top hits the cover the test expects to
        // be logic book 2.
        phone.tap("list", phone.view("list").getWidth() * 0.5f, 10).run(500);
        assertEquals(2, App.getInstance().getLogicBookID());
        // The new book opens on its first page (人), although page 2 was selected in the old one.
        assertEquals("《行书练习》", text(phone, "title"));
        assertTrue(phone.view("人") != null);
    }

    @Test
    public void reviewShowsTheUnitScoresAndRescoresByLevel() throws Exception {
        Phone phone = review(STUDENT, "123456", new String[]{"13.00,19.00,300", "27.00,19.00,300"});
        assertEquals(MultiStateView.VIEW_STATE_CONTENT, ((MultiStateView) phone.view("state")).getViewState());
        assertEquals("1 - 一", text(phone, "tv_title"));
        // 85 at the default level 1; choosing level 3 stores it and rescores the same strokes to
        // 64.
        assertEquals("85分", text(phone, "tv_score"));
        phone.tap("level3").run(1000);
        assertEquals(3, App.getInstance().getLevel());
        assertEquals("64分", text(phone, "tv_score"));
        phone.tap("speed");
        assertTrue(App.getInstance().getSpeed());
    }

    @Test
    public void thicknessStaysBetweenOneAndSix() throws Exception {
        Phone phone = review(STUDENT, "123456");
        // Eight taps each way from the default 2 would reach 10 and then -2 without clamping, so
        // the asserts prove the 1 to 6 range.
        for (int i = 0; i < 8; i++) {
            phone.tap("plus");
        }
        assertEquals(6, App.getInstance().getThickness());
        for (int i = 0; i < 8; i++) {
            phone.tap("minus");
        }
        assertEquals(1, App.getInstance().getThickness());
    }

    @Test
    public void penTapOnCompareShowsTheComparison() throws Exception {
        Phone phone = review(STUDENT, "123456", new String[]{"13.00,19.00,300", "27.00,19.00,300"});
        PenCommAgent pen = PenCommAgent.GetInstance(null);
        // The shared pen agent gets an address so the device dialog can list it under pen.name and
        // connect to it.
        pen.address = "00:11:22:33:44:55";
        phone.tap("device_status").tap(pen.name).tap("bt_connect").run(1000);
        // Two identical pen dots at 15,33.5; the test expects them to open the comparison with
        // score 81 and the stroke counts.
        phone.pen("15,33.5", "15,33.5").run(2500);
        assertTrue(phone.dialog() instanceof CompareDialog);
        assertEquals("81分", text(phone, "score"));
        assertEquals("应写1笔\n实写2笔", text(phone, "message1"));
    }

    @Test
    public void closingTheComparisonStopsItsAnimation() throws Exception {
        List<String> stroke = new ArrayList<>();
        // 100 points stepping 0.14 from 13 to 26.86 make a long stroke for the comparison
        // animation to replay.
        for (int i = 0; i < 100; i++) {
            stroke.add((13 + i * 0.14f) + ",19.00,300");
        }
        Phone phone = review(STUDENT, "123456", stroke.toArray(new String[0]));
        PenCommAgent pen = PenCommAgent.GetInstance(null);
        pen.address = "00:11:22:33:44:55";
        phone.tap("device_status").tap(pen.name).tap("bt_connect").run(1000);
        phone.pen("15,33.5", "15,33.5").run(2500);
        CompareDialog dialog = (CompareDialog) phone.dialog();
        // The dialog has to fit within the screen's width in pixels.
        assertTrue(dialog.getWindow().getAttributes().width <= phone.view("compare").getResources().getDisplayMetrics().widthPixels);
        phone.tap("bt_close").run(300);
        // Threads are matched by class name suffix, and no CompareView$DrawThread may still be
        // alive after the close.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getClass().getName().endsWith("CompareView$DrawThread") && thread.isAlive());
        }
    }

    @Test
    public void wordsStayOpenWhenTheBookFailsToLoad() throws Exception {
        Phone phone = practise(STUDENT, "123456");
        // Switches the logic book to 99 after the page list is shown; the word still opens, and
        // opens again after going back.
        App.getInstance().setLogicBookID(99);
        phone.tap("一").run(1000).back().run(500).tap("一").run(1000);
        assertTrue(phone.top() instanceof ReviewActivity);
    }

    @Test
    public void courseIsAVideoOrTheCharactersWebPage() throws Exception {
        // 一 has a course video shown in a PlayerDialog; 十 instead opens the web page with char=十
        // in its URL.
        Phone phone = review(STUDENT, "123456").tap("play");
        assertTrue(phone.dialog() instanceof PlayerDialog);
        phone.tap("iv_back");
        assertNull(phone.dialog());
        phone.back().tap("十").run(1000).tap("play");
        assertTrue(phone.top() instanceof WebViewActivity);
        assertTrue(((android.webkit.WebView) phone.view("common_wb")).getUrl().contains("char=十"));
        phone.tap("tv_return");
        assertTrue(phone.top() instanceof ReviewActivity);
    }

    @Test
    public void webPageClosesWhenThePenMovesToAnotherUnit() throws Exception {
        Phone phone = practise(STUDENT, "123456").tap("十").run(1000);
        PenCommAgent pen = PenCommAgent.GetInstance(null);
        pen.address = "00:11:22:33:44:55";
        phone.tap("device_status").tap(pen.name).tap("bt_connect").run(1000).tap("play");
        assertTrue(phone.top() instanceof WebViewActivity);
        // A stroke across y 17 from x 13 to 27 lands in word 一's unit, so the web page for 十
        // closes and the review switches to 一.
        phone.pen("13,17", "27,17").run(1000);
        assertTrue(phone.top() instanceof ReviewActivity);
        assertEquals("1 - 一", text(phone, "tv_title"));
    }

    @Test
    public void modelUserMakesABoxATemplate() throws Exception {
        Phone phone = review(TEACHER, "654321");
        View review = phone.view("review");
        // Fits a 40 by 30 area into the view, 7% smaller when height is the limit, centres it and
        // takes point 10,10 inside it. For a 1000×600 view: s1 25, s2 20, scale 18.6, x
        // 128+186=314, y 21+186=207.
        float s1 = review.getWidth() / 40f, s2 = review.getHeight() / 30f;
        float scale = Math.min(s1, s2) * (s2 < s1 ? 0.93f : 1);
        float x = (review.getWidth() - 40 * scale) / 2 + 10 * scale, y = (review.getHeight() - 30 * scale) / 2 + 10 * scale;
        phone.tap("review", x, y).tap("button1").run(500);
        // An empty box is refused with a toast; after write() puts a stroke in it, the same taps
        // confirm.
        assertEquals("这个格子还没有书写", ShadowToast.getTextOfLatestToast());
        write("13.00,17.00,300", "27.00,17.00,300");
        phone.tap("review", x, y).tap("button1").run(500);
        assertEquals("已设为范字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearRemovesTheUnitsStrokesOrSaysThereAreNone() throws Exception {
        Phone phone = review(STUDENT, "123456", new String[]{"13.00,19.00,300", "27.00,19.00,300"});
        phone.tap("clear").tap("button1").run(500);
        // After the confirmed clear, the score view is hidden, and a second clear only toasts that
        // there is nothing to remove.
        assertEquals(3, Server.get().strokes(1, "1_0_1_1").size());
        assertFalse(phone.view("tv_score").getVisibility() == View.VISIBLE);
        phone.tap("clear").tap("button1").run(500);
        assertEquals("没有可清除的笔迹", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageThatFailsToLoadShowsTheErrorState() throws Exception {
        Phone phone = practise(STUDENT, "123456");
        // The finally puts the server back up even if the tap throws, so later steps and tests are
        // not left with it down.
        Server.get().setDown(true);
        try {
            phone.tap("一").run(1000);
        } finally {
            Server.get().setDown(false);
        }
        assertEquals(MultiStateView.VIEW_STATE_ERROR, ((MultiStateView) phone.view("state")).getViewState());
    }
}
