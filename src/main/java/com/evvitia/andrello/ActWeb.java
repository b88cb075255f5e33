package com.evvitia.andrello;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page opened from the header slideshow: the "url" extra in a WebView under the "title"
 * extra.
 */
public class ActWeb extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_web);

		Bundle b = getIntent().getExtras();
		setTitle(b.getString("title"));

		WebView web = (WebView) findViewById(R.id.web);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(b.getString("url"));
	}
}
