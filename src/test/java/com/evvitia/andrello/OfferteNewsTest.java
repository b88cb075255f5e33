/*
 * Robolectric tests for the offers list and detail, coupon booking from the detail or through
 * ActProfiloCoupon, the news list and detail, and the fallback to ActConnessione when requests
 * fail. The tests read what the app sent from server.richieste, server.offerteViste and
 * server.lettureNews, comparing a list's size before and after an action. Several tests keep the
 * backend busy with occupa, so a screen is still loading while it is paused, or is stepped with
 * finoAllaRisposta to the answer of its request. Tests that stop the server restart it with
 * avviaBackend in finally. Alerts are awaited with avviso and pressed with clicca, which idles the
 * main looper after the click.
 */
package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import utils.Helper;

/** Offers, coupons and news against the backend stand-in, and the connection screen on failure. */
public class OfferteNewsTest extends ConBackend {

	/**
	 * Calls salvaDati before every test, so each case starts from the same saved data.
	 */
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
		// The second card opens offer id 2, passed in the "id_offerta" extra.
		assertEquals(2, dettaglio.getIntExtra("id_offerta", 0));
	}

	@Test
	public void couponBookedWithSavedProfile() {
		// With a saved profile, the detail books through a confirmation alert instead of opening
		// ActProfiloCoupon as in the next test.
		salvaProfilo("Mario Rossi");
		ActOffertaDettaglio dettaglio = offerta(2);
		Button coupon = dettaglio.findViewById(R.id.btn_ottieni_coupon);
		assertEquals("Sanificazione abitacolo", dettaglio.getTitle().toString());
		assertEquals("Ottieni coupon (2 disponibili)", coupon.getText().toString());
		assertTrue(html(dettaglio.findViewById(R.id.act_offerta_dettaglio)).contains("Sanificazione all'ozono"));
		// the offer opened is reported
		aspetta(() -> server.offerteViste.contains(2));

		// The request count taken before the click finds the single coupon request sent, at index
		// prima.
		int prima = server.richieste.size();
		coupon.performClick();
		AlertDialog conferma = avviso(null);
		clicca(conferma, DialogInterface.BUTTON_POSITIVE);
		// Passing the confirmation makes avviso skip it and return the result alert shown after
		// the positive click.
		AlertDialog fatto = avviso(conferma);
		assertEquals("Complimenti Mario Rossi, il coupon è prenotato. Valido fino al 31/12/2099.", shadowOf(fatto).getMessage().toString());
		assertEquals(prima + 1, server.richieste.size());
		JsonObject c = server.richieste.get(prima).getAsJsonObject();
		// The request body carries tipo, the offer id and the saved profile's name.
		assertEquals(1, c.get("tipo").getAsInt());
		assertEquals(2, c.get("id_offerta").getAsInt());
		assertEquals("Mario Rossi", c.get("nominativo").getAsString());
		clicca(fatto, DialogInterface.BUTTON_POSITIVE);
		// Closing the result alert returns to ActOfferte.
		assertEquals(ActOfferte.class.getName(), shadowOf(dettaglio).getNextStartedActivity().getComponent().getClassName());

		// one coupon left now; an expired offer cannot be booked
		assertEquals("Ottieni coupon (1 disponibili)", ((Button) offerta(2).findViewById(R.id.btn_ottieni_coupon)).getText().toString());
		// Offer 3 is expired, so its button shows the expired text and is disabled.
		Button scaduta = offerta(3).findViewById(R.id.btn_ottieni_coupon);
		assertEquals("Offerta scaduta", scaduta.getText().toString());
		assertFalse(scaduta.isEnabled());
	}

	@Test
	public void couponThroughProfiloCouponWithoutProfile() {
		ActOffertaDettaglio dettaglio = offerta(1);
		// Without a saved profile, the button starts ActProfiloCoupon, and that intent is then
		// used to build the form.
		dettaglio.findViewById(R.id.btn_ottieni_coupon).performClick();
		Intent richiesta = shadowOf(dettaglio).getNextStartedActivity();
		assertEquals(ActProfiloCoupon.class.getName(), richiesta.getComponent().getClassName());
		ActProfiloCoupon modulo = Robolectric.buildActivity(ActProfiloCoupon.class, richiesta).setup().get();
		assertEquals("Tagliando di primavera", modulo.getTitle().toString());

		// the name is required: nothing is sent without it
		int prima = server.richieste.size();
		// An empty name must show the name alert and send nothing, which the unchanged request
		// count confirms.
		modulo.findViewById(R.id.btn_completa_coupon).performClick();
		assertEquals("Controllare il nominativo", shadowOf(avviso(null)).getMessage().toString());
		assertEquals(prima, server.richieste.size());

		((EditText) modulo.findViewById(R.id.edt_nominativo)).setText("Luisa Bianchi");
		((EditText) modulo.findViewById(R.id.edt_mail)).setText("luisa.bianchi@posta.example");
		// The latest alert is still the name error, and passing it to avviso makes the wait return
		// only the next alert.
		AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
		modulo.findViewById(R.id.btn_completa_coupon).performClick();
		assertEquals("Complimenti Luisa Bianchi, il coupon è prenotato. Valido fino al 31/12/2099.", shadowOf(avviso(errore)).getMessage().toString());
		JsonObject c = server.richieste.get(prima).getAsJsonObject();
		assertEquals(1, c.get("id_offerta").getAsInt());
		assertEquals("luisa.bianchi@posta.example", c.get("mail").getAsString());
		// Booking from the form also saves the entered name into the profile that Helper reads.
		assertEquals("Luisa Bianchi", new Helper().getProfile(app()).get("nominativo").getAsString());
	}

	@Test
	public void newsListAndDetailWithViewedReport() {
		salvaProfilo("Mario Rossi");
		ActNews news = Robolectric.buildActivity(ActNews.class).setup().get();
		// The ListView and its adapter exist only after the news load, so the wait checks both.
		aspetta(() -> news.findViewById(R.id.listView1) instanceof ListView && ((ListView) news.findViewById(R.id.listView1)).getAdapter() != null);
		assertEquals("Novità", news.getTitle().toString());
		ListView lista = news.findViewById(R.id.listView1);
		// populateItems has the shadow ListView build its rows, so that getChildAt can read them.
		shadowOf(lista).populateItems();
		// newest first; the news dated 2099 is not out yet
		List<String> titoli = new ArrayList<String>();
		for (int i = 0; i < lista.getChildCount(); i++) titoli.add(((TextView) lista.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("Orari estivi", "Nuova cabina di verniciatura"), titoli);

		// The same swipe-versus-tap rule as the offer cards applies: a move of 80 pixels opens
		// nothing, while a move of zero opens the news.
		tocca(lista.getChildAt(0), 20);
		assertNull(shadowOf(news).getNextStartedActivity());
		tocca(lista.getChildAt(0), 100);
		Intent aperta = shadowOf(news).getNextStartedActivity();
		assertEquals(2, aperta.getIntExtra("id_news", 0));
		// The size before the detail opens is the index where that detail's view report will land.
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
		// With the server stopped, each of the four screens must finish itself and start
		// ActConnessione.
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
			avviaBackend();
		}
	}

	@Test
	public void screensPausedWhileLoadingLoadOnResume() throws IOException {
		// occupa keeps the backend busy, so all four screens are still loading when they are
		// paused and resumed.
		Socket occupato = occupa();
		ActivityController<ActNews> news = Robolectric.buildActivity(ActNews.class).setup();
		ActivityController<ActNewsDettaglio> pagina = Robolectric.buildActivity(ActNewsDettaglio.class, new Intent().putExtra("id_news", 2)).setup();
		ActivityController<ActOffertaDettaglio> offerta = Robolectric.buildActivity(ActOffertaDettaglio.class, new Intent().putExtra("id_offerta", 1)).setup();
		ActivityController<ActOfferte> offerte = Robolectric.buildActivity(ActOfferte.class).setup();
		// the screen goes off while the backend is still busy
		for (ActivityController<?> c : List.of(news, pagina, offerta, offerte)) c.pause().resume();
		// Closing the socket lets the pending requests through, and every screen must then finish
		// loading despite the pause, with no loading dialog left open.
		occupato.close();
		aspetta(() -> news.get().adapter != null);
		aspetta(() -> pagina.get().getTitle().toString().equals("Orari estivi"));
		aspetta(() -> ((ViewGroup) offerta.get().findViewById(R.id.act_offerta_dettaglio)).getChildCount() > 0);
		aspetta(() -> ((ViewGroup) offerte.get().findViewById(R.id.act_offerte)).getChildCount() == 3);
		aspetta(OfferteNewsTest::senzaCaricamento);
	}

	@Test
	public void offlineScreensShowOnlyTheWarning() {
		// With no active network, each screen must show only the offline alert and never open a
		// loading dialog.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Class<? extends Activity> schermo : List.of(ActNews.class, ActOfferte.class)) {
			Robolectric.buildActivity(schermo).setup();
			assertEquals("Nessuna connessione a internet", shadowOf(avviso(null)).getMessage().toString());
			assertTrue(senzaCaricamento());
		}
	}

	@Test
	public void newsPageStaysWhenItsViewReportFails() throws IOException {
		try {
			Socket occupato = occupa();
			ActNewsDettaglio pagina = Robolectric.buildActivity(ActNewsDettaglio.class, new Intent().putExtra("id_news", 2)).setup().get();
			occupato.close();
			// Stops with loopj's answer to the page request queued but not yet handled, so
			// stopping the server next makes only the later view report fail.
			finoAllaRisposta();
			server.stop();
			// The page must keep its loaded title and close its loading dialog even though the
			// view report fails.
			aspetta(() -> pagina.getTitle().toString().equals("Orari estivi") && senzaCaricamento());
		} finally {
			avviaBackend();
		}
	}

	/** A coupon refused, then the requests sent after the offer loaded when the backend is gone. */
	@Test
	public void failedCouponRequestsCloseTheLoading() throws IOException {
		// The form is built straight from extras for offer 3. The backend refuses the booking with
		// "Nessun coupon disponibile", and the loading dialog must close.
		ActProfiloCoupon modulo = Robolectric.buildActivity(ActProfiloCoupon.class,
				new Intent().putExtra("id_offerta", 3).putExtra("off_al", "2023-12-31").putExtra("off_titolo", "Cambio gomme invernali")).setup().get();
		((EditText) modulo.findViewById(R.id.edt_nominativo)).setText("Luisa Bianchi");
		modulo.findViewById(R.id.btn_completa_coupon).performClick();
		AlertDialog rifiuto = avviso(null);
		assertEquals("Nessun coupon disponibile", shadowOf(rifiuto).getMessage().toString());
		assertTrue(senzaCaricamento());

		salvaProfilo("Mario Rossi");
		try {
			Socket occupato = occupa();
			ActOffertaDettaglio dettaglio = Robolectric.buildActivity(ActOffertaDettaglio.class, new Intent().putExtra("id_offerta", 2)).setup().get();
			occupato.close();
			// The same sequence as in the news test: the offer answer is queued before the server
			// stops, so the offer loads but later requests fail.
			finoAllaRisposta();
			server.stop();
			aspetta(() -> ((ViewGroup) dettaglio.findViewById(R.id.act_offerta_dettaglio)).getChildCount() > 0 && senzaCaricamento());

			// The booking request is the one that fails, so after the confirmation the offline
			// message must show and no loading dialog may stay.
			dettaglio.findViewById(R.id.btn_ottieni_coupon).performClick();
			AlertDialog conferma = avviso(rifiuto);
			clicca(conferma, DialogInterface.BUTTON_POSITIVE);
			AlertDialog errore = avviso(conferma);
			assertEquals("Nessuna connessione a internet", shadowOf(errore).getMessage().toString());
			assertTrue(senzaCaricamento());

			// The form from the start of the test, still open, must fail the same way.
			modulo.findViewById(R.id.btn_completa_coupon).performClick();
			assertEquals("Nessuna connessione a internet", shadowOf(avviso(errore)).getMessage().toString());
			assertTrue(senzaCaricamento());
		} finally {
			avviaBackend();
		}
	}

	@Test
	public void recycledNewsRowKeepsItsOwnPicture() throws IOException {
		ActNews news = Robolectric.buildActivity(ActNews.class).setup().get();
		aspetta(() -> news.adapter != null);
		ListView lista = news.findViewById(R.id.listView1);
		// Port 0 picks a free loopback port, and nothing accepts on it yet, so the first row's
		// picture download hangs.
		try (ServerSocket lento = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// the first news's picture comes late from a slow server
			String[] immagini = { "http://127.0.0.1:" + lento.getLocalPort() + "/lenta.png", news.imageUrls[1] };
			// A new adapter gets the slow URL for position 0 and the real second picture, with the
			// other arrays shared from news.
			BaseAdapter adapter = news.new LazyAdapter(news, immagini, news.titles, news.descrizioni, news.id_news, news.newNews);
			View riga = adapter.getView(0, null, lista);
			((ViewGroup) news.findViewById(R.id.act_news)).addView(riga);
			// scrolled away, the row is recycled for the second news
			adapter.getView(1, riga, lista);
			ImageView immagine = riga.findViewById(R.id.image);
			aspetta(() -> immagine.getDrawable() != null);
			// then the first news's picture, 3 by 3, arrives
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
			// Every connection gets the 3×3 PNG, and the loop ends once no new download connects
			// for one second.
			lento.setSoTimeout(1000);
			try {
				while (true) {
					try (Socket s = lento.accept()) {
						// Reads up to 4096 bytes of the request before answering, so the client
						// has sent its request line.
						s.getInputStream().read(new byte[4096]);
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
						png.writeTo(out);
					}
				}
			} catch (SocketTimeoutException finite) {
				// every download of the first news's picture is answered
			}
			int[] volte = { 0 };
			// Lets aspetta poll about 50 times, giving a late bind of the first picture time to
			// land.
			aspetta(() -> ++volte[0] > 50);
			// A width of 160 instead of 3 shows that the late 3×3 picture did not replace the
			// second picture in the recycled row.
			assertEquals(160, ((BitmapDrawable) immagine.getDrawable()).getBitmap().getWidth());
		}
	}

	private static ActOffertaDettaglio offerta(int id) {
		Intent i = new Intent(app(), ActOffertaDettaglio.class).putExtra("id_offerta", id);
		ActOffertaDettaglio dettaglio = Robolectric.buildActivity(ActOffertaDettaglio.class, i).setup().get();
		ViewGroup pagina = dettaglio.findViewById(R.id.act_offerta_dettaglio);
		// Returns only after the page has children, that is, once the offer has loaded.
		aspetta(() -> pagina.getChildCount() > 0);
		return dettaglio;
	}

	private static void salvaProfilo(String nome) {
		JsonObject p = new JsonObject();
		p.addProperty("nominativo", nome);
		p.addProperty("mail", "mario.rossi@posta.example");
		p.addProperty("telefono", "333 555 0150");
		// Stored through Helper, the same store that getProfile reads in the form test.
		new Helper().saveProfile(p, app());
	}

	/** The html a card or a page shows: the data its WebView last loaded. */
	private static String html(View v) {
		while (!(v instanceof WebView)) v = ((ViewGroup) v).getChildAt(0);
		// getLastLoadData holds the html last given to loadData, and v's chain of first children
		// must reach a WebView or the cast in the loop fails.
		return shadowOf((WebView) v).getLastLoadData().data;
	}

	/** A short touch from x 100 to x, as the cards and rows read it from their touch listener: a tap where x is 100. */
	private static void tocca(View v, float x) {
		long t = SystemClock.uptimeMillis();
		// Both events share one timestamp and a y of 2, and the press always goes down at x 100,
		// so the move is x minus 100.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 2, 0));
	}

	/** Keeps the backend busy with a request that never ends, so the app's requests wait; closing it lets them through. */
	private static Socket occupa() throws IOException {
		Socket s = new Socket("127.0.0.1", server.porta());
		// Sends only part of a request line, with no line end, so the backend keeps waiting on
		// this connection and the app's requests wait behind it.
		s.getOutputStream().write("GET /app/".getBytes());
		s.getOutputStream().flush();
		return s;
	}

	/** Runs the main looper up to loopj's answer to the request in flight, and leaves that answer in it. */
	private static void finoAllaRisposta() {
		for (long fine = System.currentTimeMillis() + 15000; System.currentTimeMillis() < fine; ) {
			// Reads the head of the main looper's queue by reflection on mMessages, because Looper
			// offers no way to peek.
			Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
			// A message with what 0 whose target class is under com.loopj is taken as the answer,
			// and returning leaves it queued.
			if (m != null && m.what == 0 && m.getTarget() != null && m.getTarget().getClass().getName().startsWith("com.loopj")) return;
			// Runs one queued task at a time, and yields when the queue is empty so the network
			// thread can post its answer.
			if (m != null) shadowOf(Looper.getMainLooper()).runOneTask();
			else Thread.yield();
		}
		// Fails after 15 seconds without the answer.
		throw new AssertionError("timed out");
	}

	/** No loading dialog left showing. */
	private static boolean senzaCaricamento() {
		// The shown list can include dialogs already dismissed, so isShowing decides.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) return false;
		}
		return true;
	}

	/** Waits for an alert other than prima and the loading dialog. */
	static AlertDialog avviso(AlertDialog prima) {
		aspetta(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so it must be excluded explicitly, and the
			// dialog must still be showing.
			return d != null && d != prima && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clicca(AlertDialog d, int bottone) {
		d.getButton(bottone).performClick();
		// Idling runs the work that the click posted, so its effects can be checked right away.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
