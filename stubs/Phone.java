/*
 * Stand-in for the phone: Robolectric hosts the real MainActivity, as Android would (see stubs/start, which runs
 * this with JUnit's runner; it is no test). It prints every URL that the WebView loads, each dialog's message and
 * buttons, each activity started and the activity's finish, and reads typed lines: a Bridge method name and its
 * argument, back, a dialog button's text, pause, resume, quit.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.dorravio.otto.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Screen.class)
public class Phone {

    /** The WebView on the phone's screen: prints each URL that it loads. */
    @Implements(WebView.class)
    public static class Screen extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            System.out.println("loadUrl " + url);
        }
    }

    private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};

    @Test
    public void run() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            typed.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Object bridge = shadowOf(activity.wv).getJavascriptInterface("Bridge");
        AlertDialog shown = null;
        for (String line; !"quit".equals(line = typed.poll(50, TimeUnit.MILLISECONDS)); ) {
            if ("back".equals(line)) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if ("pause".equals(line)) {
                controller.pause();
            } else if ("resume".equals(line)) {
                controller.resume();
            } else if (line != null && !line.isEmpty() && !click(shown, line)) {
                call(bridge, line);
            }
            // Unlike a phone, whose main looper runs by itself, Robolectric's main looper runs
            // queued tasks only at this idle call. Work posted from other threads, such as a
            // firmware update's progress loads, shows up on the next turn of this loop, which
            // waits at most 50 ms for a typed line.
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                StringBuilder buttons = new StringBuilder();
                for (int which : BUTTONS) {
                    buttons.append(" [").append(dialog.getButton(which).getText()).append(']');
                }
                System.out.println("dialog \"" + shadowOf(dialog).getMessage() + "\"" + buttons);
            }
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("startActivity " + started.getAction() + " " + started.getData());
            }
            if (activity.isFinishing()) {
                System.out.println("activity finished");
                return;
            }
        }
    }

    /* clicks the shown dialog's button of that text */
    private static boolean click(AlertDialog dialog, String text) {
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        for (int which : BUTTONS) {
            Button button = dialog.getButton(which);
            if (text.equals(button.getText().toString())) {
                System.out.println("click " + text);
                return button.performClick();
            }
        }
        return false;
    }

    /* "name" or "name argument": calls the Bridge as the page does */
    private static void call(Object bridge, String line) throws Exception {
        String[] words = line.split(" ", 2);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                method.setAccessible(true);
                Object[] args = words.length == 2 ? new Object[] {words[1]} : new Object[0];
                System.out.println("Bridge." + words[0] + " -> " + method.invoke(bridge, args));
                return;
            }
        }
        System.out.println("unknown: " + line);
    }
}
