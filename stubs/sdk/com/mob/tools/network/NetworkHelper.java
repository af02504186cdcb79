/* Stand-in for the maker's network tools: HTTP requests on HttpURLConnection. */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NetworkHelper {

	public static class NetworkTimeOut {
		public int connectionTimeout;
		public int readTimout;
	}

	private HttpURLConnection open(String url, String method, ArrayList<KVPair<String>> headers,
			NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setDoOutput(!"HEAD".equals(method));
		if (timeout != null) {
			conn.setConnectTimeout(timeout.connectionTimeout);
			conn.setReadTimeout(timeout.readTimout);
		}
		if (headers != null) {
			for (KVPair<String> header : headers) {
				conn.setRequestProperty(header.name, header.value);
			}
		}
		return conn;
	}

	private void post(HttpURLConnection conn, byte[] body, HttpResponseCallback callback) throws Throwable {
		try {
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			callback.onResponse(new HttpConnection(conn));
		} finally {
			conn.disconnect();
		}
	}

	public void rawPost(String url, ArrayList<KVPair<String>> headers, ByteArrayPart body,
			HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		post(open(url, "POST", headers, timeout), body.buffer.toByteArray(), callback);
	}

	// 有文件时以 multipart 发送，否则为表单
	public void getHttpPostResponse(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> files,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (files == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			for (KVPair<String> kv : values) {
				String pair = URLEncoder.encode(kv.name, "utf-8") + "=" + URLEncoder.encode(kv.value, "utf-8");
				body.write(((body.size() > 0 ? "&" : "") + pair).getBytes("utf-8"));
			}
		} else {
			String boundary = UUID.randomUUID().toString();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (KVPair<String> kv : values) {
				writePart(body, boundary, kv.name + "\"", kv.value.getBytes("utf-8"));
			}
			for (KVPair<String> kv : files) {
				File file = new File(kv.value);
				writePart(body, boundary, kv.name + "\"; filename=\"" + file.getName() + "\"",
						Files.readAllBytes(file.toPath()));
			}
			body.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
		}
		post(conn, body.toByteArray(), callback);
	}

	private void writePart(ByteArrayOutputStream body, String boundary, String name, byte[] data) throws Throwable {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\r\n\r\n").getBytes("utf-8"));
		body.write(data);
		body.write("\r\n".getBytes("utf-8"));
	}

	public void httpPost(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> files,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		getHttpPostResponse(url, values, files, headers, callback, timeout);
	}

	public ArrayList<KVPair<String[]>> httpHead(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = open(url, "HEAD", headers, timeout);
		ArrayList<KVPair<String[]>> list = new ArrayList<KVPair<String[]>>();
		for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
			if (entry.getKey() != null) {
				list.add(new KVPair<String[]>(entry.getKey(), entry.getValue().toArray(new String[0])));
			}
		}
		conn.disconnect();
		return list;
	}

	// 从 offset 起分块发送文件，每块之后通知 listener；listener 抛出异常即停止上传
	public void httpPatch(String url, ArrayList<KVPair<String>> values, KVPair<String> file, long offset,
			ArrayList<KVPair<String>> headers, OnReadListener listener, HttpResponseCallback callback,
			NetworkTimeOut timeout) throws Throwable {
		// HttpURLConnection 不支持 PATCH，以 POST 发送并注明方法
		HttpURLConnection conn = open(url, "POST", headers, timeout);
		conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		conn.setRequestProperty("Content-Type", "application/offset+octet-stream");
		RandomAccessFile raf = new RandomAccessFile(file.value, "r");
		try {
			conn.setFixedLengthStreamingMode(raf.length() - offset);
			raf.seek(offset);
			OutputStream os = conn.getOutputStream();
			byte[] buffer = new byte[16 * 1024];
			long sent = 0;
			for (int count = raf.read(buffer); count > 0; count = raf.read(buffer)) {
				os.write(buffer, 0, count);
				os.flush();
				sent += count;
				listener.onRead(sent);
			}
			os.close();
			callback.onResponse(new HttpConnection(conn));
		} finally {
			raf.close();
			conn.disconnect();
		}
	}

}
