/*
 * Substitut de la web Edugestio (no és la web real): un servidor HTTP/1.1 petit, sobre loopback,
 * que fa les pàgines que telteNor.Edugestio demana i llegeix, calculades a partir de les dades
 * d'un fitxer (stubs/dades.txt) carregat en començar i guardat en memòria.
 * Ús: java stubs/edugestio/ServidorEdugestio.java PORT FITXER_DADES
 */
package edugestio;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServidorEdugestio implements Runnable, Closeable {
	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String PENDENT = "-";

	private final ServerSocket socket;
	private String[] compte; // usuari, contrasenya, centre
	private final Map<String, String[]> alumnes = new LinkedHashMap<>(); // codi -> nom, curs
	private final Map<String, String> nomsGrups = new LinkedHashMap<>(); // pk -> nom
	private final Map<String, Set<String>> membres = new HashMap<>(); // pk -> codis d'alumne
	private final Map<String, String[]> conceptes = new LinkedHashMap<>(); // codi -> nom, pk del grup
	private final Map<String, Map<String, String>> pagaments = new HashMap<>(); // concepte -> alumne -> dia
	private final Map<String, Integer> sessions = new HashMap<>(); // 0 nova, 1 identificada, 2 amb centre

	public ServidorEdugestio(int port, Path dades) throws IOException {
		for (String linia : Files.readAllLines(dades, StandardCharsets.UTF_8)) {
			String[] c = linia.split(";");
			switch (c[0]) {
			case "compte": compte = Arrays.copyOfRange(c, 1, 4); break;
			case "alumne": alumnes.put(c[1], new String[] { c[2], c[3] }); break;
			case "grup":
				nomsGrups.put(c[1], c[2]);
				membres.put(c[1], new LinkedHashSet<>(Arrays.asList(c[3].split(" "))));
				break;
			case "concepte":
				conceptes.put(c[1], new String[] { c[2], c[3] });
				pagaments.put(c[1], new LinkedHashMap<>());
				break;
			case "pagament": pagaments.get(c[1]).put(c[2], c[3]); break;
			}
		}
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return socket.getLocalPort();
	}

	public synchronized Set<String> membres(String pk) {
		return new LinkedHashSet<>(membres.get(pk));
	}

	// el dia pagat, PENDENT o null si l'alumne no té pagament del concepte
	public synchronized String pagament(String concepte, String alumne) {
		return pagaments.get(concepte).get(alumne);
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				atendre(s);
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	private synchronized void atendre(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String[] peticio = llegirLinia(in).split(" ");
		List<String> galetes = new ArrayList<>();
		int llargada = 0;
		for (String h; !(h = llegirLinia(in)).isEmpty();) {
			String nom = h.substring(0, h.indexOf(':')).trim().toLowerCase();
			String valor = h.substring(h.indexOf(':') + 1).trim();
			if (nom.equals("content-length"))
				llargada = Integer.parseInt(valor);
			if (nom.equals("cookie"))
				for (String g : valor.split(";"))
					galetes.add(g.trim());
		}
		String cos = new String(in.readNBytes(llargada), StandardCharsets.ISO_8859_1);
		String[] ruta = peticio[1].split("\\?", 2);
		Map<String, List<String>> params = new HashMap<>();
		llegirParametres(ruta.length > 1 ? ruta[1] : "", params);
		llegirParametres(cos, params);

		String sessio = null;
		for (String g : galetes)
			if (sessio == null && g.startsWith("PHPSESSID=") && sessions.containsKey(g.substring(10)))
				sessio = g.substring(10);
		String capNova = "";
		if (sessio == null) {
			sessio = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sessio, 0);
			capNova = "Set-Cookie: PHPSESSID=" + sessio + "; path=/\r\n";
		}
		String[] resposta = pagina(ruta[0], params, sessio);
		byte[] html = ("<html><body>\n" + resposta[1] + "</body></html>\n").getBytes(StandardCharsets.ISO_8859_1);
		String cap = "HTTP/1.1 " + resposta[0] + "\r\n" + capNova
				+ "Content-Type: text/html; charset=ISO-8859-1\r\nContent-Length: " + html.length
				+ "\r\nConnection: close\r\n\r\n";
		s.getOutputStream().write(cap.getBytes(StandardCharsets.ISO_8859_1));
		s.getOutputStream().write(html);
		s.getOutputStream().flush();
	}

	// retorna l'estat HTTP i el cos de la pàgina
	private String[] pagina(String ruta, Map<String, List<String>> p, String sessio) {
		String ok = "200 OK";
		if (ruta.equals("/default.php"))
			return new String[] { ok, paginaLogin() };
		if (ruta.equals("/accescontrol.php")) {
			if (!compte[0].equals(param(p, "usu_login")) || !compte[1].equals(param(p, "usu_pass")))
				return new String[] { ok, paginaLogin() };
			sessions.put(sessio, 1);
			return new String[] { ok, "<a href=\"redirect.php?id=" + compte[2] + "\">Centre</a>\n" };
		}
		if (ruta.equals("/redirect.php")) {
			if (sessions.get(sessio) < 1 || !compte[2].equals(param(p, "id")))
				return new String[] { ok, paginaLogin() };
			sessions.put(sessio, 2);
			return new String[] { ok, "<h1>Gestor</h1>\n" };
		}
		if (ruta.startsWith("/gestor/") && sessions.get(sessio) < 2)
			return new String[] { ok, paginaLogin() };
		StringBuilder html = new StringBuilder();
		switch (ruta) {
		case "/gestor/pagamentsTPV/default.php":
			html.append("<form method=\"post\"><select name=\"int_concepte\">\n");
			conceptes.forEach((codi, c) -> html.append("<option value='" + codi + "'>" + c[0] + "</option>\n"));
			html.append("</select></form>\n");
			String concepte = param(p, "int_concepte");
			if (concepte == null)
				break;
			boolean pagat = "1".equals(param(p, "int_Pagat"));
			html.append("<table id=\"printTable\">\n");
			pagaments.getOrDefault(concepte, Map.of()).forEach((alumne, dia) -> {
				if (pagat == dia.equals(PENDENT) || (pagat && !dins(dia, param(p, "busca_dia"), param(p, "busca_dia2"))))
					return;
				html.append("<tr onMouseover=\"this.className='sobre'\">");
				for (String cela : new String[] { alumne, alumnes.get(alumne)[0], dia })
					html.append("<td class=\"textinfocaps\" align=\"center\" >" + cela + "</td>");
				html.append("</tr>\n");
			});
			html.append("</table>\n");
			break;
		case "/gestor/grups/default.php":
			html.append("<table>\n");
			nomsGrups.forEach((pk, nom) -> html.append("<tr><td>" + nom + "</td><td><a href=\"modificar.php?id=" + pk
					+ "\">Modificar</a></td><td><a href=\"alumnes.php?id=" + pk + "\" title=\"Alumnes\">Alumnes</a></td></tr>\n"));
			html.append("</table>\n");
			break;
		case "/gestor/grups/alumnes.php":
			Set<String> grup = membres.get(param(p, "id"));
			if (grup == null)
				return new String[] { "404 Not Found", "No existeix el grup.\n" };
			html.append("<form method=\"post\" action=\"update2.php\"><input type=\"hidden\" name=\"int_gra_FK_gru_PK\" value=\""
					+ param(p, "id") + "\"><table>\n");
			alumnes.forEach((codi, a) -> {
				if (a[1].equals(param(p, "int_curs")))
					html.append("<tr><td><label for=\"" + codi + "\">" + a[0] + "</label></td><td><input type=\"checkbox\""
							+ " name=\"alumnes[]\" value=\"" + codi + "\"" + (grup.contains(codi) ? " checked" : "") + "></td></tr>\n");
			});
			html.append("</table></form>\n");
			break;
		case "/gestor/grups/update2.php":
			Set<String> membresGrup = membres.get(param(p, "int_gra_FK_gru_PK"));
			if (membresGrup == null)
				return new String[] { "404 Not Found", "No existeix el grup.\n" };
			membresGrup.removeIf(codi -> alumnes.get(codi)[1].equals(param(p, "int_curs")));
			membresGrup.addAll(p.getOrDefault("alumnes[]", List.of()));
			html.append("Grup actualitzat.\n");
			break;
		case "/gestor/conceptesTPV/default.php":
			String cerca = param(p, "txt_search") == null ? "" : param(p, "txt_search");
			html.append("<form method=\"post\"><input type=\"text\" name=\"txt_search\" value=\"" + cerca + "\"></form>\n");
			html.append("<h2>Cerca: " + cerca + "</h2>\n<table>\n");
			conceptes.forEach((codi, c) -> {
				if (c[0].contains(cerca))
					html.append("<tr><td>" + c[0] + "</td><td><a href=\"modificar.php?id=" + codi + "\">Modificar</a></td></tr>\n");
			});
			html.append("</table>\n");
			break;
		case "/gestor/conceptesTPV/modificar.php":
			String[] c = conceptes.get(param(p, "id"));
			if (c == null)
				return new String[] { "404 Not Found", "No existeix el concepte.\n" };
			for (String alumne : membres.get(c[1]))
				pagaments.get(param(p, "id")).putIfAbsent(alumne, PENDENT);
			html.append("Concepte actualitzat.\n");
			break;
		default:
			return new String[] { "404 Not Found", "No existeix la pàgina.\n" };
		}
		return new String[] { ok, html.toString() };
	}

	private static String paginaLogin() {
		return "<form method=\"post\" action=\"/accescontrol.php?id=\"><input name=\"usu_login\">"
				+ "<input type=\"password\" name=\"usu_pass\"></form>\n";
	}

	// un extrem buit no limita
	private static boolean dins(String dia, String desde, String fins) {
		LocalDate d = LocalDate.parse(dia, DIA);
		return (desde == null || desde.isEmpty() || !d.isBefore(LocalDate.parse(desde, DIA)))
				&& (fins == null || fins.isEmpty() || !d.isAfter(LocalDate.parse(fins, DIA)));
	}

	private static String param(Map<String, List<String>> p, String clau) {
		return p.containsKey(clau) ? p.get(clau).get(0) : null;
	}

	private static void llegirParametres(String text, Map<String, List<String>> params) {
		for (String parell : text.split("&")) {
			if (parell.isEmpty())
				continue;
			String[] kv = parell.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
		}
	}

	private static String llegirLinia(InputStream in) throws IOException {
		ByteArrayOutputStream linia = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1 && b != '\n';)
			if (b != '\r')
				linia.write(b);
		return linia.toString(StandardCharsets.ISO_8859_1);
	}

	public static void main(String[] args) throws IOException {
		ServidorEdugestio servidor = new ServidorEdugestio(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Substitut d'Edugestio a http://localhost:" + servidor.port());
		servidor.run();
	}
}
