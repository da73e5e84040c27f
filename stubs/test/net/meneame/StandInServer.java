package net.meneame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the meneame.net server, which can't be reached here: the endpoints that the app
 * calls, answered from stubs/meneame-data.tsv. It listens on 127.0.0.1:80; the JVM's hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) points www.meneame.net at it.
 */
public class StandInServer {
	private static final String SITE = "http://www.meneame.net";
	private static HttpServer server;

	private final Map<String, String[]> links = new LinkedHashMap<>();
	private final List<String[]> comments = new ArrayList<>();
	private final Map<String, String[]> users = new HashMap<>();
	private final Set<String> votes = new HashSet<>();
	private final String baseKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	private final long startMillis = System.currentTimeMillis();

	/** Starts the stand-in unless it already runs in this JVM. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		StandInServer data = new StandInServer(Paths.get("stubs", "meneame-data.tsv"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", data::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	StandInServer(Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("link"))
				links.put(f[1], f);
			else if (f[0].equals("comment"))
				comments.add(f);
			else if (f[0].equals("user"))
				users.put(f[1], f);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String type = "text/html; charset=UTF-8";
		byte[] body;
		if (path.equals("/rss2.php")) {
			body = bytes(q.get("w") != null && q.get("w").equals("comments") ? commentSearch(q) : linkFeed(q));
			type = "text/xml; charset=UTF-8";
		} else if (path.equals("/comments_rss2.php")) {
			body = bytes(commentFeed(q.get("id")));
			type = "text/xml; charset=UTF-8";
		} else if (path.equals("/")) {
			body = bytes("<html><head><script>var base_key=\"" + baseKey + "\";</script></head><body>Menéame</body></html>");
		} else if (path.equals("/backend/menealo.php")) {
			body = bytes(vote(q.get("id"), q.get("key")));
			type = "application/json";
		} else if (path.equals("/backend/get_user_info.php") && users.containsKey(q.get("id"))) {
			body = bytes(userInfo(users.get(q.get("id"))));
		} else if (path.equals("/backend/get_comment_tooltip.php") && comment(q.get("id")) != null) {
			String[] user = users.get(comment(q.get("id"))[4]);
			body = bytes("<div>" + avatar(user, "avatar") + "<strong>" + user[1] + "</strong></div>");
		} else if (path.startsWith("/img/") && Files.isRegularFile(Paths.get("stubs", path))) {
			body = Files.readAllBytes(Paths.get("stubs", path));
			type = "image/png";
		} else {
			body = bytes("Not found");
			exchange.sendResponseHeaders(404, body.length);
			send(exchange, body);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		send(exchange, body);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Front page (published), queued news, or a search on q, p (field), s, h and o. */
	private String linkFeed(Map<String, String> q) {
		List<String[]> found = new ArrayList<>();
		String text = q.get("q");
		for (String[] l : links.values()) {
			if (text == null) {
				if (l[2].equals("queued".equals(q.get("status")) ? "queued" : "published"))
					found.add(l);
				continue;
			}
			String field = q.getOrDefault("p", "");
			String haystack = field.equals("title") ? l[10] : field.equals("tags") ? l[7]
					: field.equals("url") ? l[8] : field.equals("site") ? host(l[8])
					: l[10] + " " + l[11] + " " + l[7] + " " + l[8];
			boolean inStatus = q.getOrDefault("s", "").isEmpty() || q.get("s").equals(l[2]);
			boolean inPeriod = q.getOrDefault("h", "").isEmpty()
					|| Long.parseLong(l[6]) <= Long.parseLong(q.get("h")) * 60;
			if (contains(haystack, text) && inStatus && inPeriod)
				found.add(l);
		}
		if (text == null || "date".equals(q.get("o")))
			found.sort(Comparator.comparingLong(l -> Long.parseLong(l[6])));
		else
			found.sort(Comparator.comparingInt((String[] l) -> Integer.parseInt(l[3])).reversed());
		StringBuilder items = new StringBuilder();
		for (String[] l : found) {
			StringBuilder tags = new StringBuilder();
			for (String tag : l[7].split(","))
				tags.append("<category>").append(xml(tag)).append("</category>");
			String description = "<p>" + l[11] + "</p><p><strong>etiquetas</strong>: " + l[7].replace(",", ", ") + "</p>";
			items.append(item(l[10], story(l), l[8], l[1], l[5], l[6], l[3], l[4], description)).append(tags)
					.append(l[9].equals("-") ? "" : "<media:thumbnail url=\"" + SITE + "/img/" + l[9] + "\" width=\"60\" height=\"60\"/>")
					.append("</item>\n");
		}
		return rss(items);
	}

