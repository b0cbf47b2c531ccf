package com.ixrerex.sportdv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the app under Robolectric: launches the manifest's launcher activity, idles the main
 * looper in real time, starts the activities the app asks for and finishes the ones it finishes, hands results
 * back, taps views by id name or by text (scrolling a list to a row further down), and reads the screen (texts,
 * toasts, a PNG).
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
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
                // The activity below a finished top one comes back: restarted, given the result, resumed.
                ActivityController<? extends Activity> below = i == stack.size() - 1 && i > 0 ? stack.get(i - 1) : null;
                stack.remove(i);
                int request = requestCodes.remove(i);
                c.pause();
                if (below != null) {
                    below.restart();
                }
                if (request >= 0 && !stack.isEmpty()) {
                    ShadowActivity finished = shadowOf(c.get());
                    shadowOf(activity()).receiveResult(new Intent(app, c.get().getClass()), finished.getResultCode(),
                            finished.getResultIntent());
                }
                if (below != null) {
                    below.resume();
                }
                c.stop().destroy();
                // As on a phone, the windows of a destroyed activity go with it.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    Context owner = d.getContext();
                    while (owner instanceof ContextWrapper && owner != c.get()) {
                        owner = ((ContextWrapper) owner).getBaseContext();
                    }
                    if (owner == c.get() && d.isShowing()) {
                        d.dismiss();
                    }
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

    /**
     * Taps a view by its id name, "back" for the Back key, or the text of a list row, button or other view;
     * "id=text" types the text into the field of that id name.
     */
    public void tap(String target) throws Exception {
        int eq = target.indexOf('=');
        if (eq > 0 && find(target.substring(0, eq)) instanceof TextView) {
            ((TextView) find(target.substring(0, eq))).setText(target.substring(eq + 1));
            return;
        }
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
        return scrollTo(target);
    }

    /** A row with this text further down a shown list: the list is scrolled, row by row, until it shows. */
    private View scrollTo(String text) {
        for (View root : roots(true)) {
            for (AbsListView list : lists(root, new ArrayList<>())) {
                for (int pos = 0; pos < list.getCount(); pos++) {
                    list.setSelection(pos);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    View v = byText(list, text);
                    if (v != null && v.isShown()) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    private List<AbsListView> lists(View v, List<AbsListView> found) {
        if (v instanceof AbsListView && v.isShown()) {
            found.add((AbsListView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    private View byText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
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
        // A text toast has no view; its own text is in its shadow.
        return ReflectionHelpers.getField(shadowOf(t), "text");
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
