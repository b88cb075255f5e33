/*
 * Builds the emergency screen from the "btn_emergenze" data: entries of DET_EMERGENZE become
 * coloured call buttons laid out two per row, each asking for confirmation before placing the call
 * with ACTION_CALL. A left-column button also posts log records to update.emergenze.log.php, once
 * on tap with called=0 and again on confirming with called=1, sending the log id from the first
 * reply if it has arrived. When DET_NUMERI_UTILI is 1, a fixed block of number buttons is inflated
 * and wired to callNumeroUtile. The header logo is fetched by AsyncFix into the disk cache, and a
 * static handler shows the cached bitmap.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import utils.DiskLruImageCache;
import utils.Helper;
import utils.ImageDownloader;

/**
 * Entry layout in DET_EMERGENZE: index 0 is the number dialed and shown in the dialog, 1 the
 * button label, and 2 the id sent as id_emergenza.
 */
@SuppressLint("NewApi")
public class ActEmergenze extends AppCompatActivity {
	static Helper helper = new Helper();
	/**
	 * One Drawable shared by every button; its bounds are set on each left button and the right
	 * button reuses them.
	 */
	Drawable img_freccia_pulsante;	
	/**
	 * Reassigned on every onCreate; AsyncFix and the static handler use the instance created last.
	 */
	public static DiskLruImageCache disc_cache;
	int px_height_button;
	JsonObject local_data;
	JsonObject local_data_azienda;
	/**
	 * Shared by all buttons: width 0 with weight 1 in a row whose weight sum is 2, so each button
	 * takes half the row, and a lone last button still takes only half.
	 */
	LinearLayout.LayoutParams params_eme; 
	/**
	 * Static so the static handler, which has no activity reference, can reach them; both are set
	 * before AsyncFix can start.
	 */
	static Context context;
	static ImageView img_logo;
	/**
	 * Log id for the latest left-button tap: reset to "0" on tap and replaced by the server's
	 * reply when that arrives.
	 */
	String id_log;
	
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened before setLogoTitoloSottotitolo, because AsyncFix and the handler both use it.
		disc_cache = new DiskLruImageCache(getApplicationContext(),"PersonalCache" , 4 * 1024 * 1024, Bitmap.CompressFormat.PNG ,70);
	
		setContentView(R.layout.activity_act_emergenze);		
		
		setColoriPagina();		
	
