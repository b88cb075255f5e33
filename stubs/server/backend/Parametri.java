// Stand-in for the shop's PHP backend, which cannot be had: reads the parameters the app sends
// with android-async-http (query string, urlencoded body, multipart body with files).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Parametri {

	public final Map<String, String> valori = new HashMap<String, String>();
	/** Files of a multipart body, by field name (image_1 ...), each with its file name. */
	public final Map<String, byte[]> file = new LinkedHashMap<String, byte[]>();
	public final Map<String, String> nomiFile = new HashMap<String, String>();

	public Parametri(HttpExchange ex) throws IOException {
		leggiUrlencoded(ex.getRequestURI().getRawQuery());
		byte[] corpo = ex.getRequestBody().readAllBytes();
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo == null || corpo.length == 0) return;
		if (tipo.startsWith("multipart/form-data")) {
			leggiMultipart(corpo, tipo.substring(tipo.indexOf("boundary=") + 9).trim());
		} else {
			leggiUrlencoded(new String(corpo, StandardCharsets.UTF_8));
		}
	}

	public String get(String nome) {
		String v = valori.get(nome);
		return v == null ? "" : v.trim();
	}

	private void leggiUrlencoded(String testo) {
		if (testo == null || testo.isEmpty()) return;
		for (String coppia : testo.split("&")) {
			int uguale = coppia.indexOf('=');
			if (uguale < 0) continue;
			valori.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
					URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
		}
	}

	// Each part: "--boundary\r\n", headers, "\r\n\r\n", content, "\r\n"; the last boundary ends in "--".
	private void leggiMultipart(byte[] corpo, String boundary) {
		String testo = new String(corpo, StandardCharsets.ISO_8859_1);
		String separatore = "--" + boundary;
		int inizio = testo.indexOf(separatore);
		while (inizio >= 0) {
			int intestazione = inizio + separatore.length() + 2;
			int fine = testo.indexOf(separatore, intestazione);
			if (fine < 0) break;
			int vuota = testo.indexOf("\r\n\r\n", intestazione);
			if (vuota > 0 && vuota < fine) {
				String intestazioni = testo.substring(intestazione, vuota);
				byte[] contenuto = testo.substring(vuota + 4, fine - 2).getBytes(StandardCharsets.ISO_8859_1);
				String nome = attributo(intestazioni, "name");
				String nomeFile = attributo(intestazioni, "filename");
				if (nomeFile != null) {
					file.put(nome, contenuto);
					nomiFile.put(nome, nomeFile);
				} else if (nome != null) {
					valori.put(nome, new String(contenuto, StandardCharsets.UTF_8));
				}
			}
			inizio = fine;
		}
	}

	private static String attributo(String intestazioni, String nome) {
		int i = intestazioni.indexOf(" " + nome + "=\"");
		if (i < 0) i = intestazioni.indexOf(";" + nome + "=\"");
		if (i < 0) return null;
		int da = i + nome.length() + 3;
		return intestazioni.substring(da, intestazioni.indexOf('"', da));
	}
}
