/*
 * Checks the screens of the first issue under Robolectric, with the shop's data saved before each
 * test. One test builds every activity in the manifest with the same extras and requires each to
 * reach the resumed state. Others follow the home's settings menu to its three screens, wait for
 * the Azienda and Gallery images to download, check the video, Facebook and web pages, and try the
 * login first empty and then with a card number. caricata tells a downloaded image from a failed
 * one by its bitmap.
 */
package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The screens of the first issue: every activity of the manifest opens with the shop's data, the
 * settings reached from the home's action bar, the shop's own pages and the login.
 */
public class SchermateTest extends ConBackend {

	@Before
	public void dati() throws Exception {
		salvaDati();
	}

	@Test
	public void ogniAttivitaDelManifestSiApre() throws Exception {
		// GET_ACTIVITIES fills in the manifest's activities; the count of 27 fails as soon as one
		// is added or removed.
		ActivityInfo[] attivita = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		assertEquals(27, attivita.length);
		for (ActivityInfo info : attivita) {
			// Every screen gets the same extras, so each finds the ids, url and title it may read.
			Intent intent = new Intent(app(), Class.forName(info.name))
					.putExtra("id_sede", 1).putExtra("id_offerta", 1).putExtra("id_news", 1)
					.putExtra("url", "http://www.carrozzeriarossi.example/officina").putExtra("title", "La nostra officina");
			// asSubclass throws ClassCastException if a manifest entry is not an Activity.
			Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
			// An activity that finishes itself during setup is not resumed; the message names
			// which one.
			assertTrue(info.name, a.isResumed());
		}
	}

	@Test
	public void impostazioniDallaBarraDellaHome() {
		ActMain home = Robolectric.buildActivity(ActMain.class).setup().get();
		// clickMenuItem runs the activity's menu handling for the action bar item, as a tap would.
		shadowOf(home).clickMenuItem(R.id.action_settings_right);
		Intent impostazioni = shadowOf(home).getNextStartedActivity();
		assertEquals(ActImpostazioni.class.getName(), impostazioni.getComponent().getClassName());

		ActImpostazioni schermata = Robolectric.buildActivity(ActImpostazioni.class, impostazioni).setup().get();
		// The layout's first child is skipped; its children from index 1 on are the Profilo,
		// Condividi and Condizioni buttons, in that order.
		ViewGroup pulsanti = (ViewGroup) ((ViewGroup) schermata.findViewById(android.R.id.content)).getChildAt(0);
		Class<?>[] attese = { ActProfilo.class, ActCondividi.class, ActCondizioni.class };
		for (int i = 0; i < 3; i++) {
			pulsanti.getChildAt(i + 1).performClick();
			assertEquals(attese[i].getName(), shadowOf(schermata).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aziendaEFotoDalleLoroVoci() {
		ActAzienda azienda = Robolectric.buildActivity(ActAzienda.class).setup().get();
		assertEquals("Chi siamo", azienda.getTitle().toString());
		assertEquals("Carrozzeria Rossi", testo(azienda, R.id.titolo));
		assertEquals("Carrozzeria, meccanica e soccorso stradale", testo(azienda, R.id.sottotitolo));
		assertEquals(voce("btn_azienda").get("DET_DESCRIZIONE").getAsString(), testo(azienda, R.id.txt_descrizione));
		ImageView logo = (ImageView) azienda.findViewById(R.id.img_logo);
		// The logo downloads in the background from the backend, so the test waits until it holds
		// a bitmap.
		aspetta(() -> caricata(logo));

		ActGallery galleria = Robolectric.buildActivity(ActGallery.class).setup().get();
		assertEquals("Foto", galleria.getTitle().toString());
		LinearLayout foto = (LinearLayout) galleria.findViewById(R.id.view_gallery);
		// The gallery must show one image view for each of the three photos.
		assertEquals(3, foto.getChildCount());
		aspetta(() -> {
			for (int i = 0; i < foto.getChildCount(); i++) {
				if (!caricata((ImageView) foto.getChildAt(i))) return false;
			}
			return true;
		});
	}

	@Test
	public void videoFacebookEPaginaWeb() {
		ActVideo video = Robolectric.buildActivity(ActVideo.class).setup().get();
		LinearLayout pulsanti = (LinearLayout) video.findViewById(R.id.view_video);
		assertEquals(2, pulsanti.getChildCount());
		// The second button must open its video URL with ACTION_VIEW.
		Button secondo = (Button) pulsanti.getChildAt(1);
		assertEquals("La cabina di verniciatura", secondo.getText().toString());
		secondo.performClick();
		Intent visto = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visto.getAction());
		assertEquals("http://www.carrozzeriarossi.example/video/cabina.mp4", visto.getDataString());

		ActFacebook facebook = Robolectric.buildActivity(ActFacebook.class).setup().get();
		WebView pagina = (WebView) facebook.findViewById(R.id.web_facebook);
		assertEquals("http://www.carrozzeriarossi.example/facebook", shadowOf(pagina).getLastLoadedUrl());

		Intent web = new Intent(app(), ActWeb.class).putExtra("url", "http://www.carrozzeriarossi.example/officina").putExtra("title", "La nostra officina");
		ActWeb sito = Robolectric.buildActivity(ActWeb.class, web).setup().get();
		assertEquals("La nostra officina", sito.getTitle().toString());
		assertEquals("http://www.carrozzeriarossi.example/officina", shadowOf((WebView) sito.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void loginSalvaLaTesseraETornaAllaHome() {
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
		// The login button is the view beside edt_card, at index 1 of the same parent.
		Button accedi = (Button) ((ViewGroup) login.findViewById(R.id.edt_card).getParent()).getChildAt(1);
		accedi.performClick();
		AlertDialog rifiuto = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.compilare_campi), shadowOf(rifiuto).getMessage().toString());
		// With the field empty only the compilare_campi alert appears, and no screen starts.
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.edt_card)).setText(" 1005-42 ");
		accedi.performClick();
		assertEquals("1005-42", PreferenceManager.getDefaultSharedPreferences(app()).getString("card", ""));
		assertEquals(ActMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** An image downloaded from the stub: a failed download leaves a drawable without bitmap. */
	private static boolean caricata(ImageView img) {
		// Both checks are needed: a failed download still leaves a BitmapDrawable, but one without
		// a bitmap.
		return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null;
	}

	private static JsonObject voce(String identifier) {
		return new utils.Helper().getDataByIdentifier(identifier, app());
	}
}
