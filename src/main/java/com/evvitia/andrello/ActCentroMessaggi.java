/*
 * Activity that loads the user's received and sent messages with one HTTP GET and shows them as
 * two lists that the user switches between with a segmented control. onCreate shows a loading
 * dialog and checks connectivity. When offline, it shows a blocking alert whose OK button opens
 * ActMain, and it sends no request. When online, the success handler parses the JSON, builds one
 * row per message into each list (or a placeholder text), and wires offer and news rows to their
 * detail activities. A failed request or unparsable body opens ActConnessione and finishes this
 * activity.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import utils.DiskLruImageCache;
import utils.Helper;
import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Attivita Centro Messaggi
 */
@SuppressLint("NewApi")
public class ActCentroMessaggi extends AppCompatActivity {

	/**
	 * One client per activity instance; its timeout is set from the application just before the
	 * single request in onCreate.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Application context, assigned in onCreate and used to build the placeholder TextViews when a
	 * list is empty.
	 */
	static Context context;
	/**
	 * Points to the most recently created instance; the row click listeners start detail
	 * activities through it rather than through the clicked view.
	 */
	static ActCentroMessaggi mContext;
    JsonObject local_data;
    Typeface robotoReg;

    private static Helper helper = new Helper();
    private static ImageView img_logo;

    ViewFlipper flipper_messaggi;
    
    static LinearLayout view_content_ricevuti;
	static LinearLayout view_content_inviati;
	
    ProgressDialog dialog = null;
    JsonObject local_data_news_eventi;
    private Dialog loading;
    
    /**
     * Disk image cache shared statically and replaced with a new instance on every onCreate.
     */
    public static DiskLruImageCache disc_cache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first so the static reference is already set when the response callbacks later
        // use it.
        mContext = this;

        // The dialog is dismissed on the offline path, at the end of a parsed response, and in
        // onFailure.
        loading = Helper.loading(this, getResources().getString(R.string.caricamento), getResources().getString(R.string.caricamento_corso));
        loading.show();
        String cacheName = "PersonalCache";
        // 1024 * 1024 * 4 = 4,194,304 bytes, the cache limit passed with PNG format and quality
        // 70.
        int size = 1024 * 1024 * 4;
        

        context = getApplicationContext();

        super.onCreate(savedInstanceState);
        
        disc_cache = new DiskLruImageCache(this.getApplicationContext(), cacheName, size, Bitmap.CompressFormat.PNG, 70);
        
        setContentView(R.layout.activity_act_centro_messaggi);
        
        // Must run after setContentView because it looks up the two toolbars and the segmented
        // control; all three take application color index 2.
        setColoriPagina();
        
        img_logo = (ImageView) findViewById(R.id.img_logo);
        
        // The entry with identifier "btn_centro_messaggi" supplies the activity title through its
        // "btn_text" member.
        local_data = helper.getDataByIdentifier("btn_centro_messaggi", getApplicationContext());
        setTitle(local_data.get("btn_text").getAsString());
        
        view_content_ricevuti = (LinearLayout) findViewById(R.id.view_content_ricevuti);
		// Both lists are emptied so they hold only the rows added from the response.
		view_content_ricevuti.removeAllViews();

		view_content_inviati = (LinearLayout) findViewById(R.id.view_content_inviati);
		view_content_inviati.removeAllViews();
        

        // The flipper holds the received and sent panes; the segmented control's listener moves
        // between them.
        flipper_messaggi=(ViewFlipper) findViewById(R.id.flipper_centro_messaggi);
		
