/*
 * Shows the offers fetched from the server, with one WebView per offer, inside the activity's
 * layout. Each onResume clears the list, checks connectivity, shows a loading dialog and sends a
 * GET to get.offerte.php with the app ID and language. The response handler then builds a rounded
 * container with a WebView for each element of the "data" array. A touch listener on each WebView
 * turns a short, still tap into a launch of ActOffertaDettaglio with that offer's id, and a layout
 * listener reacts to the offer's flags once the page height has settled. onPause cancels the
 * pending request and closes the dialog, and onStart and onStop report the screen to the analytics
 * tracker.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import utils.Helper;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class ActOfferte extends AppCompatActivity {

    private Helper helper = new Helper();
    // Loading dialog, created again on each onResume and dismissed on pause, on success, on
    // failure, on the offline path and in the no-offers branch; onPause relies on onResume having
    // created it first.
    private Dialog loading;
    // Shared HTTP client; requests are sent with the application context, which is the same
    // context onPause passes when it cancels them.
    AsyncHttpClient client = new AsyncHttpClient();

    // Button data read from Helper by identifier on each resume; local_data supplies the screen
    // title through its btn_text key.
    JsonObject local_data, local_data_azienda;

    // Touch start and end coordinates and their difference, shared by the touch listeners of every
    // offer WebView; each ACTION_DOWN overwrites the start values.
    private float x1,x2;
    private float y1,y2;
    private float dx,dy;
    // Time of the last ACTION_DOWN in milliseconds, subtracted from the ACTION_UP time to get the
    // tap length.
    private long startClickTime;

    // A touch counts as a click only if it lasts under 400 ms and moves under 5 pixels on each
    // axis.
    private final int MAX_CLICK_DURATION = 400;
    private final int MAX_CLICK_DISTANCE = 5;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending offers request so its callbacks do not build views on a paused screen,
        // and its loading dialog with it. onResume sends a new one and shows a new dialog.
        client.cancelRequests(getApplicationContext(), true);
        loading.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_act_offerte);
    }

    private String off_al = "";
    private int id_offerta = 0;

    // All loading work runs here rather than in onCreate, so the list is rebuilt each time the
    // screen returns to the foreground, after onPause has cancelled the previous request.
    @Override
    public void onResume(){
        super.onResume();

        local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());

        id_offerta = 0;
        off_al = "";

        loading = Helper.loading(this, getResources().getString(R.string.caricamento), getResources().getString(R.string.caricamento_corso));
        loading.show();

        local_data = helper.getDataByIdentifier("btn_offerte", getApplicationContext());

        setTitle(local_data.get("btn_text").getAsString());

        setBackground();

        final LinearLayout act_offerte = ((LinearLayout) findViewById(R.id.act_offerte));
        // Removes the offer views added on the previous resume, so offers are not shown twice.
        act_offerte.removeAllViews();

        // Offline: no request is sent, and the alert can only be closed with its button, which
        // opens ActMain.
        if(!Helper.isOnline(this)){

            loading.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final ActOfferte mContext = this;

            builder.setTitle(getResources().getString(R.string.avviso));
            builder.setIcon(R.drawable.warning);
            builder.setMessage(getResources().getString(R.string.nessuna_connessione))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent intent = new Intent(mContext, ActMain.class);
                            mContext.startActivity(intent);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // Query parameters are the app ID as a string and the language, both taken from the
        // application object.
        RequestParams params = new RequestParams();
        params.put("ID", String.valueOf(((PersonalAutoBodyShop) this.getApplication()).getID()));
        params.put("language",((PersonalAutoBodyShop) this.getApplication()).getLanguage());

        client.setTimeout(((PersonalAutoBodyShop) this.getApplication()).getTimeoutInMillisec());

        final ActOfferte mContext = this;

        // The success handler expects a JSON object with a data array whose elements carry
        // id_offerta, html, scaduta and has_notifications.
        client.get(this.getApplicationContext(),((PersonalAutoBodyShop) this.getApplication()).getRemoteUrl()+"get.offerte.php",params,
                new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                Log.i("sdfsdmasdiomadsf", "ddis9fsiadkf " + response);

                JsonParser parser = new JsonParser();
                JsonObject j = parser.parse(response).getAsJsonObject();
                JsonArray array = j.getAsJsonArray("data");

                // A response with an error key or an empty data array shows the no-offers alert,
                // and pressing OK closes this activity.
                if(j.has("error") || array.size()==0){

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setTitle("Avviso");
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(getResources().getString(R.string.nessuna_offerta))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    mContext.finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    loading.dismiss();
                    return;
                }

                // Each offer gets a full-width vertical wrapper with the rounded background and a
                // 40 px top margin; the WebView inside has 10 px margins.
                for (final JsonElement offerta : array) {


                    LinearLayout linearLayout = new LinearLayout(mContext);
                    linearLayout.setBackgroundResource(R.drawable.rounded);
                    LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    linearLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
                    linearLayout.setPadding(0,0,0,0);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayoutParam.setMargins(0,40,0,0);
                    linearLayout.setLayoutParams(linearLayoutParam);

                    final WebView web_offerta = new WebView(mContext);
                    // The offer id becomes the view id, which the touch listener later reads back
                    // through v.getId() to tell the detail screen which offer to open.
                    web_offerta.setId(offerta.getAsJsonObject().get("id_offerta").getAsInt());
                    web_offerta.setScrollContainer(false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10,10,10,10);
                    web_offerta.setLayoutParams(params);

                    String html = offerta.getAsJsonObject().get("html").getAsString();

                    // Below Jelly Bean, loadData treats its data as URL-encoded, so a literal % is
                    // escaped as %25 to stop it starting an escape sequence, and UTF-8 is set as
                    // the default text encoding.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        html = html.replace("%", "%25");
                        web_offerta.getSettings().setDefaultTextEncodingName("utf-8");
                    }

                    web_offerta.loadData(html, "text/html; charset=UTF-8", null);
                    web_offerta.setClickable(false);
                    web_offerta.setVerticalScrollBarEnabled(false);
                    web_offerta.setHorizontalScrollBarEnabled(false);
                    web_offerta.setBackgroundColor(Color.parseColor("#e3e3e3"));
                    // Returning true for every event except a recognized click consumes the
                    // touches so the WebView does not act on them itself; a recognized click
                    // starts the detail screen and returns false.
                    web_offerta.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startClickTime = Calendar.getInstance().getTimeInMillis();
                                    x1 = event.getX();
                                    y1 = event.getY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Example: DOWN at (100, 50) and UP 200 ms later at (103, 52)
                                    // give dx 3 and dy 2, both under 5, so the detail opens; a 450
                                    // ms press or a 6-pixel drag does not.
                                    long clickDuration =Calendar.getInstance().getTimeInMillis() - startClickTime;
                                    x2 = event.getX();
                                    y2 = event.getY();
                                    dx = x2-x1;
                                    dy = y2-y1;

                                    // A short touch without movement counts as a click and opens the offer detail
                                    if(clickDuration < MAX_CLICK_DURATION && Math.abs(dx) < MAX_CLICK_DISTANCE && Math.abs(dy) < MAX_CLICK_DISTANCE)
                                    {
                                        Intent intent = new Intent(v.getContext(), ActOffertaDettaglio.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("id_offerta", v.getId());
                                        intent.putExtras(bundle);
                                        mContext.startActivity(intent);

                                        return false;
                                    }
                                    break;
                            }
                            return true;
                        }
                    });

                    // The layout listener is registered only on Ice Cream Sandwich and later.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        web_offerta.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    // Height seen at the previous layout pass. Starting at 0 means
                                    // the first pass never matches, so the flags are checked only
                                    // when two passes in a row report the same positive height: 0,
                                    // 600, 600 acts on the second 600.
                                    int webview_last_height = 0;

                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void onGlobalLayout() {

                                        int height = web_offerta.getMeasuredHeight();

                                        // Act only once the WebView height has settled
                                        if ((webview_last_height == height) && height > 0) {

                                            // An expired offer (scaduta 1) removes the listener
                                            // once its height has settled.
                                            if (offerta.getAsJsonObject().get("scaduta").getAsInt() == 1) {
                                                LinearLayout.LayoutParams parLay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                parLay.setMargins(0, -height-20, 0, 0);

                                                // removeGlobalOnLayoutListener is the pre-Jelly Bean
                                                // name of the method; removeOnGlobalLayoutListener
                                                // exists only from Jelly Bean on.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                    web_offerta.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                } else {
                                                    web_offerta.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                }

                                            } else if (offerta.getAsJsonObject().get("has_notifications").getAsInt() == 1) {
                                                // A non-expired offer with has_notifications 1 calls
                                                // setBtnNotifications for the offers button and then
                                                // removes the listener. Offers with neither flag
                                                // keep the listener and repeat the check on every
                                                // layout pass.
                                                helper.setBtnNotifications("btn_offerte", true, mContext);

                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                    web_offerta.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                } else {
                                                    web_offerta.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                }
                                            }
                                        }

                                        // Updated on every pass, so the next pass compares against
                                        // this height.
                                        webview_last_height = height;
                                    }
                                });
                    }

                    linearLayout.addView(web_offerta);

                    act_offerte.addView(linearLayout);
                }

                // Closed only after every offer has been added.
                loading.dismiss();
            }

            @Override
            public void onFailure(Throwable throwable) {
                loading.dismiss();

                Intent intent = new Intent(ActOfferte.this,ActConnessione.class);
                startActivity(intent);
                ActOfferte.this.finish();


            }
        });
    }

    // Only writes a log line.
    public void clickEvent(){
        Log.i("cliccccc","cliccccc");
    }

    // Sets the app background drawable on the scroll view that holds the offers; called on each
    // resume.
    public void setBackground(){
        ((ScrollView) findViewById(R.id.scroll_offerte)).setBackgroundResource(R.drawable.bg_app);
    }
}
