package com.bellatro.bpu_abookn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the school's attendance server, which can't be had here. It speaks the app's
 * protocol on localhost: form posts whose value is the kisa cipher text of a JSON body, answered
 * with the cipher text of {"xidedu":{...}}. It decrypts, records and prints what it is sent.
 * Argument: the port, by default 8080, the port of the app's main_url.
 */
public class SchoolServer {
	/** One entry a week-info number: student, week, kind, method, time. */
	public final List<JSONObject> attendance = new CopyOnWriteArrayList<>();
	/** Each uploaded device list (dsayu). */
	public final List<String> devices = new CopyOnWriteArrayList<>();
	public final HttpServer http;
	private final kisa cipher = new kisa();

	interface Work {
		JSONObject apply(JSONObject in) throws JSONException;
	}

	public static void main(String[] args) throws IOException {
		SchoolServer server = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("school server stand-in on http://localhost:" + server.port() + "/");
	}

	public SchoolServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/stuchk", ex -> answer(ex, "stuchk", this::stuchk));
		http.createContext("/e_c_new/save_student_result", ex -> answer(ex, "key", this::deviceList));
		http.createContext("/serverinputtime", ex -> answer(ex, null,
				in -> new JSONObject().put("xmsg", "Ok").put("mcount", new SimpleDateFormat("yyMMddHHmmss").format(new Date()))));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	private JSONObject stuchk(JSONObject in) throws JSONException {
		String student = in.optString("sugang_student_id");
		if (student.isEmpty()) return new JSONObject().put("xmsg", "NoLogin");
		JSONArray list = in.optJSONArray("attendResultList");
		JSONObject method = in.optJSONObject("attendMethod");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject entry = new JSONObject().put("student", student)
					.put("week", list.getJSONObject(i).getString("sugang_week_info_num"))
					.put("kind", list.getJSONObject(i).getString("sugang_attend_kind"))
					.put("method", method.optString("method")).put("time", method.optString("ph_time"));
			attendance.add(entry);
			System.out.println("attendance recorded: " + entry);
		}
		return new JSONObject().put("xmsg", list != null && list.length() > 0 ? "Ok" : "NoAttendance");
	}

	private JSONObject deviceList(JSONObject in) throws JSONException {
		devices.add(in.getString("dsayu"));
		System.out.println("devices of " + in.optString("duser_id") + " for weeks " + in.opt("drnoList") + ": " + in.getString("dsayu"));
		return new JSONObject().put("xmsg", "Ok");
	}

	private void answer(HttpExchange ex, String field, Work work) throws IOException {
		try {
			JSONObject in = new JSONObject();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[0].equals(field)) in = new JSONObject(cipher.sdecrypt(URLDecoder.decode(kv[1], "UTF-8")));
			}
			System.out.println(ex.getRequestURI() + " <- " + in);
			byte[] out = cipher.sencrypt(new JSONObject().put("xidedu", work.apply(in)).toString()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
