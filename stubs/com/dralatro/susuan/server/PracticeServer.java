/*
 * Stand-in for the quick-arithmetic practice server, which cannot be had here: a small working replacement
 * on the JDK's HTTP server, written from what VolleyUtil sends and reads. It keeps its data in memory,
 * answers JSON in UTF-8, and serves the PNG pictures in stubs/ under /avatar/ for the host of users' avatars.
 * By hand, from the project's root: java -cp target/classes com.dralatro.susuan.server.PracticeServer PORT
 */
package com.dralatro.susuan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class PracticeServer {
	private static final String JSON = "application/json; charset=UTF-8";
	// uid -> the parameters of the user's last login
	private final Map<Integer, Map<String, String>> users = new HashMap<>();
	private final List<Upload> uploads = new ArrayList<>();

	private static class Upload {
		int uid;
		String chapter;
		String knowledge;
		int points;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

		// the fields that the top list and the score list share
		String fields() {
			return "\"uid\":" + uid + ",\"points\":" + points + ",\"upload_time\":" + quote(time);
		}
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new PracticeServer()::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/avatar/")) {
			File picture = new File("stubs", new File(path).getName());
			if (picture.getName().endsWith(".png") && picture.isFile()) {
				send(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
			} else {
				send(exchange, 404, JSON, error(404, "no such picture").getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		String answer;
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		switch (path) {
		case "/Susuanlianxi/login": answer = login(query); break;
		case "/Susuanlianxi/rank": answer = rank(query); break;
		case "/Susuanlianxi/total": answer = total(); break;
		case "/Susuanlianxi/allscore": answer = allScore(query); break;
		default: answer = error(404, "unknown request");
		}
		send(exchange, 200, JSON, answer.getBytes(StandardCharsets.UTF_8));
	}

	private String login(Map<String, String> query) {
		int uid = Integer.parseInt(query.get("uid"));
		String token = query.get("access_token");
		if (uid == 0 || token == null || token.isEmpty() || token.equals("null")) {
			return error(1, "user not verified");
		}
		users.put(uid, query);
		return "{\"uid\":" + uid + "}";
	}

	private String rank(Map<String, String> query) {
		Upload upload = new Upload();
		upload.uid = Integer.parseInt(query.get("uid"));
		upload.points = Integer.parseInt(query.get("score"));
		upload.chapter = query.get("chapter");
		upload.knowledge = query.get("knowledge");
		Map<String, String> user = users.get(upload.uid);
		if (user == null) {
			return error(2, "user has not logged in");
		}
		uploads.add(upload);
		// each user's best upload on this chapter and knowledge, the first of equal ones
		Map<Integer, Upload> best = new LinkedHashMap<>();
		for (Upload u : uploads) {
			if (u.chapter.equals(upload.chapter) && u.knowledge.equals(upload.knowledge)
					&& (!best.containsKey(u.uid) || u.points > best.get(u.uid).points)) {
				best.put(u.uid, u);
			}
		}
		List<Upload> top = new ArrayList<>(best.values());
		top.sort((a, b) -> b.points - a.points);
		int maxScore = best.get(upload.uid).points;
		StringJoiner topRank = new StringJoiner(",", "[", "]");
		for (Upload u : top.subList(0, Math.min(10, top.size()))) {
			Map<String, String> who = users.get(u.uid);
			topRank.add("{" + u.fields() + ",\"name\":" + quote(who.get("real_name")) + ",\"avatar\":"
					+ quote(who.get("avatar")) + ",\"school\":" + quote(who.get("school")) + "}");
		}
		return "{\"user_rank\":" + rankOf(top, upload.uid, upload.points) + ",\"user_score\":" + upload.points
				+ ",\"max_score\":" + maxScore + ",\"max_rank\":" + rankOf(top, upload.uid, maxScore)
				+ ",\"user_name\":" + quote(user.get("real_name")) + ",\"user_avatar\":" + quote(user.get("avatar"))
				+ ",\"user_school\":" + quote(user.get("school")) + ",\"upload_time\":" + quote(upload.time)
				+ ",\"top_rank\":" + topRank + "}";
	}

	// 1 + the number of other users whose best score is higher
	private static int rankOf(List<Upload> best, int uid, int points) {
		int rank = 1;
		for (Upload u : best) {
			if (u.uid != uid && u.points > points) {
				rank++;
			}
		}
		return rank;
	}

	private String total() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Set<Integer> practised = new HashSet<>();
		for (Upload u : uploads) {
			if (u.time.startsWith(today)) {
				practised.add(u.uid);
			}
		}
		return "{\"today_time\":" + quote(today) + ",\"total_number\":" + practised.size() + "}";
	}

	private String allScore(Map<String, String> query) {
		int uid = Integer.parseInt(query.get("uid"));
		StringJoiner list = new StringJoiner(",", "[", "]");
		for (Upload u : uploads) {
			if (u.uid == uid) {
				list.add("{" + u.fields() + ",\"chapter\":" + quote(u.chapter) + ",\"knowledge\":" + quote(u.knowledge) + "}");
			}
		}
		return "{\"scorelist\":" + list + "}";
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static String error(int errno, String errmsg) {
		return "{\"errno\":" + errno + ",\"errmsg\":" + quote(errmsg) + "}";
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : (text == null ? "" : text).toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" : "").append(c);
		}
		return out.append('"').toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
