package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Issue 5: the plain slips, each seen where the user or the server meets it.
 */
public class SvistaTest extends ConBackend {

	/** Slips 7 (each home tile its own badge), 1 (ID of set.news.viewed) and 6 (news badge under btn_novita). */
	@Test
	public void homeBadgesFollowOffersAndNewsRead() {
		ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
		ActMain home = controller.get();
		aspetta(() -> riga(home, "btn_novita") != null);
		// offers and news not yet seen: the offers tile and the news row show their badge, My Garage none
		assertEquals(View.VISIBLE, badge(home.findViewById(R.id.btn_offerte)));
		assertEquals(View.GONE, badge(home.findViewById(R.id.btn_my_garage)));
		assertEquals(View.VISIBLE, badge(riga(home, "btn_novita")));

		for (int id : new int[] { 1, 2 }) {
			Intent news = new Intent(home, ActNewsDettaglio.class).putExtra("id_news", id);
			Robolectric.buildActivity(ActNewsDettaglio.class, news).setup();
			aspetta(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		List<Integer> lette = new ArrayList<Integer>();
		for (JsonElement e : server.lettureNews) lette.add(e.getAsJsonObject().get("id_news").getAsInt());
		assertEquals(List.of(1, 2), lette);

		// back home, which shows its saved data at once: no news left to read
		controller.pause().resume();
		assertEquals(View.GONE, badge(riga(home, "btn_novita")));
	}

	/** Slips 2 (the preferred contact checked), 1 (contatto_preferito as a string) and 3 (no image_5). */
	@Test
	public void quoteWithPhonePreferredAndFourthPhoto() throws IOException {
		salvaDati();
		ActPreventivo form = Robolectric.buildActivity(ActPreventivo.class).setup().get();
		scrivi(form, R.id.edt_nominativo, "Luca Verdi");
		scrivi(form, R.id.edt_telefono, "333 555 0177");
		scrivi(form, R.id.edt_targa, "GH789IJ");
		scrivi(form, R.id.note_preventivo, "Graffio sulla portiera");
		form.findViewById(R.id.radio_telefono).performClick();
		scatta(form, R.id.btn_foto_preventivo_4, 64, 48);
		form.findViewById(R.id.btn_invia_preventivo).performClick();

		// the telephone is preferred and given: no mail is asked for
		assertEquals(form.getString(R.string.richiesta_inviata), messaggio(avviso()));
		JsonObject preventivo = ultimaRichiesta();
		assertEquals("1", preventivo.has("contatto_preferito") ? preventivo.get("contatto_preferito").getAsString() : null);
		assertEquals(1, preventivo.getAsJsonArray("foto").size());
		assertTrue(preventivo.getAsJsonArray("foto").get(0).getAsString().contains("_image_4_"));
	}

	/** Slips 5 (the last brand listed), 8 (a photo key never empty) and 4 (id_contatto sent by the sync). */
	@Test
	public void garageCarOfLastBrandWithPhotoReachesImportedProfile() throws IOException {
		salvaDati();
		ActivityController<ActMyGarage> controller = Robolectric.buildActivity(ActMyGarage.class).setup();
		ActMyGarage garage = controller.get();
		garage.findViewById(R.id.btn_aggiungi_auto).performClick();
		ActAggiungiAuto form = Robolectric.buildActivity(ActAggiungiAuto.class, avviata(ActAggiungiAuto.class)).setup().get();
		scrivi(form, R.id.txt_targa, "VO123LV");
		scrivi(form, R.id.txt_modello, "XC40");
		Spinner marca = form.findViewById(R.id.marca_spinner);
		marca.setSelection(marca.getCount() - 1);
		// each shot draws a new key, under which the cache keeps its thumbnail: no two alike, or one
		// car's photo replaces another's (keys of one to three characters met in 200 shots)
		Set<String> chiavi = new HashSet<String>();
		for (int i = 0; i < 200; i++) {
			scatta(form, R.id.btn_foto_auto, 64, 48);
			assertTrue(form.key_image, chiavi.add(form.key_image));
		}
		// a picture the gallery keeps online only has no file here: the photo stays as it was
		form.findViewById(R.id.btn_foto_auto).performClick();
		OfferteNewsTest.clicca(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent galleria = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(galleria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/77")));
		assertTrue(chiavi.contains(form.key_image));
		form.findViewById(R.id.btn_aggiungi_auto).performClick();

		controller.pause().resume();
		assertEquals("Volvo XC40", ((TextView) garage.findViewById(R.id.nome_auto)).getText().toString());
		garage.findViewById(R.id.linear_auto).performClick();
		ActAggiungiAuto modifica = Robolectric.buildActivity(ActAggiungiAuto.class, avviata(ActAggiungiAuto.class)).setup().get();
		assertEquals(View.VISIBLE, modifica.findViewById(R.id.btn_remove_foto_auto).getVisibility());

		// the registration code brings the profile: the next sync files the garage under it
		scrivi(garage, R.id.edt_codice_registrazione, "CR1005-MR");
		garage.findViewById(R.id.btn_send_code).performClick();
		assertEquals(garage.getString(R.string.registrazione_successo), messaggio(avviso()));
		aspetta(() -> autoDelProfilo().size() == 3);
		assertEquals(List.of("VO123LV Volvo", "AB123CD Fiat", "EF456GH Volkswagen"), autoDelProfilo());
	}

	/** The cars the backend files under the registration code's profile. */
	private static List<String> autoDelProfilo() {
		List<String> targhe = new ArrayList<String>();
		for (JsonElement e : server.negozio.getAsJsonArray("registrazioni").get(0).getAsJsonObject().getAsJsonArray("auto")) {
			targhe.add(e.getAsJsonObject().get("GRP_TARGA").getAsString() + " " + e.getAsJsonObject().get("GRP_MARCA").getAsString());
		}
		return targhe;
	}

	private static int badge(View bottone) {
		return bottone.findViewById(R.id.new_main).getVisibility();
	}

	/** The next alert the app shows, past its progress dialog. */
	private static AlertDialog avviso() {
		aspetta(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String messaggio(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static JsonObject ultimaRichiesta() {
		return server.richieste.get(server.richieste.size() - 1).getAsJsonObject();
	}

}
