/*
 * An Android screen that lists the user's cars, which are kept as one JSON array string under
 * "array_auto" in the default SharedPreferences. Each resume rebuilds the layout, colours it and,
 * when the company record names a logo, loads that logo through AsyncFix, which caches the bitmap
 * and hands its key to the static handler. When online, it also posts the whole garage, reshaped
 * into positional arrays, to update.garage.php. It then draws one row per car with the preferred
 * car first; a tap edits the car and a long press deletes it. sendCodeReg fetches cars for a
 * registration code and appends them to the same stored array before rebuilding.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.DiskLruImageCache;
import utils.Helper;
import utils.ImageDownloader;

public class ActMyGarage extends AppCompatActivity {

	/**
	 * Reports this activity to the analytics tracker; onStop makes the matching stop call.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}
	
	/**
	 * Company record read through helper under "btn_azienda"; its DET_LOGO value decides whether
	 * logo and titles load, and AsyncFix reads it again on its background thread.
	 */
	JsonObject local_data_azienda;
	/**
	 * Static so the static handler can reach it; resumeMyGarage reassigns it on every pass, so the
	 * handler always targets the current layout's view.
	 */
	static ImageView img_logo;
	static Context context;
	private static Helper helper = new Helper();
	LinearLayout view_my_garage;
	
	/**
	 * Created in a static initializer, so it binds to the looper of the thread that loads the
	 * class. It receives the cache key from AsyncFix.onPostExecute, reads that bitmap from
	 * disc_cache and shows it as the logo. It relies on context, disc_cache and img_logo having
	 * been set by resumeMyGarage first.
	 */
	private static final Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			
			String key_image = msg.getData().getString("data");
			
			BitmapDrawable bitmap_drawable  =
	                new BitmapDrawable(context.getResources(),
	                        disc_cache.getBitmap(key_image));
			
			img_logo.setImageDrawable(bitmap_drawable);
			
		}
		
	};
	
	/**
	 * Stored index of the long-pressed car, kept in a field because the delete dialog's callback
	 * runs after onLongClick returns.
	 */
	int id_auto;
	
	/**
	 * Static so the static handler and AsyncFix share the one cache that resumeMyGarage recreates
	 * on each pass.
	 */
	public static  DiskLruImageCache disc_cache;
	
	String scadenza_to_modify;
	
	/**
	 * Parts of a row tag such as "auto_2" split on the underscore; element 1 holds the stored
	 * index.
	 */
	String[] tag_splitted;
	
	/**
	 * resumeMyGarage calls super.onResume itself, so this override relies on it for the required
	 * superclass call.
	 */
	public void onResume(){
	
		try {
			
			resumeMyGarage();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	ActMyGarage mContext;
	
	/**
	 * Parsed "array_auto" content, in stored order; each object holds targa, marca (a 1-based
	 * index into marche_array), modello, km_attuali, auto_preferita and scadenze.
	 */
	JSONArray auto_my_garage;
	
	String[] array_marche;

	/**
	 * Runs from onResume, after a deletion and after a successful code lookup. Each run rebuilds
	 * the screen: it sets the content view, applies colours, loads the logo and titles, reads the
	 * stored cars, syncs them when online, and inflates one row per car in display order.
	 */
	public void resumeMyGarage() throws JSONException{
		
		mContext  = this;
		
		context = getApplicationContext();
		
		super.onResume();
		
		// The cache limit is 1024 * 1024 * 4 = 4194304 bytes; bitmaps are stored as PNG with
		// quality 70.
		disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache",
                1024 * 1024 * 4, Bitmap.CompressFormat.PNG, 70);
		
		// Setting the layout again gives a fresh, empty view_my_garage, so rows from an earlier
		// pass are not kept alongside the new ones.
		setContentView(R.layout.activity_act_my_garage);
		
		setColoriPagina();
		
		img_logo = (ImageView) findViewById(R.id.img_logo);
		view_my_garage = (LinearLayout) findViewById(R.id.view_my_garage);
		
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		this.setTitle("My Garage");
		
		// Logo, title and subtitle are loaded only when the company record names a logo file.
		if (!local_data_azienda.get("DET_LOGO").getAsString().equals(""))
			setLogoTitoloSottotitolo();
		
		
		array_marche = getResources().getStringArray( R.array.marche_array );
		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
	    String array_auto = sharedPref.getString("array_auto", "");
	    
	    // Both the server sync and the drawing of rows sit inside this check.
	    if (array_auto!=null && array_auto!=""){
	    
	    try {
			auto_my_garage = new JSONArray(array_auto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    
	    // Only the upload needs a connection; the rows below are drawn whether or not the device
	    // is online.
	    if(Helper.isOnline(context)){
	    	
	    	JSONArray auto_garage = new JSONArray();
			 
			  for(int i = 0; i < auto_my_garage.length(); i++){
				  
				  JSONObject auto = auto_my_garage.getJSONObject(i);
				  
				  // Positional record of 16 slots: 0 plate, 3 brand name, 4 model, 11 current km,
				  // 15 deadlines; every other slot is an empty string.
				  JSONArray array_auto_data = new JSONArray();
					
					array_auto_data.put(0, auto.getString("targa")); //targa
					array_auto_data.put(1, "");
					array_auto_data.put(2, "");
					// marca is 1-based, so a stored marca of 1 maps to marche_array[0].
					array_auto_data.put(3, this.getApplicationContext().getResources().getStringArray( R.array.marche_array)[auto.getInt("marca")-1]);
					array_auto_data.put(4, auto.getString("modello"));
					array_auto_data.put(5, "");
					array_auto_data.put(6, "");
					array_auto_data.put(7, "");
					array_auto_data.put(8, "");
					array_auto_data.put(9, "");
					array_auto_data.put(10, "");
					array_auto_data.put(11, auto.getString("km_attuali")); //km attuali 11
					array_auto_data.put(12, "");
					array_auto_data.put(13, "");
					array_auto_data.put(14, "");
					
					JSONObject scadenze_auto = auto.getJSONObject("scadenze");
					
					JSONArray scadenze_to_send = new JSONArray();
					
					
					JSONArray scadenza_garanzia = new JSONArray();
					if(!scadenze_auto.getJSONObject("garanzia").getString("data").equals("")){
						// A stored YYYY-MM-DD value splits into three parts on the hyphens and is
						// rebuilt as DD/MM/YYYY; an empty date is sent as an empty string.
						String[] ymd = scadenze_auto.getJSONObject("garanzia").getString("data").split("-"); //converto in italiano
						String ita = ymd[2] + "/" + ymd[1] + "/" + ymd[0];
						scadenza_garanzia.put(0, ita);
					}else{
						scadenza_garanzia.put(0, "");
					}
					
					JSONArray scadenza_revisione = new JSONArray();
					if(!scadenze_auto.getJSONObject("revisione").getString("data").equals("")){
						String[] ymd = scadenze_auto.getJSONObject("revisione").getString("data").split("-"); //converto in italiano
						String ita = ymd[2] + "/" + ymd[1] + "/" + ymd[0];
						
						scadenza_revisione.put(0, ita);
					}else{
						scadenza_revisione.put(0, "");
					}
					
					JSONArray scadenza_tassa = new JSONArray();
					if(!scadenze_auto.getJSONObject("tassa_circolazione").getString("data").equals("")){
						String[] ymd = scadenze_auto.getJSONObject("tassa_circolazione").getString("data").split("-"); //converto in italiano
						String ita = ymd[2] + "/" + ymd[1] + "/" + ymd[0];
						
						scadenza_tassa.put(0, ita);
					}else{
						scadenza_tassa.put(0, "");
					}
					
					JSONArray scadenza_gomme = new JSONArray();
					if(!scadenze_auto.getJSONObject("cambio_gomme").getString("data").equals("")){
						String[] ymd = scadenze_auto.getJSONObject("cambio_gomme").getString("data").split("-"); //converto in italiano
						String ita = ymd[2] + "/" + ymd[1] + "/" + ymd[0];
						
						scadenza_gomme.put(0, ita);
					}else{
						scadenza_gomme.put(0, "");
					}
					
					JSONArray scadenza_manutenzione = new JSONArray();
					if(!scadenze_auto.getJSONObject("manutenzione").getString("data").equals("")){
						String[] ymd = scadenze_auto.getJSONObject("manutenzione").getString("data").split("-"); //converto in italiano
						String ita = ymd[2] + "/" + ymd[1] + "/" + ymd[0];
						
						scadenza_manutenzione.put(0, ita);
					}else{
						scadenza_manutenzione.put(0, "");
					}
					
					JSONArray scadenza_assicurazione = new JSONArray();
					if(!scadenze_auto.getJSONObject("assicurazione").getString("data").equals("")){
						String[] ymd = scadenze_auto.getJSONObject("assicurazione").getString("data").split("-"); //converto in italiano
						String ita = ymd[2] + "/" + ymd[1] + "/" + ymd[0];
						
						scadenza_assicurazione.put(0, ita);
					}else{
						scadenza_assicurazione.put(0, "");
					}
					
					
					// The six deadlines always go in this fixed order, each wrapped in a
					// one-element array.
					scadenze_to_send.put(0, scadenza_garanzia);
					scadenze_to_send.put(1, scadenza_revisione);
					scadenze_to_send.put(2, scadenza_tassa);
					scadenze_to_send.put(3, scadenza_gomme);
					scadenze_to_send.put(4, scadenza_manutenzione);
					scadenze_to_send.put(5, scadenza_assicurazione);
					
					array_auto_data.put(15, scadenze_to_send); //scadenze
					
					auto_garage.put(array_auto_data);
				  
			  }
			  
			  JsonObject local_data_profile = helper.getProfile(this);
			  
			  RequestParams param = new RequestParams();
			  
			  param.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
			  param.put("auto_garage", auto_garage.toString());
			  param.put("id_device", Helper.UUID(getApplicationContext()));
			  
			  // When the saved profile has no id_contatto, "0" is sent as the profile id.
			  if(local_data_profile.get("id_contatto")!=null)
				  param.put("id_profilo", local_data_profile.get("id_contatto").getAsString());
			  else
				  param.put("id_profilo", "0");
			  
			  AsyncHttpClient client = new AsyncHttpClient();
			  // The response is only logged and a failure is ignored, so drawing the list never
			  // waits on the sync.
			  client.post(((PersonalAutoBodyShop) getApplication()).getRemoteUrl()+"update.garage.php", param, new AsyncHttpResponseHandler(){
				  
				  public void onSuccess(String result){
					  Log.i("pkpkpkpk","pkpkpkpkpkpk "+result);
				  }
				  
				  public void onFailure(Throwable throwable){
					  
				  }

			  
			  });
	    }
	    
	    //ordine array_auto
	    
	    JSONArray array_auto_ord = new JSONArray();
	    // Display order puts the car flagged auto_preferita == 1 first; index_preferita keeps its
	    // stored index, or -1 when no car is flagged.
	    int index_preferita = -1;
	    
	    for(int i=0; i<auto_my_garage.length(); i++){
	    	
	    	JSONObject auto;
			
			auto = auto_my_garage.getJSONObject(i);
			
			if(auto.getInt("auto_preferita")==1){
				array_auto_ord.put(auto);
				index_preferita = i;
			}
			
	    }
	    
	    // Second pass appends the other cars in stored order; for example, stored [A,B,C] with B
	    // preferred gives [B,A,C].
	    for(int i=0; i<auto_my_garage.length(); i++){
	    	if(i!=index_preferita)
	    		array_auto_ord.put(auto_my_garage.get(i));
	    }
	    	
	  
	    // Walks the ordered list backwards and inserts each row at position 0. With [B,A,C], C
	    // goes in first, then A above it, then B on top, so the screen shows B, A, C. This loop
	    // uses the field i as its counter.
	    for(i=array_auto_ord.length()-1; i>=0; i--){
	    	
	    	JSONObject auto = null;
	    	
			try {
				auto = array_auto_ord.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    	
	    	

	    	String targa = null;
	    	String modello = null;
	    	String marca = null;
	    	String km = null;
			try {
				targa = auto.getString("targa");
				marca = this.getApplicationContext().getResources().getStringArray( R.array.marche_array)[auto.getInt("marca")-1];
				modello = auto.getString("modello");
				km = auto.getString("km_attuali");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	
	    	int[] array_marche_id_tag = getResources().getIntArray( R.array.marche_id );
			
			Log.i("status", "array_auto "+auto_my_garage);
	    	
	    	
			View view = getLayoutInflater().inflate(R.layout.item_auto_my_garage, null);
			
		    
		    // Inserting at index 0 puts each new row above the rows added earlier in this loop.
		    view_my_garage.addView(view, 0);
	    	
	    	// These lookups rely on the row just added at index 0 being found before the older
	    	// rows that share the same ids.
	    	LinearLayout item_auto = (LinearLayout) findViewById(R.id.linear_auto); 
	    	
	    	// The tag maps a display position back to the car's index in the stored array. With
	    	// stored [A,B,C] and B preferred (index 1), display 0 gets auto_1, display 1 (A) gets
	    	// 1-1 = auto_0, and display 2 (C) gets auto_2.
	    	item_auto.setTag("auto_"+index_preferita);
	    	
	    	//è stata scelta
	    	
	    	if(index_preferita!=-1){
	    		
	    		if(i>index_preferita)
	    			
	    			item_auto.setTag("auto_"+i);
	    		
	    		else
	    			
	    			item_auto.setTag("auto_"+(i-1));
	    		
	    		if (i==0)
	    			item_auto.setTag("auto_"+index_preferita);
	    		
	    	}else{ //non stata scelta
	    		// Without a preferred car, display order equals stored order, so the position is
	    		// the index.
	    		item_auto.setTag("auto_"+i);
	    	}
	    	
	    	item_auto.setOnClickListener(new View.OnClickListener() {
    			
	            public void onClick(View v) {
	            	
	    			// The editor screen receives the stored index as id_auto;
	    			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
	    			// application context, not from an Activity.
	    			Intent intent = new Intent(v.getContext(), ActAggiungiAuto.class);
	    			
	    			Bundle bundle = new Bundle();
	    			
	    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			
	    			bundle.putInt("id_auto", Integer.valueOf(v.getTag().toString().split("_")[1]));
	    			
	    			intent.putExtras(bundle);
	    			
	    			getApplicationContext().startActivity(intent);
	    			
	    		}
	    	});
	    	
	    	item_auto.setOnLongClickListener(new View.OnLongClickListener() {
	    	     
	    	    public boolean onLongClick(final View v) {
	    	    	
	    	    	tag_splitted = v.getTag().toString().split("_");
	    	    	
	    	    	// The tag's number is the stored index, the same value that remove uses below.
	    	    	id_auto = Integer.valueOf(tag_splitted[1]);
	    	    	
	    	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
	    			
	    	    	alertDialogBuilder.setTitle(getResources().getString(R.string.eliminazione_auto)); 
	    	    	
	    			alertDialogBuilder
	    				.setMessage(getResources().getString(R.string.eliminare_auto))
	    				.setCancelable(false)
	    				.setPositiveButton(getResources().getString(R.string.si),new DialogInterface.OnClickListener() {
	    				    @SuppressLint("NewApi")
							public void onClick(DialogInterface dialog,int id) {
	    				    	
	    				    	// Removes the car by stored index, saves the shortened array, then
	    				    	// rebuilds the whole screen from what was saved.
	    				    	auto_my_garage = remove(id_auto, auto_my_garage);
	    				    	
	    				    	String array_auto = auto_my_garage.toString();
	    				    	
	    				    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    				    	SharedPreferences.Editor editor = sharedPref.edit();
	    				    	editor.putString("array_auto", array_auto);
	    				    	// commit writes synchronously, so the rebuild reads the array
	    				    	// without the removed car.
	    				    	editor.commit();
	    				    	
	    				    	try {
									
									resumeMyGarage();
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
	    				    	
	    				    }
	    				  })
	    				.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog,int id) {
	    					dialog.cancel();
	    				    }
	    				});

	    			AlertDialog alertDialog = alertDialogBuilder.create();
	    			
	    			alertDialog.show();

	    	 
	    	        // Returning true consumes the long press, so the ordinary click listener does
	    	        // not also fire.
	    	        return true;
	    	    }
	    	});
	    	
	    	TextView nome_auto = (TextView) findViewById(R.id.nome_auto);
	    	TextView targa_km_auto = (TextView) findViewById(R.id.targa_km_auto);
	    	
	    	// The brand name is looked up again from marche_array with the same 1-based offset as
	    	// above.
	    	nome_auto.setText(this.getApplicationContext().getResources().getStringArray( R.array.marche_array)[auto.getInt("marca") - 1]+ " "+ modello);
	    	targa_km_auto.setText("Targa: "+targa +" Km: "+km);

		}
	    } 
}
	
	/**
	 * Applies application colour 2 to the toolbar and both buttons; Color.parseColor throws
	 * IllegalArgumentException if that value is not a colour string it accepts.
	 */
	@SuppressLint("NewApi")
	private void setColoriPagina(){
		
		/*************COLORI**************/
		
		((RelativeLayout) this.findViewById(R.id.tbar_my_garage)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
		
		((Button) this.findViewById(R.id.btn_aggiungi_auto)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
		((Button) this.findViewById(R.id.btn_send_code)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
		
	}
	
	
	
	/**
	 * Opens the car editor without an id_auto extra, unlike a row tap, which passes one.
	 */
	public void aggiungiAuto(View view){
		
		Intent intent = new Intent(view.getContext(), ActAggiungiAuto.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		getApplicationContext().startActivity(intent);
		
	}
	
	/**
	 * Sets the title and subtitle from the first local data entry, then starts the logo download.
	 * If local data is empty it returns early, and the logo task is not started.
	 */
	private void setLogoTitoloSottotitolo(){
		
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		TextView titolo = (TextView) findViewById(R.id.titolo);
		
		TextView sottotitolo = (TextView) findViewById(R.id.sottotitolo);
		
		JsonArray local_data = helper.getLocalData(getApplicationContext());
		
		if(local_data.size() == 0) return;
		
		titolo.setText(local_data.get(0).getAsJsonObject().get("DET_NOME").getAsString());
		
		sottotitolo.setText(local_data.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());
		
		new AsyncFix(this, handler).execute();
		
	}
	
	/**
	 * Rebuilds the array without the object at idx; for example, [A,B,C] with idx 1 gives [A,C].
	 * The index counts only entries that asList keeps, and an index out of range throws
	 * IndexOutOfBoundsException from List.remove.
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
	    final List<JSONObject> objs = asList(from);
	    objs.remove(idx);

	    final JSONArray ja = new JSONArray();
	    for (final JSONObject obj : objs) {
	        ja.put(obj);
	    }

	    return ja;
	}

	/**
	 * optJSONObject returns null for an entry that is not an object, so such entries are dropped
	 * and later indexes shift down.
	 */
	public static List<JSONObject> asList(final JSONArray ja) {
	    final int len = ja.length();
	    final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
	    for (int i = 0; i < len; i++) {
	        final JSONObject obj = ja.optJSONObject(i);
	        if (obj != null) {
	            result.add(obj);
	        }
	    }
	    return result;
	}
	
	/**
	 * Background logo loader; its result is the cache key, which the handler uses to read the
	 * bitmap back.
	 */
	private class AsyncFix extends AsyncTask<String, Void, String> {

		private Handler handler;

		public AsyncFix(Activity activity,
				Handler handler) {

			this.handler = handler;

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

				// The cache key is the logo file name up to its first dot, so "logo.png" gives
				// "logo"; a name without a dot is used whole.
				String image_name = local_data_azienda.get("DET_LOGO").getAsString();
				
				String image_url = ((PersonalAutoBodyShop) getApplication()).getRemoteUrlLogo()+ local_data_azienda.get("DET_LOGO").getAsString();
				
				String[] image_name_split = image_name.split("\\.");

					// Downloads only when online and the key is not yet cached; the key is
					// returned either way, so the handler reads whatever the cache already holds.
					if (Helper.isOnline(context)) {

						if (!disc_cache.containsKey(image_name_split[0])) {

							Bitmap bmp = ImageDownloader.getBitmapFromURL(image_url);
							disc_cache.put(image_name_split[0], bmp);

						}

					}

			return image_name_split[0];

		}

		/**
		 * Runs on the UI thread and passes the key to the handler in a Bundle under "data", the
		 * name handleMessage reads.
		 */
		@Override
		protected void onPostExecute(String data) {

			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putString("data", data);
			msg.setData(bundle);
			handler.sendMessage(msg);

		}

	}

	/**
	 * Loop counter for the row-drawing loop in resumeMyGarage.
	 */
	int i = 0;
	
	/**
	 * Sends the trimmed registration code with the app ID to get.user.data.php. The response has
	 * three outcomes: an "error" key shows the nessun_dato alert; an empty data array shows the
	 * same alert; otherwise every record saves a profile, appends one car to "array_auto", and the
	 * screen is rebuilt.
	 */
	public void sendCodeReg(View v){
		
		// The progress dialog is dismissed on every outcome, in onSuccess and in onFailure.
		final ProgressDialog dialog = Helper.loading(ActMyGarage.this, getResources().getString(R.string.caricamento), getResources().getString(R.string.invio_codice));
		
		EditText code = (EditText) findViewById(R.id.edt_codice_registrazione);
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams param = new RequestParams();
		
		param.put("ID", Integer.toString(((PersonalAutoBodyShop) getApplication()).getID()));
		param.put("code", code.getText().toString().trim());
		
		
		dialog.show();
		
		Log.i("alalalalaal", "alalalalaal "+((PersonalAutoBodyShop) this.getApplication()).getRemoteUrl()+"get.user.data.php?ID="+String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
		
		// The request timeout comes from the application object.
		client.setTimeout(((PersonalAutoBodyShop) this.getApplication()).getTimeoutInMillisec());
		client.get(getApplicationContext(), ((PersonalAutoBodyShop) getApplication()).getRemoteUrl()+"get.user.data.php", param, new AsyncHttpResponseHandler() {
			
			@Override
		    public void onSuccess(String response) {
				
				dialog.dismiss();
				
				JsonObject json_response = new JsonParser().parse(response).getAsJsonObject();
				JsonArray data_array = json_response.getAsJsonArray("data");
				
			    if (!(json_response.has("error"))){
			    	
			    if(data_array.size()!=0){
					
					// saveProfile runs once for each returned record, with that record's contact
					// fields.
					for (JsonElement obj : data_array ) {
						
						String nominativo = obj.getAsJsonObject().get("GRP_NOMINATIVO").getAsString();
						String mail = obj.getAsJsonObject().get("GRP_MAIL").getAsString();
						String telefono = obj.getAsJsonObject().get("GRP_CELLULARE").getAsString();
						String id_contatto = obj.getAsJsonObject().get("IDCONTATTO").getAsString();
						
						JsonObject json_to_return = new JsonObject();
						json_to_return.addProperty("nominativo", nominativo);
						json_to_return.addProperty("telefono", telefono);
						json_to_return.addProperty("mail", mail);
						json_to_return.addProperty("id_contatto", id_contatto);
						
						helper.saveProfile(json_to_return, getApplicationContext());
						
						String targa = obj.getAsJsonObject().get("GRP_TARGA").getAsString();
						String marca = obj.getAsJsonObject().get("GRP_MARCA").getAsString();
						String modello = obj.getAsJsonObject().get("GRP_MODELLO").getAsString();
						String versione = obj.getAsJsonObject().get("GRP_VERSIONE").getAsString();
						int mese_imm = obj.getAsJsonObject().get("GRP_MESE_IMMATRICOLAZIONE").getAsInt();
						int anno_imm = obj.getAsJsonObject().get("GRP_ANNO_IMMATRICOLAZIONE").getAsInt();
						
						String[] array_marche = getResources().getStringArray(R.array.marche_array);
						
						// Matches the brand name to marche_array case-insensitively; if no entry
						// matches, pos_name stays 0, and if several match, the last one counts.
						// marche_id at that same position gives the stored brand id.
						int pos_name = 0;						
						
						for(int j = 0; j < array_marche.length; j++){
							
								if(marca.toLowerCase().equals(array_marche[j].toLowerCase())){
								 
								 pos_name = j;
								 
							}
							
						}
						
						int[] array_marche_id_tag = getResources().getIntArray( R.array.marche_id );
						
						int id_marca = array_marche_id_tag[pos_name];
						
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
			                       auto.put("misura_estive", "");
			                       auto.put("anno_immatricolazione", anno_imm);
			                       auto.put("mese_immatricolazione", mese_imm);
			                       auto.put("km_attuali", "");
			                       auto.put("km_medio_annuo", "");
			                       auto.put("codice_radio", "");
			                       auto.put("numero_polizza", "");
			                       auto.put("key_image", "");
		    				
			                       JSONObject scadenze = new JSONObject();
			                       
			                       // Stored cars are read again for each record; because every
			                       // iteration commits, each read already includes the cars
			                       // appended earlier in this loop.
			                       String array_auto = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("array_auto", "");
			                       
			                       JSONArray array = new JSONArray();
			                       
			                       if(array_auto!="")
		    					    	array = new JSONArray(array_auto);
			                       
			                     		// Cars added from a code are never marked preferred, and
			                     		// all six deadlines start with an empty date and every
			                     		// flag set to 0.
			                     		auto.put("auto_preferita", 0);
			                     		
									       JSONObject json_garanzia = new JSONObject();
									       json_garanzia.put("data", "");
									       json_garanzia.put("attiva", 0);
									       json_garanzia.put("notifica", 0);
									       json_garanzia.put("tempo", 0);
									       
							       scadenze.put("garanzia", json_garanzia);
							       
							       JSONObject json_revisione = new JSONObject();
									       json_revisione.put("data", "");
									       json_revisione.put("attiva", 0);
									       json_revisione.put("notifica", 0);
									       json_revisione.put("tempo", 0);
									       
							       scadenze.put("revisione", json_revisione);
							       
							       JSONObject json_tassa = new JSONObject();
							       json_tassa.put("data", "");
							       json_tassa.put("attiva", 0);
							       json_tassa.put("notifica", 0);
							       json_tassa.put("tempo", 0);
									       
							       scadenze.put("tassa_circolazione", json_tassa);
							       
							       JSONObject json_gomme = new JSONObject();
							       json_gomme.put("data", "");
							       json_gomme.put("attiva", 0);
							       json_gomme.put("notifica", 0);
							       json_gomme.put("tempo", 0);
							       
							       scadenze.put("cambio_gomme", json_gomme);
							       
							       JSONObject json_manutenzione = new JSONObject();
								       json_manutenzione.put("data", "");
								       json_manutenzione.put("attiva", 0);
								       json_manutenzione.put("notifica", 0);
								       json_manutenzione.put("tempo", 0);
								       
							       scadenze.put("manutenzione", json_manutenzione);
							       
								       JSONObject json_assicurazione = new JSONObject();
								       json_assicurazione.put("data", "");
								       json_assicurazione.put("attiva", 0);
								       json_assicurazione.put("notifica", 0);
								       json_assicurazione.put("tempo", 0);
			    				
							       scadenze.put("assicurazione", json_assicurazione);		       
			    				
						       auto.put("scadenze", scadenze);
						       
						       array.put(auto);
					               
					               String auto_new = array.toString();
					              
					               
					               SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					    	    	SharedPreferences.Editor editor = sharedPref.edit();
					    	    	editor.putString("array_auto", auto_new);
					    	    	editor.commit();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
										
					}
					
					try {
						
						// The screen is rebuilt once, after all records are saved, so the new rows
						// appear before the success alert is shown.
						resumeMyGarage();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					new AlertDialog.Builder(ActMyGarage.this).setMessage(getResources().getString(R.string.registrazione_successo)).setCancelable(false).setTitle(getResources().getString(R.string.avviso))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}}).create().show();
					  
				} else{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(getResources().getString(R.string.impossibile_procedere));
			    	
			    	builder.setIcon(R.drawable.warning);
					
					 builder.setMessage(getResources().getString(R.string.nessun_dato))
					.setCancelable(false)
					
			    	.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								
							}
						});

					AlertDialog alert = builder.create();
			
			alert.show();
			
			// The error alert is shown first and then the progress dialog is closed.
			dialog.dismiss();
					
				}	    
			    } else{
			    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(getResources().getString(R.string.impossibile_procedere));
			    	
			    	builder.setIcon(R.drawable.warning);
					
					 builder.setMessage(getResources().getString(R.string.nessun_dato))
					.setCancelable(false)
					
			    	.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								
							}
						});

					AlertDialog alert = builder.create();
			
			alert.show();
			
			dialog.dismiss();
			    	
			    }
				
			}
			
			// Network or HTTP failure: the error message is logged and a generic request-error
			// alert is shown.
			@Override
		    public void onFailure(Throwable error) {
			
				dialog.dismiss();
				
				Log.i("eee", "message error: "+error.getMessage());
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ActMyGarage.this);
				builder.setTitle(getResources().getString(R.string.avviso));
				
				builder.setMessage(getResources().getString(R.string.errore_richiesta))
					.setCancelable(false)
					
			    	.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								
							}
						});

					AlertDialog alert = builder.create();
			
			alert.show();
			}
			
		});
		
	
	}
}
