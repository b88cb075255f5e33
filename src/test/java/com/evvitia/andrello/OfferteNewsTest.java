package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import utils.Helper;

/** Offers, coupons and news against the backend stand-in, and the connection screen on failure. */
public class OfferteNewsTest extends ConBackend {

	@Before
	public void datiSalvati() throws IOException {
		salvaDati();
	}

	@Test
	public void offersListOpensDetail() {
		ActOfferte offerte = Robolectric.buildActivity(ActOfferte.class).setup().get();
		ViewGroup lista = offerte.findViewById(R.id.act_offerte);
		aspetta(() -> lista.getChildCount() > 0);
		assertEquals("Offerte", offerte.getTitle().toString());
		// the published offers, the expired one too; not the one that starts in 2099
		assertEquals(3, lista.getChildCount());
		assertTrue(html(lista.getChildAt(0)).contains("Tagliando di primavera"));
		assertTrue(html(lista.getChildAt(2)).contains("Cambio gomme invernali"));

		// a quick right-to-left swipe over a card opens nothing; a tap opens it
		tocca(((ViewGroup) lista.getChildAt(1)).getChildAt(0), 20);
		assertNull(shadowOf(offerte).getNextStartedActivity());
		tocca(((ViewGroup) lista.getChildAt(1)).getChildAt(0), 100);
		Intent dettaglio = shadowOf(offerte).getNextStartedActivity();
		assertEquals(ActOffertaDettaglio.class.getName(), dettaglio.getComponent().getClassName());
		assertEquals(2, dettaglio.getIntExtra("id_offerta", 0));
	}

	@Test
	public void couponBookedWithSavedProfile() {
		salvaProfilo("Mario Rossi");
		ActOffertaDettaglio dettaglio = offerta(2);
		Button coupon = dettaglio.findViewById(R.id.btn_ottieni_coupon);
		assertEquals("Sanificazione abitacolo", dettaglio.getTitle().toString());
		assertEquals("Ottieni coupon (2 disponibili)", coupon.getText().toString());
		assertTrue(html(dettaglio.findViewById(R.id.act_offerta_dettaglio)).contains("Sanificazione all'ozono"));
		// the offer opened is reported
		aspetta(() -> server.offerteViste.contains(2));

		int prima = server.richieste.size();
		coupon.performClick();
		AlertDialog conferma = avviso(null);
		clicca(conferma, DialogInterface.BUTTON_POSITIVE);
		AlertDialog fatto = avviso(conferma);
		assertEquals("Complimenti Mario Rossi, il coupon è prenotato. Valido fino al 31/12/2099.", shadowOf(fatto).getMessage().toString());
		assertEquals(prima + 1, server.richieste.size());
		JsonObject c = server.richieste.get(prima).getAsJsonObject();
		assertEquals(1, c.get("tipo").getAsInt());
		assertEquals(2, c.get("id_offerta").getAsInt());
		assertEquals("Mario Rossi", c.get("nominativo").getAsString());
		clicca(fatto, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ActOfferte.class.getName(), shadowOf(dettaglio).getNextStartedActivity().getComponent().getClassName());

		// one coupon left now; an expired offer cannot be booked
		assertEquals("Ottieni coupon (1 disponibili)", ((Button) offerta(2).findViewById(R.id.btn_ottieni_coupon)).getText().toString());
		Button scaduta = offerta(3).findViewById(R.id.btn_ottieni_coupon);
		assertEquals("Offerta scaduta", scaduta.getText().toString());
		assertFalse(scaduta.isEnabled());
	}

	@Test
	public void couponThroughProfiloCouponWithoutProfile() {
		ActOffertaDettaglio dettaglio = offerta(1);
		dettaglio.findViewById(R.id.btn_ottieni_coupon).performClick();
		Intent richiesta = shadowOf(dettaglio).getNextStartedActivity();
		assertEquals(ActProfiloCoupon.class.getName(), richiesta.getComponent().getClassName());
		ActProfiloCoupon modulo = Robolectric.buildActivity(ActProfiloCoupon.class, richiesta).setup().get();
		assertEquals("Tagliando di primavera", modulo.getTitle().toString());

		// the name is required: nothing is sent without it
		int prima = server.richieste.size();
		modulo.findViewById(R.id.btn_completa_coupon).performClick();
		assertEquals("Controllare il nominativo", shadowOf(avviso(null)).getMessage().toString());
		assertEquals(prima, server.richieste.size());

		((EditText) modulo.findViewById(R.id.edt_nominativo)).setText("Luisa Bianchi");
		((EditText) modulo.findViewById(R.id.edt_mail)).setText("luisa.bianchi@posta.example");
		AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
		modulo.findViewById(R.id.btn_completa_coupon).performClick();
		assertEquals("Complimenti Luisa Bianchi, il coupon è prenotato. Valido fino al 31/12/2099.", shadowOf(avviso(errore)).getMessage().toString());
		JsonObject c = server.richieste.get(prima).getAsJsonObject();
		assertEquals(1, c.get("id_offerta").getAsInt());
		assertEquals("luisa.bianchi@posta.example", c.get("mail").getAsString());
		assertEquals("Luisa Bianchi", new Helper().getProfile(app()).get("nominativo").getAsString());
	}

