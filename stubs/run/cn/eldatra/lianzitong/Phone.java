/*
 * Stand-in for the phone's screen and touch, run inside Robolectric. It keeps the activity stack
 * (started activities are created, finished ones popped, results handed back), grants the app's
 * permissions, turns Bluetooth on, and reads typed commands; after each it tells the current
 * activity, any dialog and toast, and the visible views' ids and texts. An intent for another app
 * it answers as the phone would: Bluetooth is turned on, a running scan finds the pen stand-in; a camera shot, a crop and a gallery pick are a small picture it
 * writes where the intent asks or hands back; a browser page is only noted.
 */
package cn.eldatra.lianzitong;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.eldatra.lianzitong.database.DbManager;
import cn.eldatra.lianzitong.ui.BaseApplication;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenCommAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    /** An open screen, with the screen that asked for its result. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen caller;
        int requestCode;

        Activity activity() {
            return controller.get();
        }
    }

    private static Application lastBoot;
    private final List<Screen> stack = new ArrayList<>();
    /** The intents that went to other apps. */
    public final List<Intent> external = new ArrayList<>();
    /** What the next gallery pick answers: a picture, or none. */
    public boolean galleryHasPicture = true;
    private final Application app = RuntimeEnvironment.getApplication();
    private Toast lastToast;
    private int shownIntents;
    private final Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>();
    private final Set<String> loaded = new HashSet<>();

    public Phone() throws Exception {
        Server.get().reset();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        for (ServiceInfo service : info.services) {
            // The app's services run, and a bind reaches them.
            Service running = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.name), running.onBind(new Intent()));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A new boot. Robolectric keeps the classes of the last one, and with them what its process
        // would have taken along: its EventBus subscribers, its upload thread, its singletons.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(EventBus.class, "typesBySubscriber").get(EventBus.getDefault())).keySet())) {
            if (subscriber != app) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        if (lastBoot != null && lastBoot != app) {
            ((Thread) field(BaseApplication.class, "mUploadThread").get(lastBoot)).stop();
        }
        lastBoot = app;
        field(DbManager.class, "instance").set(null, null);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the launcher activity and lets the app run for a moment. */
    public Phone launch() {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return run(300);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Lets the app run for ms of time, answering network replies and timers as they come. */
    public Phone run(long ms) {
        for (long t = 0; t <= ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            reportPen();
            loadPages();
            while (update()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return this;
    }

    /** The web engine: each page a WebView of the top screen is given finishes loading, once. */
    private void loadPages() {
        if (top() != null) {
            loadPages(top().getWindow().getDecorView());
        }
    }

    private void loadPages(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // Only onPageFinished is called, never onPageStarted, which a real WebView calls
            // first; the same URL in the same view finishes only once, even when it is loaded
            // again.
            if (web.getLastLoadedUrl() != null && loaded.add(web.getLastLoadedUrl() + view.hashCode()) && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageFinished((WebView) view, web.getLastLoadedUrl());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            loadPages(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Tells each running Bluetooth scan about the pen stand-in, once. */
    private void reportPen() {
        PenCommAgent pen = PenCommAgent.GetInstance(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            // Each scan hears of the pen once; a real scan may report a device many times.
            if (scans.add(scan)) {
                BluetoothDevice device = adapter.getRemoteDevice(pen.address);
                shadowOf(device).setName(pen.name);
                // The scan record is empty and the signal strength is fixed at -50; a real scan
                // hands over the bytes the device advertises.
                scan.onLeScan(device, -50, new byte[0]);
            }
        }
    }

    /** Creates the started activities and pops the finished ones; true when the stack changed. */
    private boolean update() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            changed = true;
            start(started.intent, started.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity().isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                screen.controller.pause();
            }
            if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
                ShadowActivity shadow = shadowOf(screen.activity());
                shadowOf(screen.caller.activity()).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && top() != null) {
                stack.get(stack.size() - 1).controller.resume();
            }
            screen.controller.stop().destroy();
        }
        return changed;
    }

    private void start(Intent intent, int requestCode) {
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The user answers the permission dialog: yes for what the phone grants, no for the rest.
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = app.checkSelfPermission(names[i]);
            }
            shadowOf(caller.activity()).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            return;
        }
        // An intent with no component always counts as another app's, even one that the app's own
        // intent filters would answer.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            Intent result = answer(intent);
            if (caller != null && requestCode >= 0) {
                // Every other app answers RESULT_OK here, even when nothing is picked; a real
                // picker that is backed out of gives RESULT_CANCELED with no data.
                shadowOf(caller.activity()).callOnActivityResult(requestCode, Activity.RESULT_OK, result);
            }
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Only the SINGLE_TOP flag counts; a real launch also honours a singleTop launch mode
            // in the manifest and flags such as CLEAR_TOP.
            if (caller != null && caller.activity().getClass() == type
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                caller.controller.newIntent(intent);
                return;
            }
            if (caller != null) {
                caller.controller.pause();
            }
            Screen screen = new Screen();
            screen.caller = caller;
            screen.requestCode = requestCode;
            screen.controller = Robolectric.buildActivity(type, intent);
            stack.add(screen);
            screen.controller.setup();
            if (caller != null && !caller.activity().isFinishing()) {
                caller.controller.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another app's answer: writes or hands back a small picture where one is asked for. */
    private Intent answer(Intent intent) {
        try {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                // Only the STATE_ON broadcast is sent, with no EXTRA_PREVIOUS_STATE; a real
                // adapter broadcasts STATE_TURNING_ON first.
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                write(output, Server.picture(0x4A90E2));
            } else if ("com.android.camera.action.CROP".equals(intent.getAction())) {
                try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
                    // The crop hands back the picture unchanged; a real crop writes only the
                    // chosen part.
                    write(output, in.readAllBytes());
                }
            } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                if (!galleryHasPicture) {
                    return new Intent();
                }
                boolean video = "video/*".equals(intent.getType());
                File file = new File(Environment.getExternalStorageDirectory(), "Pictures/pick" + Gallery.paths.size() + (video ? ".mp4" : ".png"));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), video ? VIDEO : Server.picture(0x4A90E2));
                return new Intent().setData(Gallery.add(file.getPath()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Intent();
    }

    private void write(Uri uri, byte[] bytes) throws IOException {
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    /** A small video file: an MP4 file-type box with no tracks. */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    /** The dialog in front, if one shows. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Finds a view of the dialog in front, else of the top activity: by its id's name (the app's or
     * Android's, as a dialog's button1), else by the text it shows (its first line); null when
     * there is none, or no screen.
     */
    public View view(String name) {
        if (dialog() == null && top() == null || name.isEmpty()) {
            return null;
        }
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int res = app.getResources().getIdentifier(name, "id", pkg);
            if (res != 0 && root.findViewById(res) != null) {
                return root.findViewById(res);
            }
        }
        return findText(root, name);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.equals(((TextView) view).getText().toString().split("\n")[0])) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Phone tap(String id) {
        View view = view(id);
        return tap(id, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A touch at a point of the view, in its pixels, on the screen as it is drawn now. */
    public Phone tap(String id, float x, float y) {
        View view = view(id);
        View root = view.getRootView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // The touch goes to the view; one that doesn't take it passes it to its parent, as the
        // window's dispatch would.
        long now = SystemClock.uptimeMillis();
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))) {
                target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            x += target.getLeft() - target.getScrollX();
            y += target.getTop() - target.getScrollY();
        }
        return run(300);
    }

    public Phone type(String id, String text) {
        ((EditText) view(id)).setText(text);
        return run(0);
    }

    /** The keyboard's action key on that field. */
    public Phone enter(String id) {
        TextView field = (TextView) view(id);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        return run(300);
    }

    /** A swipe on that view (a list, a scroll view): its content moves up by dy pixels. */
    public Phone scroll(String id, int dy) {
        view(id).scrollBy(0, dy);
        return run(300);
    }

    public Phone back() {
        if (dialog() != null) {
            // The dialog is cancelled even when it is set not cancelable; a real back press leaves
            // such a dialog open.
            dialog().cancel();
        } else {
            top().onBackPressed();
        }
        return run(300);
    }

    /** One stroke from the pen stand-in, "x,y" in form units, on the page it is set to. */
    public Phone pen(String... points) {
        PenCommAgent pen = PenCommAgent.GetInstance(app);
        List<Dot> stroke = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            Dot.DotType type = i == 0 ? Dot.DotType.PEN_DOWN : i == points.length - 1 ? Dot.DotType.PEN_UP : Dot.DotType.PEN_MOVE;
            stroke.add(new Dot(i, pen.section, pen.owner, pen.book, pen.page, System.currentTimeMillis(),
                    (int) x, (int) y, Math.round((x - (int) x) * 100), Math.round((y - (int) y) * 100), 300, 0, type));
        }
        pen.write(stroke);
        return run(300);
    }

    /** What the screen shows: the activity, a dialog, a new toast and the visible views. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (; shownIntents < external.size(); shownIntents++) {
            out.append("intent: ").append(external.get(shownIntents)).append('\n');
        }
        out.append("activity: ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (dialog() != null) {
            out.append("dialog: ").append(dialog().getClass().getSimpleName()).append('\n');
            describe(dialog().findViewById(android.R.id.content), out);
        } else if (top() != null) {
            describe(top().findViewById(android.R.id.content), out);
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        String id = view.getId() <= 0 ? "-" : app.getResources().getResourceEntryName(view.getId());
        if (view.getId() >>> 24 == 0x7f || text != null && !text.isEmpty()) {
            out.append("  ").append(id)
                    .append(" (").append(view.getClass().getSimpleName()).append(')');
            if (text != null) {
                out.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
            if (view instanceof WebView) {
                out.append(' ').append(((WebView) view).getUrl());
            }
            int picture = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                    ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : 0;
            if (picture > 0) {
                out.append(" @").append(app.getResources().getResourceTypeName(picture)).append('/')
                        .append(app.getResources().getResourceEntryName(picture));
            }
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Runs one typed command; false on quit. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = line.trim().substring(words[0].length()).trim();
        // tap's X,Y is two numbers; else the words are a text with a space in it.
        boolean point = words.length > 2 && words[2].matches("-?[\\d.]+,-?[\\d.]+");
        String name = words[0].equals("tap") && !point ? rest : words.length > 1 ? words[1] : "";
        if (Arrays.asList("tap", "type", "enter", "scroll", "back").contains(words[0]) && top() == null) {
            System.out.println("no screen is open");
            return true;
        }
        if (Arrays.asList("tap", "type", "enter", "scroll").contains(words[0]) && view(name) == null) {
            System.out.println("not on the screen: " + name);
            return true;
        }
        PenCommAgent pen = PenCommAgent.GetInstance(app);
        switch (words[0]) {
            case "show":
                run(0);
                break;
            case "tap":
                if (point) {
                    String[] xy = words[2].split(",");
                    tap(name, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                } else {
                    tap(name);
                }
                break;
            case "type":
                type(name, words.length > 2 ? words[2] : "");
                break;
            case "enter":
                enter(name);
                break;
            case "scroll":
                scroll(name, Integer.parseInt(words[2]));
                break;
            case "back":
                back();
                break;
            case "wait":
                run(Long.parseLong(words[1]));
                break;
            case "pen":
                if (words[1].equals("off")) {
                    pen.powerOff();
                } else if (words[1].equals("page")) {
                    // The pen is laid on another printed page.
                    String[] page = words[2].split("\\s+");
                    pen.book = Integer.parseInt(page[0]);
                    pen.page = Integer.parseInt(page[1]);
                } else if (words[1].equals("battery")) {
                    pen.setBattery(Integer.parseInt(words[2]));
                } else {
                    pen(rest.split("\\s+"));
                }
                run(300);
                break;
            case "quit":
                return false;
            default:
                System.out.println("commands: show, tap ID [X,Y], type ID TEXT, enter ID, scroll ID DY, back, wait MS, pen X,Y X,Y ..., pen page BOOK PAGE, pen battery N, pen off, quit");
                return true;
        }
        System.out.print(screen());
        return true;
    }
}
