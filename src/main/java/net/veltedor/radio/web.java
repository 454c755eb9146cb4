/*
 * Shows the page named by the "weblink" intent extra in a WebView under a toolbar with an up
 * button. A progress dialog is created when a page starts loading and dismissed when it finishes.
 * The back key walks the WebView's history before closing the activity, and the floating button
 * hands the original link to another app. The WebView's history is saved with the instance state
 * and restored when the activity is recreated.
 */
package net.veltedor.radio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class web extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private WebView webView;
    private String link;

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited inside the WebView, and the activity closes only
        // when there is no earlier page.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_web);

        Toolbar mainToolbar = findViewById(R.id.toolbar);
        mainToolbar.setTitle(R.string.main_title);
        mainToolbar.setLogo(R.drawable.atn_bar_icon);
        mainToolbar.setLogoDescription(getResources().getString(R.string.logo_desc));

        setSupportActionBar(mainToolbar);

        // The extra must be present, because a null link makes the contains check below throw.
        link = getIntent().getStringExtra("weblink");

        FloatingActionButton fab = findViewById(R.id.fab);

        // The button is hidden for links whose path contains "/app/" or "/live_stream.html".
        if (link.contains("/app/") || link.contains("/live_stream.html")){
            fab.setVisibility(View.INVISIBLE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link the activity was started with, not the page currently shown, in
                // whatever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        webView = findViewById(R.id.mywebview);

        WebSettings settings = webView.getSettings();
        // JavaScript is enabled for the loaded pages, and the wide viewport setting lets pages
        // size themselves from their viewport meta tag.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);

        webView.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                try {
                    // The dialog is dismissed and dropped so that the next page start creates a
                    // new one. The catch also absorbs a finish callback that arrives when no
                    // dialog exists.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Creating a dialog only when none exists keeps redirects and nested page starts
                // from stacking several dialogs.
                if (progressDialog == null) {

                    progressDialog = new ProgressDialog(web.this);
                    progressDialog.setMessage(getResources().getString(R.string.webloading));
                    progressDialog.show();
                }
            }
        });

        // After recreation, the saved history is restored instead of loading link again; the
        // settings and the client above are set either way.
        if (icicle != null){
            webView.restoreState(icicle);
        }
        else {
            webView.loadUrl(link);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // A dialog still open when the activity is destroyed is dismissed so that its window is
        // not leaked.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button just finishes the activity, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back and forward history for the restore in onCreate.
        webView.saveState(outState);
    }
}
