/*
 * Stand-in for the Twitter service (its v1.1 streaming and REST services cannot be reached here):
 * a small HTTP server on 127.0.0.1 that replays the statuses of a JSON-lines file (one status a
 * line, as the service wrote them) for the three endpoints the project reaches through twitter4j:
 * the sample stream (statuses/sample.json), the filter stream on followed user ids
 * (statuses/filter.json, POST follow=id,id,...) and the user timeline
 * (statuses/user_timeline.json, user_id or screen_name, count). Credentials are not checked.
 * twitter4j is pointed at it by twitter4j.properties (streamBaseURL, restBaseURL); see the README.
 */
package twitterstandin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import twitter4j.JSONException;
import twitter4j.JSONObject;

public class TwitterStandIn {

	public static final int DEFAULT_PORT = 8089;
	public static final String DEFAULT_REPLAY = "data/twitter/statuses.jsonl";
	/** Milliseconds between two replayed statuses. */
	public static final long DEFAULT_PACE = 500;
	/** An open stream never stays silent longer than this (a blank line keeps it alive). */
	static final long KEEP_ALIVE = 5000;
	static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	final List<JSONObject> statuses = new ArrayList<JSONObject>();
	final long pace;
	final HttpServer server;
	final ExecutorService threads = Executors.newCachedThreadPool();
	/** The replay clock starts with the first request: status i is published (i+1)*pace ms later. */
	long start = -1;

	public TwitterStandIn(int port, String replayFile, long pace) throws IOException, JSONException {
		for (String line : Files.readAllLines(Paths.get(replayFile), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty())
				statuses.add(new JSONObject(line));
		this.pace = pace;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(threads);
		server.start();
	}

	/** The port listened on (the free port chosen when 0 was asked). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	/** Number of statuses published so far. */
	synchronized int published() {
		long now = System.currentTimeMillis();
		if (start < 0)
			start = now;
		return (int) Math.min(statuses.size(), (now - start) / pace);
	}

	long due(int i) {
		return start + (i + 1) * pace;
	}

	/** Status i as the service sends it: created at the moment it is published. */
	synchronized String publish(int i) throws JSONException {
		JSONObject s = statuses.get(i);
		s.put("created_at", CREATED_AT.format(Instant.ofEpochMilli(due(i)).atZone(ZoneOffset.UTC)));
		return s.toString();
	}

	long userId(int i) throws JSONException {
		return statuses.get(i).getJSONObject("user").getLong("id");
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> pars = params(ex.getRequestURI().getRawQuery());
			pars.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.endsWith("statuses/sample.json"))
				stream(ex, null);
			else if (path.endsWith("statuses/filter.json")) {
				Set<Long> follow = new HashSet<Long>();
				for (String id : pars.getOrDefault("follow", "").split(","))
					if (!id.trim().isEmpty())
						follow.add(Long.parseLong(id.trim()));
				stream(ex, follow);
			} else if (path.endsWith("statuses/user_timeline.json"))
				timeline(ex, pars);
			else
				reply(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		} catch (JSONException e) {
			System.out.println("Twitter stand-in: " + e);
		} catch (InterruptedException e) {
			// stopped
		} finally {
			ex.close();
		}
	}

	/**
	 * Sends, a line each, the statuses published while the connection is open (only those of the
	 * followed users when follow is given), and closes the stream once the replay is over.
	 */
	void stream(HttpExchange ex, Set<Long> follow) throws IOException, JSONException, InterruptedException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long lastWrite = System.currentTimeMillis();
		for (int i = published(); i < statuses.size(); i++) {
			for (long wait; (wait = due(i) - System.currentTimeMillis()) > 0;) {
				Thread.sleep(Math.min(wait, KEEP_ALIVE));
				if (System.currentTimeMillis() - lastWrite >= KEEP_ALIVE) {
					out.write("\r\n".getBytes(StandardCharsets.UTF_8));
					out.flush();
					lastWrite = System.currentTimeMillis();
				}
			}
			if (follow == null || follow.contains(userId(i))) {
				out.write((publish(i) + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				lastWrite = System.currentTimeMillis();
			}
		}
	}

	/** The user's published statuses, newest first; count (20 by default), page, since_id and max_id. */
	void timeline(HttpExchange ex, Map<String, String> pars) throws IOException, JSONException {
		String user = pars.getOrDefault("user_id", ""), name = pars.getOrDefault("screen_name", "");
		int count = Integer.parseInt(pars.getOrDefault("count", "20"));
		int skip = (Integer.parseInt(pars.getOrDefault("page", "1")) - 1) * count;
		long since = Long.parseLong(pars.getOrDefault("since_id", "0"));
		long max = Long.parseLong(pars.getOrDefault("max_id", "" + Long.MAX_VALUE));
		StringBuilder json = new StringBuilder("[");
		int n = 0;
		for (int i = published() - 1; i >= 0 && n < count; i--) {
			JSONObject s = statuses.get(i);
			if (!(user.equals("" + userId(i)) || name.equalsIgnoreCase(s.getJSONObject("user").getString("screen_name")))
					|| s.getLong("id") <= since || s.getLong("id") > max || skip-- > 0)
				continue;
			json.append(n++ > 0 ? "," : "").append(publish(i));
		}
		reply(ex, 200, json.append("]").toString());
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}

	static Map<String, String> params(String form) {
		Map<String, String> pars = new HashMap<String, String>();
		if (form != null)
			for (String kv : form.split("&"))
				if (kv.contains("="))
					pars.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return pars;
	}

	/** Arguments: [port (0: a free port) [replay file [milliseconds between statuses]]]. */
	public static void main(String[] args) throws IOException, JSONException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String file = args.length > 1 ? args[1] : DEFAULT_REPLAY;
		long pace = args.length > 2 ? Long.parseLong(args[2]) : DEFAULT_PACE;
		TwitterStandIn standIn = new TwitterStandIn(port, file, pace);
		System.out.println("Twitter stand-in on http://127.0.0.1:" + standIn.getPort() + "/ replays "
				+ standIn.statuses.size() + " statuses of " + file + ", one every " + pace + " ms");
	}
}
