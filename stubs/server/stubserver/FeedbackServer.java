/*
 * Replacement for the app's two servers, the feedback server and the notification server, which
 * can't be had here. One JDK HttpsServer on 127.0.0.1:443 answers both host names (the hosts file
 * beside it points them here) and does the real work on stubs/data.json: users, groups, branches,
 * feedback and comments. Each reply is a JSON object named after its service, with the keys the
 * app reads. Start it on its own as the README says.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackServer {
	private static final String TIME_FORMAT = "EEEE, MM/dd/yyyy - HH:mm:ss";
	private static final int PAGE_SIZE = 10;
	private static final Map<String, String> REPLY_NAMES = new HashMap<String, String>();
	static {
		String[] names = { "user-auth", "msgrs-auth", "msgrs-bizloc", "msgrs-bizloc", "msgrs-feedback", "msgrs-feedbackloc",
				"msgrs-alerts-feedback", "msgrs-feedbackloc", "msgrs-critical-alert-feeds-bymanager",
				"msgrs-critical-alert-feeds-bymanager", "msgrs-branches-by-groupid", "msgrs_branches_by_groupid",
				"msgrs-reply-feedback", "msgrs-feedback-replied", "msgrs-feedback-archive", "msgrs-feedback-archive",
				"msgrs-comment-archive", "msgrs-comment-archive", "msgrs-feedback-byfid", "msgrs-feedback-byfid",
				"msgrs-send-token", "msgrs-device-token", "user-logout", "msgrs-logout" };
		for (int i = 0; i < names.length; i += 2) {
			REPLY_NAMES.put(names[i], names[i + 1]);
		}
	}

	private static HttpsServer server;
	private static JSONObject data;
	private static int requests;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Feedback and notification server listening on https://127.0.0.1:443/msgr/");
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		reset();
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/msgr/", FeedbackServer::handle);
		server.start();
	}

	/** Reloads the data file, dropping every change that earlier calls made. */
	public static synchronized void reset() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
		requests = 0;
	}

	public static synchronized int requests() {
		return requests;
	}

	/** The device token stored for a user, or null. */
	public static synchronized String tokenOf(String uid) {
		return data.optJSONObject("tokens").optString(uid, null);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
		String service = query.replaceFirst("^q=services/", "").replaceAll("/$", "");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
			}
		}
		byte[] body;
		int code = 200;
		synchronized (FeedbackServer.class) {
			requests++;
			String name = REPLY_NAMES.get(service);
			if (name == null) {
				code = 404;
				body = "{}".getBytes(StandardCharsets.UTF_8);
			} else {
				try {
					body = new JSONObject().put(name, answer(service, form)).toString().getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JSONObject answer(String service, Map<String, String> form) throws JSONException {
		try {
			if (!data.getString("api_key").equals(form.get("dkey"))) {
				throw new IllegalArgumentException("Invalid API key");
			}
			JSONObject reply = serve(service, form);
			reply.put("status", "success");
			return reply;
		} catch (Exception e) {
			return new JSONObject().put("status", "error").put("error", e.getMessage());
		}
	}

	private static JSONObject serve(String service, Map<String, String> form) throws Exception {
		JSONObject reply = new JSONObject();
		if (service.equals("user-auth")) {
			return signIn(form.get("username"), form.get("password"));
		}
		JSONObject user = find("users", "uid", form.containsKey("user_nid") ? form.get("user_nid") : form.get("user_id"), "Unknown user");
		if (service.equals("msgrs-bizloc")) {
			reply.putOpt("uname", user.opt("uname"));
			reply.put("alert_count", String.valueOf(alerts(user, "alert").size()));
			reply.put("critical_feed_count", String.valueOf(alerts(user, "critical").size()));
			JSONArray groups = new JSONArray();
			for (JSONObject group : list("groups", "business_nid", user.getString("business_nid"))) {
				groups.put(branchesOf(group).put("group_id", group.getString("group_id")).put("group_name", group.getString("group_name")));
			}
			reply.put("group_details", groups);
			JSONArray singles = new JSONArray();
			for (JSONObject branch : list("branches", "business_nid", user.getString("business_nid"))) {
				if (!branch.has("group_id")) {
					singles.put(branchRow(branch));
				}
			}
			reply.put("location", singles);
		} else if (service.equals("msgrs-branches-by-groupid")) {
			JSONObject group = find("groups", "group_id", form.get("group_id"), "Unknown group");
			reply = branchesOf(group).put("group_name", group.getString("group_name"));
			reply.put("location", reply.remove("group_branches"));
			reply.put("critical_feed_count", String.valueOf(alerts(user, "critical").size()));
		} else if (service.equals("msgrs-feedback")) {
			JSONObject branch = find("branches", "branch_nid", form.get("branch_nid"), "Unknown branch");
			List<JSONObject> feedbacks = feedbackOf(branch.getString("branch_nid"));
			if (feedbacks.isEmpty()) {
				throw new IllegalArgumentException("No feedbacks available!");
			}
			feedbacks.sort((a, b) -> Long.compare(time(b), time(a)));
			int page = Integer.parseInt(form.get("page"));
			JSONArray rows = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, feedbacks.size()); i++) {
				JSONObject feedback = feedbacks.get(i);
				rows.put(new JSONObject().put("feedback_value", feedbackValue(feedback).put("feedback_date", feedback.getString("time")))
						.put("is_replied", feedback.getBoolean("replied") ? "1" : "0").put("comments", comments(feedback)));
			}
			reply.put("branch_nid", branch.getString("branch_nid")).put("branch_name", branch.getString("branch_name"));
			reply.put("total_pages", String.valueOf((feedbacks.size() + PAGE_SIZE - 1) / PAGE_SIZE)).put("feedbacks", rows);
		} else if (service.equals("msgrs-critical-alert-feeds-bymanager") || service.equals("msgrs-alerts-feedback")) {
			boolean critical = service.startsWith("msgrs-critical");
			JSONArray rows = new JSONArray();
			for (JSONObject feedback : alerts(user, critical ? "critical" : "alert")) {
				JSONObject branch = find("branches", "branch_nid", feedback.getString("branch_nid"), "Unknown branch");
				rows.put(new JSONObject().put("feedback_nid", feedback.getString("feedback_nid"))
						.put("smiley_bt_value", feedback.getString("smiley")).put("branch_nid", branch.getString("branch_nid"))
						.put("location_name", branch.getString("branch_name")).put("feedback_value", feedback.getString("text"))
						.put("is_replied", String.valueOf(feedback.getBoolean("replied"))).put("feedback_email", feedback.getString("email"))
						.put(critical ? "feedback_datetime" : "feedback_date", feedback.getString("time")));
			}
			reply.put("feedbacks", rows);
		} else if (service.equals("msgrs-feedback-byfid")) {
			JSONObject feedback = liveFeedback(form.get("feedback_nid"));
			if ("push_single".equals(form.get("alert_type"))) {
				feedback.put("alert", false);
			}
			JSONObject branch = find("branches", "branch_nid", feedback.getString("branch_nid"), "Unknown branch");
			reply.put("branch_nid", branch.getString("branch_nid")).put("branch_name", branch.getString("branch_name"));
			reply.put("critical_feed_count", String.valueOf(alerts(user, "critical").size()));
			reply.put("feedbacks", new JSONObject().put("comments", comments(feedback))
					.put("feedback_value", feedbackValue(feedback).put("feedback_datetime", feedback.getString("time"))));
		} else if (service.equals("msgrs-reply-feedback")) {
			JSONObject feedback = liveFeedback(form.get("feedback_nid"));
			int next = 0;
			for (JSONObject other : list("feedback", null, null)) {
				for (int i = 0; i < other.getJSONArray("comments").length(); i++) {
					next = Math.max(next, Integer.parseInt(other.getJSONArray("comments").getJSONObject(i).getString("cid")));
				}
			}
			feedback.getJSONArray("comments").put(new JSONObject().put("cid", String.valueOf(next + 1)).put("name", user.optString("uname"))
					.put("comment", form.get("reply_text")).put("timestamp", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date())));
			feedback.put("replied", true);
		} else if (service.equals("msgrs-feedback-archive")) {
			liveFeedback(form.get("feedback_nid")).put("archived", true);
		} else if (service.equals("msgrs-comment-archive")) {
			JSONArray comments = liveFeedback(form.get("feedback_nid")).getJSONArray("comments");
			for (int i = 0; i < comments.length(); i++) {
				if (comments.getJSONObject(i).getString("cid").equals(form.get("comment_nid"))) {
					comments.remove(i);
					return reply.put("comment_nid", form.get("comment_nid"));
				}
			}
			throw new IllegalArgumentException("Unknown comment");
		} else if (service.equals("msgrs-send-token")) {
			data.getJSONObject("tokens").put(user.getString("uid"), form.get("token"));
		} else if (service.equals("user-logout")) {
			if (!form.get("token").equals(tokenOf(user.getString("uid")))) {
				throw new IllegalArgumentException("Unknown device");
			}
			data.getJSONObject("tokens").remove(user.getString("uid"));
		}
		return reply;
	}

	private static JSONObject signIn(String name, String encryptedPassword) throws Exception {
		JSONObject user = find("users", "name", name, "Invalid username or password");
		byte[] key = MessageDigest.getInstance("MD5").digest(data.getString("encryption_key").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		String password;
		try {
			password = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedPassword)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			password = null;
		}
		if (!user.getString("password").equals(password)) {
			throw new IllegalArgumentException("Invalid username or password");
		}
		return new JSONObject().put("uid", user.getString("uid")).put("business_nid", user.getString("business_nid"))
				.put("disable_archive", user.getString("disable_archive"));
	}

	/** The group's total and its branches under "group_branches". */
	private static JSONObject branchesOf(JSONObject group) throws JSONException {
		JSONArray rows = new JSONArray();
		int total = 0;
		for (JSONObject branch : list("branches", "group_id", group.getString("group_id"))) {
			rows.put(branchRow(branch));
			total += feedbackOf(branch.getString("branch_nid")).size();
		}
		return new JSONObject().put("total_feedbacks", String.valueOf(total)).put("group_branches", rows);
	}

	private static JSONObject branchRow(JSONObject branch) throws JSONException {
		return new JSONObject().put("branch_nid", branch.getString("branch_nid")).put("branch_name", branch.getString("branch_name"))
				.put("total_feedbacks", String.valueOf(feedbackOf(branch.getString("branch_nid")).size()));
	}

	private static JSONObject feedbackValue(JSONObject feedback) throws JSONException {
		return new JSONObject().put("feedback_nid", feedback.getString("feedback_nid")).put("field_dt_sme_fb_bl_value", feedback.getString("smiley"))
				.put("feedback_value", feedback.getString("text")).put("feedback_email", feedback.getString("email"));
	}

	private static JSONArray comments(JSONObject feedback) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray comments = feedback.getJSONArray("comments");
		for (int i = 0; i < comments.length(); i++) {
			rows.put(new JSONObject().put("0", comments.getJSONObject(i)));
		}
		return rows;
	}

	/** The user's unarchived feedback flagged "alert", or flagged "critical" and not replied yet. */
	private static List<JSONObject> alerts(JSONObject user, String flag) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject branch : list("branches", "business_nid", user.getString("business_nid"))) {
			for (JSONObject feedback : feedbackOf(branch.getString("branch_nid"))) {
				if (feedback.getBoolean(flag) && !(flag.equals("critical") && feedback.getBoolean("replied"))) {
					found.add(feedback);
				}
			}
		}
		return found;
	}

	private static List<JSONObject> feedbackOf(String branchId) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject feedback : list("feedback", "branch_nid", branchId)) {
			if (!feedback.optBoolean("archived")) {
				found.add(feedback);
			}
		}
		return found;
	}

	private static JSONObject liveFeedback(String feedbackId) throws JSONException {
		JSONObject feedback = find("feedback", "feedback_nid", feedbackId, "Unknown feedback");
		if (feedback.optBoolean("archived")) {
			throw new IllegalArgumentException("Unknown feedback");
		}
		return feedback;
	}

	private static long time(JSONObject feedback) {
		try {
			return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(feedback.getString("time")).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	private static JSONObject find(String table, String key, String value, String error) throws JSONException {
		List<JSONObject> found = list(table, key, value);
		if (value == null || found.isEmpty()) {
			throw new IllegalArgumentException(error);
		}
		return found.get(0);
	}

	/** The rows of a table whose key holds the value; every row when key is null. */
	private static List<JSONObject> list(String table, String key, String value) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray rows = data.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			if (key == null || rows.getJSONObject(i).optString(key).equals(value)) {
				found.add(rows.getJSONObject(i));
			}
		}
		return found;
	}
}
