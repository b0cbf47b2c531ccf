package com.ixrerex.sportdv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the app under Robolectric: launches the manifest's launcher activity, idles the main
 * looper in real time, starts the activities the app asks for and finishes the ones it finishes, hands results
 * back, taps views by id name or by text, and reads the screen (texts, toasts, a PNG).
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int toastsSeen;

    /** Launches the launcher activity as a phone's launcher would. */
    public AppDriver start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        launch(main, -1);
        idle(500);
        return this;
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper in step with the clock for ms milliseconds, doing the host's part as it goes. */
    public void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            host();
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (idling) until the current activity is of the given class, at most ms milliseconds. */
    public boolean waitFor(Class<?> cls, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cls.isInstance(activity())) {
                return true;
            }
            idle(100);
        }
        return cls.isInstance(activity());
    }

    /** Waits (idling) until a toast with this text shows, at most ms milliseconds. */
    public boolean waitForToast(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (Toast t : shadowOf(app).getShownToasts()) {
                if (text.equals(ShadowToast.getTextOfLatestToast()) || text.equals(textOf(t))) {
                    return true;
                }
            }
            idle(100);
        }
        return false;
    }

    public String string(int id) {
        return app.getString(id);
    }

    private void host() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int request = -1;
            Activity top = activity();
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
                if (forResult != null) {
                    request = forResult.requestCode;
                }
            }
            launch(next, request);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                int request = requestCodes.remove(i);
                c.pause().stop().destroy();
                if (request >= 0 && !stack.isEmpty()) {
                    ShadowActivity finished = shadowOf(c.get());
                    shadowOf(activity()).receiveResult(new Intent(app, c.get().getClass()), finished.getResultCode(),
                            finished.getResultIntent());
                }
            }
        }
    }

    private void launch(Intent intent, int request) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity top = activity();
        if (top != null && !top.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(request);
    }

    /** Taps a view by its id name, "back" for the Back key, or the text of a list row, button or other view. */
    public void tap(String target) throws Exception {
        if (target.equals("back")) {
            Dialog d = topDialog();
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            if (d != null) {
                d.dispatchKeyEvent(down);
                d.dispatchKeyEvent(up);
            } else {
                activity().dispatchKeyEvent(down);
                activity().dispatchKeyEvent(up);
            }
            return;
        }
        View view = find(target);
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + target);
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** A shown view with this id name or text, looked for in the top dialog first. */
    public View find(String target) {
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        for (View root : roots(true)) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) {
                v = byText(root, target);
            }
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The roots on screen: showing dialogs (newest first when dialogsFirst), then the activity. */
    private List<View> roots(boolean dialogsFirst) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(dialogsFirst ? 0 : roots.size(), d.getWindow().getDecorView());
            }
        }
        if (activity() != null) {
            roots.add(dialogsFirst ? roots.size() : 0, activity().getWindow().getDecorView());
        }
        return roots;
    }

    /** The texts on screen, one a line, then the toasts shown since the last call. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + (activity() == null ? "(no screen)" : activity().getClass().getSimpleName()) + "\n");
        for (View root : roots(false)) {
            texts(root, out);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            out.append("[toast] ").append(textOf(toasts.get(i))).append('\n');
        }
        toastsSeen = toasts.size();
        return out.toString();
    }

    private static String textOf(Toast t) {
        View v = t.getView();
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private void texts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen, dialogs on top, into a PNG file. */
    public File png(File file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots(false)) {
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, root == decor ? 0 : (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
