/*
 * Drives the app's screens under Robolectric: the rating dialog and what it stores across
 * launches, the drawer and social rows that open the in-app web page, other apps or mail, the
 * video screen, opening a push notification, and the offline check at start. Each test builds on
 * AppHost: launchMain gives a set-up MainActivity, loadFromSite runs the splash screen against the
 * local site so station data is in place, and clickRow taps a list row and drains the main looper.
 * Activities share state only through the app, so a second MainActivity sees what the first one
 * saved.
 */
package net.veltedor.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MenuAndScreensTest extends AppHost {

    /**
     * A first rating is entered in the picker, then a later launch must show it in a read-only
     * dialog whose OK button reopens the picker already filled in.
     */
    @Test
    public void ratingIsStoredAndShownTheNextTime() {
        MainActivity main = launchMain(new Intent());
        // with no stations stored: list header, "stations", "other", then "rate"
        clickRow(main.findViewById(R.id.navList), 3);
        // getLatestDialog returns the most recently shown dialog, so the picker is taken right
        // after the tap, before anything else can show one.
        Dialog picker = ShadowDialog.getLatestDialog();
        // Three stars is the picker's starting value when no rating has been saved; the zero delta
        // makes the float match exact.
        assertEquals(3f, find(picker, RatingBar.class, null).getRating(), 0);
        find(picker, RatingBar.class, null).setRating(4);
        // Moving to four stars must bring up the matching "very good" note, found by its text
        // because find compares text when it is given.
        assertNotNull(find(picker, TextView.class, app.getString(R.string.rating_dialog_stars_note_discriptin_verygood)));
        find(picker, EditText.class, null).setText("Clear sound");
        find(picker, Button.class, app.getString(R.string.rating_dialog_btn_submit_text)).performClick();
        // Idling runs what the click posted (the dismiss and the toast) before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(app.getString(R.string.rating_dialog_data_saved_ok_toast), ShadowToast.getTextOfLatestToast());

        // A new activity reads the saved rating back, so the same row now opens a different dialog
        // whose views are looked up by id rather than by type.
        MainActivity next = launchMain(new Intent());
        clickRow(next.findViewById(R.id.navList), 3);
        Dialog stored = ShadowDialog.getLatestDialog();
        assertEquals(4f, ((RatingBar) stored.findViewById(R.id.rating_bar)).getRating(), 0);
        assertEquals("Clear sound", ((TextView) stored.findViewById(R.id.txt_comment)).getText().toString());
        stored.findViewById(R.id.btn_rating_ok).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(stored, again);
        assertEquals("Clear sound", find(again, EditText.class, null).getText().toString());
    }

    @Test
    public void menuEntriesAndSocialLinksOpenPagesMailAndOtherApps() {
        // Stations from the site shift the drawer rows, which is why "browse" sits at 7 here and
        // "rate" at 3 without the site.
        MainActivity main = launchMain(loadFromSite());
        ListView nav = main.findViewById(R.id.navList);
        // list header, "stations", 3 stations, "other", "rate", then "browse"
        clickRow(nav, 7);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(web.class.getName(), page.getComponent().getClassName());
        // The web activity is built from the intent the row started, so it loads the link passed
        // in the "weblink" extra.
        web browser = Robolectric.buildActivity(web.class, page).setup().get();
        WebView view = browser.findViewById(R.id.mywebview);
        assertEquals("https://www.radio-station.example/ar/", shadowOf(view).getLastLoadedUrl());
        // The WebView does not load pages here, so the client callbacks are called by hand: the
        // start shows a progress dialog with the loading message and the finish hides it.
        shadowOf(view).getWebViewClient().onPageStarted(view, page.getStringExtra("weblink"), null);
        assertEquals(app.getString(R.string.webloading), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        shadowOf(view).getWebViewClient().onPageFinished(view, page.getStringExtra("weblink"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The fab hands the page to another app through an ACTION_VIEW intent.
        browser.findViewById(R.id.fab).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
        // With history present, back steps back inside the WebView and the activity stays open;
        // only the home (up) item finishes it.
        shadowOf(view).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(browser.isFinishing());

        // recreate runs the activity through a configuration change; the rebuilt WebView must
        // still have JavaScript on and a client set.
        ActivityController<web> turned = Robolectric.buildActivity(web.class, page).setup();
        turned.recreate();
        WebView restored = turned.get().findViewById(R.id.mywebview);
        assertTrue(restored.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(restored).getWebViewClient());

        // Row 10 opens another page in the same web activity, and there the fab is hidden.
        clickRow(nav, 10);
        web report = Robolectric.buildActivity(web.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.INVISIBLE, report.findViewById(R.id.fab).getVisibility());

        ListView social = main.findViewById(R.id.socialList);
        // Social rows open in three ways: 0 in the in-app page, 1 in another app with ACTION_VIEW,
        // 2 as mail wrapped in a chooser, whose inner intent is read from EXTRA_INTENT.
        clickRow(social, 0);
        assertEquals("https://www.radio-station.example/ar/", shadowOf(main).getNextStartedActivity().getStringExtra("weblink"));
        clickRow(social, 1);
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://social.radio-station.example/veltedor", external.getDataString());
        clickRow(social, 2);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"questions@radio-station.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void videoScreenPlaysTheSetVideo() {
        // The player view is read as a TextView whose text names the set video and its state;
        // idling the looper lets it reach "playing".
        YoutubeActivity video = Robolectric.buildActivity(YoutubeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Video nZKKVdAhMwQ: playing", ((TextView) video.findViewById(R.id.YouTubePlayerView)).getText().toString());
    }

    @Test
    public void anOpenedPushNotificationPicksItsStation() throws Exception {
        // Stations must be loaded first so that a notification naming "radio_id" 2 can be matched
        // to the station with that id.
        loadFromSite();
        OneSignal.openNotification(new JSONObject().put("radio_id", "2"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity main = launchMain(opened);
        assertEquals("Quran Radio", ((TextView) main.findViewById(R.id.stationTitle)).getText().toString());

        // Opening a notification with no data still starts the next screen, just without a
        // "radio_id" extra.
        OneSignal.openNotification(null);
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("radio_id"));
    }

    @Test
    public void startUpMakesTheChannelAndPlayingOfflineShowsTheNoConnectionDialog() {
        // The notification channel already exists before any screen has run, so it is made when
        // the app starts.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(PlaybackUtils.audioChannelId));
        loadFromSite();
        // Both mobile and Wi-Fi are set disconnected, so the app finds no network at all.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }

        launchMain(new Intent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_connection_title), shadowOf(dialog).getTitle());
        // nextService returns null here, so no service was asked for, neither by the splash screen
        // nor by the offline main screen.
        assertNull(nextService());
    }
}
