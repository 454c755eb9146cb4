/*
 * Start-up screen that refreshes the station and link lists before opening MainActivity. With a
 * connection, it downloads the stations XML on a background task; on success it parses the list,
 * replaces the stored stations, loads each logo, and starts a second task for the links XML, which
 * is stored the same way before MainActivity starts. When a download fails or there is no
 * connection, MainActivity still starts if the store already holds stations; otherwise a toast
 * reports the network problem. Every path ends by finishing this activity, so back does not return
 * to it.
 */
package net.veltedor.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Splash screen activity, checks network connection and retrieves data and stores it
 */


public class SplashScreen extends Activity {

    // Splash screen timer
    protected int splashDelay = 3000;
    /**
     * Static, so it is shared across instances. parseStations clears and refills it, then returns
     * this same list.
     */
    private static List<Station> stations= new ArrayList<>();
    private List<LinkItem> links= new ArrayList<>();
    static String stationsUrl;
    private String linksUrl;

    /**
     * Reads the id, name, url, icon and type children of each link element into a LinkItem, in
     * document order. The links field is cleared and returned, so each call replaces the previous
     * result. A non-numeric id throws NumberFormatException.
     */
    private List<LinkItem> parseLinks(String xml){
        XmlParser xmlParser= new XmlParser();
        Document doc = xmlParser.parseXml(xml);
        NodeList nl = doc.getElementsByTagName("link");
        links.clear();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            LinkItem link = new LinkItem(Integer.parseInt(xmlParser.getChildText(e, "id")),
                    xmlParser.getChildText(e, "name"),
                    xmlParser.getChildText(e, "url"),
                    xmlParser.getChildText(e,"icon"),
                    xmlParser.getChildText(e,"type")
            );
            links.add(link);
        }

        return links;

    }


    /**
     * Reads the id, name, user, description, url and logolink children of each radio element into
     * a Station, in document order. The static list is cleared first, so the result holds only
     * this document's stations. A non-numeric id throws NumberFormatException.
     */
    private List<Station> parseStations(String xml) {
        XmlParser xmlParser = new XmlParser();
        Document doc = xmlParser.parseXml(xml);
        NodeList nl = doc.getElementsByTagName("radio");

        stations.clear();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            Station station = new Station(Integer.parseInt(xmlParser.getChildText(e, "id")),
                    xmlParser.getChildText(e, "name"),
                    xmlParser.getChildText(e, "user"),
                    xmlParser.getChildText(e, "description"),
                    xmlParser.getChildText(e, "url"),
                    xmlParser.getChildText(e, "logolink"));
            stations.add(station);
        }

        return stations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Both source addresses are set on every start, before either task can need them.
        stationsUrl = "https://sp.radio-station.example/mobile-app/stations2.xml";
        linksUrl = "https://sp.radio-station.example/mobile-app/links2.xml";
        if(((RadioApp)getApplication()).isInternetAvailable()) {

            Log.v("test", "table is empty");


            // The links download starts only after the stations succeed; see
            // StationsLoadTask.onPostExecute.
            new StationsLoadTask().execute(stationsUrl);


        }else{
            // Offline, waits splashDelay (3000 ms, three seconds), then opens MainActivity only if
            // stations from an earlier run are stored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    if(((RadioApp)getApplication()).stationStore.getAllStations().size() > 0) {
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        SplashScreen.this.startActivity(mainIntent);

                    }else {
                        Toast.makeText(getApplicationContext(),R.string.network_problem2,Toast.LENGTH_LONG).show();
                    }
                     // Finishes in both branches, so the splash closes whether or not MainActivity
                     // opened.
                     SplashScreen.this.finish();


                }

            }, splashDelay);

        }
    }

    /**
     * Downloads on a background thread. onPostExecute then runs on the main thread, where it can
     * update the stores and start activities.
     */
    private class StationsLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.i("ListDataLoadTask", "Attempting to load xml from URL: " + params[0]);

            try {
                // Any fetch error is logged and turned into null, which onPostExecute treats as a
                // failure.
                return (new XmlParser()).fetchXml(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.i("ListDataLoadTask", "Loading image...");
        }

        @Override
        protected void onPostExecute(String xml) {

            // Accepts the text only if it contains an XML declaration and a stations tag, checked
            // as plain substrings.
            if (xml != null && xml.contains("<?xml") && xml.contains("<stations>")) {
                Log.i("ListDataLoadTask", "Successfully loaded xml data");

                    // The parsed list goes to the store before the logos load and before the links
                    // task starts.
                    List<Station> stations = parseStations(xml);
                    ((RadioApp)getApplication()).stationStore.replaceAllStations(stations);
                // for loop over stations and load logo
                for (Station station : stations) {
                    station.loadLogo(getApplicationContext());
                    station.loadAltLogo(getApplicationContext());
                }
                //now load links
                new LinksLoadTask().execute(linksUrl);
            } else {
                Log.e("ListDataLoadTask", "Failed to load xml data");
                // Falls back to stations stored by an earlier run. With none stored, a toast is
                // shown and the app stays on no screen of its own.
                if(((RadioApp)getApplication()).stationStore.getAllStations().size() > 0) {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    SplashScreen.this.startActivity(mainIntent);

                }else {
                    Toast.makeText(getApplicationContext(),R.string.network_problem2,Toast.LENGTH_LONG).show();
                }
                SplashScreen.this.finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... name) {
        }
    }

    private class LinksLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.i("ListDataLoadTask", "Attempting to load xml from URL: " + params[0]);

            try {
                return (new XmlParser()).fetchXml(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.i("ListDataLoadTask", "Loading image...");
        }

        @Override
        protected void onPostExecute(String xml) {

            // Same substring check as for stations, but it requires a links tag.
            if (xml != null && xml.contains("<?xml") && xml.contains("<links>")) {
                Log.i("ListDataLoadTask", "Successfully loaded xml data");

                List<LinkItem> links = parseLinks(xml);
                    ((RadioApp)getApplication()).linkStore.replaceAllLinks(links);

                // for loop over links and load icons
                for (LinkItem link : links) {
                    // Starts loading each link's icon before MainActivity opens.
                    link.loadImage(getApplicationContext());
                }
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                SplashScreen.this.startActivity(mainIntent);
            } else {
                Log.e("ListDataLoadTask", "Failed to load xml data");

                // When the links fail, the fallback checks for stored stations, not links.
                if(((RadioApp)getApplication()).stationStore.getAllStations().size() > 0) {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    SplashScreen.this.startActivity(mainIntent);

                }else {
                    Toast.makeText(getApplicationContext(),R.string.network_problem2,Toast.LENGTH_LONG).show();
                }
            }
            // Runs on success and on failure, so this task always closes the splash.
            SplashScreen.this.finish();
        }

        @Override
        protected void onProgressUpdate(String... name) {
        }
    }
}
