/* Stand-in for the MilaLia API server, the avatar upload host and the video upload channel: one small
 * in-process server on the JDK's com.sun.net.httpserver, keeping users, tokens, videos, uploads,
 * comments, likes and events in memory, with apps and slides seeded from seed.json beside it. The
 * library's hosts are reached through Java's proxy setting; the upload channel is its own prefix. */
package cn.milalia.server;

import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class ApiServer implements HttpHandler {
	// fetchToken 加密请求所用的常量
	private static final String TOKEN_KEY = "sdk.sharesdk.sdk";

	public final HashMap<String, String> tokens = new HashMap<String, String>();
	public final LinkedHashMap<String, HashMap<String, Object>> users = new LinkedHashMap<String, HashMap<String, Object>>();
	private final HashMap<String, String> passwords = new HashMap<String, String>();
	public final LinkedHashMap<String, HashMap<String, Object>> videos = new LinkedHashMap<String, HashMap<String, Object>>();
	private final HashMap<String, LinkedHashSet<String>> likes = new HashMap<String, LinkedHashSet<String>>();
	private final HashMap<String, ArrayList<Object>> comments = new HashMap<String, ArrayList<Object>>();
	public final HashMap<String, Object> events = new HashMap<String, Object>();
	public final HashMap<String, String> mainvids = new HashMap<String, String>();
	public final HashMap<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
	private final HashMap<String, byte[]> avatars = new HashMap<String, byte[]>();
	private final ArrayList<HashMap<String, Object>> apps;
	private final ArrayList<HashMap<String, Object>> slides;
	private final String writeToken = UUID.randomUUID().toString();
	private final Hashon hashon = new Hashon();
	private HttpServer http;

	private static class Fail extends Exception {
		final int status;

		Fail(int status) {
			this.status = status;
		}
	}

	private ApiServer() throws Exception {
		HashMap<String, Object> seed = hashon.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "utf-8"));
		apps = (ArrayList<HashMap<String, Object>>) seed.get("apps");
		slides = (ArrayList<HashMap<String, Object>>) seed.get("slides");
	}

	// 在回环地址的空闲端口上启动
	public static ApiServer start() throws Exception {
		ApiServer server = new ApiServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	private String channelPrefix() {
		return "http://127.0.0.1:" + port() + "/channel/";
	}

	public void stop() {
		http.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/channel/")) {
				channel(ex, path.substring("/channel/".length()));
			} else if ("avatar.example".equals(ex.getRequestURI().getHost())) {
				avatar(ex, path);
			} else {
				api(ex, path);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			reply(ex, 500, null);
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count = is.read(buffer); count > 0; count = is.read(buffer)) {
			baos.write(buffer, 0, count);
		}
		return baos.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static HashMap<String, Object> map(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	// 加密的接口：密钥为令牌所属 duid 的 rawMD5，令牌未知时答 402
	private void api(HttpExchange ex, String path) throws Throwable {
		Headers headers = ex.getRequestHeaders();
		byte[] body = readAll(ex.getRequestBody());
		String duid = "/token".equals(path) ? TOKEN_KEY : tokens.get(headers.getFirst("token"));
		if (duid == null) {
			reply(ex, 402, null);
		} else if (!Data.CRC32(body).equals(headers.getFirst("hash"))) {
			reply(ex, 403, null);
		} else {
			byte[] key = Data.rawMD5(duid);
			HashMap<String, Object> params = hashon.fromJson(new String(Data.AES128Decode(key, body), "utf-8"));
			HashMap<String, Object> resp;
			try {
				resp = map("status", 200, "result", call(path, params));
			} catch (Fail f) {
				resp = map("status", f.status);
			}
			reply(ex, 200, Data.AES128Encode(key, hashon.fromHashMap(resp)));
		}
	}

	private Object call(String path, HashMap<String, Object> p) throws Fail {
		String userId = (String) p.get("userid");
		HashMap<String, Object> user = users.get(userId);
		String videoId = (String) p.get("videoid");
		HashMap<String, Object> video = videos.get(videoId);
		if (path.startsWith("/user/") && !path.equals("/user/checkphone") && !path.equals("/user/login/v2") && user == null
				|| path.startsWith("/video/") && !path.startsWith("/video/submit") && !path.startsWith("/video/polyvinfo") && video == null) {
			throw new Fail(404);
		}
		String name = (String) p.get("nickname");
		String phone = (String) p.get("phone");
		switch (path) {
		case "/token":
			String token = UUID.randomUUID().toString();
			tokens.put(token, (String) p.get("duid"));
			return map("token", token);
		case "/signup":
			if (name == null || name.isEmpty() || p.get("password") == null) {
				throw new Fail(400);
			}
			checkNickname(name, null);
			user = map("id", "u" + (users.size() + 1), "nickname", name, "avatar", null, "phone", null);
			users.put((String) user.get("id"), user);
			passwords.put((String) user.get("id"), (String) p.get("password"));
			return map("user", user);
		case "/user/login/v2":
			for (HashMap<String, Object> u : users.values()) {
				if (u.get("nickname").equals(name) && passwords.get(u.get("id")).equals(p.get("password"))) {
					return map("authtoken", UUID.randomUUID().toString(), "user", u);
				}
			}
			throw new Fail(401);
		case "/user/baseinfo":
			HashMap<String, Object> profile = new HashMap<String, Object>(user);
			profile.put("videocount", filter("userid", userId).size());
			return profile;
		case "/user/nickname":
			checkNickname(name, userId);
			user.put("nickname", name);
			return null;
		case "/user/avatar":
			user.put("avatar", p.get("avatar"));
			return null;
		case "/user/changepassword":
			if (!passwords.get(userId).equals(p.get("password"))) {
				throw new Fail(401);
			}
			passwords.put(userId, (String) p.get("newpassword"));
			return null;
		case "/user/bindphone":
			checkPhone(phone);
			user.put("phone", phone);
			user.put("country", p.get("country"));
			return null;
		case "/user/checkphone":
			checkPhone(phone);
			return null;
		case "/polyv/getPolyv":
			return map("polyvApi_files", channelPrefix(), "writetoken", writeToken);
		case "/video/submit":
			video = map("id", "v" + (videos.size() + 1), "appkey", p.get("appkey"), "userid", userId,
					"title", p.get("title"), "length", p.get("length"), "screenType", p.get("screenType"),
					"mainvid", p.get("mainvid"), "attdata", p.get("attdata"), "createtime", System.currentTimeMillis(),
					"plays", 0, "likes", 0, "comments", 0, "warnings", 0, "shares", 0);
			videos.put((String) video.get("id"), video);
			return video;
		case "/video/polyvinfo/update":
			mainvids.put(videoId, (String) p.get("mainvid"));
			return null;
		case "/app/videos":
			ArrayList<HashMap<String, Object>> list = filter("appkey", p.get("appkey"));
			if (Integer.valueOf(1).equals(p.get("orderby"))) {
				sortByPlays(list);
			}
			return page(list, p);
		case "/user/videos":
			return page(filter("userid", userId), p);
		case "/videos/tophot":
			return page(sortByPlays(filter(null, null)), p);
		case "/video/detail":
			HashMap<String, Object> detail = new HashMap<String, Object>(video);
			detail.put("liked", likers(videoId).contains(p.get("viewerid")));
			return detail;
		case "/event/play":
			count(video, "plays", 1);
			return null;
		case "/video/like":
			likers(videoId).add(userId);
			video.put("likes", likers(videoId).size());
			return null;
		case "/video/like/user":
			ArrayList<Object> likedBy = new ArrayList<Object>();
			for (String id : likers(videoId)) {
				if (likedBy.size() < (Integer) p.get("size")) {
					likedBy.add(users.get(id));
				}
			}
			return likedBy;
		case "/video/comment":
			HashMap<String, Object> comment = map("id", "c" + System.nanoTime(), "videoid", videoId, "userid", userId,
					"nickname", user == null ? null : user.get("nickname"), "content", p.get("content"),
					"createtime", System.currentTimeMillis());
			commentsOf(videoId).add(0, comment);
			count(video, "comments", 1);
			return comment;
		case "/video/comments":
			return page(commentsOf(videoId), p);
		case "/video/warning":
			count(video, "warnings", 1);
			return null;
		case "/event/snsshare":
			count(videos.get(videoId), "shares", 1);
			return null;
		case "/event/downloadapp":
			count(events, "download:" + p.get("apppkg"), 1);
			return null;
		case "/event/install":
			count(events, "install:" + p.get("apppkg"), 1);
			return null;
		case "/app/info":
			HashMap<String, Object> app = new HashMap<String, Object>(find(apps, "appkey", p.get("appkey")));
			app.put("downloads", count(events, "download:" + app.get("apppkg"), 0));
			app.put("installs", count(events, "install:" + app.get("apppkg"), 0));
			app.put("videocount", filter("appkey", app.get("appkey")).size());
			return app;
		case "/app/banner":
			ArrayList<Object> banner = new ArrayList<Object>();
			for (HashMap<String, Object> slide : slides) {
				if (slide.get("position").equals(p.get("position"))) {
					banner.add(slide);
				}
			}
			return banner;
		case "/event/slide/view":
			count(find(slides, "id", p.get("slideid")), "shown", 1);
			return null;
		case "/event/slide/click":
			count(find(slides, "id", p.get("slideid")), "clicked", 1);
			return null;
		}
		throw new Fail(404);
	}

	private void checkNickname(String name, String exceptId) throws Fail {
		for (HashMap<String, Object> u : users.values()) {
			if (u.get("nickname").equals(name) && !u.get("id").equals(exceptId)) {
				throw new Fail(409);
			}
		}
	}

	// 手机号已被绑定时答 422
	private void checkPhone(String phone) throws Fail {
		for (HashMap<String, Object> u : users.values()) {
			if (phone != null && phone.equals(u.get("phone"))) {
				throw new Fail(422);
			}
		}
	}

	private static HashMap<String, Object> find(ArrayList<HashMap<String, Object>> list, String key, Object value) throws Fail {
		for (HashMap<String, Object> item : list) {
			if (item.get(key).equals(value)) {
				return item;
			}
		}
		throw new Fail(404);
	}

	private static int count(HashMap<String, Object> map, String key, int add) throws Fail {
		if (map == null) {
			throw new Fail(404);
		}
		Integer value = (Integer) map.get(key);
		int count = (value == null ? 0 : value) + add;
		map.put(key, count);
		return count;
	}

	private LinkedHashSet<String> likers(String videoId) {
		if (!likes.containsKey(videoId)) {
			likes.put(videoId, new LinkedHashSet<String>());
		}
		return likes.get(videoId);
	}

	private ArrayList<Object> commentsOf(String videoId) {
		if (!comments.containsKey(videoId)) {
			comments.put(videoId, new ArrayList<Object>());
		}
		return comments.get(videoId);
	}

	// 按字段筛选视频，新的在前
	private ArrayList<HashMap<String, Object>> filter(String key, Object value) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> video : videos.values()) {
			if (key == null || video.get(key) != null && video.get(key).equals(value)) {
				list.add(0, video);
			}
		}
		return list;
	}

	private static ArrayList<HashMap<String, Object>> sortByPlays(ArrayList<HashMap<String, Object>> list) {
		Collections.sort(list, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
				return (Integer) b.get("plays") - (Integer) a.get("plays");
			}
		});
		return list;
	}

	// 分页：pageindex 从 1 开始
	private static HashMap<String, Object> page(ArrayList<?> list, HashMap<String, Object> p) {
		int size = (Integer) p.get("pagesize");
		int from = Math.min(list.size(), Math.max(0, ((Integer) p.get("pageindex") - 1) * size));
		return map("total", list.size(), "list", new ArrayList<Object>(list.subList(from, Math.min(list.size(), from + size))));
	}

	// 头像上传（multipart，校验 MD5）及读取
	private void avatar(HttpExchange ex, String path) throws Throwable {
		byte[] body = readAll(ex.getRequestBody());
		if ("GET".equals(ex.getRequestMethod())) {
			reply(ex, avatars.containsKey(path) ? 200 : 404, avatars.get(path));
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String text = new String(body, "ISO-8859-1");
		HashMap<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int name = part.indexOf("name=\"");
			int data = part.indexOf("\r\n\r\n");
			if (name >= 0 && data >= 0) {
				parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
						part.substring(data + 4, part.length() - 2).getBytes("ISO-8859-1"));
			}
		}
		byte[] file = parts.get("file");
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
		HashMap<String, Object> resp = map("status", 403);
		if (md5.equals(new String(parts.get("checksum"), "utf-8"))) {
			avatars.put("/" + md5, file);
			resp = map("status", 200, "result", "http://avatar.example/" + md5);
		}
		reply(ex, 200, hashon.fromHashMap(resp).getBytes("utf-8"));
	}

	// 上传渠道：POST 前缀新建上传，HEAD 查询 Offset，PATCH 自 Offset 起追加
	private void channel(HttpExchange ex, String vid) throws Throwable {
		Headers headers = ex.getRequestHeaders();
		ByteArrayOutputStream upload = uploads.get(vid);
		if (vid.isEmpty()) {
			readAll(ex.getRequestBody());
			if (!writeToken.equals(headers.getFirst("writeToken")) || headers.getFirst("Final-Length") == null) {
				reply(ex, 403, null);
				return;
			}
			vid = UUID.randomUUID().toString().replace("-", "");
			uploads.put(vid, new ByteArrayOutputStream());
			ex.getResponseHeaders().set("Location", channelPrefix() + vid);
			reply(ex, 201, null);
		} else if (upload == null) {
			reply(ex, 404, null);
		} else if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Offset", String.valueOf(upload.size()));
			reply(ex, 200, null);
		} else if ("PATCH".equals(headers.getFirst("X-HTTP-Method-Override"))
				&& String.valueOf(upload.size()).equals(headers.getFirst("Offset"))) {
			InputStream is = ex.getRequestBody();
			byte[] buffer = new byte[8192];
			try {
				for (int count = is.read(buffer); count > 0; count = is.read(buffer)) {
					upload.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// 连接中断：保留已收到的部分
				ex.close();
				return;
			}
			reply(ex, 200, null);
		} else {
			reply(ex, 409, null);
		}
	}

}
