/*
 * Runs the app as a live session and does by hand what Android does with activities and services.
 * start loops on wall time: every 100 ms it moves the main looper on by the same amount, launches
 * each queued activity intent, delivers each queued service intent and prints the player line.
 * screen holds the last activity launched, and printRows, printPlayer and save all read it, so
 * launch assigns it before calling them. When time runs out, the player screen and the
 * notification are saved, and on MainActivity both drawers are saved too.
 */
package net.veltedor.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, doing the host's part as Android would: with the site
 * stand-in reached through the proxy setting (AppHost), SplashScreen is launched, the main
 * looper and the background tasks run in real time, and each activity and service the app starts
 * is launched or created with its intent. It prints what each screen shows and saves a PNG of
 * each under target/screens. Not part of the test run: the README's start command runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    /**
     * One live instance per service class name, so repeated starts reach the same object, as on
     * Android, until it stops itself.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final File screens = new File("target/screens");
    /**
     * Earlier activities stay alive but are no longer printed or saved.
     */
    private Activity screen;
    /**
     * Starts empty, so the first player line always prints.
     */
    private String shown = "";

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        launch(new Intent(app, SplashScreen.class));
        // The length comes from the system property "seconds" and defaults to 12, which gives an
        // end 12000 ms away; -Dseconds=30 gives 30000.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 12);
        while (System.currentTimeMillis() < end) {
            // Sleeping and idling the same 100 ms keeps looper time roughly in step with the real
            // network threads.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Each launch can queue further activities, so the queue is drained until it is empty.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                launch(intent);
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                launchService(intent);
            }
            printPlayer();
        }
        save("player");
        // Reads the notification the app posted under id 1111; it is null when none was posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1111);
        if (notification != null) {
            // Inflates the RemoteViews into a real view, which has no size yet.
            View view = notification.contentView.apply(app, null);
            System.out.println("Notification: " + text(view, R.id.notif_station_name) + " | " + text(view, R.id.notif_current_audio));
            draw(view, 400, 64, "notification");
        }
        if (screen instanceof MainActivity) {
            DrawerLayout drawers = screen.findViewById(R.id.drawerLayout);
            drawers.openDrawer(screen.findViewById(R.id.navList));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save("stations-drawer");
            // Passing false for animate switches drawers at once, so only the second open needs
            // idling.
            drawers.closeDrawer(screen.findViewById(R.id.navList), false);
            drawers.openDrawer(screen.findViewById(R.id.socialList), false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save("links-drawer");
        }
    }

    private void launch(Intent intent) throws Exception {
        // An intent with no component would be resolved by the system, so it is only printed.
        if (intent.getComponent() == null) {
            System.out.println("Handed to another app: " + intent + " " + intent.getExtras());
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted during setup before its rows and title are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + type.getSimpleName() + (screen instanceof AppCompatActivity
                ? ", title " + ((AppCompatActivity) screen).getSupportActionBar().getTitle() : ""));
        printRows(R.id.navList);
        printRows(R.id.socialList);
        save(type.getSimpleName());
    }

    /**
     * onStartCommand is called directly, with flags 0 and start id 1 every time.
     */
    private void launchService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
        }
        System.out.println("Service " + intent.getAction());
        service.onStartCommand(intent, 0, 1);
        // A service that called stopSelf is destroyed and forgotten, so its next start intent
        // builds a new instance.
        if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.remove(name);
        }
    }

    private void printRows(int listId) {
        ListView list = screen.findViewById(listId);
        // Lists are missing on screens that don't have them.
        if (list == null) {
            return;
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // instanceof is false for null, so the null test can come last; a null item is the
            // list header.
            String row = item instanceof Station ? "station " + ((Station) item).getName()
                    : item instanceof MenuEntry ? "entry " + ((MenuEntry) item).getTitle()
                    : item instanceof LinkItem ? "link " + ((LinkItem) item).getTitle() + " (" + ((LinkItem) item).getType() + ")"
                    : item == null ? "list header" : "section " + item;
            System.out.println("  row " + i + ": " + row);
        }
    }

    private void printPlayer() {
        if (!(screen instanceof MainActivity)) {
            return;
        }
        String now = "Player: " + text(screen, R.id.stationTitle) + " | song " + text(screen, R.id.songTitle)
                + " | " + text(screen, R.id.listenerNbr) + " | bitrate " + text(screen, R.id.songTotalDurationLabel)
                + " | time " + text(screen, R.id.songCurrentDurationLabel);
        // Prints only on change, so the 100 ms loop doesn't repeat identical lines.
        if (!now.equals(shown)) {
            System.out.println(now);
            shown = now;
        }
    }

    private static String text(Object root, int id) {
        // root is an activity for screens and a View for the inflated notification.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private void save(String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        draw(root, root.getWidth(), root.getHeight(), name);
    }

    private void draw(View view, int width, int height, String name) throws Exception {
        // A zero width means the view was never laid out, as with the notification, so it is
        // measured and laid out at exactly the given size, 400 by 64 there.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The PNG quality of 100 is ignored, since PNG is lossless; a file of the same name is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/screens/" + name + ".png");
    }
}
