/*
 * Drives the app under Robolectric against the backend that ConBackend provides, and checks two
 * flows. The first test clicks the home's Contattaci and Convenzioni rows. It builds each screen
 * from the intent that avviata returns, then checks the texts, the website dialog and the
 * Convenzioni HTML against the home entry's DET_CONVENZIONI list. The second test broadcasts two
 * GCM messages and collects the notifications posted. For each notification, apriDallaNotifica
 * fires its content intent, rebuilds the home and answers its question, and the test checks the id
 * extra of the detail screen that starts.
 */
package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import utils.Helper;

/**
 * Issue 4: the parts nothing started. The home's Contattaci and Convenzioni buttons, and the GCM
 * push whose notification opens the home, which offers to open that offer or news.
 */
public class PushTest extends ConBackend {

	@Test
	public void homeButtonsOpenContattaciAndConvenzioni() throws Exception {
		ActMain home = Robolectric.buildActivity(ActMain.class).setup().get();
		// Rows are found by identifier and may not exist until the home has its data, so the test
		// waits for one before clicking; a click made earlier would be on null.
		aspetta(() -> riga(home, "btn_convenzioni") != null);

		riga(home, "btn_contattaci").performClick();
		// Robolectric records a started activity without launching it, so the screen is built here
		// from that intent.
		ActContattaci contattaci = Robolectric.buildActivity(ActContattaci.class, avviata(ActContattaci.class)).setup().get();
		assertEquals("Contattaci", contattaci.getTitle().toString());
		assertEquals("Via dei Carrozzieri 12, 31100 Treviso", testo(contattaci, R.id.txt_indirizzo));
		assertEquals("Ufficio:\n0422 555 0100", testo(contattaci, R.id.txt_telefono_1));
		assertEquals("Officina:\n0422 555 0101", testo(contattaci, R.id.txt_telefono_2));
		assertEquals("info@carrozzeriarossi.example", testo(contattaci, R.id.txt_mail));
		contattaci.findViewById(R.id.relative_site).performClick();
		assertEquals("Vuoi aprire il sito web http://www.carrozzeriarossi.example ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		riga(home, "btn_convenzioni").performClick();
		ActConvenzioni convenzioni = Robolectric.buildActivity(ActConvenzioni.class, avviata(ActConvenzioni.class)).setup().get();
		assertEquals("Convenzioni", convenzioni.getTitle().toString());
		// getLastLoadData gives the HTML string handed to the WebView, so the partner list is
		// checked as markup, not as a rendered page.
		String pagina = shadowOf((WebView) convenzioni.findViewById(R.id.web_convenzioni)).getLastLoadData().data;
		// each partner of the entry, as an image the stub serves, under its link
		JsonObject voce = new Helper().getDataByIdentifier("btn_convenzioni", app());
		for (JsonElement e : voce.getAsJsonArray("DET_CONVENZIONI")) {
			String immagine = ((PersonalAutoBodyShop) app()).getRemoteUrlConvenzioni() + e.getAsJsonObject().get("nome_immagine").getAsString();
			assertTrue(pagina, pagina.contains("<a href=\"" + e.getAsJsonObject().get("url_immagine").getAsString() + "\"><img width=\"100%\" src=\"" + immagine + "\"/></a>"));
			// Opens a real connection to each image URL the page embeds; any code but 200 means
			// the page points at an image the backend does not serve.
			assertEquals(immagine, 200, ((HttpURLConnection) new URL(immagine).openConnection()).getResponseCode());
		}
	}

	@Test
	public void pushNotificationOpensOfferAndNews() {
		app().sendBroadcast(push("1", "Nuova offerta", "Sanificazione abitacolo a 39 euro", "2"));
		// a second message comes later, as GCM delivers them
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		app().sendBroadcast(push("2", "Novità", "Orari estivi", "2"));
		shadowOf(Looper.getMainLooper()).idle();

		// Keyed by title instead of by listing order; the two titles differ, so a size of 2 shows
		// that neither message replaced the other.
		Map<String, Notification> notifiche = new HashMap<String, Notification>();
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			notifiche.put(n.extras.getString(Notification.EXTRA_TITLE), n);
		}
		assertEquals(2, notifiche.size());
		assertEquals("Orari estivi", notifiche.get("Novità").extras.getString(Notification.EXTRA_TEXT));

		apriDallaNotifica(notifiche.get("Nuova offerta"), "Sanificazione abitacolo a 39 euro");
		// The push carried id "2" as a string, and getIntExtra returns its default 0 both when the
		// extra is missing and when it is not an int, so this check catches either case.
		assertEquals(2, avviata(ActOffertaDettaglio.class).getIntExtra("id_offerta", 0));

		apriDallaNotifica(notifiche.get("Novità"), "Orari estivi");
		assertEquals(2, avviata(ActNewsDettaglio.class).getIntExtra("id_news", 0));
	}

	/** A GCM message as the play services deliver it: every field a string. */
	private static Intent push(String tipo, String titolo, String messaggio, String id) {
		// A RECEIVE action with the package as its category is how a GCM broadcast is addressed to
		// one app; every extra is put as a string.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.putExtra("show_notification", tipo).putExtra("title", titolo).putExtra("message", messaggio).putExtra("id", id);
	}

	/** Taps the notification, checks the home's question and answers "Sì". */
	private static void apriDallaNotifica(Notification notifica, String messaggio) {
		try {
			// send throws the checked PendingIntent.CanceledException; wrapping it as an
			// AssertionError fails the test without making callers declare it.
			notifica.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Firing the content intent only records the start of ActMain, so the home is built from
		// that intent to show the question this notification leads to.
		Robolectric.buildActivity(ActMain.class, avviata(ActMain.class)).setup();
		AlertDialog domanda = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(messaggio, shadowOf(domanda).getMessage().toString());
		domanda.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the activity start that the positive button queued, so the caller can then read the
		// detail screen's intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
