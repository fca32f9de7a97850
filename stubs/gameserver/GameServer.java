package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which cannot be had: it answers the two posts that App makes
 * (submitDetails.php and submitProgress.php) from the members and levels it keeps in memory.
 * The start and the tests run it on 127.0.0.1:80, where a hosts file points the server's name.
 */
public class GameServer {
	private static final String PATH = "/theforestmaker/app/";

	/** A member: registration details and the stats of each level uploaded. */
	static class Member {
		final String id;
		String device = "";
		String name = "";
		String email = "";
		final Map<Integer, JSONObject> levels = new HashMap<>();

		Member(String id) {
			this.id = id;
		}

		int passed() {
			int n = 0;
			for (JSONObject level : levels.values()) {
				if (level.optBoolean("passed")) {
					n++;
				}
			}
			return n;
		}

		long bestTime() {
			long total = 0;
			for (JSONObject level : levels.values()) {
				if (level.optBoolean("passed")) {
					total += level.optLong("durationPassedBest");
				}
			}
			return total;
		}
	}

	private final Map<String, Member> members = new LinkedHashMap<>();
	private int lastId = 0;
	private final HttpServer http;

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PATH + "submitDetails.php", exchange -> answer(exchange, submitDetails(form(exchange))));
		http.createContext(PATH + "submitProgress.php", exchange -> {
			String text;
			try {
				text = submitProgress(form(exchange));
			} catch (JSONException e) {
				text = ""; // data that is not the app's JSON gets an empty answer
			}
			answer(exchange, text);
		});
		http.start();
	}

	/** Starts the server on 127.0.0.1 at the given port. */
	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
				}
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=iso-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Member newMember() {
		Member member = new Member(String.valueOf(++lastId));
		members.put(member.id, member);
		return member;
	}

	/** Name and email come URL-encoded once more by the app. */
	synchronized String submitDetails(Map<String, String> form) {
		String id = form.getOrDefault("id_member", "0");
		String name = URLDecoder.decode(form.getOrDefault("name", ""), StandardCharsets.UTF_8);
		for (Member other : members.values()) {
			if (!other.id.equals(id) && !name.isEmpty() && other.name.equals(name)) {
				return "ERROR:NOTUNIQUE";
			}
		}
		Member member = id.equals("0") ? newMember() : members.computeIfAbsent(id, Member::new);
		member.name = name;
		member.email = URLDecoder.decode(form.getOrDefault("email", ""), StandardCharsets.UTF_8);
		member.device = form.getOrDefault("id_device", member.device);
		return member.id;
	}

	/** Stores the levels sent and answers "id##name##rank". */
	synchronized String submitProgress(Map<String, String> form) throws JSONException {
		JSONObject data = new JSONObject(form.getOrDefault("data", "{}"));
		String id = data.optString("id_member", "0");
		String device = data.optString("id_device", "");
		Member member = null;
		if (id.equals("0")) {
			for (Member known : members.values()) {
				if (known.device.equals(device)) {
					member = known;
				}
			}
			if (member == null) {
				member = newMember();
				member.device = device;
			}
		} else {
			member = members.computeIfAbsent(id, Member::new);
		}
		JSONArray levels = data.optJSONArray("levels");
		for (int i = 0; levels != null && i < levels.length(); i++) {
			JSONObject level = levels.getJSONObject(i);
			member.levels.put(level.getInt("id_level"), level);
		}
		return member.id + "##" + member.name + "##" + rank(member);
	}

	/** 1 + the members ahead: more levels passed, or as many in less best time; 0 with none passed. */
	private int rank(Member member) {
		if (member.passed() == 0) {
			return 0;
		}
		int ahead = 0;
		for (Member other : members.values()) {
			if (other.passed() > member.passed()
					|| (other.passed() == member.passed() && other.bestTime() < member.bestTime())) {
				ahead++;
			}
		}
		return ahead + 1;
	}
}
