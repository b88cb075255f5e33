/*
 * Shows the detail of one offer and lets the user request a coupon for it. onCreate checks
 * connectivity and shows a loading dialog. It then posts the offer id, app ID, language and device
 * class to get.offerta.php. The reply sets the title, an HTML WebView and the coupon button's
 * state, and a second post to get.coupon.php then closes the dialog. Tapping the button runs
 * ottieniCoupon, which either confirms and calls completeCoupon or opens ActProfiloCoupon. The
 * fields off_al and off_titolo stay empty strings until the first reply fills them, and the coupon
 * path reads them afterwards.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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
public class ActOffertaDettaglio extends AppCompatActivity {

    /**
     * Instance used for getProfile, setBtnNotifications and dateIta; isOnline, loading and UUID
     * are called statically on Helper instead.
     */
    private Helper helper = new Helper();
    /**
     * Offer end date from OFF_AL; completeCoupon parses it with the pattern yyyy-MM-dd, so the
     * server value must be in that form for the converted date to come out right.
     */
    private String off_al="";
    private String off_titolo="";
    /**
     * Read from the launching intent; sent with every request and passed on to ActProfiloCoupon.
     */
    private int id_offerta;
    /**
     * Shared between the offer requests and completeCoupon; each callback dismisses whichever
     * dialog the field holds when it runs.
     */
    private Dialog loading;
    /**
     * Only the get.offerta.php request goes through this client, so it is the only one onDestroy
     * can cancel and the only one that gets the timeout.
     */
    AsyncHttpClient client = new AsyncHttpClient();

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics tracker sees when this screen is
        // visible.
        EasyTracker.getInstance(this.getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this.getApplicationContext()).activityStop(this);
    }

    /**
     * The offer post was made with the application context, so cancelling with that same context
     * matches it; true lets requests already running be interrupted.
     */
    protected void onDestroy() {
        super.onDestroy();
        client.cancelRequests(getApplicationContext(), true);

    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured because inside the anonymous handlers below, this refers to the handler, not
        // the activity.
        final ActOffertaDettaglio mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_offerta_dettaglio);


        // When offline, no request is made; the dialog cannot be dismissed except with OK, which
        // opens ActMain without finishing this activity.
        if(!Helper.isOnline(getApplicationContext())) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.avviso));

            // set dialog message
            alertDialogBuilder.setIcon(R.drawable.warning);
            alertDialogBuilder.setMessage(getResources().getString(R.string.nessuna_connessione))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                            Intent actHome = new Intent(getApplicationContext(), ActMain.class);
                            startActivity(actHome);

                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }else{ //end if internet

            // Shown before the request; it is dismissed by the empty-result branch, the failure
            // handler, or the second request's callbacks.
            loading = Helper.loading(ActOffertaDettaglio.this, getResources().getString(R.string.caricamento),getResources().getString(R.string.caricamento_corso));
            loading.show();


            Bundle extras = getIntent().getExtras();
            // getInt yields 0 when the key is absent, and that 0 is then sent as the offer id.
            id_offerta = extras.getInt("id_offerta");

            String device_type_extra = "";
            // The server receives "tablet" for large or xlarge screens and "phone" for every other
            // size.
            if(isTablet(getApplicationContext())) {
                device_type_extra = "tablet";
            } else {
                device_type_extra = "phone";
            }

            Log.i("aaaa", "aaaa " + id_offerta);

            RequestParams params = new RequestParams();
            // The Application subclass supplies the app ID, language, timeout, base URL and
            // colours used throughout this class.
            params.put("ID", String.valueOf(((PersonalAutoBodyShop) ActOffertaDettaglio.this.getApplication()).getID()));
            params.put("id_offerta", String.valueOf(id_offerta));
            params.put("language", ((PersonalAutoBodyShop) getApplication()).getLanguage());
            params.put("device_type_extra", device_type_extra);
            // Set on the shared client only; the local clients created later keep their own
            // default timeout.
            client.setTimeout(((PersonalAutoBodyShop) getApplication()).getTimeoutInMillisec());
            client.post(getApplicationContext(), ((PersonalAutoBodyShop) ActOffertaDettaglio.this.getApplication()).getRemoteUrl()+ "get.offerta.php", params, new AsyncHttpResponseHandler() {

                @SuppressLint("NewApi")
                @Override
                public void onSuccess(String response) {

                    // The reply must be a JSON object holding a "total" number and a "data" array;
                    // the success branch reads only the first element of that array.
                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                    Log.e("json offerta",""+jsonObject);
                    JsonArray data = jsonObject.getAsJsonArray("data");
                    int total = jsonObject.get("total").getAsInt();

                    // A total of 0 shows the server's own message_title and message_text, and OK
                    // finishes the activity.
                    if (total == 0) {

                        loading.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(jsonObject.get("message_title").getAsString());
                        builder.setIcon(R.drawable.warning);
                        builder.setMessage(jsonObject.get("message_text").getAsString())
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        mContext.finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {

                        ActOffertaDettaglio.this.off_titolo = data.get(0).getAsJsonObject().get("OFF_TITOLO").getAsString();
                        setTitle(off_titolo);

                        int n_coupons_left = data.get(0).getAsJsonObject().get("n_coupons_left").getAsInt();
                        Button ottieniCoupon = (Button) findViewById(R.id.btn_ottieni_coupon);
                        // getColors(2) must return a string Color.parseColor accepts, such as
                        // "#RRGGBB", or parseColor throws.
                        ottieniCoupon.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));

                        ActOffertaDettaglio.this.off_al = data.get(0).getAsJsonObject().get("OFF_AL").getAsString();
                        LinearLayout linear = (LinearLayout) findViewById(R.id.act_offerta_dettaglio);
                        // Built in code and appended to the layout only after its content and
                        // settings are applied.
                        WebView wv = new WebView(mContext);
                        wv.setScrollContainer(false);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        wv.setLayoutParams(layoutParams);
                        wv.setPadding(0, 0, 0, 30);
                        String data_html = data.get(0).getAsJsonObject().get("html").getAsString();
                        // Before Jelly Bean, loadData treats the content as URL-encoded, so each
                        // percent sign is escaped: "50%" becomes "50%25", which decodes back to
                        // "50%".
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            data_html = data_html.replace("%", "%25");
                            wv.getSettings().setDefaultTextEncodingName("utf-8");
                        }

                        // The offers badge is cleared first and turned back on only when
                        // has_notifications is exactly 1, so any other value leaves it off.
                        helper.setBtnNotifications("btn_offerte", false, mContext);
                        if (jsonObject.get("has_notifications").getAsInt() == 1) {
                            helper.setBtnNotifications("btn_offerte", true, mContext);
                        }

                        wv.loadData(data_html, "text/html; charset=UTF-8", null);
                        wv.setClickable(false);
                        wv.setVerticalScrollBarEnabled(false);
                        wv.setHorizontalScrollBarEnabled(false);
                        wv.setBackgroundColor(Color.parseColor("#e3e3e3"));
                        // tipo_prenotazione picks the button state. 0 disables it, greys it and
                        // shows offerta_scaduta. 1 shows ottieni_coupon. 2 formats n_coupons_left
                        // into the text, for example 5 coupons left. 3 disables and greys it with
                        // coupon_gia_prenotato. Any other value keeps the layout's text and the
                        // getColors(2) background.
                        if (data.get(0).getAsJsonObject().get("tipo_prenotazione").getAsInt() == 0) {
                            ottieniCoupon.setEnabled(false);
                            ottieniCoupon.setText(getResources().getString(R.string.offerta_scaduta));
                            ottieniCoupon.setBackgroundColor(Color.GRAY);
                        }
                        if (data.get(0).getAsJsonObject().get("tipo_prenotazione").getAsInt() == 1) {
                            ottieniCoupon.setText(getResources().getString(R.string.ottieni_coupon));
                        }

                        if (data.get(0).getAsJsonObject().get("tipo_prenotazione").getAsInt() == 2) {
                            ottieniCoupon.setText(String.format(getResources().getString(R.string.ottieni_coupon_disponibili), n_coupons_left));
                        }
                        if (data.get(0).getAsJsonObject().get("tipo_prenotazione").getAsInt() == 3) {
                            ottieniCoupon.setEnabled(false);
                            ottieniCoupon.setBackgroundColor(Color.GRAY);
                            ottieniCoupon.setText(getResources().getString(R.string.coupon_gia_prenotato));
                        }
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

                            if (data.get(0).getAsJsonObject().get("scaduta").getAsInt() == 1) {

                                LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            }
                        }

                        linear.addView(wv);

                        // This second request sends coupon "0", where completeCoupon sends "1".
                        // The loading dialog opened for the offer stays up until this request's
                        // answer, or its failure, dismisses it.
                        final JsonObject profile = helper.getProfile(mContext);
                        // Missing profile fields default to an empty string, and present ones are
                        // trimmed before sending.
                        String nominativo = "";
                        if (profile.get("nominativo") != null) {
                            nominativo = profile.get("nominativo").getAsString().trim();
                        }
                        String mail = "";
                        if (profile.get("mail") != null) {
                            mail = profile.get("mail").getAsString().trim();
                        }
                        String telefono = "";
                        if (profile.get("telefono") != null) {
                            telefono = profile.get("telefono").getAsString().trim();
                        }

                        RequestParams params = new RequestParams();
                        params.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
                        params.put("id_offerta", String.valueOf(id_offerta));
                        // The server receives the same profile fields as in completeCoupon; only
                        // the coupon flag differs.
                        params.put("coupon", "0");
                        params.put("nominativo", nominativo);
                        params.put("id_device", Helper.UUID(getApplicationContext()));
                        params.put("mail", mail);
                        params.put("telefono", telefono);
                        params.put("language", ((PersonalAutoBodyShop) getApplication()).getLanguage());

                        // This local variable shadows the field, so onDestroy does not cancel this
                        // request and the timeout set earlier does not apply to it.
                        AsyncHttpClient client = new AsyncHttpClient();


                        client.post(((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "get.coupon.php", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                // The response body is not read; either outcome only closes the
                                // loading dialog.
                                loading.dismiss();


                            }

                            @Override
                            public void onFailure(Throwable error) {
                                loading.dismiss();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // On a failed offer request the screen gives way to ActConnessione and
                    // finishes, so the back button does not return to an empty detail view.
                    Log.e("failed", "faaaaaaaaaaailed");
                    loading.dismiss();

                    Intent act = new Intent(ActOffertaDettaglio.this,ActConnessione.class);
                    startActivity(act);
                    ActOffertaDettaglio.this.finish();

                }
            });
        }
    }

    /**
     * Works from the tapped view's context. When offline, the dialog only closes and the user
     * stays on the offer.
     */
    public void ottieniCoupon(View v) {

        if(!Helper.isOnline(v.getContext())) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.avviso));

            // set dialog message
            alertDialogBuilder.setIcon(R.drawable.warning);
            alertDialogBuilder.setMessage(getResources().getString(R.string.nessuna_connessione))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }else{ //end if internet
            Context context = v.getContext();

            JsonObject profile = helper.getProfile(context);

            Boolean profilo = false;
            // A profile counts as complete only when nominativo exists and is non-blank after
            // trimming; mail and telefono are not checked here.
            if (profile.get("nominativo") != null && !profile.get("nominativo").getAsString().trim().isEmpty()) {
                profilo = true;
            }
            if (profilo) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.conferma_coupon));
                builder.setMessage(getResources().getString(R.string.richiesta_coupon))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Yes sends the coupon request; No only closes the dialog.
                                completeCoupon();

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                ;

                // create alert dialog
                AlertDialog alertDialog = builder.create();

                // show it
                alertDialog.show();

            } else {

                // ENTRO, mi passo l'id offerta e l'al
                Intent act = new Intent(context, ActProfiloCoupon.class);
                // off_titolo is passed too; all three values are whatever this activity holds at
                // tap time, so off_al and off_titolo are empty if the offer reply has not arrived.
                Bundle params = new Bundle();
                params.putInt("id_offerta", id_offerta);
                params.putString("off_al", off_al);
                params.putString("off_titolo", off_titolo);
                act.putExtras(params);
                context.startActivity(act);

            }
        }
    }

    /**
     * Sends the definitive request with coupon "1" and reports the result in a dialog. The caller
     * has already ensured the profile name is non-blank.
     */
    private void completeCoupon() {

        // A new dialog replaces the field, so the callbacks below dismiss this one and not any
        // earlier dialog.
        loading = Helper.loading(this, getResources().getString(R.string.caricamento),getResources().getString(R.string.caricamento_corso));
        loading.show();

        final ActOffertaDettaglio mContext = this;
        final JsonObject profile = helper.getProfile(this);
        String nominativo = "";
        if (profile.get("nominativo") != null) {
            nominativo = profile.get("nominativo").getAsString().trim();
        }
        String mail = "";
        if (profile.get("mail") != null) {
            mail = profile.get("mail").getAsString().trim();
        }
        String telefono = "";
        if (profile.get("telefono") != null) {
            telefono = profile.get("telefono").getAsString().trim();
        }

        RequestParams params = new RequestParams();
        params.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
        params.put("id_offerta", String.valueOf(id_offerta));
        params.put("coupon", "1");
        params.put("nominativo", nominativo);
        params.put("mail", mail);
        params.put("id_device", Helper.UUID(getApplicationContext()));
        params.put("telefono", telefono);
        params.put("language", ((PersonalAutoBodyShop) getApplication()).getLanguage());
        // This is a local client as well, so onDestroy does not cancel this request.
        AsyncHttpClient client = new AsyncHttpClient();

        client.post(((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "get.coupon.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                Log.i("response","response: "+response);

                JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                // "data" is read as an int before the error check, so the reply must always carry
                // a numeric data field. An "error" key or data of 0 both lead to errore_coupon.
                int data = jsonObject.get("data").getAsInt();

                if (jsonObject.has("error") || data == 0) {

                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getResources().getString(R.string.avviso));
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(getResources().getString(R.string.errore_coupon))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    loading.dismiss();
                    // dateIta converts off_al from yyyy-MM-dd into the dd/MM/yyyy form shown to
                    // the user.
                    String al_italiana = helper.dateIta("yyyy-MM-dd", "dd/MM/yyyy", off_al);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getResources().getString(R.string.congratulazioni));
                    builder.setIcon(R.drawable.success);
                    // The message is filled with the trimmed profile name and the converted end
                    // date, in that order.
                    builder.setMessage(String.format(getResources().getString(R.string.congratulazioni_richiesta_coupon), profile.get("nominativo").getAsString().trim(), al_italiana))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    // With CLEAR_TOP, an ActOfferte already in the back stack is
                                    // brought forward and the activities above it, this one
                                    // included, are removed.
                                    Intent act = new Intent(mContext, ActOfferte.class);
                                    act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(act);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Unlike a failure while loading the offer, a failed coupon request keeps the user
                // on this screen with a no-connection message.
                loading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getResources().getString(R.string.avviso));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(getResources().getString(R.string.nessuna_connessione))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * This is true when the masked screen size class equals SCREENLAYOUT_SIZE_XLARGE or
     * SCREENLAYOUT_SIZE_LARGE. Every other size class counts as a phone.
     */
    public boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout. For example, a normal screen gives 2,
        // which equals neither LARGE (3) nor XLARGE (4), so the result is false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
}
