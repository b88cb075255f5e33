/*
 * Lets the user edit the stored profile (name, email, phone) or fetch it from the server with a
 * registration code. onCreate fills the three fields from Helper.getProfile and colors the two
 * buttons. saveProfile validates the email and stores the trimmed fields through Helper.
 * sendCodeReg sends the code to get.user.data.php; for each returned record it overwrites the
 * profile and appends a car with empty deadlines to the JSON list kept under array_auto in the
 * default SharedPreferences. Both paths close the activity on success.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Helper;

public class ActProfilo extends AppCompatActivity {

    private Helper helper = new Helper();
    /**
     * Set to this activity at the start of onCreate; the request callbacks use it to build dialogs
     * and to finish the screen.
     */
    ActProfilo mContext;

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
    public void onCreate(Bundle savedInstanceState){
        mContext = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_act_profilo);
        setColoriPagina();

        ((RelativeLayout)findViewById(R.id.rel_codice_registrazione)).setVisibility(View.VISIBLE);

        EditText edt_nominativo = (EditText) findViewById(R.id.edt_nominativo);
        EditText edt_mail = (EditText) findViewById(R.id.edt_mail);
        EditText edt_telefono = (EditText) findViewById(R.id.edt_telefono);

        // Each field is filled only if the stored profile has that key, and values are trimmed
        // first.
        JsonObject profilo =  helper.getProfile(this);

        if(profilo.get("nominativo")!=null){
            edt_nominativo.setText(profilo.get("nominativo").getAsString().trim());
        }

        if(profilo.get("mail")!=null){
            edt_mail.setText(profilo.get("mail").getAsString().trim());
        }

        if(profilo.get("telefono")!=null){
            edt_telefono.setText(profilo.get("telefono").getAsString().trim());
        }
    }

    /**
     * Both buttons take color index 2 from the application, parsed with Color.parseColor, so that
     * entry must be a color string it accepts, such as #RRGGBB.
     */
    @SuppressLint("NewApi")
    private void setColoriPagina() {

        Button btn = (Button) findViewById(R.id.btn_send_code);
        btn.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) this.getApplication()).getColors(2)));

        Button btn2 = (Button) findViewById(R.id.btn_salva_profilo);
        btn2.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) this.getApplication()).getColors(2)));
    }

    public void saveProfile(final View v){

        EditText edt_nominativo = (EditText) findViewById(R.id.edt_nominativo);
        EditText edt_mail = (EditText) findViewById(R.id.edt_mail);
        EditText edt_telefono = (EditText) findViewById(R.id.edt_telefono);


        // An empty email is accepted and stored as empty; otherwise the trimmed email must pass
        // isEmailValid. An email of only spaces is not equal to the empty string, so it is
        // validated as an empty trimmed string.
        if(edt_mail.getText().toString().equals("") || helper.isEmailValid(edt_mail.getText().toString().trim())){

            JsonObject prof = new JsonObject();
            prof.addProperty("nominativo", edt_nominativo.getText().toString().trim());
            prof.addProperty("telefono", edt_telefono.getText().toString().trim());
            prof.addProperty("mail", edt_mail.getText().toString().trim());
            helper.saveProfile(prof,this.getApplicationContext());
            this.finish();
        }
        else {


            // Invalid email: the alert only closes itself, and the screen stays open with the
            // typed values.
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

            builder.setTitle(getResources().getString(R.string.avviso));
            builder.setMessage(getResources().getString(R.string.correttezza_mail))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }
    }

    /**
     * Sends the trimmed registration code together with the app ID; the dialog is shown before the
     * request and dismissed first thing in either callback.
     */
    public void sendCodeReg(View v){

        final ProgressDialog loading = Helper.loading(this,getResources().getString(R.string.caricamento),getResources().getString(R.string.invio_codice));
        EditText edt_code = (EditText) findViewById(R.id.edt_codice_registrazione);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("ID",Integer.toString(((PersonalAutoBodyShop) this.getApplication()).getID()));
        params.put("code",edt_code.getText().toString().trim());

        loading.show();
        Log.i("alalalalaal","alalalalaal "+((PersonalAutoBodyShop) this.getApplication()).getRemoteUrl()+"get.user.data.php?ID="+String.valueOf(((PersonalAutoBodyShop) this.getApplication()).getID()));
        client.setTimeout(((PersonalAutoBodyShop) this.getApplication()).getTimeoutInMillisec());

        // The response is expected to be a JSON object with a data array of records keyed
        // GRP_NOMINATIVO, GRP_MAIL, GRP_CELLULARE, IDCONTATTO and the car fields read below.
        client.get(this.getApplicationContext(), ((PersonalAutoBodyShop) this.getApplication()).getRemoteUrl()+"get.user.data.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                loading.dismiss();

                JsonParser parser = new JsonParser();
                JsonObject j = parser.parse(response).getAsJsonObject();
                JsonArray array = j.getAsJsonArray("data");

                // An error key or an empty data array shows the no-data alert, and OK closes this
                // activity.
                if (j.has("error") || array.size() == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setTitle(getResources().getString(R.string.impossibile_procedere));
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(getResources().getString(R.string.nessun_dato))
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

                // Each record overwrites the saved profile, so with several records the last one's
                // contact data remain; each record also appends one car.
                for(JsonElement element : array){

                    String nominativo = element.getAsJsonObject().get("GRP_NOMINATIVO").getAsString();
                    String mail = element.getAsJsonObject().get("GRP_MAIL").getAsString();
                    String telefono = element.getAsJsonObject().get("GRP_CELLULARE").getAsString();
                    String id_contatto = element.getAsJsonObject().get("IDCONTATTO").getAsString();

                    JsonObject prof = new JsonObject();
                    prof.addProperty("nominativo", nominativo);
                    prof.addProperty("telefono", telefono);
                    prof.addProperty("mail", mail);
                    prof.addProperty("id_contatto", id_contatto);
                    helper.saveProfile(prof,getApplicationContext());

                    String targa = element.getAsJsonObject().get("GRP_TARGA").getAsString();
                    String marca = element.getAsJsonObject().get("GRP_MARCA").getAsString();
                    String modello = element.getAsJsonObject().get("GRP_MODELLO").getAsString();
                    String versione = element.getAsJsonObject().get("GRP_VERSIONE").getAsString();
                    int mese_immatricolazione = element.getAsJsonObject().get("GRP_MESE_IMMATRICOLAZIONE").getAsInt();
                    int anno_immatricolazione = element.getAsJsonObject().get("GRP_ANNO_IMMATRICOLAZIONE").getAsInt();

                    String[] array_nomi = getResources().getStringArray(R.array.marche_array);
                    int pos_name = 0;

                    // Map the brand name to its index in the brand list
                    for (int i = 0; i < array_nomi.length; i++) {
                        // Names are compared case-insensitively and the last match wins. With no
                        // match, pos_name stays 0 and the first brand id is used.
                        if(marca.toLowerCase().equals(array_nomi[i].toLowerCase())) pos_name = i;
                    }

                    // marche_array and marche_id are parallel resource arrays, so the brand's
                    // index in the first picks its numeric id in the second. Example: marca "FIAT"
                    // and array_nomi[3] "Fiat" give pos_name 3 and id_marca marche_id[3].
                    int id_marca = getResources().getIntArray(R.array.marche_id)[pos_name];

                    // Plate, brand id, model, version and registration month and year come from
                    // the server; the other car fields start empty.
                    JSONObject auto = new JSONObject();

                    try {
                        auto.put("targa", targa);
                        auto.put("colore", "");
                        auto.put("telaio", "");
                        auto.put("marca", id_marca);
                        auto.put("modello", modello);
                        auto.put("versione", versione);
                        auto.put("compagnia_assicurativa", "");
                        auto.put("misura_invernali", "");
                        auto.put("misura_estive","");
                        auto.put("anno_immatricolazione",anno_immatricolazione);
                        auto.put("mese_immatricolazione",mese_immatricolazione);
                        auto.put("km_attuali","");
                        auto.put("km_medio_annuo","");
                        auto.put("codice_radio","");
                        auto.put("numero_polizza","");
                        auto.put("key_image","");

                        JSONObject scadenze = new JSONObject();

                        // The car list is read again on each loop pass, so cars from earlier
                        // records and earlier sessions are kept and this one is appended. Nothing
                        // checks for an existing car with the same plate, so sending the same code
                        // again adds the car again.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String array_auto_str = prefs.getString("array_auto", "");

                        JSONArray array_auto = new JSONArray();

                        if(array_auto_str != "")
                            array_auto = new JSONArray(array_auto_str);

                        // New cars are not marked as the favourite.
                        auto.put("auto_preferita", 0);

                        // The six deadline entries (garanzia, revisione, tassa_circolazione,
                        // cambio_gomme, manutenzione, assicurazione) all start with an empty date
                        // and attiva, notifica and tempo set to 0.
                        JSONObject garanzia = new JSONObject();
                        garanzia.put("data","");
                        garanzia.put("attiva",0);
                        garanzia.put("notifica",0);
                        garanzia.put("tempo",0);
                        scadenze.put("garanzia",garanzia);

                        JSONObject revisione = new JSONObject();
                        revisione.put("data", "");
                        revisione.put("attiva", 0);
                        revisione.put("notifica", 0);
                        revisione.put("tempo", 0);
                        scadenze.put("revisione", revisione);

                        JSONObject tassa_circolazione = new JSONObject();
                        tassa_circolazione.put("data","");
                        tassa_circolazione.put("attiva",0);
                        tassa_circolazione.put("notifica",0);
                        tassa_circolazione.put("tempo",0);
                        scadenze.put("tassa_circolazione",tassa_circolazione);

                        JSONObject cambio_gomme = new JSONObject();
                        cambio_gomme.put("data","");
                        cambio_gomme.put("attiva",0);
                        cambio_gomme.put("notifica",0);
                        cambio_gomme.put("tempo",0);
                        scadenze.put("cambio_gomme",cambio_gomme);

                        JSONObject manutenzione = new JSONObject();
                        manutenzione.put("data","");
                        manutenzione.put("attiva",0);
                        manutenzione.put("notifica",0);
                        manutenzione.put("tempo",0);
                        scadenze.put("manutenzione",manutenzione);

                        JSONObject assicurazione = new JSONObject();
                        assicurazione.put("data","");
                        assicurazione.put("attiva",0);
                        assicurazione.put("notifica",0);
                        assicurazione.put("tempo",0);
                        scadenze.put("assicurazione",assicurazione);

                        auto.put("scadenze", scadenze);

                        array_auto.put(auto);
                        String json = array_auto.toString();

                        // commit writes synchronously, so the next loop pass reads the updated
                        // list.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                        editor.putString("array_auto", json);
                        editor.commit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Shown after all records are processed; OK closes the activity.
                AlertDialog alert = new AlertDialog.Builder(ActProfilo.this)
                        .setMessage(getResources().getString(R.string.registrazione_successo))
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.avviso))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActProfilo.this.finish();
                            }
                        })
                        .create();

                alert.show();

            }

            @Override
            public void onFailure(Throwable throwable) {
                loading.dismiss();

                Log.i("eee","message error: "+throwable.getMessage());

                AlertDialog.Builder builder = new AlertDialog.Builder(ActProfilo.this);

                builder.setTitle(getResources().getString(R.string.avviso));
                builder.setMessage(getResources().getString(R.string.errore_richiesta))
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
}
