/*
 * Looks up the stored entry of the Facebook button, titles the screen with its btn_text, fills the
 * shared header through ActAzienda.setTestata, then loads the entry's DET_FACEBOOK url in the
 * page's WebView.
 */
package com.evvitia.andrello;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;

import utils.Helper;

/**
 * The shop's Facebook page, the DET_FACEBOOK url of "btn_facebook", in a WebView.
 */
public class ActFacebook extends AppCompatActivity {
	private Helper helper = new Helper();
	JsonObject local_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_facebook);
		local_data = helper.getDataByIdentifier("btn_facebook", getApplicationContext());

		setTitle(local_data.get("btn_text").getAsString());
		ActAzienda.setTestata(this);

		WebView web_facebook = (WebView) findViewById(R.id.web_facebook);
		// A plain WebViewClient makes links followed inside the page load in this WebView rather
		// than being handed to an outside browser.
		web_facebook.setWebViewClient(new WebViewClient());
		web_facebook.loadUrl(local_data.get("DET_FACEBOOK").getAsString());
	}
}
