/*
 * Tests each screen that sends data to the shop: the info request and the message centre, the
 * registration code from My Garage and from Profilo, the four-photo quote, the share and the
 * emergency call. Each test fills the views with scrivi, clicks, takes the alert through avviso
 * (shared with OfferteNewsTest), then reads the record the backend appended to server.richieste,
 * server.garage or server.emergenze. Each test notes the list size before its click and reads the
 * record at that index, so records left by other actions do not matter. conTesto walks a view tree
 * for text views; auto and the clicks by label are built on it.
 */
package com.evvitia.andrello;

import static com.evvitia.andrello.OfferteNewsTest.avviso;
import static com.evvitia.andrello.OfferteNewsTest.clicca;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import utils.Helper;

/** What the user sends to the shop: requests, the garage, the registration code, emergency calls. */
public class RichiesteTest extends ConBackend {

	@Before
	public void datiSalvati() throws IOException {
		// Runs before every test in this class, so each one starts from the data that salvaDati
		// stores.
		salvaDati();
	}

	@Test
	public void infoRequestFromContattiShowsInMessageCentre() {
		Activity contatti = Robolectric.buildActivity(ActContatti.class).setup().get();
		// Index 1 picks the second "Maggiori info" in layout order; the request it opens is
		// expected to name "Filiale di Mestre".
		conTesto(contatti.findViewById(R.id.view_contatti), "Maggiori info").get(1).performClick();
		Intent intent = shadowOf(contatti).getNextStartedActivity();
		assertEquals(ActRichiediInfo.class.getName(), intent.getComponent().getClassName());
		ActRichiediInfo info = Robolectric.buildActivity(ActRichiediInfo.class, intent).setup().get();
		scrivi(info, R.id.nome_info, "Giulia Verdi");
		scrivi(info, R.id.email_info, "giulia.verdi@posta.example");
		scrivi(info, R.id.testo_info, "Avete l'auto di cortesia a Mestre?");
		// The backend appends each request at the end, so the one this click makes lands at index
		// prima.
		int prima = server.richieste.size();
		info.findViewById(R.id.invia_richiesta).performClick();
		AlertDialog inviata = avviso(null);
		assertEquals("Richiesta inviata", shadowOf(inviata).getMessage().toString());
		JsonObject r = server.richieste.get(prima).getAsJsonObject();
		// In the backend's numbering 0 is a quote, 1 a coupon, 2 an info request and 3 a share.
		assertEquals(2, r.get("tipo").getAsInt());
		assertEquals("Filiale di Mestre", r.get("sede").getAsString());
		assertEquals("giulia.verdi@posta.example", r.get("email").getAsString());
		clicca(inviata, DialogInterface.BUTTON_POSITIVE);
		// Confirming the "Richiesta inviata" alert must close the form.
		assertTrue(info.isFinishing());

		// the message centre: the request among the sent, the offers and news published among the received
		Activity centro = Robolectric.buildActivity(ActCentroMessaggi.class).setup().get();
		ViewGroup inviati = centro.findViewById(R.id.view_content_inviati);
		// The sent list fills in after the screen is set up, so its rows are read only once the
		// first one exists.
		aspetta(() -> inviati.getChildCount() > 0);
		assertEquals("Richiesta info alla sede: Filiale di Mestre", testo(inviati.getChildAt(0), R.id.titolo_messaggio));
		assertEquals("Avete l'auto di cortesia a Mestre?", testo(inviati.getChildAt(0), R.id.testo_messaggio));
		ViewGroup ricevuti = centro.findViewById(R.id.view_content_ricevuti);
		List<String> titoli = new ArrayList<String>();
		for (int i = 0; i < ricevuti.getChildCount(); i++) titoli.add(testo(ricevuti.getChildAt(i), R.id.titolo_messaggio));
		// The backend sorts received messages by date string, newest first, so news and offers
		// interleave by date rather than by kind.
		assertEquals(List.of("News: Orari estivi", "News: Nuova cabina di verniciatura", "Offerta: Sanificazione abitacolo",
				"Offerta: Tagliando di primavera", "Offerta: Cambio gomme invernali"), titoli);
		assertEquals("10/05/2024", testo(ricevuti.getChildAt(1), R.id.data_messaggio));
		// Child 2 is "Offerta: Sanificazione abitacolo", so its detail screen must get id_offerta
		// 2.
		ricevuti.getChildAt(2).findViewById(R.id.rel_messaggio).performClick();
		Intent offerta = shadowOf(centro).getNextStartedActivity();
		assertEquals(ActOffertaDettaglio.class.getName(), offerta.getComponent().getClassName());
		assertEquals(2, offerta.getIntExtra("id_offerta", 0));
	}