	@Test
	public void newsListAndDetailWithViewedReport() {
		salvaProfilo("Mario Rossi");
		ActNews news = Robolectric.buildActivity(ActNews.class).setup().get();
		aspetta(() -> news.findViewById(R.id.listView1) instanceof ListView && ((ListView) news.findViewById(R.id.listView1)).getAdapter() != null);
		assertEquals("Novità", news.getTitle().toString());
		ListView lista = news.findViewById(R.id.listView1);
		shadowOf(lista).populateItems();
		// newest first; the news dated 2099 is not out yet
		List<String> titoli = new ArrayList<String>();
		for (int i = 0; i < lista.getChildCount(); i++) titoli.add(((TextView) lista.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("Orari estivi", "Nuova cabina di verniciatura"), titoli);

		tocca(lista.getChildAt(0), 20);
		assertNull(shadowOf(news).getNextStartedActivity());
		tocca(lista.getChildAt(0), 100);
		Intent aperta = shadowOf(news).getNextStartedActivity();
		assertEquals(2, aperta.getIntExtra("id_news", 0));
		int letture = server.lettureNews.size();
		ActNewsDettaglio dettaglio = Robolectric.buildActivity(ActNewsDettaglio.class, aperta).setup().get();
		aspetta(() -> server.lettureNews.size() > letture);
		assertEquals("Orari estivi", dettaglio.getTitle().toString());
		assertTrue(html(dettaglio.findViewById(R.id.act_news_dettaglio)).contains("dalle 8:00 alle 12:30"));
		JsonObject lettura = server.lettureNews.get(letture).getAsJsonObject();
		assertEquals(2, lettura.get("id_news").getAsInt());
		assertEquals("Mario Rossi", lettura.get("nominativo").getAsString());
	}

	@Test
	public void failedRequestsOpenConnessione() throws IOException {
		server.stop();
		try {
			List<Activity> schermi = List.of(Robolectric.buildActivity(ActOfferte.class).setup().get(),
					Robolectric.buildActivity(ActOffertaDettaglio.class, new Intent().putExtra("id_offerta", 1)).setup().get(),
					Robolectric.buildActivity(ActNews.class).setup().get(),
					Robolectric.buildActivity(ActNewsDettaglio.class, new Intent().putExtra("id_news", 1)).setup().get());
			for (Activity a : schermi) {
				aspetta(a::isFinishing);
				Intent connessione = shadowOf(a).getNextStartedActivity();
				assertEquals(ActConnessione.class.getName(), connessione.getComponent().getClassName());
			}
			Activity connessione = Robolectric.buildActivity(ActConnessione.class).setup().get();
			assertEquals("Impossibile procedere", connessione.getTitle().toString());
		} finally {
			server = BackendServer.start(0);
			System.setProperty("andrello.server", "http://127.0.0.1:" + server.porta());
		}
	}

	private static ActOffertaDettaglio offerta(int id) {
		Intent i = new Intent(app(), ActOffertaDettaglio.class).putExtra("id_offerta", id);
		ActOffertaDettaglio dettaglio = Robolectric.buildActivity(ActOffertaDettaglio.class, i).setup().get();
		ViewGroup pagina = dettaglio.findViewById(R.id.act_offerta_dettaglio);
		aspetta(() -> pagina.getChildCount() > 0);
		return dettaglio;
	}

	private static void salvaProfilo(String nome) {
		JsonObject p = new JsonObject();
		p.addProperty("nominativo", nome);
		p.addProperty("mail", "mario.rossi@posta.example");
		p.addProperty("telefono", "333 555 0150");
		new Helper().saveProfile(p, app());
	}

	/** The html a card or a page shows: the data its WebView last loaded. */
	private static String html(View v) {
		while (!(v instanceof WebView)) v = ((ViewGroup) v).getChildAt(0);
		return shadowOf((WebView) v).getLastLoadData().data;
	}

	/** A short touch from x 100 to x, as the cards and rows read it from their touch listener: a tap where x is 100. */
	private static void tocca(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 2, 0));
	}

	/** Waits for an alert other than prima and the loading dialog. */
	static AlertDialog avviso(AlertDialog prima) {
		aspetta(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != prima && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clicca(AlertDialog d, int bottone) {
		d.getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
