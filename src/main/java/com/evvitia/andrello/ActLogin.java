package com.evvitia.andrello;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import utils.Helper;

/**
 * Opened once a blocked answer has cleared the local card: the user enters the card again, which
 * is saved, and goes back to the home.
 */
public class ActLogin extends AppCompatActivity {
	private Helper helper = new Helper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_login);
		setTitle(getResources().getString(R.string.app_name));
	}

	public void login(View v) {
		String card = ((EditText) findViewById(R.id.edt_card)).getText().toString().trim();

		if (card.equals("")) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.avviso))
					.setMessage(getResources().getString(R.string.compilare_campi))
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.show();
			return;
		}

		helper.saveLocalCard(card, getApplicationContext());

		Intent intent = new Intent(this, ActMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