	/** Comments whose text holds the tag, as link items of their story. */
	private String commentSearch(Map<String, String> q) {
		StringBuilder items = new StringBuilder();
		for (String[] c : comments) {
			String[] l = links.get(c[1]);
			if (contains(c[8], q.getOrDefault("q", "")))
				items.append(item("#" + c[3] + " " + l[10], story(l) + "/" + c[3], l[8], l[1], c[4], c[7],
						c[5], c[6], "<p>" + c[8] + "</p>")).append("</item>\n");
		}
		return rss(items);
	}

	/** A story's comments, newest first. */
	private String commentFeed(String linkId) {
		StringBuilder items = new StringBuilder();
		for (int i = comments.size() - 1; i >= 0; i--) {
			String[] c = comments.get(i);
			if (!c[1].equals(linkId))
				continue;
			String description = c[8] + "<p>&#187;&nbsp;autor: <strong>" + c[4] + "</strong></p>";
			items.append("<item><meneame:comment_id>").append(c[2]).append("</meneame:comment_id><meneame:order>")
					.append(c[3]).append("</meneame:order><meneame:user>").append(c[4])
					.append("</meneame:user><meneame:votes>").append(c[5]).append("</meneame:votes><meneame:karma>")
					.append(c[6]).append("</meneame:karma><title>#").append(c[3]).append("</title><pubDate>")
					.append(date(c[7])).append("</pubDate><description>").append(xml(description))
					.append("</description></item>\n");
		}
		return rss(items);
	}

	private String vote(String linkId, String key) {
		if (!baseKey.equals(key))
			return "{\"error\": \"Clave de voto incorrecta\"}";
		String[] l = links.get(linkId);
		if (l == null)
			return "{\"error\": \"Noticia inexistente\"}";
		if (!votes.add(key + "/" + linkId))
			return "{\"error\": \"Ya has votado esta noticia\"}";
		l[3] = Integer.toString(Integer.parseInt(l[3]) + 1);
		return "{\"id\": " + linkId + ", \"votes\": " + l[3] + "}";
	}

	private String userInfo(String[] u) {
		return "<div>" + avatar(u, "avatar big\" style=\"margin-right: 5px") + "<strong>usuario:</strong>&nbsp;" + u[1]
				+ "<br/>\n<strong>karma:</strong>&nbsp;" + u[2] + "<br/>\n<strong>ranking:</strong>&nbsp;#" + u[3]
				+ "<br/>\n<strong>desde:</strong>&nbsp;" + u[4] + "<br/>\n</div>";
	}

	private static String avatar(String[] user, String cssClass) {
		return user[5].equals("-") ? "" : "<img class=\"" + cssClass + "\" src=\"" + SITE + "/img/" + user[5] + "\" alt=\"\"/>";
	}

	private String[] comment(String id) {
		for (String[] c : comments)
			if (c[2].equals(id))
				return c;
		return null;
	}

	private String item(String title, String link, String url, String id, String user, String minutes,
			String votes, String karma, String description) {
		return "<item><title>" + xml(title) + "</title><link>" + link + "</link><meneame:url>" + xml(url)
				+ "</meneame:url><meneame:link_id>" + id + "</meneame:link_id><meneame:user>" + user
				+ "</meneame:user><meneame:votes>" + votes + "</meneame:votes><meneame:karma>" + karma
				+ "</meneame:karma><pubDate>" + date(minutes) + "</pubDate><description>" + xml(description)
				+ "</description>";
	}

	private static String rss(StringBuilder items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:meneame=\"" + SITE
				+ "/faq-es.php\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel><title>Menéame</title>\n"
				+ items + "</channel>\n</rss>\n";
	}

	/** RFC 822 date, in this JVM's zone, so many minutes before the server started. */
	private String date(String minutesBefore) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(startMillis - Long.parseLong(minutesBefore) * 60000));
	}

	private static String story(String[] link) {
		return SITE + "/story/noticia-" + link[1];
	}

	private static String host(String url) {
		return url.replaceFirst("^[a-z]+://", "").replaceFirst("/.*", "");
	}

	private static boolean contains(String haystack, String needle) {
		return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}
}
