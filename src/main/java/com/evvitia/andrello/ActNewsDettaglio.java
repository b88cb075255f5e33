/*
 * Shows one news item, chosen by the id_news extra, as server-supplied HTML in a WebView and then
 * reports the view back to the server. When online, onCreate POSTs the news ID, app ID, language
 * and device type. The success callback sets the title, builds and adds the WebView, updates the
 * news button's notification flag, then sends a second POST with the user's profile fields. The
 * loading dialog is dismissed on an error response, on either outcome of the second request, or on
 * a failed first request, which opens the connection screen instead.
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
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import utils.Helper;

@SuppressLint("NewApi")
public class ActNewsDettaglio extends AppCompatActivity {
    private Helper helper = new Helper();
	/**
	 * Its requests use the application context, the same one onDestroy passes when cancelling them.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Starts empty and receives the first data element's NEW_TITOLO when the details load.
	 */
	private String new_titolo = "";
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this.getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this.getApplicationContext()).activityStop(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        client.cancelRequests(this.getApplicationContext(), true);
    }

    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_news_dettaglio);

        // Offline, no loading dialog is created and no request is made; OK opens ActMain without
        // finishing this screen.
        if(!helper.isOnline(this.getApplicationContext())) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.avviso));
            dialog.setIcon(R.drawable.warning);
            dialog.setMessage(getResources().getString(R.string.nessuna_connessione))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();


                            Intent intent = new Intent(getApplicationContext(), ActMain.class);
                            ActNewsDettaglio.this.startActivity(intent);

                        }
                    });

            AlertDialog alert = dialog.create();
            alert.show();

        }
        else {

            loading = Helper.loading(this,getResources().getString(R.string.caricamento),getResources().getString(R.string.caricamento_corso));
            loading.show();

            // Expects the extras to hold id_news, as the list screen's tap handler puts them.
            Bundle bb = getIntent().getExtras();
            id_news = bb.getInt("id_news");

            RequestParams params = new RequestParams();
            params.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
            params.put("id_news", String.valueOf(id_news));
            params.put("language", ((PersonalAutoBodyShop) getApplication()).getLanguage());
            params.put("device_type", "android");

            Log.i("le news", "le news " + params.toString());

            // Held as a final local so the nested callbacks can build dialogs on, and finish, this
            // activity.
            final ActNewsDettaglio mContext = this;

            client.setTimeout(((PersonalAutoBodyShop) getApplication()).getTimeoutInMillisec());
            client.post(this.getApplicationContext(), ((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "get.news.details.php", params, new AsyncHttpResponseHandler() {

                @SuppressLint("NewApi")
                @SuppressWarnings("UnusedParameters")
                @Override
                public void onSuccess(String response) {

                    JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                    JsonArray data = json.getAsJsonArray("data");

                    // An error key or an empty data array shows a dialog whose OK button finishes
                    // this screen.
                    if (json.has("error") || data.size() == 0) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(getResources().getString(R.string.avviso));
                        dialog.setIcon(R.drawable.warning);
                        dialog.setMessage(getResources().getString(R.string.news_non_disponibile))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        mContext.finish();


                                    }
                                });

                        AlertDialog alert = dialog.create();
                        alert.show();
                        loading.dismiss();
                        return;
                    }
                    //titolo della news
                    new_titolo = data.get(0).getAsJsonObject().get("NEW_TITOLO").getAsString();
                    setTitle(new_titolo);

                    LinearLayout wrapper = (LinearLayout) findViewById(R.id.act_news_dettaglio);

                    WebView wv = new WebView(mContext);
                    wv.setScrollContainer(false);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    wv.setLayoutParams(params);

                    wv.setPadding(0, 0, 0, 30);
                    // An initial scale of 1 percent together with the wide viewport makes the page
                    // open zoomed out as far as the WebView allows.
                    wv.getSettings().setUseWideViewPort(true);
                    wv.setInitialScale(1);

                    String text = data.get(0).getAsJsonObject().get("html").getAsString();
                    Log.i("enffsdhusdifungsd", "dsfahionsksdnfj " + data);

                    // Before Jelly Bean, loadData content is URL-decoded, so each literal percent
                    // sign is escaped first; "50% off" becomes "50%25 off" and is shown again as
                    // "50% off".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        text = text.replace("%", "%25");
                        wv.getSettings().setDefaultTextEncodingName("utf-8");
                    }

                    // The flag is first cleared and then set only when the response's
                    // has_notifications is 1, so afterwards it matches the server's value: 0
                    // leaves it false, 1 makes it true.
                    helper.setBtnNotifications("btn_novita", false, mContext);
                    if (json.get("has_notifications").getAsInt() == 1)
                        helper.setBtnNotifications("btn_novita", true, mContext);

                    // The HTML is loaded with a null encoding argument, so the text is read as
                    // plain content rather than as base64.
                    wv.loadData(text, "text/html; charset=UTF-8", null);
                    wv.setClickable(false);
                    wv.setVerticalScrollBarEnabled(true);

                    wv.setHorizontalScrollBarEnabled(false);

                    wv.setBackgroundColor(Color.TRANSPARENT);
                    wrapper.addView(wv);


                    JsonObject user = helper.getProfile(mContext);
                    // Missing profile keys become empty strings, and present values are trimmed
                    // before they are sent.
                    String nominativo = user.get("nominativo") != null ? user.get("nominativo").getAsString().trim() : "";
                    String mail = user.get("mail") != null ? user.get("mail").getAsString().trim() : "";
                    String telefono = user.get("telefono") != null ? user.get("telefono").getAsString().trim() : "";


                    // The view report carries the same news ID and app ID as the detail request,
                    // plus the user's contact fields.
                    RequestParams params2 = new RequestParams();
                    params2.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
                    params2.put("id_news", String.valueOf(id_news));
                    params2.put("nominativo", nominativo);
                    params2.put("mail", mail);
                    params2.put("language", ((PersonalAutoBodyShop) getApplication()).getLanguage());
                    params2.put("telefono", telefono);

                    // This is a separate client started without a context, so the cancel in
                    // onDestroy leaves it running.
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "set.news.viewed.php", params2, new AsyncHttpResponseHandler() {

                        @SuppressWarnings("UnusedParameters")
                        @Override
                        public void onSuccess(String response) {
                            // The loading dialog stays over the rendered page until this report
                            // completes.
                            loading.dismiss();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // The page is already shown; only the report is lost.
                            loading.dismiss();
                        }
                    });
                }
                @Override
                public void onFailure(Throwable e) {
                    // A failed detail request opens the connection screen and finishes this one.
                    loading.dismiss();
                    Intent n = new Intent(ActNewsDettaglio.this, ActConnessione.class);
                    startActivity(n);
                    ActNewsDettaglio.this.finish();
                }
            });
        }
	}

	/**
	 * Read from the intent in onCreate and sent in both the detail request and the view report.
	 */
	private int id_news;
	/**
	 * Created only on the online path; the callbacks dismiss it.
	 */
	private Dialog loading;
}
