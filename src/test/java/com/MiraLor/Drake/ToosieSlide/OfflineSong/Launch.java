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

/**
 * Not a test: the launcher. Starts Main as Android would, prints the texts that each screen shows
 * ([..] for a view known only by its description, e.g. an action shown as an icon) and draws it into
 * target/launch-N-Name.png. -Dtap="A,B" taps the views showing those texts in turn.
 * Run: mvn -B -q test -Dtest=Launch -Dtap="Player 1"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final Host host = new Host();
    private final Deque<Activity> stack = new ArrayDeque<>();
    private int screens;
    private int toasts;

    @Test
    public void launch() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Main.class));
        String taps = System.getProperty("tap", "");
        for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
            text = text.trim();
            View view = find(root(), text);
            if (view == null) {
                System.out.println("-- nothing shows \"" + text + "\"; stopping");
                return;
            }
            System.out.println("-- tap \"" + text + "\"");
            click(view);
            host.run();
            Intent next = shadowOf(stack.peek()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            if (next != null) {
                System.out.println("-- started " + next + " " + next.getExtras());
            }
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

    /** The showing dialog's window, else the current activity's. */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : stack.peek().getWindow().getDecorView();
    }

    private void show() throws Exception {
        View root = root();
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
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static CharSequence shown(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        return text != null && text.length() > 0 ? text : view.getContentDescription();
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = shown(view);
        if (text != null && text.length() > 0) {
            boolean own = view instanceof TextView && ((TextView) view).getText().length() > 0;
            out.add(own ? text.toString() : "[" + text + "]");
        }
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
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }
}