	@Test
	public void codeImportedInMyGarageAndGarageSynced() {
		// server.garage is keyed by device and read below through its first entry; emptying it
		// first makes that entry this test's upload.
		server.garage.clear();
		ActMyGarage garage = Robolectric.buildActivity(ActMyGarage.class).setup().get();
		// an unknown code: nothing is imported
		scrivi(garage, R.id.edt_codice_registrazione, "AND1005-XX");
		garage.findViewById(R.id.btn_send_code).performClick();
		AlertDialog ignoto = avviso(null);
		assertEquals("Nessun dato", shadowOf(ignoto).getMessage().toString());
		// A code the backend does not know must leave My Garage without cars after the "Nessun
		// dato" alert.
		assertEquals(Set.of(), auto(garage));

		scrivi(garage, R.id.edt_codice_registrazione, "CR1005-MR");
		garage.findViewById(R.id.btn_send_code).performClick();
		assertEquals("Registrazione avvenuta con successo", shadowOf(avviso(ignoto)).getMessage().toString());
		// Each imported car shows its plate with an empty km part.
		assertEquals(Set.of("Targa: AB123CD Km: ", "Targa: EF456GH Km: "), auto(garage));
		assertEquals("501", new Helper().getProfile(app()).get("id_contatto").getAsString());

		// the list shown is sent to update.garage.php
		aspetta(() -> !server.garage.isEmpty() && server.garage.values().iterator().next().size() == 2);
		Set<String> inviate = new TreeSet<String>();
		// In each car array sent, index 0 is the plate and index 3 the brand.
		for (JsonElement a : server.garage.values().iterator().next()) inviate.add(a.getAsJsonArray().get(0).getAsString() + " " + a.getAsJsonArray().get(3).getAsString());
		assertEquals(Set.of("AB123CD Fiat", "EF456GH Volkswagen"), inviate);
		// Run after the import, whose profile carries the name and mail this check looks for in
		// the log.
		nessunDatoPersonaleNelLog();
	}

	@Test
	public void codeImportedFromProfilo() {
		ActProfilo profilo = Robolectric.buildActivity(ActProfilo.class).setup().get();
		scrivi(profilo, R.id.edt_codice_registrazione, "CR1005-MR");
		profilo.findViewById(R.id.btn_send_code).performClick();
		AlertDialog fatto = avviso(null);
		assertEquals("Registrazione avvenuta con successo", shadowOf(fatto).getMessage().toString());
		clicca(fatto, DialogInterface.BUTTON_POSITIVE);
		assertTrue(profilo.isFinishing());
		assertEquals("Mario Rossi", new Helper().getProfile(app()).get("nominativo").getAsString());
		// A My Garage built from scratch still lists both cars, so the import was stored beyond
		// the Profilo screen.
		assertEquals(Set.of("Targa: AB123CD Km: ", "Targa: EF456GH Km: "), auto(Robolectric.buildActivity(ActMyGarage.class).setup().get()));
		nessunDatoPersonaleNelLog();
	}

