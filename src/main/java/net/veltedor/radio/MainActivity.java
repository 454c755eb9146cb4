/*
 * Hosts the player screen and two side drawers: a left list of stations followed by extra actions,
 * and a social-link list opened from the options menu. onCreate sets up the drawers, fills both
 * lists from the stores held by RadioApp, and starts listening for this device's saved rating in
 * Firebase. On a fresh start it then calls handleIntent, which picks a station and puts a new
 * PlayerFragment in mainHolder. The chosen station reaches the fragment through the static
 * PlayerFragment.stationIndex, which is set before each fragment is created. The rating fields
 * filled by the Firebase listener decide which rating dialog a tap on the rate entry shows.
 */
package net.veltedor.radio;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.stepstone.apprating.AppRatingDialog;
import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.veltedor.radio.pair.StringPair;

/**
 * Application's MainActivity, hosts the player fragment
 */

public class MainActivity extends AppCompatActivity implements
        ListView.OnItemClickListener, RatingDialogListener {

    /**
     * Action bar title saved when the home button opens the station drawer, and put back when the
     * same button closes it.
     */
    private String savedTitle;
    private Toolbar toolbar;
    public ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private ListView navList;
    private ListView socialList;
    private PlaylistAdapter navAdapter;
    private LinkListAdapter socialAdapter;
    private FragmentTransaction fragmentTransaction;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set in onCreateOptionsMenu; onDrawerOpened reads it, so it must be set before the social
     * drawer opens.
     */
    private Menu optionsMenu;
    /**
     * Static, so it is shared by every instance of this activity; each onCreate reassigns it from
     * the station store.
     */
    private static List<Station> stations = new ArrayList<>();
    private static List<LinkItem> socialLinks = new ArrayList<>();
    private LinkItem sendQuestionsLink;
    private String androidId;
    /**
     * Ratings are kept per device under rating/<ANDROID_ID>, each holding a StringPair of rating
     * text and comment.
     */
    final FirebaseDatabase database = FirebaseDatabase.getInstance("https://radio-database.example");
    DatabaseReference ratingRef = database.getReference("rating");
    private ValueEventListener ratingListener;
    /**
     * Defaults used until a saved rating arrives: three stars and a blank comment. rating must
     * stay a whole-number string, because both dialogs parse it with Integer.valueOf.
     */
    private String rating = "3", comment = "  ";
    /**
     * Becomes true only once the listener has read an existing record for this device; onItemClick
     * uses it to choose the read-only summary over the picker.
     */
    private boolean ratingLoaded = false;

    /**
     * handleIntent copies this into PlayerFragment.stationIndex when the intent has no
     * stationIndex extra, and onSaveInstanceState saves it.
     */
    public int stationIndex = 0;

    /**
     * The first MenuEntry argument is the id that onItemClick switches on. The list order (1, 3,
     * 4, 5, 2, 6) can change freely, but each id must stay matched to its case there.
     */
    private List<MenuEntry> buildOtherMenuItems() {
        List<MenuEntry> items = new ArrayList<MenuEntry>();
        items.add(new MenuEntry(1, getString(R.string.playlist_othermenu_item_rate),
                getString(R.string.playlist_othermenu_item_rate_discription), 0, "", R.drawable.rate_icon));
        items.add(new MenuEntry(3, getString(R.string.playlist_othermenu_item_browse),
                getString(R.string.playlist_othermenu_item_browse_discription), 1, "", R.drawable.website_icon));
        items.add(new MenuEntry(4, getString(R.string.playlist_othermenu_item_visualـchannel),
                getString(R.string.playlist_othermenu_item_visualـchannel_discription), 1, "", R.drawable.youtube_icon));
        items.add(new MenuEntry(5, getString(R.string.playlist_othermenu_item_ourـvision),
                getString(R.string.playlist_othermenu_item_ourـvision_discription), 1, "", R.drawable.vision_icon));
        items.add(new MenuEntry(2, getString(R.string.playlist_othermenu_item_problem),
                getString(R.string.playlist_othermenu_item_problem_discription), 1, "", R.drawable.report_icon));
        items.add(new MenuEntry(6, getString(R.string.playlist_othermenu_item_privacy_policy),
                getString(R.string.playlist_othermenu_item_privacy_policy_discription), 1, "", R.drawable.privacy_policy_icon));


        return items;
    }

    /**
     * Flattens the drawer contents into one mixed list: the station header string, each station,
     * the other-actions header string, then each menu entry. With three stations, adapter indexes
     * are 0 header, 1 to 3 stations, 4 header and 5 to 10 entries. onItemClick relies on the first
     * station sitting at adapter index 1.
     */
    private List<Object> buildNavItems(List<Station> stations) {
        List<Object> navItems = new ArrayList<>();
        navItems.add(getString(R.string.playlist_station_header));
        for (Station station : stations) {
            navItems.add(station);
        }
        navItems.add(getString(R.string.playlist_other_header));
        List<MenuEntry> otherMenuItems = buildOtherMenuItems();
        for (MenuEntry menuEntry : otherMenuItems) {
            navItems.add(menuEntry);
        }
        return navItems;
    }

    /**
     * Chooses the start station from the current intent, then always replaces mainHolder with a
     * new PlayerFragment. Later sources override earlier ones: first the stationIndex field, then
     * the radio_id extra, then a matching deep-link path.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // The field's value is used only when the intent carries no stationIndex extra; otherwise
        // the static index keeps whatever it already holds.
        if(!intent.hasExtra("stationIndex")) {
            PlayerFragment.stationIndex = stationIndex ;
        }

        //Deep linking Home Screen
        if (intent.hasExtra("radio_id")) {
            String radioId = intent.getStringExtra("radio_id");
            try {
                // radio_id is 1-based, so "3" selects index 2. A value that is not a number is
                // ignored and leaves the earlier choice unchanged.
                PlayerFragment.stationIndex = Integer.valueOf(radioId) - 1 ;

            } catch (NumberFormatException nfe) {

            }
        }


        //Deep linking Applinks + Deepviews
        if (data != null) {
            Log.d("applinks",data.getPath());
            // Only these three paths map to a station; any other path keeps the index chosen by
            // the steps above.
            if (data.getPath().equals("/ar/radio")) {
                PlayerFragment.stationIndex = 0;
            }else if (data.getPath().equals("/ar/quran-radio")) {
                PlayerFragment.stationIndex = 1;
            } else if (data.getPath().equals("/ar/third-radio")) {
                PlayerFragment.stationIndex = 2;
            }


        }






        // The static index must be set before this fragment is created, since it is the only thing
        // telling the fragment which station to play.
        PlayerFragment playerFragment = new PlayerFragment();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainHolder, playerFragment );
        fragmentTransaction.commit();

    }




    /**
     * Shown when a saved rating exists. It displays the stored stars and comment read-only. The
     * first button opens the editable picker prefilled with them, and the second only closes the
     * dialog.
     */
    private void showRatingDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.rating_dialog);
        TextView txt_comment = (TextView) dialog.findViewById(R.id.txt_comment);
        RatingBar rating_bar = (RatingBar) dialog.findViewById(R.id.rating_bar);
        Button btn_rating_ok = (Button) dialog.findViewById(R.id.btn_rating_ok);
        Button btn_rating_on = (Button) dialog.findViewById(R.id.btn_rating_on);

        txt_comment.setText(comment);
        // Integer.valueOf needs a whole-number string here, such as the String.valueOf output
        // written by onPositiveButtonClicked.
        rating_bar.setRating(Integer.valueOf(rating));
        rating_bar.setIsIndicator(true);


        btn_rating_ok.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                showRatingPicker(Integer.valueOf(rating), comment);

                dialog.dismiss();

            }

        });
        btn_rating_on.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }

        });

        dialog.show();
    }


    /**
     * Builds the library's star-and-comment dialog, seeded with the given rating and comment. Back
     * presses and outside touches don't dismiss it. Submit reaches onPositiveButtonClicked here
     * because this activity is the RatingDialogListener.
     */
    private void showRatingPicker(int rating, String comment) {

        new AppRatingDialog.Builder()
                .setPositiveButtonText(getString(R.string.rating_dialog_btn_submit_text))
                .setNegativeButtonText(getString(R.string.rating_dialog_btn_cancel_text))
                .setNeutralButtonText(getString(R.string.rating_dialog_btn_later_text))
                .setNoteDescriptions(Arrays.asList(getString(R.string.rating_dialog_stars_note_discriptin_verybad),
                        getString(R.string.rating_dialog_stars_note_discriptin_bad),
                        getString(R.string.rating_dialog_stars_note_discriptin_good),
                        getString(R.string.rating_dialog_stars_note_discriptin_verygood),
                        getString(R.string.rating_dialog_stars_note_discriptin_excellent)))
                .setDefaultRating(rating)
                .setTitle(getString(R.string.rating_dialog_edit_title_text))
                .setDescription(getString(R.string.rating_dialog_edit_discription))
                .setCommentInputEnabled(true)
                .setDefaultComment(comment)
                .setStarColor(R.color.accent_color)
                .setNoteDescriptionTextColor(R.color.accent_color)
                .setTitleTextColor(R.color.accent_color)
                .setDescriptionTextColor(R.color.accent_color)
                .setHint(getString(R.string.rating_dialog_textedit_hint))
                .setHintTextColor(R.color.accent_color)
                .setCommentTextColor(R.color.backgroundColor)
                .setCommentBackgroundColor(R.color.accent_color)
                .setWindowAnimation(R.style.MyDialogFadeAnimation)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .create(this)
                .show();

    }

    /**
     * Cancel leaves the stored rating untouched.
     */
    @Override
    public void onNegativeButtonClicked() {


    }

    @Override
    public void onPositiveButtonClicked(int rating, String comment) {

        // Overwrites this device's record with the new rating and comment. The value listener from
        // onCreate then receives the new value and updates the fields, so the next tap on rate
        // shows the summary. The completion callback shows a toast with either success or the
        // database error message.
        ratingRef.child(androidId).setValue(new StringPair(String.valueOf(rating), comment), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                Toast toast;
                if (error != null) {
                    Log.d("Firebase", getString(R.string.rating_dialog_data_saved_notok_toast) + error.getMessage());
                    toast = Toast.makeText(MainActivity.this, getString(R.string.rating_dialog_data_saved_notok_toast) + error.getMessage(), Toast.LENGTH_LONG);
                } else {
                    Log.d("Firebase", getString(R.string.rating_dialog_data_saved_ok_toast));
                    toast = Toast.makeText(MainActivity.this, getString(R.string.rating_dialog_data_saved_ok_toast), Toast.LENGTH_LONG);
                }
                toast.show();
            }
        });
    }



    /**
     * Later does nothing; a rating is stored only on submit.
     */
    @Override
    public void onNeutralButtonClicked() {

    }


    @Override
    public void onBackPressed() {
        // Back closes whichever drawer is open before it can leave the activity.
        if (drawerLayout.isDrawerOpen(navList)) {
            drawerLayout.closeDrawer(navList);
        } else if (drawerLayout.isDrawerOpen(socialList)) {
            drawerLayout.closeDrawer(socialList);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.atn_bar_icon);
        toolbar.setLogoDescription(getResources()
                .getString(R.string.logo_desc));

        // The toggle links the home button to the drawer layout, and its overridden callbacks keep
        // the options menu in step with the drawers.
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.opendrawer, R.string.closedrawer)
        {

            @Override
            public void onDrawerSlide(View drawer, float slideOffset)
            {
                // Only the station drawer drives the toggle icon animation; sliding the social
                // drawer leaves the icon as it is.
                if (drawer == navList) {
                    super.onDrawerSlide(drawer, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                invalidateOptionsMenu();
                // optionsMenu must already be set by onCreateOptionsMenu, or this line throws.
                if (drawerView == socialList) {
                    optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                }
            }

            @Override
            public void onDrawerClosed(View paramView)
            {
                invalidateOptionsMenu();
            }
        }

        ;


        this.drawerLayout.setDrawerListener(this.drawerToggle);

        navList = (ListView) findViewById(R.id.navList);
        // Both lists share one click handler, which tells them apart by comparing the parent with
        // each list.
        navList.setOnItemClickListener(this);

        socialList = (ListView) findViewById(R.id.socialList);
        socialList.setOnItemClickListener(this);

        // ANDROID_ID keys this device's rating record. It must be set before the listener below is
        // added and before onDestroy removes it.
        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Stations come from the store filled by SplashScreen, not from the network.
        stations = ((RadioApp) getApplication()).stationStore.getAllStations();
        navAdapter = new PlaylistAdapter(this, buildNavItems(stations), getAssets());

        socialLinks = ((RadioApp) getApplication()).linkStore.getAllLinks();
        //copy send question link to separate link
        sendQuestionsLink = ((RadioApp) getApplication()).linkStore.findLinkByName(new String[]{"send-questions"});
        socialAdapter = new LinkListAdapter(this, socialLinks);

        // The header view takes position 0 in navList and shifts every adapter row down by one;
        // onItemClick subtracts that offset.
        View header = getLayoutInflater().inflate(R.layout.list_header, null, false);
        navList.addHeaderView(header);
        navList.setAdapter(navAdapter);

        socialList.setAdapter(socialAdapter);

        // Listens for the whole life of the activity, and each change to this device's record
        // refreshes rating and comment. A missing record leaves the defaults in place and
        // ratingLoaded false. The listener is kept so onDestroy can remove it.
        ratingListener = ratingRef.child(androidId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError cError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                StringPair value = dataSnapshot.getValue(StringPair.class);
                if (value != null) {
                    rating = value.getFirst();
                    comment = value.getSecond();
                    ratingLoaded=true;
                }



            }
        });



        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.main_title);
        // On a restore the fragment manager brings back the existing fragment, so the intent is
        // handled only on a fresh start.
        if (savedInstanceState == null) handleIntent();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so the drawer callbacks can change the first item's icon.
        this.optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener from the same child path stops callbacks into a destroyed
        // activity.
        ratingRef.child(androidId).removeEventListener(ratingListener);
        ratingListener =null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //Station menu Item selected
        if (parent == navList) {
            //List header case: the header view has no holder
            if (position == 0 || ((PlaylistAdapter.ViewHolder) view.getTag()).viewType == 0) {
                if (position == 0) {
                    return;
                } else {

                    // Position 0 is the header view and 1 is the station header row, so position 4
                    // plays the third station, index 2. startPlayback tells the new fragment to
                    // start playing at once.
                    PlayerFragment.stationIndex = position - 2 ;
                    PlayerFragment playerFragment = new PlayerFragment();
                    PlayerFragment.startPlayback=true;
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.mainHolder, playerFragment);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(navList);

                }

                //additional Action for selected station
            } else if (((PlaylistAdapter.ViewHolder) view.getTag()).viewType == 1) {

                //close drawer
               drawerLayout.closeDrawer(navList);
                Intent intent = null;

                // Switches on the MenuEntry id set in buildOtherMenuItems, not on the row
                // position.
                switch (((PlaylistAdapter.ViewHolder) view.getTag()).stationId) {
                    case 1:
                        //rate us
                        if (ratingLoaded){
                            showRatingDialog();
                        }else{
                            showRatingPicker(Integer.valueOf(rating),comment);
                        }
                        break;
                    // Cases 2 to 6 each open the in-app web screen, passing the page address in
                    // the weblink extra.
                    case 2:
                        //send problem report
                        intent = new Intent(getApplicationContext(), web.class);
                        intent.putExtra("weblink", "https://www.radio-station.example/ar/app/android/report-a-problem");
                        startActivity(intent);
                        break;
                    case 3:
                        //browse us
                        intent = new Intent(getApplicationContext(), web.class);
                        intent.putExtra("weblink", "https://www.radio-station.example/ar/");
                        startActivity(intent);

                        break;
                    case 4:
                        //visual channel
                        intent = new Intent(getApplicationContext(), web.class);
                        intent.putExtra("weblink", "http://sp.radio-station.example/mobile-app/live_stream.html");
                        startActivity(intent);
                        break;
                    case 5:
                        //our vision
                        intent = new Intent(getApplicationContext(), web.class);
                        intent.putExtra("weblink", "https://www.radio-station.example/ar/app/vision-mission-and-objectives");
                        startActivity(intent);
                        break;
                    case 6:
                        //privacy policy
                        intent = new Intent(getApplicationContext(), web.class);
                        intent.putExtra("weblink", "https://www.radio-station.example/ar/radioApp-privacy-policy.html");
                        startActivity(intent);
                        break;


                    // Ids outside 1 to 6 do nothing further, since the drawer was already closed
                    // above.
                    default:
                        return;
                }


            }
            //social media menu item selected
        } else if (parent == socialList) {

            // socialList has no header view, so position indexes the adapter directly.
            LinkItem link = (LinkItem) parent.getAdapter().getItem(position);
            Intent intent;
            // The link type picks how it opens. internal opens in the in-app web screen, external
            // goes to the system's view handler, and email opens a chooser of mail apps addressed
            // to the link. Any other type opens nothing but still closes the drawer.
            if (link.getType().equals("internal")) {
                intent = new Intent(getApplicationContext(), web.class);
                intent.putExtra("weblink", link.getLink());
                startActivity(intent);
            } else if (link.getType().equals("external")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getLink()));
                startActivity(intent);
            } else if (link.getType().equals("email")) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{link.getLink()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "message");
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            }
            drawerLayout.closeDrawer(socialList);

        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent reads getIntent(), so the new intent must be stored first, or the old one
        // would be handled again.
        setIntent(intent);
        this.handleIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case android.R.id.home:
                // The home button toggles the station drawer, and opening it closes the social
                // drawer, so only one drawer is open at a time.
                if (drawerLayout.isDrawerOpen(navList)) {
                    drawerLayout.closeDrawer(navList);
                    actionBar.setTitle(savedTitle);
                } else {
                    savedTitle = (String) actionBar.getTitle();
                    actionBar.setTitle(R.string.main_title);
                    drawerLayout.closeDrawer(socialList);
                    drawerLayout.openDrawer(navList);
                }
                break;
            case R.id.menu_settings:
                // The settings item toggles the social drawer in the same way, closing the station
                // drawer first.
                if (drawerLayout.isDrawerOpen(socialList)) {
                    drawerLayout.closeDrawer(socialList);
                } else {
                    drawerLayout.closeDrawer(navList);
                    drawerLayout.openDrawer(socialList);
                }
                break;
            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares a text message followed by the app's store page link through any app that
                // accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.apps_share_message) +
                        "\n\n https://play.google.com/store/apps/details?id=net.veltedor.radio");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                break;

            default:
                break;
        }
        // Every item is also passed on to the superclass, including those handled above.
        return super.onOptionsItemSelected(menuitem);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer state after any restore in onCreate.
        drawerToggle.syncState();
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that handleIntent checks for in the intent extras.
        outState.putInt("stationIndex",stationIndex);
    }


}
