// Stand-in for the shop's PHP backend, which cannot be had: the endpoints under /app/mobile/ that
// the app calls and the images under /app/upload/, written from the app's callers. It loads the
// shop from a data file (stubs/data/) at start and keeps what the app sends in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {

	public static final String DATI = "stubs/data/negozio_1005.json";

	/** The shop as the data file holds it; registrazioni are updated by update.garage.php. */
	public final JsonObject negozio;
	/** Quote (tipo 0), coupon (1), info (2) and share (3) requests, in arrival order. */
	public final JsonArray richieste = new JsonArray();
	/** News read reports of set.news.viewed.php. */
	public final JsonArray lettureNews = new JsonArray();
	/** Offers opened (get.coupon.php with coupon=0). */
	public final Set<Integer> offerteViste = new HashSet<Integer>();
	/** Cars sent by update.garage.php, by id_device. */
	public final Map<String, JsonArray> garage = new HashMap<String, JsonArray>();
	/** Emergency log rows: id, id_device, id_emergenza, aperta, chiamata. */
	public final JsonArray emergenze = new JsonArray();
	/** Where upload.preventivo.php stores the photos. */
	public final File cartellaFoto;

	private final File cartellaUpload;
	private final HttpServer server;

	public static BackendServer start(int porta) throws IOException {
		return start(porta, DATI, null);
	}

	/** cartellaFoto null: a new temporary folder. */
	public static BackendServer start(int porta, String fileDati, File cartellaFoto) throws IOException {
		return new BackendServer(porta, new File(fileDati), cartellaFoto);
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DATI,
				args.length > 2 ? new File(args[2]) : null);
		System.out.println("BackendServer: http://127.0.0.1:" + s.porta() + "/app/mobile/ (foto in " + s.cartellaFoto + ")");
	}

	private BackendServer(int porta, File dati, File foto) throws IOException {
		negozio = JsonParser.parseString(new String(Files.readAllBytes(dati.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		cartellaUpload = new File(dati.getAbsoluteFile().getParentFile().getParentFile(), "upload");
		cartellaFoto = foto != null ? foto : Files.createTempDirectory("preventivi").toFile();
		cartellaFoto.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/app/mobile/", this::api);
		server.createContext("/app/upload/", this::immagine);
		server.start();
	}

	public int porta() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange ex) throws IOException {
		try {
			String endpoint = ex.getRequestURI().getPath().substring("/app/mobile/".length());
			Parametri p = new Parametri(ex);
			if (endpoint.equals("note_legali.php")) {
				boolean ok = !altroNegozio(p);
				rispondi(ex, ok ? 200 : 404, "text/html; charset=UTF-8", ok ? negozio.get("note_legali").getAsString() : "<p>Negozio sconosciuto</p>");
				return;
			}
			JsonObject r = risposta(endpoint, p, ex);
			if (r == null) rispondi(ex, 404, "text/plain", "Not found");
			else rispondi(ex, 200, "application/json; charset=UTF-8", r.toString());
		} catch (Rifiuto e) {
			rispondi(ex, 400, "application/json; charset=UTF-8", errore(e.getMessage(), new JsonPrimitive(0)).toString());
		} catch (RuntimeException e) {
			e.printStackTrace();
			rispondi(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private JsonObject risposta(String endpoint, Parametri p, HttpExchange ex) throws IOException {
		switch (endpoint) {
		case "get.data.php": return getData(p);
		case "get.offerte.php": return getOfferte(p);
		case "get.offerta.php": return getOfferta(p);
		case "get.coupon.php": return getCoupon(p);
		case "get.news.local.php": return getNews(p, "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/upload/news/");
		case "get.news.details.php": return getNewsDettaglio(p);
		case "set.news.viewed.php": return setNewsVista(p);
		case "get.centro.messaggi.php": return getCentroMessaggi(p);
		case "get.user.data.php": return getUserData(p);
		case "update.garage.php": return updateGarage(p);
		case "update.emergenze.log.php": return updateEmergenze(p);
		case "upload.preventivo.php": return uploadPreventivo(p);
		case "send.richiesta.info.php": return richiestaInfo(p);
		case "send.richiesta.share.php": return richiestaShare(p);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- get.data.php

	private JsonObject getData(Parametri p) {
		if (altroNegozio(p)) return errore("Negozio sconosciuto", new JsonArray());
		JsonArray data = negozio.getAsJsonArray("data").deepCopy();
		for (JsonElement e : data) {
			JsonObject voce = e.getAsJsonObject();
			String id = voce.get("identifier").getAsString();
			if (id.equals("btn_offerte")) voce.addProperty("has_notifications", offerteNuove(-1) ? 1 : 0);
			if (id.equals("btn_novita")) voce.addProperty("has_notifications", newsNuove(-1) ? 1 : 0);
		}
		JsonObject r = new JsonObject();
		if (negozio.get("bloccato").getAsInt() == 1) {
			r.addProperty("error_blocked", 1);
			r.addProperty("message", negozio.get("messaggio_blocco").getAsString());
		}
		r.add("data", data);
		return r;
	}

	// ---------------------------------------------------------------- offerte e coupon

	private JsonObject getOfferte(Parametri p) {
		if (altroNegozio(p)) return errore("Negozio sconosciuto", new JsonArray());
		JsonArray data = new JsonArray();
		for (JsonElement e : negozio.getAsJsonArray("offerte")) {
			JsonObject o = e.getAsJsonObject();
			if (!pubblicata(o)) continue;
			JsonObject voce = new JsonObject();
			voce.addProperty("id_offerta", o.get("id_offerta").getAsInt());
			voce.addProperty("html", htmlOfferta(o));
			voce.addProperty("scaduta", scaduta(o) ? 1 : 0);
			voce.addProperty("has_notifications", !scaduta(o) && !offerteViste.contains(o.get("id_offerta").getAsInt()) ? 1 : 0);
			data.add(voce);
		}
		JsonObject r = new JsonObject();
		r.add("data", data);
		return r;
	}

	private JsonObject getOfferta(Parametri p) {
		JsonObject o = altroNegozio(p) ? null : offerta(p.get("id_offerta"));
		JsonObject r = new JsonObject();
		JsonArray data = new JsonArray();
		r.add("data", data);
		r.addProperty("total", o == null ? 0 : 1);
		if (o == null) {
			r.addProperty("message_title", "Avviso");
			r.addProperty("message_text", "L'offerta richiesta non è disponibile.");
			r.addProperty("has_notifications", 0);
			return r;
		}
		int id = o.get("id_offerta").getAsInt();
		int rimasti = couponRimasti(o);
		JsonObject voce = new JsonObject();
		voce.addProperty("id_offerta", id);
		voce.addProperty("OFF_TITOLO", o.get("OFF_TITOLO").getAsString());
		voce.addProperty("OFF_DAL", o.get("OFF_DAL").getAsString());
		voce.addProperty("OFF_AL", o.get("OFF_AL").getAsString());
		voce.addProperty("html", htmlOfferta(o));
		voce.addProperty("scaduta", scaduta(o) ? 1 : 0);
		voce.addProperty("n_coupons_left", scaduta(o) ? 0 : Math.max(rimasti, 0));
		// 0 expired, 1 coupons without limit, 2 limited and some left, 3 all booked
		voce.addProperty("tipo_prenotazione", scaduta(o) ? 0 : rimasti < 0 ? 1 : rimasti > 0 ? 2 : 3);
		data.add(voce);
		r.addProperty("has_notifications", offerteNuove(id) ? 1 : 0);
		return r;
	}

	// coupon=0: the app reports the offer opened; coupon=1 books one.
	private JsonObject getCoupon(Parametri p) {
		JsonObject o = altroNegozio(p) ? null : offerta(p.get("id_offerta"));
		if (o == null) return errore("Offerta sconosciuta", new JsonPrimitive(0));
		int id = o.get("id_offerta").getAsInt();
		JsonObject r = new JsonObject();
		if (!p.get("coupon").equals("1")) {
			offerteViste.add(id);
			r.addProperty("data", 1);
			return r;
		}
		if (p.get("nominativo").isEmpty()) return errore("Nominativo mancante", new JsonPrimitive(0));
		if (scaduta(o) || couponRimasti(o) == 0) {
			r.addProperty("data", 0);
			return r;
		}
		JsonObject c = richiesta(p, 1);
		c.addProperty("id_offerta", id);
		c.addProperty("titolo", o.get("OFF_TITOLO").getAsString());
		c.addProperty("testo", "Coupon a nome di " + p.get("nominativo") + ", valido fino al " + italiana(o.get("OFF_AL").getAsString()));
		r.addProperty("data", 1);
		return r;
	}

	private JsonObject offerta(String id) {
		for (JsonElement e : negozio.getAsJsonArray("offerte")) {
			if (e.getAsJsonObject().get("id_offerta").getAsString().equals(id) && pubblicata(e.getAsJsonObject())) return e.getAsJsonObject();
		}
		return null;
	}

	/** -1 when the offer has no limit (OFF_N_COUPON 0). */
	private int couponRimasti(JsonObject o) {
		int massimo = o.get("OFF_N_COUPON").getAsInt();
		if (massimo == 0) return -1;
		int prenotati = 0;
		for (JsonElement e : richieste) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("tipo").getAsInt() == 1 && c.get("id_offerta").getAsInt() == o.get("id_offerta").getAsInt()) prenotati++;
		}
		return Math.max(massimo - prenotati, 0);
	}

	private boolean pubblicata(JsonObject o) {
		return o.get("OFF_DAL").getAsString().compareTo(LocalDate.now().toString()) <= 0;
	}

	private boolean scaduta(JsonObject o) {
		return o.get("OFF_AL").getAsString().compareTo(LocalDate.now().toString()) < 0;
	}

	private boolean offerteNuove(int tranne) {
		for (JsonElement e : negozio.getAsJsonArray("offerte")) {
			JsonObject o = e.getAsJsonObject();
			int id = o.get("id_offerta").getAsInt();
			if (id != tranne && pubblicata(o) && !scaduta(o) && !offerteViste.contains(id)) return true;
		}
		return false;
	}

	private String htmlOfferta(JsonObject o) {
		return "<html><body><h3>" + o.get("OFF_TITOLO").getAsString() + "</h3><p>" + o.get("OFF_TESTO").getAsString()
				+ "</p><p><small>Valida dal " + italiana(o.get("OFF_DAL").getAsString()) + " al " + italiana(o.get("OFF_AL").getAsString())
				+ "</small></p></body></html>";
	}

	// ---------------------------------------------------------------- news

	private JsonObject getNews(Parametri p, String urlImmagini) {
		if (altroNegozio(p)) return errore("Negozio sconosciuto", new JsonArray());
		List<JsonObject> lista = new ArrayList<JsonObject>();
		for (JsonElement e : negozio.getAsJsonArray("news")) {
			JsonObject n = e.getAsJsonObject();
			if (!pubblicata(n, "new_data")) continue;
			JsonObject voce = new JsonObject();
			voce.addProperty("new_id_news", n.get("new_id_news").getAsInt());
			voce.addProperty("new_titolo", n.get("new_titolo").getAsString());
			voce.addProperty("new_descBreve", n.get("new_descBreve").getAsString());
			voce.addProperty("new_image", urlImmagini + n.get("new_image").getAsString());
			voce.addProperty("has_notification", letta(n.get("new_id_news").getAsInt()) ? 0 : 1);
			voce.add("new_data", n.get("new_data"));
			lista.add(voce);
		}
		JsonObject r = new JsonObject();
		r.add("data", piuRecenti(lista, "new_data"));
		return r;
	}

	private JsonObject getNewsDettaglio(Parametri p) {
		JsonObject n = altroNegozio(p) ? null : news(p.get("id_news"));
		if (n == null) return errore("News non disponibile", new JsonArray());
		JsonObject voce = new JsonObject();
		voce.addProperty("new_id_news", n.get("new_id_news").getAsInt());
		voce.addProperty("NEW_TITOLO", n.get("new_titolo").getAsString());
		voce.addProperty("html", "<html><body><h2>" + n.get("new_titolo").getAsString() + "</h2><p><i>" + italiana(n.get("new_data").getAsString())
				+ "</i></p>" + n.get("new_testo").getAsString() + "</body></html>");
		JsonArray data = new JsonArray();
		data.add(voce);
		JsonObject r = new JsonObject();
		r.add("data", data);
		r.addProperty("has_notifications", newsNuove(n.get("new_id_news").getAsInt()) ? 1 : 0);
		return r;
	}

	private JsonObject setNewsVista(Parametri p) {
		JsonObject n = altroNegozio(p) ? null : news(p.get("id_news"));
		if (n == null) return errore("News sconosciuta", new JsonPrimitive(0));
		JsonObject lettura = new JsonObject();
		lettura.addProperty("id_news", n.get("new_id_news").getAsInt());
		lettura.addProperty("nominativo", p.get("nominativo"));
		lettura.addProperty("mail", p.get("mail"));
		lettura.addProperty("telefono", p.get("telefono"));
		lettura.addProperty("data", adesso());
		lettureNews.add(lettura);
		JsonObject r = new JsonObject();
		r.addProperty("data", 1);
		return r;
	}

	private JsonObject news(String id) {
		for (JsonElement e : negozio.getAsJsonArray("news")) {
			JsonObject n = e.getAsJsonObject();
			if (n.get("new_id_news").getAsString().equals(id) && pubblicata(n, "new_data")) return n;
		}
		return null;
	}

	private boolean letta(int id) {
		for (JsonElement e : lettureNews) {
			if (e.getAsJsonObject().get("id_news").getAsInt() == id) return true;
		}
		return false;
	}

	private boolean newsNuove(int tranne) {
		for (JsonElement e : negozio.getAsJsonArray("news")) {
			int id = e.getAsJsonObject().get("new_id_news").getAsInt();
			if (id != tranne && pubblicata(e.getAsJsonObject(), "new_data") && !letta(id)) return true;
		}
		return false;
	}

	private boolean pubblicata(JsonObject o, String campoData) {
		return o.get(campoData).getAsString().compareTo(adesso()) <= 0;
	}

	// ---------------------------------------------------------------- centro messaggi

	private JsonObject getCentroMessaggi(Parametri p) {
		JsonObject r = new JsonObject();
		List<JsonObject> ricevuti = new ArrayList<JsonObject>();
		JsonArray inviati = new JsonArray();
		if (altroNegozio(p)) r.addProperty("error", "Negozio sconosciuto");
		else {
			for (JsonElement e : negozio.getAsJsonArray("offerte")) {
				JsonObject o = e.getAsJsonObject();
				if (pubblicata(o)) ricevuti.add(messaggio(1, "id_offerta", o.get("id_offerta"), o.get("OFF_TITOLO"), o.get("OFF_TESTO"), o.get("OFF_DAL").getAsString() + " 00:00:00"));
			}
			for (JsonElement e : negozio.getAsJsonArray("news")) {
				JsonObject n = e.getAsJsonObject();
				if (pubblicata(n, "new_data")) ricevuti.add(messaggio(2, "id_news", n.get("new_id_news"), n.get("new_titolo"), n.get("new_descBreve"), n.get("new_data").getAsString()));
			}
			// sent: this device's quotes, coupons and info requests, newest first
			for (int i = richieste.size() - 1; i >= 0; i--) {
				JsonObject m = richieste.get(i).getAsJsonObject();
				if (m.get("tipo").getAsInt() <= 2 && m.get("id_device").getAsString().equals(p.get("id_device"))) inviati.add(m);
			}
		}
		// received: the offers and news published, newest first
		r.add("ricevuti", piuRecenti(ricevuti, "data"));
		r.add("inviati", inviati);
		return r;
	}

	private static JsonArray piuRecenti(List<JsonObject> lista, String campoData) {
		lista.sort((a, b) -> b.get(campoData).getAsString().compareTo(a.get(campoData).getAsString()));
		JsonArray r = new JsonArray();
		for (JsonObject o : lista) r.add(o);
		return r;
	}

	private static JsonObject messaggio(int tipo, String campoId, JsonElement id, JsonElement titolo, JsonElement testo, String data) {
		JsonObject m = new JsonObject();
		m.addProperty("tipo", tipo);
		m.add(campoId, id);
		m.add("titolo", titolo);
		m.add("testo", testo);
		m.addProperty("data", data);
		return m;
	}

	// ---------------------------------------------------------------- codice di registrazione e garage

	private JsonObject getUserData(Parametri p) {
		JsonObject reg = altroNegozio(p) ? null : registrazione("codice", p.get("code"));
		if (reg == null) return errore("Codice di registrazione sconosciuto", new JsonArray());
		// one row per car, each with the owner's profile
		JsonArray data = new JsonArray();
		for (JsonElement auto : reg.getAsJsonArray("auto")) {
			JsonObject riga = auto.getAsJsonObject().deepCopy();
			for (String campo : new String[] { "IDCONTATTO", "GRP_NOMINATIVO", "GRP_MAIL", "GRP_CELLULARE" }) riga.add(campo, reg.get(campo));
			data.add(riga);
		}
		JsonObject r = new JsonObject();
		r.add("data", data);
		return r;
	}

	private JsonObject registrazione(String campo, String valore) {
		for (JsonElement e : negozio.getAsJsonArray("registrazioni")) {
			if (!valore.isEmpty() && e.getAsJsonObject().get(campo).getAsString().equalsIgnoreCase(valore)) return e.getAsJsonObject();
		}
		return null;
	}

	// auto_garage: one array per car, 0 targa, 3 marca, 4 modello, 11 km_attuali, 15 the six deadlines
	private JsonObject updateGarage(Parametri p) {
		if (altroNegozio(p)) return errore("Negozio sconosciuto", new JsonPrimitive(0));
		JsonArray auto;
		try {
			auto = JsonParser.parseString(p.get("auto_garage")).getAsJsonArray();
		} catch (RuntimeException e) {
			return errore("auto_garage non valido", new JsonPrimitive(0));
		}
		garage.put(p.get("id_device"), auto);
		JsonObject reg = registrazione("IDCONTATTO", p.get("id_profilo"));
		if (reg != null) {
			JsonArray nuove = new JsonArray();
			for (JsonElement e : auto) {
				JsonArray a = e.getAsJsonArray();
				JsonObject vecchia = null;
				for (JsonElement v : reg.getAsJsonArray("auto")) {
					if (v.getAsJsonObject().get("GRP_TARGA").getAsString().equalsIgnoreCase(a.get(0).getAsString())) vecchia = v.getAsJsonObject();
				}
				JsonObject nuova = new JsonObject();
				nuova.addProperty("GRP_TARGA", a.get(0).getAsString());
				nuova.addProperty("GRP_MARCA", a.get(3).getAsString());
				nuova.addProperty("GRP_MODELLO", a.get(4).getAsString());
				nuova.addProperty("GRP_VERSIONE", vecchia != null ? vecchia.get("GRP_VERSIONE").getAsString() : "");
				nuova.addProperty("GRP_MESE_IMMATRICOLAZIONE", vecchia != null ? vecchia.get("GRP_MESE_IMMATRICOLAZIONE").getAsInt() : 0);
				nuova.addProperty("GRP_ANNO_IMMATRICOLAZIONE", vecchia != null ? vecchia.get("GRP_ANNO_IMMATRICOLAZIONE").getAsInt() : 0);
				nuove.add(nuova);
			}
			reg.add("auto", nuove);
		}
		JsonObject r = new JsonObject();
		r.addProperty("data", auto.size());
		return r;
	}

	// ---------------------------------------------------------------- emergenze

	private JsonObject updateEmergenze(Parametri p) {
		if (altroNegozio(p)) return errore("Negozio sconosciuto", new JsonPrimitive("0"));
		JsonObject r = new JsonObject();
		if (p.get("called").equals("1")) {
			for (JsonElement e : emergenze) {
				JsonObject riga = e.getAsJsonObject();
				if (riga.get("id").getAsString().equals(p.get("id_log_emergenza")) && riga.get("id_device").getAsString().equals(p.get("id_device"))) {
					riga.addProperty("chiamata", adesso());
					r.addProperty("data", riga.get("id").getAsString());
					return r;
				}
			}
			return errore("Registrazione sconosciuta", new JsonPrimitive("0"));
		}
		String numero = null;
		for (JsonElement e : voce("btn_emergenze").getAsJsonArray("DET_EMERGENZE")) {
			if (e.getAsJsonArray().get(2).getAsString().equals(p.get("id_emergenza"))) numero = e.getAsJsonArray().get(0).getAsString();
		}
		if (numero == null) return errore("Emergenza sconosciuta", new JsonPrimitive("0"));
		JsonObject riga = new JsonObject();
		riga.addProperty("id", String.valueOf(emergenze.size() + 1));
		riga.addProperty("id_device", p.get("id_device"));
		riga.addProperty("id_emergenza", p.get("id_emergenza"));
		riga.addProperty("numero", numero);
		riga.addProperty("aperta", adesso());
		riga.addProperty("chiamata", "");
		emergenze.add(riga);
		r.addProperty("data", riga.get("id").getAsString());
		return r;
	}

	// ---------------------------------------------------------------- richieste

	private JsonObject uploadPreventivo(Parametri p) throws IOException {
		if (altroNegozio(p)) throw new Rifiuto("Negozio sconosciuto");
		if (p.get("nominativo").isEmpty() || p.get("targa").isEmpty()) throw new Rifiuto("Nominativo e targa sono obbligatori");
		if (p.get("mail").isEmpty() && p.get("telefono").isEmpty()) throw new Rifiuto("Serve una mail o un telefono");
		if (p.get("note").isEmpty() && p.get("tipi_richiesta").isEmpty()) throw new Rifiuto("Indicare un servizio o una nota");
		JsonObject q = richiesta(p, 0);
		if (!q.has("marca")) q.addProperty("marca", "");
		JsonArray foto = new JsonArray();
		for (Map.Entry<String, byte[]> f : p.file.entrySet()) {
			File destinazione = new File(cartellaFoto, q.get("id").getAsString() + "_" + f.getKey() + "_" + new File(p.nomiFile.get(f.getKey())).getName());
			Files.write(destinazione.toPath(), f.getValue());
			foto.add(destinazione.getPath());
		}
		q.add("foto", foto);
		return ok(q);
	}

	private JsonObject richiestaInfo(Parametri p) {
		if (altroNegozio(p)) throw new Rifiuto("Negozio sconosciuto");
		if (p.get("nominativo").isEmpty()) throw new Rifiuto("Nominativo obbligatorio");
		// contatto_preferito: 0 mail, 1 telefono
		if (p.get("contatto_preferito").equals("1") ? p.get("telefono").isEmpty() : p.get("email").isEmpty()) throw new Rifiuto("Recapito preferito mancante");
		String sede = null;
		for (JsonElement e : voce("btn_contatti").getAsJsonArray("DET_CONTATTI")) {
			if (e.getAsJsonArray().get(7).getAsString().equals(p.get("id_sede"))) sede = e.getAsJsonArray().get(0).getAsString();
		}
		if (sede == null) throw new Rifiuto("Sede sconosciuta");
		JsonObject q = richiesta(p, 2);
		q.addProperty("sede", sede);
		return ok(q);
	}

	private JsonObject richiestaShare(Parametri p) {
		if (altroNegozio(p)) throw new Rifiuto("Negozio sconosciuto");
		if (p.get("nominativo").isEmpty() || !p.get("mittente").contains("@") || !p.get("destinatario").contains("@")) {
			throw new Rifiuto("Nominativo, mittente e destinatario sono obbligatori");
		}
		return ok(richiesta(p, 3));
	}

	/** Records every parameter sent, with tipo, id, id_device and data, and returns the record. */
	private JsonObject richiesta(Parametri p, int tipo) {
		JsonObject q = new JsonObject();
		for (Map.Entry<String, String> v : p.valori.entrySet()) q.addProperty(v.getKey(), v.getValue().trim());
		q.addProperty("tipo", tipo);
		q.addProperty("id", String.valueOf(richieste.size() + 1));
		q.addProperty("id_device", p.get("id_device"));
		q.addProperty("data", adesso());
		richieste.add(q);
		return q;
	}

	private static JsonObject ok(JsonObject richiesta) {
		JsonObject r = new JsonObject();
		r.addProperty("data", richiesta.get("id").getAsString());
		return r;
	}

	// ---------------------------------------------------------------- immagini

	private void immagine(HttpExchange ex) throws IOException {
		File f = new File(cartellaUpload, ex.getRequestURI().getPath().substring("/app/upload/".length()));
		if (!f.isFile() || !f.getCanonicalPath().startsWith(cartellaUpload.getCanonicalPath())) {
			rispondi(ex, 404, "text/plain", "Not found");
			return;
		}
		byte[] corpo = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(corpo);
		}
	}

	// ---------------------------------------------------------------- comuni

	/** True unless the request's ID is the shop's. */
	private boolean altroNegozio(Parametri p) {
		return !p.get("ID").equals(negozio.get("ID").getAsString());
	}

	private JsonObject voce(String identifier) {
		for (JsonElement e : negozio.getAsJsonArray("data")) {
			if (e.getAsJsonObject().get("identifier").getAsString().equals(identifier)) return e.getAsJsonObject();
		}
		return null;
	}

	/** The app reads "error" beside a "data" of the usual type. */
	private static JsonObject errore(String messaggio, JsonElement data) {
		JsonObject r = new JsonObject();
		r.addProperty("error", messaggio);
		r.add("data", data);
		return r;
	}

	/** A refused request: the app reads only success or failure of these, so it goes out as HTTP 400. */
	private static class Rifiuto extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Rifiuto(String messaggio) {
			super(messaggio);
		}
	}

	private static String adesso() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static String italiana(String data) {
		String[] g = data.substring(0, 10).split("-");
		return g[2] + "/" + g[1] + "/" + g[0];
	}

	private static void rispondi(HttpExchange ex, int stato, String tipo, String testo) throws IOException {
		byte[] corpo = testo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(stato, corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(corpo);
		}
	}
}
