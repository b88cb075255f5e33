/*
 * Builds one HTML string from the "btn_convenzioni" data, one linked full-width image per entry,
 * and loads it into a WebView with a transparent background. Each image source is the
 * application's remote partner-image base URL followed by the entry's nome_immagine, and each link
 * points to its url_immagine.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import utils.Helper;

/**
 * Renders the partner images of DET_CONVENZIONI from the "btn_convenzioni" data in a transparent
 * WebView.
 */
@SuppressLint("NewApi")
public class ActConvenzioni extends AppCompatActivity {
	private Helper helper = new Helper();
	JsonObject local_data;
	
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
		setContentView(R.layout.activity_act_convenzioni);
		local_data = helper.getDataByIdentifier("btn_convenzioni", getApplicationContext());	
		
		setTitle(local_data.get("btn_text").getAsString());
		
		WebView web_convenzioni = (WebView) findViewById(R.id.web_convenzioni);	
		web_convenzioni.setBackgroundColor(Color.TRANSPARENT);
		
		// setLayerType exists only from API 11, so older devices keep the default layer.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			web_convenzioni.setLayerType(View.LAYER_TYPE_SOFTWARE, null);	
		}

		// DET_CONVENZIONI is the array of partner images that the home's flipper shows too.
		String content_web = "";
		// An empty array leaves content_web empty and the WebView shows a blank page.
		for (JsonElement convenzione : local_data.get("DET_CONVENZIONI").getAsJsonArray()) {
			content_web += "<p><a href=\"" + convenzione.getAsJsonObject().get("url_immagine").getAsString() + "\"><img width=\"100%\" src=\""
					+ ((PersonalAutoBodyShop) getApplication()).getRemoteUrlConvenzioni() + convenzione.getAsJsonObject().get("nome_immagine").getAsString() + "\"/></a></p>";
		}
		// Below Jelly Bean, loadData decodes the data as URL-encoded, so each "%" is written as
		// "%25" to come through as a literal percent sign.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			content_web = content_web.replace("%", "%25");
			web_convenzioni.getSettings().setDefaultTextEncodingName("utf-8");
		}
		// A null encoding means the content is not base64.
		web_convenzioni.loadData(content_web, "text/html; charset=UTF-8", null);
	}

}
