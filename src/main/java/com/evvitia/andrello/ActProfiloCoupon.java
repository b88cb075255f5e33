/*
 * Collects a customer's name, email and phone for a coupon offer and submits the request to the
 * remote server. onCreate takes the offer id, expiry and title from the launching Intent and
 * prefills the three fields from the stored profile. getCoupon validates the form, saves it back
 * to the profile and calls completeCoupon, which reads that profile again to build the POST. The
 * response callback dismisses the shared loading dialog and shows either an error alert or a
 * congratulation that leads back to the offers list.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import utils.Helper;

public class ActProfiloCoupon extends AppCompatActivity {

    /**
     * Profile storage, email validation and date formatting all go through this one helper
     * instance.
     */
    private Helper helper = new Helper();
    /**
     * Held as a field rather than a local so the asynchronous success and failure callbacks can
     * dismiss the dialog opened in completeCoupon.
     */
    private Dialog loading;

    /**
     * Offer data copied from the launching Intent in onCreate; id_offerta is posted to the server
     * and off_al is reformatted as the expiry date in the success message.
     */
    private int id_offerta;
    private String off_al;
    private String off_titolo;


    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics records each visible period of this
        // screen.
        EasyTracker.getInstance(this.getApplicationContext()).activityStart(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this.getApplicationContext()).activityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_profilo_coupon);
        setColoriPagina();

        // The Intent must carry extras, since the reads below dereference the bundle; a missing
        // int key reads as 0.
        Bundle bundle = getIntent().getExtras();
        id_offerta = bundle.getInt("id_offerta");
        off_al = bundle.getString("off_al");
        off_titolo = bundle.getString("off_titolo");

        setTitle(off_titolo);

        final EditText edtNominativo	= (EditText) findViewById(R.id.edt_nominativo);
        final EditText edtMail      	= (EditText) findViewById(R.id.edt_mail);
        final EditText edtTelefono 		= (EditText) findViewById(R.id.edt_telefono);

        // Each field is filled only when the stored profile has that key, and the value is
        // trimmed, so a profile without mail leaves the mail field as the layout defines it.
        JsonObject json_profile = helper.getProfile(this);

        if (json_profile.get("nominativo") != null){
        	edtNominativo.setText(json_profile.get("nominativo").getAsString().trim());
		}
        if (json_profile.get("mail") != null){
        	edtMail.setText(json_profile.get("mail").getAsString().trim());
		}
        if (json_profile.get("telefono") != null){
        	edtTelefono.setText(json_profile.get("telefono").getAsString().trim());
		}
    }

	@SuppressLint("NewApi")
    private void setColoriPagina() {

        Button btn_completa_coupon              = (Button) findViewById(R.id.btn_completa_coupon);

        // Colors the submit button with palette entry 2 from the application object, the same
        // entry ActRichiediInfo uses for its toolbar, tabs and button.
        btn_completa_coupon.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));

    }

    /**
     * Validation stops at the first failing check and shows one alert: first an empty name after
     * trimming, then a non-empty mail that fails helper.isEmailValid. Mail and phone may be left
     * blank; for example a name of two spaces shows the name alert, while a real name with empty
     * mail and phone goes straight to saving.
     */
    public void getCoupon(View view) {

        EditText edtNominativo               	= (EditText) findViewById(R.id.edt_nominativo);
        EditText edtMail          			    = (EditText) findViewById(R.id.edt_mail);
        EditText edtTelefono                    = (EditText) findViewById(R.id.edt_telefono);

        if ( edtNominativo.getText().toString().trim().equals("") ){

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(getResources().getString(R.string.avviso));
            builder.setMessage(getResources().getString(R.string.correttezza_nome)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }

        else if ( !edtMail.getText().toString().equals("") && !helper.isEmailValid(edtMail.getText().toString().trim()) ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(getResources().getString(R.string.avviso));
            builder.setMessage(getResources().getString(R.string.correttezza_mail)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }

        else {

            // The trimmed form values overwrite the stored profile before the request, so later
            // visits to this screen or ActRichiediInfo are prefilled with them.
            JsonObject data = new JsonObject();
            data.addProperty("nominativo", edtNominativo.getText().toString().trim());
            data.addProperty("telefono", edtTelefono.getText().toString().trim());
            data.addProperty("mail", edtMail.getText().toString().trim());

            helper.saveProfile(data, getApplicationContext());
            // completeCoupon reads the profile rather than the fields, so saving first is what
            // puts the just-typed values into the request.
            completeCoupon();

        }

    }

    private void completeCoupon(){

        // Shown before the request and dismissed in every callback branch below, so any response
        // or failure clears it.
        loading     = Helper.loading(this,getResources().getString(R.string.caricamento), getResources().getString(R.string.caricamento_corso));
        loading.show();

        // Final so the success callback can reuse the name for its message; each missing key falls
        // back to an empty string in the request.
        final JsonObject profile = helper.getProfile(this);

        String nominativo = "";
        String mail = "";
        String telefono = "";

        if (profile.get("nominativo") != null){
            nominativo = profile.get("nominativo").getAsString().trim();
        }
        if (profile.get("mail") != null){
        	mail = profile.get("mail").getAsString().trim();
        }
        if (profile.get("telefono") != null){
            telefono = profile.get("telefono").getAsString().trim();
        }

        RequestParams params = new RequestParams();
        // coupon is always sent as "1"; ID comes from the application object and id_offerta from
        // the launching Intent.
        params.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
        params.put("id_offerta", String.valueOf(id_offerta));
        params.put("coupon", "1");
        params.put("nominativo", nominativo);
        params.put("mail", mail);
        params.put("telefono", telefono);
        // Inside the anonymous handler, this is not the activity, so the dialog builders need this
        // captured reference.
        final ActProfiloCoupon mContext = this;
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "get.coupon.php", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {

                        // The body must be a JSON object with a numeric data member, which is read
                        // before the error check; a response carrying an error key, or data equal
                        // to 0, counts as a refusal.
                        JsonObject data = new JsonParser().parse(response).getAsJsonObject();
                        int status = data.get("data").getAsInt();

                        if (data.has("error") || status == 0) {

                            loading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(getResources().getString(R.string.avviso));
                            builder.setIcon(R.drawable.warning);

                            builder.setMessage(getResources().getString(R.string.errore_coupon)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else {

                            loading.dismiss();
                            // off_al is passed with the pattern pair yyyy-MM-dd and dd/MM/yyyy to
                            // helper.dateIta, and the result fills the expiry slot of the message
                            // next to the trimmed profile name.
                            String scadenza = helper.dateIta("yyyy-MM-dd", "dd/MM/yyyy", off_al);

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(getResources().getString(R.string.congratulazioni));
                            builder.setIcon(R.drawable.success);

                            builder.setMessage(String.format(getResources().getString(R.string.congratulazioni_richiesta_coupon),profile.get("nominativo").getAsString().trim(),scadenza)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            Intent newAct = new Intent(mContext, ActOfferte.class);
                                            // With FLAG_ACTIVITY_CLEAR_TOP, if an ActOfferte is
                                            // already in the task, the activities above it, this
                                            // one included, are cleared instead of stacking on
                                            // top.
                                            newAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(newAct);

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }

                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Covers transport failures only; a server refusal arrives in onSuccess
                        // and gets the coupon error alert instead of the no-connection one.
                        loading.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(getResources().getString(R.string.avviso));
                        builder.setIcon(R.drawable.warning);
                        builder.setMessage(getResources().getString(R.string.nessuna_connessione)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }
        );

    }

}