		px_height_button = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,40, getResources().getDisplayMetrics());		
		// Built here, but its margins are set below, before any button is given these params.
		params_eme = new LinearLayout.LayoutParams(0, px_height_button, 1);
		
		context = this.getApplicationContext();
		img_logo = (ImageView) findViewById(R.id.img_logo);
		
		
		img_freccia_pulsante  = getApplicationContext().getResources().getDrawable(R.drawable.freccia_pulsante);
		
		params_eme.setMargins(10, 0, 10, 10);
		
		local_data = helper.getDataByIdentifier("btn_emergenze", getApplicationContext());	
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		setTitle(local_data.get("btn_text").getAsString());
		
		// An empty DET_LOGO leaves the header as the layout defines it and starts no download.
		if(!local_data_azienda.get("DET_LOGO").getAsString().equals("")) setLogoTitoloSottotitolo();
		
		final JsonArray data_emergenze = local_data.get("DET_EMERGENZE").getAsJsonArray();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.view_emergenze);
		
		
		// Steps by two: i fills the left slot and i+1 the right, so 5 entries give rows (0,1),
		// (2,3) and (4).
		for(int i = 0; i < data_emergenze.size(); i=i+2){
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setWeightSum(2);
			LinearLayout.LayoutParams params_ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params_ll.setMargins(10, 0, 10, 10);
			ll.setLayoutParams(params_ll);			
			
			final JsonArray emergenza_left = data_emergenze.get(i).getAsJsonArray();
			Button btn_left = new Button(this);	
			
			// Sets the bounds on the shared drawable each row; the right button relies on them
			// too.
			img_freccia_pulsante.setBounds(0, 0, px_height_button, px_height_button);
			btn_left.setCompoundDrawables(img_freccia_pulsante, null, null, null);
			btn_left.setGravity(Gravity.CENTER);	  			
			btn_left.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
			btn_left.setText(emergenza_left.get(1).getAsString());
			btn_left.setTextColor(Color.WHITE);
			btn_left.setTextSize(12);				
			btn_left.setLayoutParams(params_eme);	
			btn_left.setPadding(0, 0, 0, 0);
			
			btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Reset first so the first post of every tap sends "0" as the log id.
					id_log="0";
					RequestParams params = new RequestParams();
					params.put("ID", String.valueOf(((PersonalAutoBodyShop)getApplication()).getID()));
					params.put("id_device", Helper.UUID(getApplicationContext()));
					params.put("called", "0");
					params.put("id_emergenza", emergenza_left.get(2).getAsString());
					params.put("id_log_emergenza", id_log);
					
					AsyncHttpClient client = new AsyncHttpClient();
		            // The post does not block: the dialog below opens at once, and id_log holds
		            // the server's id only after onSuccess has run.
		            client.post(((PersonalAutoBodyShop)getApplication()).getRemoteUrl()+"update.emergenze.log.php",params ,new AsyncHttpResponseHandler() {
		           
		                @Override
		                public void onFailure(Throwable error){}
		                @Override
		                public void onSuccess(String response)
		                {
		                      JsonParser parser = new JsonParser();
		                      // The reply must be a JSON object whose "data" member holds the log
		                      // id as a string.
		                      JsonObject data_json = parser.parse(response).getAsJsonObject();
		                      id_log = data_json.get("data").getAsString();
		                }
		            });
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
					alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));
					// The chiamare_numero resource is formatted with the number, and
					// setCancelable(false) means the dialog closes only through its two buttons.
					alertDialogBuilder.setMessage(String.format(getResources().getString(R.string.chiamare_numero), emergenza_left.get(0).getAsString()))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.chiama),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
					    RequestParams params2 = new RequestParams();
						params2.put("ID", String.valueOf(((PersonalAutoBodyShop)getApplication()).getID()));
						params2.put("id_device", Helper.UUID(getApplicationContext()));
						// called=1 marks the confirmed call, linked to the first record through
						// id_log_emergenza.
						params2.put("called", "1");
						params2.put("id_emergenza", emergenza_left.get(2).getAsString());
						params2.put("id_log_emergenza", id_log);					
					
						AsyncHttpClient client = new AsyncHttpClient();
						client.post(((PersonalAutoBodyShop)getApplication()).getRemoteUrl()+"update.emergenze.log.php",params2 ,new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(Throwable error){}
							@Override
							public void onSuccess(String response)	{
								Log.i("pkpkpkpk","pkpkpkpkpkpk "+response);
							}
						});
	
						
						// ACTION_CALL places the call without the dialer, which needs the
						// CALL_PHONE permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+emergenza_left.get(0).getAsString()));			
						v.getContext().startActivity(callIntent);
					}
					})			
					.setNegativeButton(getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});								
			ll.addView(btn_left);				
			
			// Only added when the entry exists, so an odd count ends with a single left button.
			if(i+1 < data_emergenze.size()){
				
				final JsonArray emergenza_right = data_emergenze.get(i+1).getAsJsonArray();
				Button btn_right = new Button(this);	
				// Uses the bounds already set on the shared drawable for this row's left button.
				btn_right.setCompoundDrawables(img_freccia_pulsante, null, null, null);
				btn_right.setGravity(Gravity.CENTER);	  			
				btn_right.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				btn_right.setText(emergenza_right.get(1).getAsString());
				btn_right.setTextColor(Color.WHITE);
				btn_right.setTextSize(12);	
				btn_right.setLayoutParams(params_eme);	
				btn_right.setPadding(0, 0, 0, 0);
				
				// Shows the same confirmation dialog as the left button but sends no log requests.
				btn_right.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View v) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
						alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));						
						alertDialogBuilder.setMessage(String.format(getResources().getString(R.string.chiamare_numero), emergenza_right.get(0).getAsString()))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.chiama),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
										Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+emergenza_right.get(0).getAsString()));
										v.getContext().startActivity(callIntent);
							}})			
						.setNegativeButton(getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
							}
					});															
					ll.addView(btn_right);												
				}
			Log.i("numero right","right " + ll);
			layout.addView(ll);			
		}
		
		// Read as an int: only 1 adds the block, any other value leaves it out.
		if(local_data.get("DET_NUMERI_UTILI").getAsInt() == 1){
			View view_numeri_utili = getLayoutInflater().inflate(R.layout.item_numeri_utili, null); 
			layout.addView(view_numeri_utili);
			
			((Button) findViewById(R.id.call_112)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callNumeroUtile(view, "112");						
				}					
			});
			((Button) findViewById(R.id.call_115)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callNumeroUtile(view, "115");						
				}					
			});
			((Button) findViewById(R.id.call_113)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callNumeroUtile(view, "113");						
				}					
			});
			((Button) findViewById(R.id.call_118)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callNumeroUtile(view, "118");						
				}					
			});
			((Button) findViewById(R.id.call_116)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Numbers are passed with their dots and dashes as written; the tel: URI
					// receives them unchanged.
					callNumeroUtile(view, "803.116");						
				}					
			});
			((Button) findViewById(R.id.call_21)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callNumeroUtile(view, "840-04.21.21");						
				}					
			});
		}
	}
	

	@SuppressLint("NewApi")
	private void setColoriPagina(){
		String color = ((PersonalAutoBodyShop)this.getApplication()).getColors(2);

		RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.tbar_emergenze);
		toolbar.setBackgroundColor(Color.parseColor(color));
	}

	
	/**
	 * Appends "?" only to the dialog message; the tel: URI gets numero_utile unchanged.
	 */
	public void callNumeroUtile(final View v,final String numero_utile){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
		alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));
		alertDialogBuilder.setMessage(String.format(getResources().getString(R.string.chiamare_numero), numero_utile + "?"))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.chiama),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+numero_utile));
						v.getContext().startActivity(callIntent);
			}})			
		.setNegativeButton(getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
		}});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}
	
	private void setLogoTitoloSottotitolo(){
		// Reloads btn_azienda into the field that AsyncFix later reads DET_LOGO from.
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		TextView titolo = ((TextView)findViewById(R.id.titolo));
		TextView sottotitolo = ((TextView)findViewById(R.id.sottotitolo));

		JsonArray data = helper.getLocalData(getApplicationContext());
		// Without local data the header stays empty and no logo download starts.
		if (data.size() == 0) return;

		// Title and subtitle come from the first element of the local data.
		titolo.setText(data.get(0).getAsJsonObject().get("DET_NOME").getAsString());
		sottotitolo.setText(data.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());
		new AsyncFix(this, handler).execute();
	}
	
	/**
	 * Gets only the cache key in the message under "data" and reads the bitmap from disc_cache,
	 * which AsyncFix has already filled when it could.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			Bundle bundle = message.getData(); 	
			String img_name = bundle.getString("data");	
		    BitmapDrawable bm = new BitmapDrawable(context.getResources(),disc_cache.getBitmap(img_name));				    
			img_logo.setImageDrawable(bm);
		}
	};
	
	/**
	 * Reads local_data_azienda and the application from the enclosing activity; only the handler
	 * is kept from its arguments.
	 */
	private class AsyncFix extends AsyncTask<String, Void, String> {
		 	private Handler handler;
		 	
		    public AsyncFix(Activity a, Handler h) {
		       handler = h;
		    }
	
	        @Override
	        protected void onPreExecute() {
	        }
	
	        @Override
	        protected String doInBackground(String... args) {
	        	String img_name_cache = local_data_azienda.get("DET_LOGO").getAsString();
	        	String url_logo = ((PersonalAutoBodyShop)getApplication()).getRemoteUrlLogo()+local_data_azienda.get("DET_LOGO").getAsString();
				// The key keeps the text before the first dot: "logo.png" becomes "logo", the same
				// key the handler reads back.
				img_name_cache = img_name_cache.split("\\.")[0];
				
				// Downloads only when online and the key is missing; otherwise the key is still
				// returned so a cached logo can be shown.
				if(helper.isOnline(context)){
			        if(!disc_cache.containsKey(img_name_cache)){	        		
			        	Bitmap bmimg = ImageDownloader.getBitmapFromURL(url_logo);
			        	disc_cache.put(img_name_cache, bmimg );
			        }	
				}
		        return img_name_cache;   
	        }	
	        
	        @Override
	        protected void onPostExecute(String img_name_cache) {
				// Runs on the main thread and hands the key to the handler instead of the bitmap.
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle(); 
			    bundle.putString("data", img_name_cache);
			    message.setData(bundle);
			    handler.sendMessage(message);
	        }		
	}
}
