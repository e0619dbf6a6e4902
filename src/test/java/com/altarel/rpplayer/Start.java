package com.altarel.rpplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.rpplayer.dlnacast.DLNABrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import cloud.CloudServer;
import dlna.DlnaRenderer;
import pc.PcServer;

/**
 * The app's start (README): the host's part only. It starts the three stand-ins on loopback (cloud
 * backend, the user's PC, a DLNA TV), lays sample videos on the device's storage and registers them
 * with the media player shadow, and launches the launcher activity named in the manifest. The app's
 * own Application and activities do the rest.
 * <p>
 * Then it does the steps of -Dstart.steps, separated by ';', as a user would:
 * {@code click:<view id or text>}, {@code longclick:<view id or text>},
 * {@code text:<view id>=<text>}, {@code menu:<item title>} (in the open popup menu), {@code back},
 * {@code wait:<seconds>}, {@code away:<seconds>} (leave the app for a while; waits for real).
 * Like the system, it opens the activities the app starts and returns results to their callers.
 * After the launch and after each step it prints the screen's views and writes
 * target/start/NN-Activity.png. Run: mvn -B test -Dtest=Start -Dstart.steps="click:btn_agree"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ShadowFFmpegMediaMetadataRetriever.class,
        instrumentedPackages = "wseemann.media")
public class Start {

    private static final String[] SAMPLE_VIDEOS = {
            "Movies/Beach Holiday.rmvb", "Movies/City Lights.rm", "Clips/Birthday Party.rmhd", "Clips/Cat and Dog.rv"};

    private final Deque<Screen> mStack = new ArrayDeque<>();
    private DlnaRenderer mTv;
    private final File mOutDir = new File("target/start");
    private int mShot;

    /** An activity of the task, with the request code it was started for (-1: none). */
    private static class Screen {
        ActivityController<? extends Activity> mController;
        Intent mIntent;
        int mRequestCode;
    }

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();

        PcServer pc = new PcServer("pc-instance-1001", "Study PC", "2.5", "u1001", null);
        pc.start();
        CloudServer cloud = new CloudServer();
        cloud.setPcPort(pc.getPort());
        cloud.start();
        mTv = new DlnaRenderer("Living Room TV");
        mTv.start();
        System.setProperty("dlna.ssdp.target", mTv.getSsdpTarget());
        System.out.println("[start] cloud on 127.0.0.1:" + CloudServer.PORT + ", PC on " + pc.getInterface()
                + " (" + pc.getMediaDir() + "), TV at " + mTv.getSsdpTarget());

        // Robolectric creates no bound service: the host hands over the DLNA browser's binder.
        ServiceController<DLNABrowserService> dlna = Robolectric.buildService(DLNABrowserService.class).create();
        Intent bind = new Intent(app, DLNABrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DLNABrowserService.class), dlna.get().onBind(bind));

        layVideos();

        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("[start] launcher: " + launch.getComponent().getClassName());
            open(launch, -1);
            settle();
            show("launch");

            String steps = System.getProperty("start.steps", "");
            for (String step : steps.split(";")) {
                if (!step.trim().isEmpty()) {
                    doStep(step.trim());
                    settle();
                    show(step.trim());
                }
            }
        } finally {
            mTv.stop();
            cloud.shutdown();
            pc.shutdown();
        }
    }

    /**
     * Sample videos of the types the phone library scans for, a day apart, a minute long to the
     * host's media framework.
     */
    private void layVideos() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        long day = 24L * 3600 * 1000;
        long time = System.currentTimeMillis() - SAMPLE_VIDEOS.length * day;
        for (String name : SAMPLE_VIDEOS) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[4096]);
            file.setLastModified(time);
            time += day;
            // what a device's media framework reads from the file (FFmpegMediaMetadataRetriever's
            // shadow answers from it)
            String path = file.getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, file.getName());
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/x-pn-realvideo");
            System.out.println("[start] sample video " + file);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> readable(source) ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null);
    }

    /**
     * The host's media player opens what can be read: a local file that is there and not empty, or
     * an http(s) URL whose server answers 2xx. Anything else fails as a source that can't be opened.
     */
    private static boolean readable(DataSource source) {
        String uri;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            uri = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            File file = new File(uri);
            return file.isFile() && file.length() > 0;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Range", "bytes=0-0");
            int code = connection.getResponseCode();
            connection.disconnect();
            return code / 100 == 2;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the system's part: activities ----

    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen screen = new Screen();
        screen.mIntent = intent;
        screen.mRequestCode = requestCode;
        screen.mController = Robolectric.buildActivity(cls, intent);
        // an activity opened on top of the app's own is not the root of its task
        boolean root = true;
        for (Screen s : mStack) {
            root &= s.mController.get().isFinishing();
        }
        shadowOf(screen.mController.get()).setIsTaskRoot(root);
        Screen below = mStack.peek();
        if (below != null) {
            below.mController.pause();
        }
        mStack.push(screen);
        screen.mController.setup();
        if (below != null) {
            below.mController.stop();
        }
    }

    /**
     * Runs the app's queued work, opens the activities it started and closes the finished ones.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = mStack.isEmpty() ? null : mStack.peek().mController.get();
            if (top == null) {
                return;
            }
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                ComponentName component = next.intent.getComponent();
                if (component != null && component.getPackageName().equals(top.getApplicationInfo().packageName)) {
                    System.out.println("[start] opens " + component.getShortClassName());
                    open(next.intent, next.requestCode);
                } else {
                    System.out.println("[start] outside the app, not opened: " + next.intent);
                }
                round = 0;
            } else if (top.isFinishing()) {
                close();
                round = 0;
            } else {
                dropFinishedBelow();
            }
        }
    }

    /** An activity that finished after starting the one on top of it (the launcher). */
    private void dropFinishedBelow() {
        for (Screen screen : mStack.toArray(new Screen[0])) {
            Activity activity = screen.mController.get();
            if (screen != mStack.peek() && activity.isFinishing()) {
                mStack.remove(screen);
                screen.mController.stop().destroy();
                System.out.println("[start] closed " + activity.getClass().getSimpleName());
            }
        }
    }

    private void close() {
        Screen done = mStack.pop();
        Activity activity = done.mController.get();
        int resultCode = shadowOf(activity).getResultCode();
        Intent result = shadowOf(activity).getResultIntent();
        done.mController.pause().stop().destroy();
        System.out.println("[start] closed " + activity.getClass().getSimpleName() + " (result " + resultCode + ")");
        Screen below = mStack.peek();
        if (below == null) {
            System.out.println("[start] the app has no screen left");
            return;
        }
        if (done.mRequestCode >= 0) {
            shadowOf(below.mController.get()).receiveResult(done.mIntent, resultCode, result);
        }
        below.mController.restart().resume();
    }

    // ---- the user's part: steps ----

    private void doStep(String step) throws Exception {
        System.out.println("[start] step " + step);
        // a user takes a moment between two taps (the app's clock stands still otherwise)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity top = mStack.peek().mController.get();
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click":
                find(top, arg).performClick();
                break;
            case "longclick":
                find(top, arg).performLongClick();
                break;
            case "text": {
                int eq = arg.indexOf('=');
                ((EditText) find(top, arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "menu":
                pickMenuItem(arg);
                break;
            case "back": {
                Dialog dialog = dialogOf(top);
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            }
            case "wait":
                Thread.sleep((long) (Double.parseDouble(arg) * 1000));
                break;
            case "away": {
                // the user leaves the app for that many seconds and comes back (the app reads the
                // wall clock, so this waits for real)
                ActivityController<? extends Activity> controller = mStack.peek().mController;
                controller.pause().stop();
                Thread.sleep(Long.parseLong(arg) * 1000);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(Long.parseLong(arg)));
                controller.restart().resume();
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The dialog the activity shows, or null. */
    private static Dialog dialogOf(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    /** The shown view with this id name (or else this text): in the open dialog first. */
    private static View find(Activity activity, String name) {
        View view = null;
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            view = find(dialog.getWindow().getDecorView(), name);
        }
        if (view == null) {
            view = find(activity.getWindow().getDecorView(), name);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view shown with id or text " + name);
        }
        return view;
    }

    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (name.equals(idName(view)) || (view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            // a view that takes no touch (a row's text or image): its clickable parent takes it
            return view.isClickable() || view.isLongClickable() ? view : clickableParent(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickableParent(View view) {
        View v = view;
        while (v != null && !v.isClickable() && !v.isLongClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v != null ? v : view;
    }

    private static void pickMenuItem(String title) {
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new IllegalArgumentException("no popup menu open");
        }
        StartTestSupport.pickPopupItem(title);
    }

    // ---- output ----

    private void show(String after) throws IOException {
        if (mStack.isEmpty()) {
            return;
        }
        Activity top = mStack.peek().mController.get();
        String name = top.getClass().getSimpleName();
        System.out.println("[screen] after \"" + after + "\": " + name);
        print(top.getWindow().getDecorView(), "  ");
        mOutDir.mkdirs();
        File png = new File(mOutDir, String.format("%02d-%s.png", mShot++, name));
        write(top.getWindow().getDecorView(), png);
        Dialog dialog = dialogOf(top);
        if (dialog != null) {
            System.out.println("[screen] dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
            write(dialog.getWindow().getDecorView(), new File(mOutDir, String.format("%02d-%s-dialog.png", mShot - 1, name)));
        }
        System.out.println("[screen] picture: " + png.getPath());
        // what the TV shows, as the user sees it
        if (!mTv.getCurrentUri().isEmpty()) {
            long s = mTv.getPositionMs() / 1000;
            System.out.println(String.format("[tv] %s at %d:%02d: %s", mTv.getTransportState(), s / 60, s % 60,
                    mTv.getCurrentUri()));
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) {
            line.append(" #").append(id);
        }
        if (view instanceof EditText) {
            line.append(" [").append(((EditText) view).getText()).append("] hint \"").append(((EditText) view).getHint()).append('"');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void write(View view, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