		/*
		 * Se il dispositivo non e online, messaggio di avviso e torno alla pagina principale
		 */
		if( !Helper.isOnline(context) ) {
			loading.dismiss();
			final AlertDialog.Builder alertDialogConnessione = new AlertDialog.Builder(this);
			
			alertDialogConnessione.setTitle(getResources().getString(R.string.avviso));
			alertDialogConnessione.setIcon(R.drawable.warning);
			// The alert cannot be cancelled, so the OK button is the only way out; it opens
			// ActMain without finishing this activity.
			alertDialogConnessione.setMessage(getResources().getString(R.string.nessuna_connessione)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int id){
					dialog.cancel();
				
					Intent intent = new Intent(ActCentroMessaggi.this, ActMain.class);
		            ActCentroMessaggi.this.startActivity(intent);
				}
            });

            AlertDialog alertConnessione = alertDialogConnessione.create();
            alertConnessione.show();
			
            // Returning here skips the request, so neither list is filled.
            return;
		}
        
		RequestParams params = new RequestParams();
		// The request carries the application's numeric ID and the device UUID as query
		// parameters.
		params.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
		params.put("id_device", Helper.UUID(getApplicationContext()) );
		
		client.setTimeout(((PersonalAutoBodyShop) getApplication()).getTimeoutInMillisec());
		// The endpoint is the application's remote base URL with "get.centro.messaggi.php"
		// appended.
		client.get(getApplicationContext(), ((PersonalAutoBodyShop) getApplication()).getRemoteUrl()+"get.centro.messaggi.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response){
				JsonObject result;
				try {
					// A body that is not JSON, or whose root is not an object, goes through
					// onFailure, just as a network error does.
					result = new JsonParser().parse(response).getAsJsonObject();
				} catch (JsonParseException | IllegalStateException e) {
					onFailure(e);
					return;
				}
				// Centro Messaggi
		        JsonArray json_messaggi_ricevuti = result.getAsJsonArray("ricevuti");
		        // Both arrays are read before the error check, but their sizes are only read below
		        // when the object has no "error" key, because the && stops at the first false
		        // test.
		        JsonArray json_messaggi_inviati = result.getAsJsonArray("inviati");
				
				((RadioGroup) findViewById(R.id.segmented_inivati_ricevuti)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				       @Override
				       public void onCheckedChanged(RadioGroup group, int checkedId)
				       {
				    	  if( ((RadioButton) findViewById(R.id.radio_ricevuti)).isChecked() ){
				    		  flipper_messaggi.setInAnimation(getApplicationContext(), R.anim.in_from_left);
				    		  flipper_messaggi.setOutAnimation(getApplicationContext(), R.anim.out_to_right);
				    		  flipper_messaggi.showNext();
				    	  }else{
				    		  flipper_messaggi.setInAnimation(getApplicationContext(), R.anim.in_from_right);
				    		  flipper_messaggi.setOutAnimation(getApplicationContext(), R.anim.out_to_left);
				    		  flipper_messaggi.showPrevious();
				    	  }
				       }
				    }); 
				
				/*
		         * Messaggi ricevuti
		         */
		        if( !result.has("error") && json_messaggi_ricevuti.size() != 0 ){
		        	
		        	// Rows are appended in array order. Every row except the first shows its white
		        	// separator, so the first row has no line above it.
		        	for(int i = 0;i<json_messaggi_ricevuti.size();i++){
		        		JsonObject object =  json_messaggi_ricevuti.get(i).getAsJsonObject();
		        		
		        		final View newItemView = getLayoutInflater().inflate(R.layout.item_messaggi, null);
		        		view_content_ricevuti.addView(newItemView);
		        		
		        		if( i!=0 ){
		        			newItemView.findViewById(R.id.separator_white).setVisibility(View.VISIBLE);
		        		}
		        		
		        		TextView m_title = (TextView) newItemView.findViewById(R.id.titolo_messaggio);
		        		m_title.setMaxLines(2);
		        		// Type 0 shows the bare title, type 1 prefixes "Offerta: " and type 2
		        		// prefixes "News: ". Any other type leaves the title as the layout defines
		        		// it.
		        		if( object.get("tipo").getAsInt() == 0 ){
		        			m_title.setText( object.get("titolo").getAsString() );
		        		}else if( object.get("tipo").getAsInt() == 1 ){
		        			m_title.setText( "Offerta: "+object.get("titolo").getAsString() );
		        		}else if( object.get("tipo").getAsInt() == 2 ){
		        			m_title.setText( "News: "+object.get("titolo").getAsString() );
		        		}
		        		
		        		TextView m_text = (TextView) newItemView.findViewById(R.id.testo_messaggio);
		        		m_text.setText( object.get("testo").getAsString() );
		        		m_text.setMaxLines(2);
		        		
		        		TextView m_data = (TextView) newItemView.findViewById(R.id.data_messaggio);
		        		// The date string is split on a space. The first piece is the day in
		        		// yyyy-MM-dd form, and a second piece, when present, is the time with
		        		// colon-separated parts.
		        		String[] data = object.get("data").getAsString().split(" ");
		        		
		        		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
		    	        
		    	        Date date = null;
		    	        
		    	        Log.i("pzpzpzpzpzpz", "pzpzpzpzpzpz "+data[0]);
		    	        
		    	        try {
		    	        	// A day piece that does not match yyyy-MM-dd prints the stack trace
		    	        	// and leaves date null.
		    	        	date = inputFormat.parse(data[0]);
		    	        } catch (ParseException e) {
		    	            e.printStackTrace();
		    	        }
		        		
		        		RelativeLayout rel = (RelativeLayout) newItemView.findViewById(R.id.rel_messaggio);
		        		if( object.get("tipo").getAsInt() == 1 ){
		        			// The id is stored as the view's tag so the listener reads it back
		        			// from the clicked view and passes it as the "id_offerta" extra. Type
		        			// 0 rows get no listener and are not clickable.
		        			rel.setTag( object.get("id_offerta").getAsInt() );
		        			rel.setOnClickListener(new View.OnClickListener() {
			      			  
			      			     @Override
			      			     public void onClick(View v) {
			      		        	Intent intent = new Intent(v.getContext(), ActOffertaDettaglio.class);
			      		        	Bundle b = new Bundle();
			      		        	b.putInt("id_offerta", (Integer) v.getTag());
			      		        	intent.putExtras(b);
			      		        	mContext.startActivity(intent);
			      			     }
			      			});
		        		}else if( object.get("tipo").getAsInt() == 2 ){
		        			// News rows pass their id to ActNewsDettaglio under the "id_news" key
		        			// in the same way.
		        			rel.setTag( object.get("id_news").getAsInt() );
		        			rel.setOnClickListener(new View.OnClickListener() {
			      			  
			      			     @Override
			      			     public void onClick(View v) {
			      		        	Intent intent = new Intent(v.getContext(), ActNewsDettaglio.class);
			      		        	Bundle b = new Bundle();
			      		        	b.putInt("id_news", (Integer) v.getTag());
			      		        	intent.putExtras(b);
			      		        	mContext.startActivity(intent);
			      			     }
			      			});
		        		}
		        		
		        		Calendar thatDay = new GregorianCalendar();
						thatDay.setTime(date);
						
						// Messaggio di oggi: mostro l'ora, altrimenti la data
						Calendar today = Calendar.getInstance();
						// The time is shown only if a time piece exists and the message falls in
						// the current year and day of year. In that case only the first two colon
						// parts are kept, so seconds are dropped. Otherwise the dash pieces of the
						// day are reversed into dd/MM/yyyy order, so "yyyy-MM-dd" becomes
						// "dd/MM/yyyy".
						if( data.length > 1 && today.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == thatDay.get(Calendar.DAY_OF_YEAR) ){
							String[] time = data[1].split(":");
							m_data.setText( time[0]+":"+time[1] );
						}else{
							String[] dat = data[0].split("-");
							m_data.setText( dat[2]+"/"+dat[1]+"/"+dat[0] );
						}
		        	}
		        	
		        }else{
		        	// The placeholder appears when the response has an "error" key or the received
		        	// array is empty. Its top and bottom margins are 20 pixels, the unit
		        	// setMargins uses.
		        	TextView noMessages = new TextView(context);
		        	noMessages.setText("Nessun messaggio ricevuto");
		        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        		    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		        		);
		        	params.setMargins( 0, 20, 0, 20 );
		        	noMessages.setLayoutParams(params);
		        	view_content_ricevuti.addView(noMessages);
		        }
		        
		        if( !result.has("error") && json_messaggi_inviati.size() != 0 ){
		        	
		        	// Sent messages use the same row layout and the same separator rule as
		        	// received ones.
		        	for(int i = 0;i<json_messaggi_inviati.size();i++){
		        		JsonObject object =  json_messaggi_inviati.get(i).getAsJsonObject();
		        		
		        		final View newItemView = getLayoutInflater().inflate(R.layout.item_messaggi, null);
		        		view_content_inviati.addView(newItemView);
		        		
		        		if( i!=0 ){
		        			newItemView.findViewById(R.id.separator_white).setVisibility(View.VISIBLE);
		        		}
		        		
		        		TextView m_title = (TextView) newItemView.findViewById(R.id.titolo_messaggio);
		        		m_title.setMaxLines(2);
		        		// Sent titles depend on type: 0 is a fixed assistance-request label, 1
		        		// names the requested coupon from "titolo", and 2 names the branch from
		        		// "sede".
		        		if( object.get("tipo").getAsInt() == 0 ){
		        			m_title.setText( "Richiesta assistenza" );
		        		}else if( object.get("tipo").getAsInt() == 1 ){
		        			m_title.setText( "Coupon richiesto: "+object.get("titolo").getAsString() );
		        		}else if( object.get("tipo").getAsInt() == 2 ){
		        			m_title.setText( "Richiesta info alla sede: "+object.get("sede").getAsString() );
		        		}
		        		
		        		TextView m_text = (TextView) newItemView.findViewById(R.id.testo_messaggio);
		        		m_text.setMaxLines(2);
		        		
		        		// Type 0 rows build their text from "marca" and "targa" instead of
		        		// "testo", so those members must be present for that type.
		        		if( object.get("tipo").getAsInt() == 0 ){
		        			m_text.setText( "Marca: "+object.get("marca").getAsString()+" - Targa: "+object.get("targa").getAsString() );
		        		}else{
		        			m_text.setText( object.get("testo").getAsString() );
		        		}
		        		
		        		TextView m_data = (TextView) newItemView.findViewById(R.id.data_messaggio);
		        		String[] data = object.get("data").getAsString().split(" ");
		        		
		        		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
		    	        
		    	        Date date = null;
		    	        
		    	        try {
		    	        	date = inputFormat.parse(data[0]);
		    	        } catch (ParseException e) {
		    	            e.printStackTrace();
		    	        }
		        		
		        		RelativeLayout rel = (RelativeLayout) newItemView.findViewById(R.id.rel_messaggio);
		        		// Only sent type 1 rows are clickable and open the offer detail. Sent
		        		// types 0 and 2 have no listener.
		        		if( object.get("tipo").getAsInt() == 1 ){
		        			rel.setTag( object.get("id_offerta").getAsInt() );
		        			rel.setOnClickListener(new View.OnClickListener() {
			      			  
			      			     @Override
			      			     public void onClick(View v) {
			      		        	Intent intent = new Intent(v.getContext(), ActOffertaDettaglio.class);
			      		        	Bundle b = new Bundle();
			      		        	b.putInt("id_offerta", (Integer) v.getTag());
			      		        	intent.putExtras(b);
			      		        	mContext.startActivity(intent);
			      			     }
			      			});
		        		}
		        		
		        		Calendar thatDay = new GregorianCalendar();
						thatDay.setTime(date);
						
						// Messaggio di oggi: mostro l'ora, altrimenti la data
						Calendar today = Calendar.getInstance();
						// Same rule as the received list: the time for a message sent today,
						// otherwise dd/MM/yyyy.
						if( data.length > 1 && today.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == thatDay.get(Calendar.DAY_OF_YEAR) ){
							String[] time = data[1].split(":");
							m_data.setText( time[0]+":"+time[1] );
						}else{
							String[] dat = data[0].split("-");
							m_data.setText( dat[2]+"/"+dat[1]+"/"+dat[0] );
						}
		        	}
		        	
		        }else{
		        	TextView noMessages = new TextView(context);
		        	noMessages.setText("Nessun messaggio inviato");
		        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        		    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		        		);
		        	params.setMargins( 0, 20, 0, 20 );
		        	noMessages.setLayoutParams(params);
		        	view_content_inviati.addView(noMessages);
		        }
		        
				// Dismissed only after both lists have been built.
				loading.dismiss();
			}

			@Override
			public void onFailure(Throwable error){
				// Richiesta fallita: avviso con la pagina di connessione e chiudo
				loading.dismiss();
				// finish removes this activity from the back stack, so going back from the
				// connection page does not return to an empty message center.
				startActivity(new Intent(ActCentroMessaggi.this, ActConnessione.class));
				finish();
			}
		});
    }
    
    /**
     * Impostazione colori elementi fissi
     */
    private void setColoriPagina(){
    	((RelativeLayout)findViewById(R.id.tbar_messaggi_ricevuti)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
    	((RelativeLayout)findViewById(R.id.tbar_messaggi_inviati)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
    	
    	((SegmentedGroup)findViewById(R.id.segmented_inivati_ricevuti)).setTintColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
    }

}
