package net.veltedor.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.StationSite;

/**
 * What the tests share: the site stand-in reached through the proxy settings and trusted for https,
 * and the host's part of running the app (the main looper in real time, started services created
 * with their intent and destroyed once they stop themselves).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    static StationSite site;
    final RadioApp app = (RadioApp) RuntimeEnvironment.getApplication();
    StreamService service;

    @Before
    public void startSite() throws Exception {
        if (site == null) {
            site = new StationSite(0, new File("stubs/site"));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(site.tunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(site.tls().getSocketFactory());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @After
    public void stopService() {
        if (service != null && !shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
        }
    }

    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs SplashScreen against the site until it starts the next screen, and returns that intent. */
    Intent loadFromSite() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    MainActivity launchMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the service the app asked for, as Android would, and returns onStartCommand's result. */
    int startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(StreamService.class, intent).create().get();
        }
        int result = service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(service).isStoppedBySelf()) {
            // Android destroys a service that stopped itself
            service.onDestroy();
        }
        return result;
    }

    Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type in the dialog, or with that text when text is given. */
    static <T extends View> T find(Dialog dialog, Class<T> type, String text) {
        return find((ViewGroup) dialog.getWindow().getDecorView(), type, text);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && (text == null
                    || text.equals(((android.widget.TextView) child).getText().toString()))) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
