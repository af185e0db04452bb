/*
 * Runs as a single Robolectric test that walks the app screen by screen. launch starts Main, then
 * for each comma-separated tap finds the visible view showing that text, clicks or long-presses
 * it, and waits for started services and new threads to settle. It then either starts the
 * explicitly named next activity or pops finished ones, and finally prints and draws the screen.
 * The stack mirrors the back stack, Host runs the services between steps, and the screen and toast
 * counters persist across steps, so each picture gets a new number and each toast prints once.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Not a test: the launcher. Starts Main as Android would, prints the texts that each screen shows
 * ([..] for a view known only by its description, e.g. an action shown as an icon) and draws it into
 * target/launch-N-Name.png. -Dtap="A,B" taps the views showing those texts in turn; "long:A"
 * long-presses the view showing A, and its context menu shows as the next screen.
 * Run: mvn -B -q test -Dtest=Launch -Dtap="Player 1,long:Tone A,Track info"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Host's constructor resets the app's statics and MediaPlayer's media before anything runs; as
     * a field initializer it runs before launch starts Main.
     */
    private final Host host = new Host();
    /**
     * The top is the current activity: its started intents, its finishing state and its window are
     * read through peek.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    /**
     * Numbers the png files; it is pre-incremented, so the first picture is launch-1.
     */
    private int screens;
    /**
     * Counts the toasts already printed, so show prints only those that ShadowToast has recorded
     * since.
     */
    private int toasts;

    @Test
    public void launch() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Main.class));
        String taps = System.getProperty("tap", "");
        // An empty property means no taps, since "".split(",") would yield one empty entry.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            boolean longPress = tap.trim().startsWith("long:");
            // For example "long: Tone A" loses its prefix and surrounding spaces, leaving "Tone
            // A".
            String text = (longPress ? tap.trim().substring("long:".length()) : tap).trim();
            View view = find(root(), text);
            if (view == null) {
                System.out.println("-- nothing shows \"" + text + "\"; stopping");
                return;
            }
            System.out.println("-- " + (longPress ? "long-press" : "tap") + " \"" + text + "\"");
            // The threads alive before the action are snapshotted, so settle waits only on threads
            // that the action started.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            if (longPress) {
                row(view).showContextMenu();
            } else {
                click(view);
            }
            settle(before);
            // An intent with a component names an activity to push and show; one without, such as
            // a share, is only printed.
            Intent next = shadowOf(stack.peek()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            if (next != null) {
                System.out.println("-- started " + next + " " + next.getExtras());
            }
            // Finished activities are popped, but the bottom one is always kept so that peek never
            // returns null.
            while (stack.peek().isFinishing() && stack.size() > 1) {
                stack.pop();
            }
            show();
        }
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
        host.run();
        show();
    }

    /**
     * Runs the services that the app started and waits, up to about a second, until the threads
     * started since before are done or wait, then runs what they handed back.
     */
    private void settle(Set<Thread> before) throws InterruptedException {
        // The budget is 1000 ms; the loop ends sooner once no new thread is runnable or blocked.
        long end = System.currentTimeMillis() + 1000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            host.run();
            busy = false;
            // A new thread that is waiting or sleeping counts as done; only RUNNABLE or BLOCKED
            // ones keep the loop going.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= !before.contains(thread) && (thread.getState() == Thread.State.RUNNABLE
                        || thread.getState() == Thread.State.BLOCKED);
            }
            // Polls every 10 ms while busy; otherwise the loop exits at once.
            Thread.sleep(busy ? 10 : 0);
        }
        // A last run picks up services that the threads' final work started.
        host.run();
    }

    /** The list row that holds the view, as a long press reaches it; else the view itself. */
    private static View row(View view) {
        // Walks up the parents and returns the first ancestor whose parent is an AdapterView,
        // which is the row that receives the long press.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return view;
    }

    /** The showing dialog's window, else the current activity's. */
    private View root() {
        // The latest dialog may already be dismissed, so isShowing decides between the dialog and
        // the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : stack.peek().getWindow().getDecorView();
    }

    private void show() throws Exception {
        View root = root();
        // For example, the third screen with a dialog over Main is named
        // "launch-3-Main-dialog.png".
        String name = "launch-" + ++screens + "-" + stack.peek().getClass().getSimpleName()
                + (root == stack.peek().getWindow().getDecorView() ? "" : "-dialog") + ".png";
        System.out.println("== " + name);
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode set on the class, draw renders real pixels into the
        // bitmap, which is written as a lossless PNG.
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static CharSequence shown(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A TextView's own non-empty text wins; otherwise the content description is used, which
        // may be null.
        return text != null && text.length() > 0 ? text : view.getContentDescription();
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = shown(view);
        if (text != null && text.length() > 0) {
            // Own text prints as is, while a description-only view prints in brackets.
            boolean own = view instanceof TextView && ((TextView) view).getText().length() > 0;
            out.add(own ? text.toString() : "[" + text + "]");
        }
        // Children are visited depth-first after their parent, so the texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence shown = shown(view);
        // Only an exact match counts, and the first one in depth-first order is returned.
        if (shown != null && text.contentEquals(shown)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view or its nearest clickable ancestor; a list row gets the list's item click. */
    private static void click(View view) {
        // Climbs until it reaches a clickable view or a list row; if it finds neither, the tap
        // does nothing.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                // The row's position comes from the list, and its id from getItemIdAtPosition, as
                // a real item click would supply them.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }
}
