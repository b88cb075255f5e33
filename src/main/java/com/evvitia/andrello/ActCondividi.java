/*
 * Shows a share-by-email form, prefilled from the stored profile with a suggested subject and a
 * body that names the app and its ID, and posts the fields to a remote script. onCreate fills the
 * form and, when the company record has a non-empty DET_LOGO, setLogoTitoloSottotitolo writes the
 * title and subtitle and starts AsyncFix. AsyncFix makes sure the logo bitmap is in the disk
 * cache, off the main thread, and passes its cache key to the static handler, which draws it from
 * disc_cache into img_logo. The handler reads the static context, disc_cache and img_logo, so
 * onCreate assigns all three before AsyncFix starts. invia_richiesta_share checks the connection,
 * the name, that both addresses are present and that each is valid, in that order, and stops at
 * the first failure with an alert before posting.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import utils.DiskLruImageCache;
import utils.Helper;
import utils.ImageDownloader;

public class ActCondividi extends AppCompatActivity {


    /**
     * Company record looked up by the identifier "btn_azienda"; its DET_LOGO value names the logo
     * file and decides whether the header and logo are loaded at all.
     */
    JsonObject local_data_azienda;

    /**
     * Created again in every onCreate and shared through this static field, so AsyncFix and the
     * handler always use the cache of the latest instance.
     */
    public static DiskLruImageCache disc_cache;
    /**
     * Set to the activity in onCreate; the handler takes resources from it and AsyncFix uses it
     * for the online check.
     */
    static Context context;
    static Helper helper = new Helper();
    /**
     * View the handler draws the logo into; assigned in onCreate after the layout is set, before
     * any download starts.
     */
    static ImageView img_logo;

    /**
     * Receives the cache key under the bundle entry "data", reads that bitmap back from disc_cache
     * and sets it on img_logo as a drawable built with the activity's resources.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String cache_key = msg.getData().getString("data");
            BitmapDrawable background = new BitmapDrawable(context.getResources(),disc_cache.getBitmap(cache_key));
            img_logo.setImageDrawable(background);
        }
    };

    /**
     * Reports the visible lifetime to the analytics tracker; activityStart here is paired with
     * activityStop in onStop.
     */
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
        // Opened before any logo lookup, because setLogoTitoloSottotitolo may start AsyncFix,
        // which reads and writes this cache.
        disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.PNG, 70);
        setContentView(R.layout.activity_act_share);
        // Runs after setContentView because it looks up the toolbar and button in the inflated
        // layout.
        setColoriPagina();

        TextView nome = (TextView)findViewById(R.id.nome_share);
        TextView mittente = (TextView)findViewById(R.id.mittente_share);
        TextView destinatario = (TextView)findViewById(R.id.destinatario_share);
        TextView nome_destinatario = (TextView)findViewById(R.id.nome_destinatario_share);
        TextView oggetto = (TextView)findViewById(R.id.oggetto_share);
        TextView testo = (TextView)findViewById(R.id.testo_share);

        // riempio i campi con i dati dell'utente se esistono già
        JsonObject profile = helper.getProfile(getApplicationContext());
        // Profile values are copied only when the key exists, so a first-time user gets empty name
        // and sender fields to fill in.
        if (profile.get("nominativo")!=null){
            nome.setText(profile.get("nominativo").getAsString());
        }

        if (profile.get("mail")!=null){
            mittente.setText(profile.get("mail").getAsString());
        }

        oggetto.setText("Consiglio: scarica quest'app");
        // The body joins the app name and the numeric ID from the application object, so each
        // app's message carries its own ID in the link.
        testo.setText("Vi consiglio di provare l'App "+((PersonalAutoBodyShop)getApplication()).getName(getApplicationContext())+", davvero utile e veloce! (http://www.studio.example/app/"+String.valueOf(((PersonalAutoBodyShop)getApplication()).getID())+")");

        // Both statics must be set here, before setLogoTitoloSottotitolo starts AsyncFix, because
        // the handler that applies its result reads them.
        context = this;
        img_logo = (ImageView)findViewById(R.id.img_logo);

        local_data_azienda = helper.getDataByIdentifier("btn_azienda",getApplicationContext());

        setTitle(getApplicationContext().getResources().getString(R.string.condividi));

        //verifico l'esistenza del logo
        if(!local_data_azienda.get("DET_LOGO").getAsString().equals("")){
            setLogoTitoloSottotitolo();
        }

    }

    /**
     * Paints the toolbar and the send button with application colour index 2; Color.parseColor
     * throws IllegalArgumentException if that string cannot be parsed.
     */
    @SuppressLint("NewApi")
    private void setColoriPagina(){

        RelativeLayout barra = (RelativeLayout)findViewById(R.id.tbar_share);
        barra.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));

        Button btn = (Button)findViewById(R.id.invia_richiesta_share);
        btn.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));

    }

    /**
     * Title and subtitle come from the first element of the local data array; an empty array
     * returns early, so no text is written and no logo download starts.
     */
    private void setLogoTitoloSottotitolo(){

        local_data_azienda = helper.getDataByIdentifier("btn_azienda",context);
        TextView titolo = (TextView)findViewById(R.id.titolo);
        TextView sottotitolo = (TextView)findViewById(R.id.sottotitolo);

        JsonArray arr_data = helper.getLocalData(context);

        if (arr_data.size()==0){
            return;
        }

        titolo.setText(arr_data.get(0).getAsJsonObject().get("DET_NOME").getAsString());
        sottotitolo.setText(arr_data.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());

        // Started only after the header text is set; its result reaches the UI through the static
        // handler rather than through a direct reference to this activity.
        new AsyncFix(this, handler).execute();

    }

    /**
     * Validation runs in a fixed order and each failure shows one alert and returns, so the
     * request is sent only when every check passes.
     */
    public void invia_richiesta_share(View v){

        // Created up front but shown only just before the post; every early return leaves it
        // unshown, and both response callbacks dismiss it.
        final ProgressDialog loading = Helper.loading(this,getResources().getString(R.string.caricamento),getResources().getString(R.string.invio_richiesta));

        TextView nome = (TextView)findViewById(R.id.nome_share);
        TextView mittente = (TextView)findViewById(R.id.mittente_share);
        TextView destinatario = (TextView)findViewById(R.id.destinatario_share);
        TextView nome_destinatario = (TextView)findViewById(R.id.nome_destinatario_share);
        TextView oggetto = (TextView)findViewById(R.id.oggetto_share);
        TextView testo = (TextView)findViewById(R.id.testo_share);

        String str_nome = nome.getText().toString();
        String str_mittente = mittente.getText().toString();
        String str_destinatario = destinatario.getText().toString();
        String str_nome_destinatario = nome_destinatario.getText().toString();
        String str_oggetto = oggetto.getText().toString();
        String str_testo = testo.getText().toString();

        // controllo che esista una connessione
        if (!Helper.isOnline(context)){
            // visualizzo un alert con un tasto e poi esco...
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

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
            return;

        }


        // verifico che il nome non sia vuoto
        if (str_nome.trim().equals("")){
            // visualizzo l'alert
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(getResources().getString(R.string.avviso));
            builder.setMessage(getResources().getString(R.string.compilare_campi))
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

        // Both addresses are required; this test does not trim, so a spaces-only address passes
        // here and is then judged by the validity check on its trimmed form.
        if (str_mittente.equals("") || str_destinatario.equals("")) {
            // visualizzo l'alert
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(getResources().getString(R.string.avviso));
            builder.setMessage(getResources().getString(R.string.compilare_email))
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

        // verifico che la mail sia valida
        if (!str_mittente.equals("") && !helper.isEmailValid(str_mittente.trim())){
            // visualizzo l'alert
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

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
        if (!str_destinatario.equals("") && !helper.isEmailValid(str_destinatario.trim())){
            // visualizzo l'alert
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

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

        // Every field is trimmed before sending except the message text, which is sent exactly as
        // typed; the application's ID identifies which app the share belongs to.
        RequestParams params = new RequestParams();

        params.put("nominativo",str_nome.trim());
        params.put("mittente",str_mittente.trim());
        params.put("destinatario",str_destinatario.trim());
        params.put("nominativo_destinatario",str_nome_destinatario.trim());
        params.put("oggetto",str_oggetto.trim());
        params.put("testo",str_testo);
        params.put("ID",String.valueOf(((PersonalAutoBodyShop)getApplication()).getID()));

        AsyncHttpClient client = new AsyncHttpClient();
        loading.show();

        // Timeout of 60000 ms, that is 60 seconds.
        client.setTimeout(60000);

        // Endpoint is the application's remote base URL followed by "send.richiesta.share.php";
        // the fields are sent as POST parameters.
        client.post(((PersonalAutoBodyShop)getApplication()).getRemoteUrl()+"send.richiesta.share.php",params,new AsyncHttpResponseHandler(){

            //success
            @Override
            public void onSuccess(String responseMsg){
                loading.dismiss();
                String message = getResources().getString(R.string.richiesta_inviata);
                new AlertDialog.Builder(ActCondividi.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setTitle(ActCondividi.this.getResources().getString(R.string.avviso))
                        .setPositiveButton(ActCondividi.this.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                ActCondividi.this.finish();
                            }
                        }).create().show();
            }

            //handle error server
            @Override
            public void onFailure(Throwable error) {
                loading.dismiss();
                // visualizzo un errore e basta
                Log.i("eee", "message error: " + error.getMessage());

                AlertDialog.Builder builder = new AlertDialog.Builder(ActCondividi.this);
                builder.setTitle(ActCondividi.this.getResources().getString(R.string.avviso));
                builder.setMessage(ActCondividi.this.getResources().getString(R.string.errore_richiesta));
                builder.setCancelable(false);
                builder.setPositiveButton(ActCondividi.this.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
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
     * Makes sure the logo is in the disk cache off the main thread and returns its cache key; of
     * the constructor arguments, only the handler is kept.
     */
    private class AsyncFix extends AsyncTask<String,Void,String> {

        private Handler handler;

        public AsyncFix(Activity activity, Handler handler){
            this.handler = handler;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected String doInBackground( final String... args ){
            // The cache key is the logo file name up to its first dot: "logo.png" gives "logo" and
            // "a.b.png" gives "a", while a name with no dot is used whole.
            String nome_logo = local_data_azienda.get("DET_LOGO").getAsString();
            String remoteFileUrl = ((PersonalAutoBodyShop)getApplication()).getRemoteUrlLogo()+local_data_azienda.get("DET_LOGO").getAsString();
            String[] file_parts = nome_logo.split("\\.");

            // When offline nothing is downloaded but the key is still returned, so the handler
            // draws whatever the cache already holds under it.
            if (Helper.isOnline(context)){

                // se non esiste nella cache sul disco lo scarico
                if (!disc_cache.containsKey(file_parts[0])){
                    // scarico l'immagine
                    Bitmap icon_image = ImageDownloader.getBitmapFromURL(remoteFileUrl);

                    // salvo l'icona
                    disc_cache.put(file_parts[0], icon_image);
                }

            }

            return file_parts[0];
        }

        @Override
        protected void onPostExecute(String cache_code){

            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("data", cache_code);
            msg.setData(bundle);
            handler.sendMessage(msg);

        }

    }

}
