/*
 * Robolectric tests that take the app from its splash screen into the main screen and check what
 * each screen does with the stations and links the splash stores. Four of the five tests start
 * with loadFromSite, and its returned intent is either checked or handed to launchMain. The app,
 * its station and link stores and the static PlayerFragment.stationIndex carry state from one step
 * to the next. Service starts are read one at a time with nextService, so a bare call drops a
 * pending start before the step under test.
 */
package net.veltedor.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class StartAndMainTest extends AppHost {

    @Test
    public void splashStoresTheSitesStationsAndLinksThenOpensTheMainScreen() {
        Intent main = loadFromSite();

        assertTrue(SplashScreen.stationsUrl.startsWith("https://"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        List<Station> stations = app.stationStore.getAllStations();
        assertEquals(3, stations.size());
        assertEquals("Quran Radio", stations.get(1).getName());
        assertEquals("email", app.linkStore.findLinkByName(new String[]{"send-questions"}).getType());
        String logo = stations.get(0).getLogoUrl();
        // Polled through runUntil rather than asserted once, because caching the logo can finish
        // after the splash has handed over.
        runUntil(() -> ImageCache.isCached(app, logo));
    }

    @Test
    public void splashWithoutNetworkAndStationsToastsAndFinishes() {
        // A null active network stands for no connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Runs three seconds of main-looper time so that work the splash posted, with or without a
        // delay, gets to run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(app.getString(R.string.network_problem2), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.get().isFinishing());
        // No activity was started, so the main screen never opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainScreenListsStationsAndMenuAndDrivesTheDrawers() {
        MainActivity main = launchMain(loadFromSite());
        ListView nav = main.findViewById(R.id.navList);
        ListView social = main.findViewById(R.id.socialList);
        DrawerLayout drawers = main.findViewById(R.id.drawerLayout);

        // list header, "stations", 3 stations, "other", 6 entries
        assertEquals(12, nav.getAdapter().getCount());
        // Rows 2 to 4 hold the three stations, so row 4 is the third one; rows 6 to 11 hold the
        // entries, so row 11 is the sixth.
        assertEquals("Third Radio", ((Station) nav.getAdapter().getItem(4)).getName());
        assertEquals(6, ((MenuEntry) nav.getAdapter().getItem(11)).getId());
        assertEquals(3, social.getAdapter().getCount());
        // Drops the start left by launching, so the null that follows belongs to the header click.
        nextService();
        clickRow(nav, 0);
        assertNull(nextService());

        // The settings item opens the links drawer, not a settings screen.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(social));
        main.onBackPressed();
        settle(drawers);
        assertFalse(drawers.isDrawerOpen(social));
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(nav));
        main.onBackPressed();
        settle(drawers);
        assertFalse(drawers.isDrawerOpen(nav));
        assertFalse(main.isFinishing());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=net.veltedor.radio"));
    }

    /** Lets a drawer's slide run to its end, as drawn frames would. */
    private static void settle(DrawerLayout drawers) {
        // Sixty 16 ms steps give about 0.96 s of looper time; computeScroll moves the slide one
        // step each time, since nothing here draws frames.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawers.computeScroll();
        }
    }

    @Test
    public void aStationRowPlaysThatStation() {
        // a Wi-Fi-only device
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = launchMain(loadFromSite());
        nextService();

        // row 0 is the list header and row 1 the "stations" title
        clickRow(main.findViewById(R.id.navList), 3);

        // Row 3 minus the header and the title row gives station index 1.
        assertEquals(1, PlayerFragment.stationIndex);
        assertEquals("Quran Radio", nextService().getStringExtra("stationName"));
    }

    @Test
    public void deepLinksChooseTheStation() {
        loadFromSite();
        launchMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.radio-station.example/ar/third-radio")));
        assertEquals(2, PlayerFragment.stationIndex);
        nextService();

        // The extra "2" lands on index 1, the Quran Radio station.
        launchMain(new Intent().putExtra("radio_id", "2"));
        assertEquals(1, PlayerFragment.stationIndex);
        assertEquals("Quran Radio", nextService().getStringExtra("stationName"));

        launchMain(new Intent().putExtra("radio_id", "not a number"));
        // An id that can't be parsed falls back to the first station.
        assertEquals(0, PlayerFragment.stationIndex);
    }
}