	@Test
	public void quoteSentWithFourPhotos() throws IOException {
		ActPreventivo preventivo = Robolectric.buildActivity(ActPreventivo.class).setup().get();
		scrivi(preventivo, R.id.edt_nominativo, "Paolo Neri");
		scrivi(preventivo, R.id.edt_mail, "paolo.neri@posta.example");
		scrivi(preventivo, R.id.edt_telefono, "333 555 0177");
		scrivi(preventivo, R.id.edt_targa, "GH789JK");
		// Taps the "Carrozzeria" service, which reaches the backend as tipi_richiesta "CAR".
		conTesto(preventivo.findViewById(R.id.view_form_assistenza), "Carrozzeria").get(0).performClick();

		// three photos from the camera, each of its own height, and one from the gallery
		scatta(preventivo, R.id.btn_foto_preventivo_1, 1600, 1100);
		scatta(preventivo, R.id.btn_foto_preventivo_2, 1600, 1200);
		scatta(preventivo, R.id.btn_foto_preventivo_3, 1600, 1300);
		// a picture the gallery keeps online only has no file here: the slot stays empty
		preventivo.findViewById(R.id.btn_foto_preventivo_4).performClick();
		AlertDialog scelta = avviso(null);
		// The neutral button of the source dialog opens the gallery, as the ACTION_PICK check
		// shows.
		clicca(scelta, DialogInterface.BUTTON_NEUTRAL);
		Intent galleria = shadowOf(preventivo).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, galleria.getAction());
		shadowOf(preventivo).receiveResult(galleria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/77")));
		// After a pick that gives no file, the remove button must not become visible.
		assertNotEquals(View.VISIBLE, preventivo.findViewById(R.id.btn_remove_foto_4).getVisibility());
		preventivo.findViewById(R.id.btn_foto_preventivo_4).performClick();
		clicca(avviso(scelta), DialogInterface.BUTTON_NEUTRAL);
		galleria = shadowOf(preventivo).getNextStartedActivity();
		File immagine = File.createTempFile("galleria", ".jpg");
		ImageIO.write(new BufferedImage(1600, 1400, BufferedImage.TYPE_INT_RGB), "jpg", immagine);
		// A media URI whose path is the temp JPEG's path; with this one the slot fills and its
		// remove button shows.
		shadowOf(preventivo).receiveResult(galleria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + immagine.getPath())));
		assertEquals(View.VISIBLE, preventivo.findViewById(R.id.btn_remove_foto_4).getVisibility());

		int prima = server.richieste.size();
		preventivo.findViewById(R.id.btn_invia_preventivo).performClick();
		assertEquals("Richiesta inviata", shadowOf(avviso(scelta)).getMessage().toString());
		JsonObject q = server.richieste.get(prima).getAsJsonObject();
		assertEquals(0, q.get("tipo").getAsInt());
		assertEquals("GH789JK", q.get("targa").getAsString());
		assertEquals("CAR", q.get("tipi_richiesta").getAsString());
		// every photo arrives whole, resized to 1024 pixels wide before the upload
		Set<String> arrivate = new TreeSet<String>();
		for (JsonElement e : q.getAsJsonArray("foto")) {
			File salvata = new File(e.getAsString());
			// The backend saves a photo as id, field and file name joined by "_", e.g.
			// "5_image_1_x.jpg", which splits into 5, image, 1, …; index 2 gives "1", so campo is
			// "image_1".
			String campo = "image_" + salvata.getName().split("_")[2];
			arrivate.add(campo);
			// The test expects the app's copy of each photo here, byte for byte the same as the
			// file uploaded.
			File scattata = new File(Environment.getExternalStorageDirectory(), "AppCarr/Preventivo/" + campo + ".jpg");
			assertArrayEquals(Files.readAllBytes(scattata.toPath()), Files.readAllBytes(salvata.toPath()));
			// Every source image is 1600 pixels wide, so a width of 1024 shows that each one was
			// resized.
			assertEquals(1024, ImageIO.read(salvata).getWidth());
		}
		assertEquals(Set.of("image_1", "image_2", "image_3", "image_4"), arrivate);
	}

	@Test
	public void shareRequestFromCondividi() {
		JsonObject profilo = new JsonObject();
		profilo.addProperty("nominativo", "Mario Rossi");
		profilo.addProperty("mail", "mario.rossi@posta.example");
		// The sender comes from the saved profile: the backend refuses a share whose mittente has
		// no "@", and the mail is checked as mittente below.
		new Helper().saveProfile(profilo, app());
		Activity condividi = Robolectric.buildActivity(ActCondividi.class).setup().get();
		scrivi(condividi, R.id.destinatario_share, "anna.gialli@posta.example");
		int prima = server.richieste.size();
		condividi.findViewById(R.id.invia_richiesta_share).performClick();
		assertEquals("Richiesta inviata", shadowOf(avviso(null)).getMessage().toString());
		JsonObject s = server.richieste.get(prima).getAsJsonObject();
		assertEquals(3, s.get("tipo").getAsInt());
		assertEquals("mario.rossi@posta.example", s.get("mittente").getAsString());
		assertEquals("anna.gialli@posta.example", s.get("destinatario").getAsString());
		// The shared text must carry the app's link path.
		assertTrue(s.get("testo").getAsString().contains("/app/1005"));
	}

	@Test
	public void emergencyCallLoggedAndClosed() {
		ActEmergenze emergenze = Robolectric.buildActivity(ActEmergenze.class).setup().get();
		int prima = server.emergenze.size();
		conTesto(emergenze.findViewById(R.id.view_emergenze), "Soccorso stradale").get(0).performClick();
		AlertDialog chiama = avviso(null);
		assertEquals("Vuoi chiamare il numero 0422 555 0190", shadowOf(chiama).getMessage().toString());
		// update.emergenze.log.php opens a row and answers its id
		aspetta(() -> server.emergenze.size() > prima && !"0".equals(emergenze.id_log));
		JsonObject riga = server.emergenze.get(prima).getAsJsonObject();
		assertEquals("1", riga.get("id_emergenza").getAsString());
		// The call time stays empty until the user confirms the call.
		assertEquals("", riga.get("chiamata").getAsString());

		clicca(chiama, DialogInterface.BUTTON_POSITIVE);
		Intent telefonata = shadowOf(emergenze).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, telefonata.getAction());
		assertEquals("tel:0422 555 0190", telefonata.getData().toString());
		// Confirming reports the call, and that report is asynchronous, so the test waits until
		// the row's call time is filled in.
		aspetta(() -> !riga.get("chiamata").getAsString().isEmpty());
	}

	/** The system log, which other apps may read, holds none of the profile that the code brought. */
	private static void nessunDatoPersonaleNelLog() {
		// ShadowLog holds every Log call made during the test, in any tag and level.
		for (ShadowLog.LogItem riga : ShadowLog.getLogs()) {
			assertFalse(riga.msg, riga.msg.contains("Mario Rossi") || riga.msg.contains("mario.rossi@posta.example"));
		}
	}

	/** The cars My Garage lists, as their plate and km line. */
	private static Set<String> auto(Activity garage) {
		Set<String> righe = new TreeSet<String>();
		// With null every text view is collected and only the plate-and-km rows are kept; the
		// TreeSet makes the result independent of list order.
		for (TextView t : conTesto(garage.findViewById(R.id.view_my_garage), null)) {
			if (t.getId() == R.id.targa_km_auto) righe.add(t.getText().toString());
		}
		return righe;
	}

	/** The text views under root showing testo (all of them when testo is null), in layout order. */
	private static List<TextView> conTesto(View root, String testo) {
		List<TextView> trovate = new ArrayList<TextView>();
		// The root is tested before its children and matches only on its whole text, so the result
		// is in pre-order layout order.
		if (root instanceof TextView && (testo == null || testo.equals(((TextView) root).getText().toString()))) trovate.add((TextView) root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) trovate.addAll(conTesto(((ViewGroup) root).getChildAt(i), testo));
		}
		return trovate;
	}
}
