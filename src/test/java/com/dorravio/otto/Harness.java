package com.dorravio.otto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper as the phone does, and the stand-ins of stubs/ as processes until the test ends. */
final class Harness extends ExternalResource {
    static final long BOUND_MILLIS = 60000;
    private final List<Process> standIns = new ArrayList<>();

    /** MainActivity as the launcher starts it: created, started and resumed. */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The object that the activity registered for the page as "Bridge". */
    static MainActivity.JSHandler bridge(MainActivity activity) {
        return (MainActivity.JSHandler) shadowOf(activity.wv).getJavascriptInterface("Bridge");
    }

    /** Runs the main looper's tasks one by one until the WebView has loaded each of these URLs; returns each URL loaded. */
    static List<String> loadsUntil(WebView wv, String... urls) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> loads = new ArrayList<>();
        String last = shadowOf(wv).getLastLoadedUrl();
        long end = System.currentTimeMillis() + BOUND_MILLIS;
        while (!loads.containsAll(Arrays.asList(urls))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not loaded within " + BOUND_MILLIS + " ms: " + Arrays.toString(urls)
                        + "; loaded " + loads);
            }
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            String url = shadowOf(wv).getLastLoadedUrl();
            if (!url.equals(last)) {
                loads.add(url);
                last = url;
            }
        }
        return loads;
    }

    /** Starts a stand-in and returns once it has printed its first line (it then listens). */
    void standIn(String main, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes", main));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        standIns.add(process);
        CountDownLatch started = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; started.countDown()) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        output.setDaemon(true);
        output.start();
        if (!started.await(BOUND_MILLIS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError(main + " did not start");
        }
    }

    @Override
    protected void after() {
        for (Process process : standIns) {
            process.destroy();
            process.onExit().join();
        }
    }
}
