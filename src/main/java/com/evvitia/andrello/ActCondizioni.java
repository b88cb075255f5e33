/*
 * Shows this app's legal notes in a WebView, loading the remote base URL plus "note_legali.php"
 * with the application's ID as the query parameter. It colours the header with application colour
 * index 2 and reports start and stop to the analytics tracker.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

public class ActCondizioni extends AppCompatActivity {

    @Override
    public void onStart(){
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_condizioni);
        setColoriPagina();
        setTitle(getResources().getString(R.string.condizioni));
        WebView wv = (WebView)findViewById(R.id.web_condizioni);
        // With an ID of 12 the page loaded is the base URL followed by "note_legali.php?ID=12".
        wv.loadUrl(((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "note_legali.php?ID=" + String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
    }

    @SuppressLint("NewApi")
    private void setColoriPagina(){
        // Must run after setContentView so the header view exists; Color.parseColor throws if the
        // colour string cannot be parsed.
        RelativeLayout testata = (RelativeLayout) findViewById(R.id.tbar_condizioni);

        //prendo i colori e li setto alle pagine
        testata.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
    }

}
