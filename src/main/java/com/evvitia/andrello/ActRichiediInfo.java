/*
 * Lets the user send an information request to one company location, choosing phone or email as
 * the preferred contact channel. onCreate prefills name, email and phone from the stored profile,
 * reads the contacts and company data from local storage and picks the location given by the
 * id_sede extra. When a company logo is configured, it also sets the header title and subtitle and
 * starts a background logo load. invia_richiesta_info checks connectivity and the form, then posts
 * the request and closes the screen once the server answers. The logo path runs AsyncFix on a
 * worker thread and then the static handler, which reads the static context, disc_cache and
 * img_logo that onCreate must assign first.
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
import android.widget.RadioButton;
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
import info.hoang8f.android.segmented.SegmentedGroup;

public class ActRichiediInfo extends AppCompatActivity {

	static Helper helper = new Helper();
	int id_sede;
	/**
	 * Contact entry for the chosen location, a JSON array read by position; only its element 7 is
	 * used, sent as id_sede in the request.
	 */
	JsonArray sede;

	/**
	 * Static so the static handler can reach it; onCreate rebinds it to the current layout before
	 * any logo load starts.
	 */
	static ImageView img_logo;
	JsonObject local_data;
	JsonObject local_data_azienda;

	static Context context;

	/**
	 * Shared between AsyncFix, which fills it, and the handler, which reads the bitmap back under
	 * the same key.
	 */
	public static DiskLruImageCache disc_cache;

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
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 1024 * 1024 * 4 evaluates to 4,194,304; it is passed with the cache name, PNG format and
		// quality 70 to the cache constructor, and each onCreate makes a new cache object.
		disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.PNG, 70);

		setContentView(R.layout.activity_act_richiedi_info);
		setColoriPagina();

		TextView nome_info 		 = (TextView) findViewById(R.id.nome_info);
		TextView email_info 	 = (TextView) findViewById(R.id.email_info);
		TextView telefono_info 	 = (TextView) findViewById(R.id.telefono_info);

		//PROVA RECUPERO DATI
        JsonObject profile = helper.getProfile(this.getApplicationContext());

		// Unlike ActProfiloCoupon, these values are not trimmed, so stored surrounding spaces show
		// up in the fields.
		if (profile.get("nominativo") != null){
			nome_info.setText(profile.get("nominativo").getAsString());
		}

		if (profile.get("telefono") != null){
			telefono_info.setText(profile.get("telefono").getAsString());
		}

		if (profile.get("mail") != null){
			email_info.setText(profile.get("mail").getAsString());
		}

		// Must be set, like img_logo just below, before setLogoTitoloSottotitolo runs, since
		// AsyncFix checks connectivity with this context and the handler loads resources through
		// it.
		context = getApplicationContext();

		img_logo = (ImageView) findViewById(R.id.img_logo);
		local_data 			= helper.getDataByIdentifier("btn_contatti",getApplicationContext());
		local_data_azienda 	= helper.getDataByIdentifier("btn_azienda",getApplicationContext());

		// local_data must hold btn_text and DET_CONTATTI, and local_data_azienda must hold
		// DET_LOGO; the header and logo are set only when DET_LOGO is non-empty.
		setTitle(local_data.get("btn_text").getAsString());

		if (!local_data_azienda.get("DET_LOGO").getAsString().equals("")){
        	setLogoTitoloSottotitolo();
		}

		Bundle b = getIntent().getExtras();
		// id_sede is used as a position in the DET_CONTATTI array, so it must be a valid index; a
		// missing extra reads as 0, the first location.
		id_sede = b.getInt("id_sede");

		// Estraggo la sede con il nuovo id
		sede = local_data.get("DET_CONTATTI").getAsJsonArray().get(id_sede).getAsJsonArray();

	}

	@SuppressLint("NewApi")
	private void setColoriPagina() {

        RelativeLayout tbar_richiedi_info           = (RelativeLayout) findViewById(R.id.tbar_richiedi_info);
		SegmentedGroup segmented2                   = (SegmentedGroup) findViewById(R.id.segmented2);
		Button invia_richiesta                      = (Button) findViewById(R.id.invia_richiesta);

        // All three views take palette entry 2 from the application object.
        tbar_richiedi_info.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
		segmented2.setTintColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));

		invia_richiesta.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
	}

	/**
	 * Checks run in order, and the first failure shows one alert: no network (returns at once), an
	 * empty trimmed name, an empty field for the chosen channel, then a non-empty email that fails
	 * validation. The channel checks compare untrimmed text, so a phone of a single space passes.
	 * For example, phone chosen with an empty phone shows compilare_telefono, while phone chosen
	 * with a filled phone and an empty email skips the email check and sends.
	 */
	public void invia_richiesta_info	(View v){

		// Created up front but shown only just before the POST, and dismissed in both callbacks.
		final ProgressDialog loading  	= Helper.loading(ActRichiediInfo.this,getResources().getString(R.string.caricamento), getResources().getString(R.string.invio_richiesta));

		TextView nome = (TextView) findViewById(R.id.nome_info);
		TextView mail = (TextView) findViewById(R.id.email_info);
		TextView  telefono = (TextView) findViewById(R.id.telefono_info);
		TextView  testo = (TextView) findViewById(R.id.testo_info);
		RadioButton radio_telefono 		 = (RadioButton) findViewById(R.id.radio_telefono);
		RadioButton radio_mail      	 = (RadioButton) findViewById(R.id.radio_mail);

		final String nome_msg =  nome.getText().toString();
		final String mail_msg =   mail.getText().toString();
		final String telefono_msg = telefono.getText().toString();
		final String testo_msg = testo.getText().toString();
		// 0 means email is preferred; only a checked phone radio switches it to 1, and this value
		// is sent as contatto_preferito.
		int preferenza = 0;

		if (radio_telefono.isChecked()){
			preferenza = 1; // Telefonico
		}

		if(!Helper.isOnline(getApplicationContext())){

			AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
			builder.setTitle(getResources().getString(R.string.avviso));
			builder.setIcon(R.drawable.warning);

			builder.setMessage(getResources().getString(R.string.nessuna_connessione)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}


		if (nome_msg.trim().equals("")){

			AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
			builder.setTitle(getResources().getString(R.string.avviso));
			builder.setMessage(getResources().getString(R.string.compilare_campi)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();


		} else if(preferenza == 0 && mail_msg.equals("")){

			AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
			builder.setTitle(getResources().getString(R.string.avviso));
			builder.setMessage(getResources().getString(R.string.compilare_email)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} else if(preferenza == 1 && telefono_msg.equals("")){

			AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
			builder.setTitle(getResources().getString(R.string.avviso));
			builder.setMessage(getResources().getString(R.string.compilare_telefono)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} else if(!mail_msg.equals("") && !helper.isEmailValid(mail_msg.trim())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
			builder.setTitle(getResources().getString(R.string.avviso));
			builder.setMessage(getResources().getString(R.string.correttezza_mail)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		} else {

			RequestParams params = new RequestParams();
			params.put("nominativo",		nome_msg.trim());
			params.put("email",				mail_msg.trim());
			params.put("telefono",	   		telefono_msg.trim());
			params.put("contatto_preferito",String.valueOf(preferenza));
			// Unlike the other fields, the message text is sent without trimming.
			params.put("testo",				testo_msg);
			// Element 7 of the selected location entry is sent as id_sede, not the position used
			// to select the entry.
			params.put("id_sede",			sede.get(7).getAsString());
			// id_device comes from Helper.UUID and ID from the application object.
			params.put("id_device",			Helper.UUID(getApplicationContext()));
			params.put("ID",				"" + ((PersonalAutoBodyShop) getApplication()).getID());
			AsyncHttpClient client = new AsyncHttpClient();
			loading.show();
			// AsyncHttpClient takes milliseconds, so 60000 gives the request 60 seconds.
			client.setTimeout(60000);
			client.post(((PersonalAutoBodyShop) getApplication()).getRemoteUrl()+ "send.richiesta.info.php", params,
					new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(String response) {
							// Any successful HTTP response counts as sent; the body is not
							// examined, and confirming the alert finishes the activity.
							loading.dismiss();
							//Genero l'alert
							String allert=getResources().getString(R.string.richiesta_inviata);
							AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
							builder.setMessage(allert).setCancelable(false).setTitle(getResources().getString(R.string.avviso))
									.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
											ActRichiediInfo.this.finish();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}

						@Override
						public void onFailure(Throwable error) {
							loading.dismiss();
							Log.i("eee","message error: "+error.getMessage());
							AlertDialog.Builder builder = new AlertDialog.Builder(ActRichiediInfo.this);
							builder.setTitle(getResources().getString(R.string.avviso));
							builder.setMessage(getResources().getString(R.string.errore_richiesta)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id)
										{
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


    /**
     * Fills the header from the first element of helper.getLocalData, taking DET_NOME as title and
     * DET_TITOLO as subtitle; an empty array leaves the header unchanged and starts no logo load.
     * It reloads local_data_azienda, which AsyncFix later reads on its worker thread.
     */
    private void setLogoTitoloSottotitolo(){

        /* COLONNA 0 ******************
         *    -> DET_NOME
         * ***********************************  */

		local_data_azienda = helper.getDataByIdentifier("btn_azienda",getApplicationContext());

        TextView titolo = (TextView) findViewById(R.id.titolo);
        TextView sottotitolo = (TextView) findViewById(R.id.sottotitolo);

        JsonArray local_data_azienda_def = helper.getLocalData(this.getApplicationContext());

        if (local_data_azienda_def.size() == 0){
            return;
        } else {
            titolo.setText(local_data_azienda_def.get(0).getAsJsonObject().get("DET_NOME").getAsString());
            sottotitolo.setText(local_data_azienda_def.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());
            // Passes the static handler so the cache key returned by the task reaches
            // handleMessage on the handler's thread.
            new AsyncFix(ActRichiediInfo.this,handler).execute();
        }

    }

    // Downloads the company logo into the disk cache if missing, then hands its key to the handler
    private class AsyncFix extends AsyncTask<String, Void, String> {

        private Handler handler;

        public AsyncFix(Activity activity, Handler handler) {
            this.handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs off the main thread and reads the activity's local_data_azienda field, so that
            // field must be set before execute.
            String immagine_azienda     = local_data_azienda.get("DET_LOGO").getAsString();
            String url_logo 			= ((PersonalAutoBodyShop) getApplication()).getRemoteUrlLogo() + local_data_azienda.get("DET_LOGO").getAsString();

            // The cache key is the file name up to its first dot: for example logo.png gives logo,
            // and a name with no dot is used whole.
            String name = immagine_azienda.split("\\.")[0];

            // Downloads only when online and the key is absent, so a cached logo is reused without
            // network; the key is returned either way.
            if(Helper.isOnline(context) && !disc_cache.containsKey(name)){

                Bitmap bmp = ImageDownloader.getBitmapFromURL(url_logo);
                disc_cache.put(name, bmp);

            }

            return name;

        }

        @Override
        protected void onPostExecute(String name) {

            // onPostExecute runs on the main thread; the key travels in the message bundle under
            // data.
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("data", name);
            msg.setData(b);
            handler.sendMessage(msg);

        }

        @Override
        protected void onPreExecute() {

        }

    }


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that initializes this
     * class, and handleMessage runs there.
     */
    private static final Handler handler = new Handler()
    {
        @Override
        public void handleMessage( Message msg)
        {
            String logo = msg.getData().getString("data");
            // Reads the bitmap back from disc_cache by key and wraps it with the static context's
            // resources before setting it on img_logo.
            BitmapDrawable draw = new BitmapDrawable(context.getResources(), disc_cache.getBitmap(logo));
            img_logo.setImageDrawable( draw);
        }
    };

}
