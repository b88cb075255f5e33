/*
 * Sets up the settings screen with a title from resources and its bar painted in the app's colour
 * 2, as the shop header is. Each of its three click handlers opens one screen. They take a View
 * and are public, the signature an android:onClick attribute needs.
 */
package com.evvitia.andrello;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Settings, from the home's action-bar item: the user's own screens, profile, share and legal
 * notes.
 */
public class ActImpostazioni extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_impostazioni);
		setTitle(getResources().getString(R.string.impostazioni));
		((RelativeLayout) findViewById(R.id.tbar_impostazioni)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) getApplication()).getColors(2)));
	}

	public void apriProfilo(View v) {
		startActivity(new Intent(this, ActProfilo.class));
	}

	public void apriCondividi(View v) {
		startActivity(new Intent(this, ActCondividi.class));
	}

	public void apriCondizioni(View v) {
		startActivity(new Intent(this, ActCondizioni.class));
	}
}
