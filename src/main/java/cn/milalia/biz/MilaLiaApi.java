/*
 * Wraps the app's remote API as static calls that run on ApiTask objects and report back through a
 * Handler.Callback. Most public operations build a parameter map with appkey and duid, then go
 * through postRequest. postRequest turns the map into JSON, AES-encrypts it with a key derived
 * from duid, posts it with common headers, then decrypts and checks the reply. Shared state lives
 * in the AccountStore singleton: the cached token, the authtoken and user id from sign-in, and the
 * cached user info. Calls that send userid or authtoken therefore depend on an earlier signIn or
 * signUp. Video upload runs as submitVideo (or updateVid), then uploadVideo with the returned
 * uploadUrl; uploadVideo reads the server's offset each time so it can resume.
 */
package cn.milalia.biz;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.core.biz.AccountStore;
import cn.milalia.core.biz.ApiBase;
import cn.milalia.core.biz.ErrorLogger;
import cn.milalia.core.biz.UploadOffsetNotFoundException;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.OnReadListener;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MilaLiaApi extends ApiBase {
	private static final String imageUploadUrl = "http://image.rec.example/upload";
	private static final String avatarUploadUrl = "http://avatar.example/upload";

	/**
	 * Every encrypted endpoint below is this base plus a path, for example baseUrl + "/token";
	 * avatar upload posts to its own host instead and skips the encryption path.
	 */
	private static final String baseUrl = "http://api.rec.example";

	private static boolean debugMode = false;

	public static void setDebugMode(boolean mode) {
		debugMode = mode;
	}

	public static boolean getDebugMode() {
		return debugMode;
	}

	// 授权设备，获取duid
	private static String authorizeDevice() throws Throwable {
		// Every request builder calls this afresh. Its result is sent as the duid parameter, and
		// postRequest uses it as key material both to encrypt the request body and to decrypt the
		// reply.
		return DeviceAuthorizer.authorize(new SHAREREC());
	}

	// 获取token
	private static String getTokenUrl() {
		return baseUrl + "/token";
	}

	/**
	 * Returns the token cached in AccountStore, and asks the server for one only when the cache is
	 * empty. The 402 handling in sendEncryptedRequest and readResponse empties the cache, so the
	 * next call fetches a fresh token.
	 */
	private static String fetchToken() throws Throwable {
		AccountStore store = AccountStore.getInstance();
		String token = store.getToken();
		if (!TextUtils.isEmpty(token)) {
			return token;
		}

		// This request goes out with a null token, which buildCommonParams sends as an empty token
		// header, because there is no token yet.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		String duid = authorizeDevice();
		params.put("duid", duid);

		// The fixed string passed as duid here is the key for encrypting this body and decrypting
		// its reply; the device id only travels inside params.
		HashMap<String, Object> resp = postRequest(getTokenUrl(), params, "sdk.sharesdk.sdk", null, false);
		HashMap<String, Object> result = (HashMap<String, Object>) resp.get("result");
		token = (String) result.get("token");
		if (!TextUtils.isEmpty(token)) {
			store.setToken(token);
		} else {
			// A reply without a token is thrown as the whole response map serialized to JSON, so
			// the caller sees every field the server sent.
			throw new Throwable(new Hashon().fromHashMap(resp));
		}

		return token;
	}

	// 登录
	private static String getLoginUrl() {
		return baseUrl + "/user/login/v2";
	}

	/**
	 * Signs in and fills AccountStore with the authtoken, user id, nickname, password and user
	 * map. On success the callback gets arg1 1 with the user map; on failure it gets arg1 0 with
	 * the Throwable.
	 */
	public static void signIn(final String name, final String password, final Handler.Callback callback) {
		new ApiTask("signin") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("nickname", name);
				params.put("password", password);

				// fetchToken runs while the argument list is evaluated, before the login POST, so
				// a token request can happen first on a cold start.
				HashMap<String, Object> res = postRequest(getLoginUrl(), params, duid, fetchToken(), false);
				res = (HashMap<String, Object>) res.get("result");
				// Once stored, buildCommonParams adds this authtoken as a header to every later
				// encrypted request.
				AccountStore.getInstance().setAuthToken((String) res.get("authtoken"));

				HashMap<String, Object> user = (HashMap<String, Object>) res.get("user");
				AccountStore.getInstance().setUserId((String) user.get("id"));
				AccountStore.getInstance().setNickname((String) user.get("nickname"));
				// The password stored is the one typed in; the server reply does not supply it.
				AccountStore.getInstance().setPassword(password);
				AccountStore.getInstance().setUserInfo(user);

				postResult(1, user, callback);
			}
		}.start();
	}

	// 注册
	private static String getSignupUrl() {
		return baseUrl + "/signup";
	}

	/**
	 * Like signIn, but it stores no authtoken, and the nickname it caches comes from the argument,
	 * not the server's user map.
	 */
	public static void signUp(final String name, final String password, final Handler.Callback callback) {
		new ApiTask("signup") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("nickname", name);
				params.put("password", password);

				HashMap<String, Object> res = postRequest(getSignupUrl(), params, duid, fetchToken(), false);
				res = (HashMap<String, Object>) res.get("result");
				HashMap<String, Object> user = (HashMap<String, Object>) res.get("user");
				AccountStore.getInstance().setUserId((String) user.get("id"));
				AccountStore.getInstance().setNickname(name);
				AccountStore.getInstance().setPassword(password);
				AccountStore.getInstance().setUserInfo(user);

				postResult(1, user, callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	// 上传头像
	private static String getAvatarUploadUrl() {
		return avatarUploadUrl;
	}

	/**
	 * Uploads the image file at path as a multipart POST. It does not go through the encrypted
	 * postRequest path: the reply body is read as plain UTF-8 JSON, and its "result" entry goes to
	 * the callback.
	 */
	public static void uploadAvatar(final String path, final Handler.Callback callback) {
		new ApiTask("uploadAvatar") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				final ArrayList<KVPair<String>> files = new ArrayList<KVPair<String>>();
				files.add(new KVPair<String>("file", path));

				final ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
				// The checksum is the MD5 of the file's bytes, computed before the upload and sent
				// as a form field beside the file part.
				params.add(new KVPair<String>("checksum", Data.MD5(new File(path))));
				params.add(new KVPair<String>("appkey", MobSDK.getAppkey()));
				String duid = authorizeDevice();
				params.add(new KVPair<String>("duid", duid));

				NetworkHelper netHelper = new NetworkHelper();
				final HashMap<String, Object> res = new HashMap<String, Object>();

				// readResponse fills res inside the response callback, so res holds the outcome
				// once httpPost returns.
				netHelper.httpPost(getAvatarUploadUrl(), params, files, null, new HttpResponseCallback() {
					public void onResponse(HttpConnection conn) throws Throwable {
						readResponse(conn, res);
					}
				}, null);

				byte[] bResp;
				// A reply that is not 200 leaves no bResp, only status, description and perhaps
				// errorMessage. That map is thrown as JSON and reaches onError.
				if (res == null || res.size() <= 0) {
					throw new Throwable("Response is empty");
				} else {
					bResp = (byte[]) res.get("bResp");
					if (bResp == null || bResp.length <= 0) {
						Hashon hashon = new Hashon();
						throw new Throwable(hashon.fromHashMap(res));
					}

					// Unlike sendEncryptedRequest, nothing is decrypted here; parseResponse still
					// requires an integer status of 200.
					String json = new String(bResp, "utf-8");
					HashMap<String, Object> result = parseResponse(json);
					postResult(1, result.get("result"), callback);
				}
			}
		}.start();
	}

	/**
	 * 提交视频
	 *
	 * path  视频文件路径
	 *
	 * title 视频标题
	 *
	 * extParams  额外参数，作为 attdata 上报
	 *
	 * callback
	 *     result: Map <uploadUrl,
	 *                  vid,
	 *                  以及服务器返回的视频信息>
	 */
	public static void submitVideo(final String path, final String title,
								   final HashMap<String, String> extParams,
								   final Handler.Callback callback) {
		// The steps run in a required order: polyv info gives the upload prefix and writetoken,
		// those obtain a vid, and the vid is sent as mainvid when the video is submitted. The
		// callback's uploadUrl is meant to be passed to uploadVideo.
		new ApiTask("submitVideo") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				/** 获取polyv
				 * url 视频地址前缀
				 * writetoken 视频渠道上传凭证
				 */
				HashMap<String, Object> polyvParams = fetchPolyvInfo();

				// The keys polyvApi_files and writetoken are read exactly as the server reply
				// names them; a missing key yields null, which then goes to requestUploadVid.
				String url = (String) polyvParams.get("polyvApi_files");
				ErrorLogger.getInstance().d("submitVideo\t\t\t\turl: " + url);
				String writetoken = (String) polyvParams.get("writetoken");

				/** 申请视频渠道上传id */
				String vid = requestUploadVid(url, new File(path).length(), writetoken, title, null, "mp4");

				ErrorLogger.getInstance().d("submitVideo\t\t\t\tvid: " + vid);

				/** 拼接 视频上传目标地址 */
				String tarUrl = url + vid;

				/** 上传视频信息到 服务器 */
				HashMap<String, Object> data = requestVideoSubmit(path, title, extParams, vid);

				// These two entries are added to the map returned by the submit call, so they
				// overwrite any same-named keys it contained.
				data.put("uploadUrl", tarUrl);
				data.put("vid", vid);

				postResult(1, data, callback);
			}
		}.start();
	}

	private static String getVideoSubmitUrl() {
		return baseUrl + "/video/submit";
	}

	/**
	 * Builds the submit request from the file's own metadata: duration, width and height are read
	 * with MediaMetadataRetriever, so path must point to a readable local video.
	 */
	private static HashMap<String, Object> requestVideoSubmit(String path, String title,
															  HashMap<String, String> extParams, String vid) throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		String duid = authorizeDevice();
		params.put("duid", duid);
		params.put("plat", 1);
		params.put("title", title);
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		retr.setDataSource(path);
		String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		long len = 0;
		try {
			// Android reports the duration in milliseconds as a string; if the value is missing or
			// does not parse, len stays 0.
			len = ResHelper.parseLong(duration);
		} catch(Throwable t) {}
		// Integer division truncates to whole seconds: a duration of "183500" becomes 183, and 999
		// ms becomes 0.
		params.put("length", len / 1000);
		params.put("userid", AccountStore.getInstance().getUserId());

		// screen type
		int numWidth = 0;
		int numHeight = 0;
		String str = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		// These values are parsed with ResHelper.parseInt, outside any try block, unlike the
		// duration above.
		numWidth = ResHelper.parseInt(str);
		str = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		numHeight = ResHelper.parseInt(str);
		retr.release();
		// 屏幕方向：1-横屏，2-竖屏
		int screenType = numWidth > numHeight ? 1 : 2;
		// Only a strictly wider frame counts as landscape: 1920x1080 gives 1, while 1080x1920 and
		// a square 720x720 both give 2.
		params.put("screenType", screenType);

		// The vid from requestUploadVid links this record to the upload on the polyv side.
		params.put("mainvid", vid);

		// attach data
		ArrayList<HashMap<String, Object>> attData = new ArrayList<HashMap<String,Object>>();
		// Each map entry becomes its own {key, value} object; for example {"tag":"a"} becomes
		// [{"key":"tag","value":"a"}]. A null extParams sends an empty list.
		if (extParams != null) {
			Iterator<Map.Entry<String, String>> iterator = extParams.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				HashMap<String, Object> rawData = new HashMap<String, Object>();
				rawData.put("key", entry.getKey());
				rawData.put("value", entry.getValue());
				attData.add(rawData);
			}
		}
		params.put("attdata", attData);

		HashMap<String, Object> result = postRequest(getVideoSubmitUrl(), params, duid, fetchToken(), false);
		return (HashMap<String, Object>) result.get("result");
	}

	private static String getPolyvUrl() {
		return baseUrl + "/polyv/getPolyv";
	}

	/** polyv信息响应结果
	 * 1) polyvApi_files  上传视频地址前缀
	 * 2) writetoken 视频渠道上传凭证 */
	private static HashMap<String, Object> fetchPolyvInfo() throws Throwable {
		// Asks the API server for the polyv upload prefix and writetoken; submitVideo and
		// updateVid both call it first.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		String duid = authorizeDevice();
		params.put("duid", duid);
		HashMap<String, Object> result = postRequest(getPolyvUrl(), params, duid, fetchToken(), false);
		return (HashMap<String, Object>) result.get("result");
	}

	/**
	 * Creates an upload slot on the polyv side and returns its id. The file length goes in a
	 * header and the server answers with a Location header; the id is whatever follows uploadUrl
	 * in that Location.
	 */
	private static String requestUploadVid(final String uploadUrl, long finalLength,
										  final String writeToken, final String title,
										  final String desc, final String ext) throws Throwable {
		ArrayList<KVPair<String>> headList = new ArrayList<KVPair<String>>();
		// Final-Length is the file size in bytes that submitVideo and updateVid pass in, so
		// uploadVideo's PATCH must send that same file.
		headList.add(new KVPair<String>("Final-Length", String.valueOf(finalLength)));
		headList.add(new KVPair<String>("writeToken", writeToken));

		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// Blank title, desc or ext are left out of the form rather than sent empty; both callers
		// pass desc as null.
		if (!TextUtils.isEmpty(title)) {
			params.add(new KVPair<String>("title", title));
		}
		if (!TextUtils.isEmpty(desc)) {
			params.add(new KVPair<String>("desc", desc));
		}
		if (!TextUtils.isEmpty(ext)) {
			params.add(new KVPair<String>("ext", ext));
		}

		NetworkHelper netHelper = new NetworkHelper();
		final HashMap<String, Object> result = new HashMap<String, Object>();
		// The body is ignored; only response headers are read, and the key is compared
		// case-sensitively with "Location".
		netHelper.getHttpPostResponse(uploadUrl, params, null, headList, new HttpResponseCallback() {
			public void onResponse(HttpConnection conn) throws Throwable {
				Map<String, List<String>> map = conn.getHeaderFields();
				if (map != null) {
					Set<Map.Entry<String, List<String>>> entries = map.entrySet();
					for (Map.Entry<String, List<String>> entry : entries) {
						if ("Location".equals(entry.getKey())) {
							String url = entry.getValue().get(0);
							// If uploadUrl is "P" and the Location is "P" followed by "v1", the
							// vid is "v1". This assumes the Location starts with uploadUrl, so
							// tarUrl = url + vid rebuilds the same address.
							result.put("vid", url.substring(uploadUrl.length()));
						}
					}
				}
			}
		}, null);
		// Returns null when no Location header arrived.
		return (String) result.get("vid");
	}

	// 查询上传偏移
	private static long queryUploadOffset(String url) throws Throwable {
		// Finds out how many bytes the server already holds for this upload, so uploadVideo can
		// resume from there.
		boolean offsetFound = false;
		long offset = 0;

		NetworkHelper helper = new NetworkHelper();
		// A HEAD request is tried first; only the first value of the first header named exactly
		// "Offset" is used.
		ArrayList<KVPair<String[]>> headers = helper.httpHead(url, null, null, null, null);
		for(KVPair<String[]> kv : headers) {
			if ("Offset".equals(kv.name)) {
				offsetFound = true;
				String[] value = kv.value;
				// A header value "1048576" gives an offset of 1048576 bytes.
				offset = ResHelper.parseLong(value[0]);
				break;
			}
		}

		// httpHead 的返回中没有 Offset 时，在 6.0 以下改用 HttpGet 再查一次
		if (!offsetFound && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// The fallback uses Apache's DefaultHttpClient with a GET, reads only the headers, and
			// then shuts down the connection manager.
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			Header[] headers2 = response.getAllHeaders();
			for(Header h : headers2) {
				if ("Offset".equals(h.getName())) {
					offsetFound = true;
					offset = ResHelper.parseLong(h.getValue());
					break;
				}
			}
			client.getConnectionManager().shutdown();
		}

		// A missing Offset is an error, never read as zero, so the upload is not restarted from
		// the beginning by mistake.
		if (!offsetFound) {
			throw new UploadOffsetNotFoundException();
		}
		return offset;
	}

	/**
	 * Sends the file from the server's current offset with httpPatch. The callback gets arg1 2
	 * with a percentage while bytes are read, then 1 with null when the PATCH is accepted. Putting
	 * any entry into cancelState aborts the upload at the next read.
	 */
	public static void uploadVideo(final String path, final String uploadUrl,
								   final HashMap<String, Object> cancelState,
								   final Handler.Callback callback) {
		new ApiTask("uploadVideo") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				// The total length is the denominator for progress and decides whether timeouts
				// are lifted.
				long length = new File(path).length();

				// 每次断点续传前查询一次已上传的偏移
				long offset = queryUploadOffset(uploadUrl);
				ErrorLogger.getInstance().d("uploadVideo\t\t\t offset: " + offset);

				ArrayList<KVPair<String>> headList = new ArrayList<KVPair<String>>();
				// The PATCH carries the offset both as the Offset header and as the start position
				// passed to httpPatch, so the header and the bytes sent agree.
				headList.add(new KVPair<String>("Offset", String.valueOf(offset)));

				KVPair<String> file = new KVPair<String>("file", path);
				NetworkHelper helper = new NetworkHelper();
				OnReadListener onReadListener = new OnReadListener() {
					public void onRead(long readedCount) throws IOException {
						// 通知进度
						int progress = (int) ((offset + readedCount) * 100 / length);
						// Progress counts bytes already on the server: with a 40 MB file, a 10 MB
						// offset and 10 MB read, (20 MB * 100) / 40 MB = 50. The multiplication
						// happens first in long arithmetic.
						postResult(2, progress, callback);
						// Only the size of cancelState is checked; throwing from onRead stops
						// httpPatch, and the exception ends execute.
						if (cancelState.size() > 0) {
							throw new RuntimeException("network is stopped");
						}
					}
				};

				// Status 200 or 201 counts as success; anything else is read from the error stream
				// and thrown.
				HttpResponseCallback resCallback = new HttpResponseCallback() {
					public void onResponse(HttpConnection conn) throws Throwable {
						int code = conn.getResponseCode();
						if (code == 200 || code == 201) {
							return;
						}

						BufferedReader br;
						String line;
						StringBuilder sb = new StringBuilder();
						// The error body is read line by line and joined with '\n', so the thrown
						// message keeps the server's text.
						InputStreamReader isr = new InputStreamReader(conn.getErrorStream(), Charset.forName("utf-8"));
						br = new BufferedReader(isr);
						line = br.readLine();
						while (line != null) {
							if (sb.length() > 0) {
								sb.append('\n');
							}
							sb.append(line);
							line = br.readLine();
						}
						br.close();

						HashMap<String, Object> res = new HashMap<String, Object>();
						res.put("error", sb.toString());
						res.put("status", code);
						Hashon hashon = new Hashon();
						// The message is JSON holding error and status, in the same style as the
						// other thrown errors in this class.
						throw new Throwable(hashon.fromHashMap(res));
					}
				};

				// A null timeout passes no override to httpPatch.
				NetworkHelper.NetworkTimeOut timeout = null;
				// 大于20M的文件不限制超时
				long largeFileSize = 20 * 1024 * 1024;
				if (length > largeFileSize) {
					timeout = new NetworkHelper.NetworkTimeOut();
					// 20 * 1024 * 1024 = 20971520 bytes; a 30 MB file gets Integer.MAX_VALUE for
					// both timeouts, while a 5 MB file keeps the null timeout.
					timeout.connectionTimeout = Integer.MAX_VALUE;
					timeout.readTimout = Integer.MAX_VALUE;
				}

				// 开始上传
				helper.httpPatch(uploadUrl, null, file, offset, headList,
						onReadListener, resCallback, timeout);
				// Reached only if httpPatch returns without an exception, that is, after the
				// response callback accepted 200 or 201.
				postResult(1, null, callback);
			}
		}.start();
	}

	// 上报下载激活事件
	private static String getDownloadAppUrl() {
		return baseUrl + "/event/downloadapp";
	}

	/**
	 * Reports a download event with device data from DeviceHelper; the reply body is not used, and
	 * only success or failure reaches the callback.
	 */
	public static void reportDownload(final String pkgName, final String versionName,
									  final Handler.Callback callback) {
		new ApiTask("onDownload") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("userid", AccountStore.getInstance().getUserId());
				DeviceHelper helper = DeviceHelper.getInstance(MobSDK.getContext());
				String advertid = helper.getAdvertisingID();
				params.put("advertid", advertid);
				params.put("apppkg", pkgName);
				params.put("appver", versionName);
				params.put("plat", 1);
				String networktype = helper.getNetworkTypeForStatic();
				params.put("networktype", networktype);
				// The timestamp is the client clock in milliseconds, taken when the request is
				// built.
				params.put("timestamp", System.currentTimeMillis());

				// postRequest throws on any non-200 status, so arg1 1 below means the server
				// accepted the event.
				postRequest(getDownloadAppUrl(), params, duid, fetchToken(), false);

				postResult(1, null, callback);
			}
		}.start();
	}

	// 上报安装成功事件
	private static String getInstallUrl() {
		return baseUrl + "/event/install";
	}

	/**
	 * Reports an install with the manufacturer and model.
	 */
	public static void reportAppInstalled(final String pkgName, final String versionName,
										  final Handler.Callback callback) {
		new ApiTask("onAppInstalled") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("apppkg", pkgName);
				params.put("appver", versionName);
				DeviceHelper helper = DeviceHelper.getInstance(MobSDK.getContext());
				String factory = helper.getManufacturer();
				// A null manufacturer or model is sent as an empty string, so both keys are always
				// present.
				if (factory == null) {
					factory = "";
				}
				params.put("factory", factory);
				String model = helper.getModel();
				if (model == null) {
					model = "";
				}
				params.put("model", model);

				postRequest(getInstallUrl(), params, duid, fetchToken(), false);

				postResult(1, null, callback);
			}
		}.start();
	}

	// 上报分享事件
	private static String getSnsShareUrl() {
		return baseUrl + "/event/snsshare";
	}

	/**
	 * The package name and version sent here come from DeviceHelper for the running app, not from
	 * arguments.
	 */
	public static void reportAfterShared(final String videoId, final String snsUid, final int platform,
										 final String msg, final Handler.Callback callback) {
		new ApiTask("afterShared") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("userid", AccountStore.getInstance().getUserId());
				params.put("videoid", videoId);
				params.put("snsuid", snsUid);
				params.put("snsplat", platform);
				params.put("content", msg);
				DeviceHelper helper = DeviceHelper.getInstance(MobSDK.getContext());
				params.put("apppkg", helper.getPackageName());
				params.put("appver", helper.getAppVersionName());
				params.put("sdkver", 20000);
				params.put("plat", 1);
				params.put("networktype", helper.getNetworkTypeForStatic());
				params.put("timestamp", System.currentTimeMillis());

				postRequest(getSnsShareUrl(), params, duid, fetchToken(), false);

				postResult(1, null, callback);
			}
		}.start();
	}

	//获取应用信息
	private static String getAppInfoUrl() {
		return baseUrl + "/app/info";
	}

	/**
	 * Runs synchronously on the caller's thread and can throw; loadAppInfo wraps it in an ApiTask.
	 * A null appKey falls back to the SDK's own key.
	 */
	public static HashMap<String, Object> fetchAppInfo(String appKey) throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (appKey == null) {
			appKey = MobSDK.getAppkey();
		}
		params.put("appkey", appKey);
		String duid = authorizeDevice();
		params.put("duid", duid);
		params.put("userid", AccountStore.getInstance().getUserId());

		HashMap<String, Object> result = postRequest(getAppInfoUrl(), params, duid, fetchToken(), false);
		return (HashMap<String, Object>) result.get("result");
	}

	/**
	 * Delivers fetchAppInfo's "result" map with arg1 1, or the Throwable with arg1 0.
	 */
	public static void loadAppInfo(final String appKey, final Handler.Callback callback) {
		new ApiTask("getAppInfo") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> res = fetchAppInfo(appKey);
				postResult(1, res, callback);
			}
		}.start();
	}

	// 视频详情
	private static String getVideoDetailUrl() {
		return baseUrl + "/video/detail";
	}

	/**
	 * viewerid is the signed-in user id from AccountStore; the video's "result" entry goes to the
	 * callback.
	 */
	public static void loadVideoDetails(final String videoId, final Handler.Callback callback) {
		new ApiTask("getVideoDetails") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("videoid", videoId);
				params.put("viewerid", AccountStore.getInstance().getUserId());

				HashMap<String, Object> res = postRequest(getVideoDetailUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 视频播放
	private static String getPlayEventUrl() {
		return baseUrl + "/event/play";
	}

	/**
	 * Reports a play event for videoId with the current time in milliseconds.
	 */
	public static void reportVideoPlaying(final String videoId, final Handler.Callback callback) {
		new ApiTask("onVideoPlaying") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("videoid", videoId);
				params.put("userid", AccountStore.getInstance().getUserId());
				params.put("timestamp", System.currentTimeMillis());
				params.put("plat", 1);

				postRequest(getPlayEventUrl(), params, duid, fetchToken(), false);
				postResult(1, null, callback);
			}
		}.start();
	}

	// 视频评论
	private static String getCommentUrl() {
		return baseUrl + "/video/comments";
	}

	/**
	 * Page index and size are passed through as given; the server's "result" entry, one page of
	 * comments, goes to the callback.
	 */
	public static void loadVideoComments(final String videoId, final int page,
										 final int size, final Handler.Callback callback) {
		new ApiTask("getVideoComments") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("videoid", videoId);
				params.put("pageindex", page);
				params.put("pagesize", size);

				HashMap<String, Object> res = postRequest(getCommentUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 喜欢视频
	private static String getVideoLikeUrl() {
		return baseUrl + "/video/like";
	}

	/**
	 * Sends a like from the stored user; the reply body is ignored.
	 */
	public static void likeVideo(final String videoId, final Handler.Callback callback) {
		new ApiTask("likeVideo") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("userid", AccountStore.getInstance().getUserId());
				params.put("videoid", videoId);

				postRequest(getVideoLikeUrl(), params, duid, fetchToken(), false);
				postResult(1, null, callback);
			}
		}.start();
	}

	// 评论视频
	private static String getCommentUrlPost() {
		return baseUrl + "/video/comment";
	}

	/**
	 * Posts a comment and passes the server's "result" entry, such as the created comment, to the
	 * callback.
	 */
	public static void commentVideo(final String videoId, final String content,
									final Handler.Callback callback) {
		new ApiTask("commentVideo") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("userid", AccountStore.getInstance().getUserId());
				params.put("videoid", videoId);
				params.put("content", content);
				params.put("plat", 1);

				HashMap<String, Object> res = postRequest(getCommentUrlPost(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 不良视频举报
	private static String getWarningUrl() {
		return baseUrl + "/video/warning";
	}

	/**
	 * Reports a video for the stored user; only success or failure is reported back.
	 */
	public static void reportVideoWarning(final String videoId, final Handler.Callback callback) {
		new ApiTask("commentVideo") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("userid", AccountStore.getInstance().getUserId());
				params.put("videoid", videoId);

				postRequest(getWarningUrl(), params, duid, fetchToken(), false);
				postResult(1, null, callback);
			}
		}.start();
	}

	// 应用下视频列表
	private static String getAppVideosUrl() {
		return baseUrl + "/app/videos";
	}

	/**
	 * A null appkey falls back to the SDK's own key, so other apps' videos can be listed by
	 * passing their key; order is sent as orderby unchanged.
	 */
	public static void loadAppVideos(final String appkey, final int page, final int size,
									 final int order, final Handler.Callback callback) {
		new ApiTask("getAppVideoes") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				String key = appkey;
				if (key == null) {
					key = MobSDK.getAppkey();
				}
				params.put("appkey", key);
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("orderby", order);
				params.put("pageindex", page);
				params.put("pagesize", size);
				params.put("userid", AccountStore.getInstance().getUserId());

				HashMap<String, Object> res = postRequest(getAppVideosUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 个人视频列表
	private static String getUserVideosUrl() {
		return baseUrl + "/user/videos";
	}

	/**
	 * A null userId lists the stored user's own videos.
	 */
	public static void loadUserVideos(final String userId, final int page,
								 final int size, final Handler.Callback callback) {
		new ApiTask("getUserVideoList") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				String uid = userId;
				if (uid == null) {
					uid = AccountStore.getInstance().getUserId();
				}
				params.put("userid", uid);
				params.put("pageindex", page);
				params.put("pagesize", size);

				HashMap<String, Object> res = postRequest(getUserVideosUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 获取全站最热视频列表
	private static String getTopHotUrl() {
		return baseUrl + "/videos/tophot";
	}

	/**
	 * Same paging parameters as the other list calls, but without user or app filters beyond the
	 * key.
	 */
	public static void loadPopularVideos(final int page, final int size, final Handler.Callback callback) {
		new ApiTask("getPopularVideoes") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("pageindex", page);
				params.put("pagesize", size);

				HashMap<String, Object> res = postRequest(getTopHotUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 获取个人资料
	private static String getBaseInfoUrl() {
		return baseUrl + "/user/baseinfo";
	}

	/**
	 * myid is always the stored user id, and userid is the profile requested; passing null makes
	 * both the same.
	 */
	public static void loadProfile(final String userId, final Handler.Callback callback) {
		new ApiTask("getProfile") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				String myid = AccountStore.getInstance().getUserId();
				params.put("myid", myid);
				String uid = userId;
				if (uid == null) {
					uid = myid;
				}
				params.put("userid", uid);

				HashMap<String, Object> res = postRequest(getBaseInfoUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 更新昵称
	private static String getNicknameUrl() {
		return baseUrl + "/user/nickname";
	}

	/**
	 * The local nickname and cached user map change only after postRequest returns, so a failed
	 * request leaves AccountStore unchanged.
	 */
	public static void updateNickname(final String nickname, final Handler.Callback callback) {
		new ApiTask("updateNickname") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				String userId = AccountStore.getInstance().getUserId();
				params.put("userid", userId);
				params.put("nickname", nickname);

				postRequest(getNicknameUrl(), params, duid, fetchToken(), false);

				// Both the separate nickname field and the "nickname" entry of the cached user map
				// are updated, so the two stay in step.
				AccountStore.getInstance().setNickname(nickname);
				HashMap<String, Object> userInfo = AccountStore.getInstance().getUserInfo();
				userInfo.put("nickname", nickname);
				AccountStore.getInstance().setUserInfo(userInfo);
				postResult(1, null, callback);
			}
		}.start();
	}

	// 更新头像
	private static String getAvatarUpdateUrl() {
		return baseUrl + "/user/avatar";
	}

	/**
	 * Sets the avatar value on the server; it is presumably the value returned by uploadAvatar,
	 * though that is not checked.
	 */
	public static void updateAvatar(final String avatar, final Handler.Callback callback) {
		new ApiTask("updateAvatar") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("userid", AccountStore.getInstance().getUserId());
				params.put("avatar", avatar);

				postRequest(getAvatarUpdateUrl(), params, duid, fetchToken(), false);

				// The cached user map is changed only after the server accepted the change.
				HashMap<String, Object> userInfo = AccountStore.getInstance().getUserInfo();
				userInfo.put("avatar", avatar);
				AccountStore.getInstance().setUserInfo(userInfo);
				postResult(1, null, callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	// 修改密码
	private static String getChangePasswordUrl() {
		return baseUrl + "/user/changepassword";
	}

	/**
	 * The stored password is replaced only after the server accepts the old and new passwords.
	 */
	public static void changePassword(final String oldPassword, final String newPassword,
									  final Handler.Callback callback) {
		new ApiTask("changePassword") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				String userId = AccountStore.getInstance().getUserId();
				params.put("userid", userId);
				params.put("password", oldPassword);
				params.put("newpassword", newPassword);

				postRequest(getChangePasswordUrl(), params, duid, fetchToken(), false);

				AccountStore.getInstance().setPassword(newPassword);
				postResult(1, null, callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	// 绑定手机号
	private static String getBindPhoneUrl() {
		return baseUrl + "/user/bindphone";
	}

	/**
	 * areaCode is sent as the country field; only phone is written to the cached user map.
	 */
	public static void bindPhone(final String areaCode, final String phone,
								 final Handler.Callback callback) {
		new ApiTask("bindPhone") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				String userId = AccountStore.getInstance().getUserId();
				params.put("userid", userId);
				params.put("country", areaCode);
				params.put("phone", phone);

				postRequest(getBindPhoneUrl(), params, duid, fetchToken(), false);

				// The cached map is updated after a successful request, as with the nickname and
				// avatar.
				HashMap<String, Object> userInfo = AccountStore.getInstance().getUserInfo();
				userInfo.put("phone", phone);
				AccountStore.getInstance().setUserInfo(userInfo);
				postResult(1, null, callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	// 加载广告条
	private static String getBannerUrl() {
		return baseUrl + "/app/banner";
	}

	/**
	 * location is sent as the position field; the banner list in "result" goes to the callback.
	 */
	public static void loadSlides(final int location, final Handler.Callback callback) {
		new ApiTask("getSlides") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("position", location);

				HashMap<String, Object> res = postRequest(getBannerUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	// 检查手机号码是否已注册
	private static String getCheckPhoneUrl() {
		return baseUrl + "/user/checkphone";
	}

	/**
	 * Synchronous and throwing. It treats a 422 failure as "registered" and a successful reply as
	 * "not registered".
	 */
	public static boolean isPhoneRegistered(String phone) throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		String duid = authorizeDevice();
		params.put("duid", duid);
		params.put("phone", phone);

		try {
			postRequest(getCheckPhoneUrl(), params, duid, fetchToken(), false);
		} catch(Throwable t) {
			String str = t.getMessage();
			// The check is on the thrown message text: readResponse or parseResponse put the
			// status into the JSON, so a message containing "status":422 returns true, and any
			// other failure is rethrown.
			if (str != null && str.contains("\"status\":422")) {
				return true;
			}
			throw t;
		}

		// Reached only when the server answered 200.
		return false;
	}

	// 上报广告条展示
	private static String getSlideViewUrl() {
		return baseUrl + "/event/slide/view";
	}

	/**
	 * Reports that a slide was shown; only success or failure reaches the callback.
	 */
	public static void reportSlideShown(final String slideId, final Handler.Callback callback) {
		new ApiTask("onSlideShown") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("slideid", slideId);

				postRequest(getSlideViewUrl(), params, duid, fetchToken(), false);
				postResult(1, null, callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	// 上报广告条点击
	private static String getSlideClickUrl() {
		return baseUrl + "/event/slide/click";
	}

	/**
	 * Reports a slide click; same shape as reportSlideShown, with a different endpoint.
	 */
	public static void reportSlideClicked(final String slideId, final Handler.Callback callback) {
		new ApiTask("onSlideClicked") {
			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("slideid", slideId);

				postRequest(getSlideClickUrl(), params, duid, fetchToken(), false);
				postResult(1, null, callback);
			}

			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}
		}.start();
	}

	/**
	 * 更新vid：重新申请视频渠道上传id，并上报到服务器
	 *
	 * path  视频文件路径
	 *
	 * title 视频标题
	 *
	 * extParams  未使用
	 *
	 * callback
	 *     result: Map <uploadUrl,
	 *                  vid>
	 */
	public static void updateVid(final String path, final String title,
								 final String extParams, final Handler.Callback callback) {
		// Gets a fresh polyv vid as submitVideo does, but reports it with updatePolyvInfo instead
		// of submitting a new video record. The callback's uploadUrl is again meant for
		// uploadVideo.
		new ApiTask("updateVid") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				/** 获取polyv
				 * url 视频地址前缀
				 * writetoken 视频渠道上传凭证 */
				HashMap<String, Object> polyvParams = fetchPolyvInfo();

				String url = (String) polyvParams.get("polyvApi_files");
				ErrorLogger.getInstance().d("updateVid\t\t\t\turl: " + url);
				String writetoken = (String) polyvParams.get("writetoken");

				/** 申请视频渠道上传id */
				String vid = requestUploadVid(url, new File(path).length(), writetoken, title, null, "mp4");

				ErrorLogger.getInstance().d("updateVid\t\t\t\tvid: " + vid);

				/** 拼接 视频上传目标地址 */
				String tarUrl = url + vid;

				/** 上报新的vid 到 API服务器 */
				updatePolyvInfo(path, vid);

				// Only uploadUrl and vid are returned, because the update call's reply is not
				// kept.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("uploadUrl", tarUrl);
				data.put("vid", vid);

				postResult(1, data, callback);
			}
		}.start();
	}

	private static String getPolyvInfoUpdateUrl() {
		return baseUrl + "/video/polyvinfo/update";
	}

	//更新API服务器端的Vid polyvInfo
	private static void updatePolyvInfo(String path, String vid) throws Throwable {
		// Sends path as videoid and the new vid as mainvid; the reply is discarded.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		String duid = authorizeDevice();
		params.put("duid", duid);
		params.put("videoid", path);
		params.put("mainvid", vid);
		postRequest(getPolyvInfoUpdateUrl(), params, duid, fetchToken(), false);
	}

	//获取视频点赞列表
	private static String getVideoLikesUrl() {
		return baseUrl + "/video/like/user";
	}

	/**
	 * Asks for up to size users who liked videoid; there is no page index here.
	 */
	public static void loadVideoLikes(final String videoid, final int size, final Handler.Callback callback) {
		new ApiTask("getVideoLikes") {
			@Override
			protected void onError(Throwable t) {
				postResult(0, t, callback);
			}

			@Override
			protected void execute() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = authorizeDevice();
				params.put("duid", duid);
				params.put("videoid", videoid);
				params.put("size", size);

				HashMap<String, Object> res = postRequest(getVideoLikesUrl(), params, duid, fetchToken(), false);
				postResult(1, res.get("result"), callback);
			}
		}.start();
	}

	// 通报结果
	private static void postResult(int what, Object obj, Handler.Callback callback) {
		// 出错但回调为空时，记录异常
		if (what == 0) {
			// obj must be a Throwable whenever what is 0, because of this cast. All onError
			// overrides pass the Throwable.
			Throwable t = (Throwable) obj;
			if (callback == null) {
				ErrorLogger.getInstance().d("=====================");
				ErrorLogger.getInstance().d("throwResult catches error but callback param is null");
				ErrorLogger.getInstance().d(t);
				ErrorLogger.getInstance().d("=====================");
			}
		}

		// 发送通知
		Message msg = new Message();
		// arg1 codes used in this class: 0 is an error with the Throwable in obj, 1 is success
		// with the result or null, and 2 is upload progress as an int percentage. The message is
		// sent even when callback is null.
		msg.arg1 = what;
		msg.obj = obj;
		UIHandler.sendMessage(msg, callback);
	}

	// 发送请求
	private static HashMap<String, Object> postRequest(String url, HashMap<String, Object> params,
													   String duid, String token, boolean encode) throws Throwable {
		// The common path for every encrypted API call: encode params, send with headers, then
		// decrypt and check the reply. It returns the whole parsed map, and callers pick "result"
		// from it.
		ErrorLogger.getInstance().d("\t\t\turl: " + url);
		// plat is always set to 1 here, which overwrites any value a caller put in params.
		params.put("plat", 1);
		byte[] bData = encodeRequest(params, duid, encode);
		return sendEncryptedRequest(url, duid, token, bData);
	}

	private static byte[] encodeRequest(HashMap<String, Object> data,
										String duid, boolean encode) throws Throwable {
		// 序列化并加密
		Hashon hashon = new Hashon();
		// The params map is serialized to JSON and then AES-128 encrypted. The key is the raw
		// 16-byte MD5 digest of duid, which matches AES-128's key size.
		String json = hashon.fromHashMap(data);

		ErrorLogger.getInstance().d("data before encode, length: " + json.length());
		byte[] passwd = Data.rawMD5(duid);
		byte[] bInfo = Data.AES128Encode(passwd, json);

		// 是否使用GZIP压缩
		if (encode) {
			// GZIP is applied after encryption; every call in this class passes false, and
			// decodeResponse does not decompress.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(byteStream);
			gos.write(bInfo);
			gos.flush();
			gos.close();
			bInfo = byteStream.toByteArray();
		}
		return bInfo;
	}

	private static HashMap<String, Object> sendEncryptedRequest(String url, String duid,
																String token, byte[] body) throws Throwable {
		// 发送请求
		final ByteArrayPart bap = new ByteArrayPart();
		// The encrypted body is wrapped once and reused unchanged if the request is retried.
		bap.append(body);
		final ArrayList<KVPair<String>> headers = buildCommonParams(body, token);
		final HashMap<String, Object> res = new HashMap<String, Object>();

		final NetworkHelper netHelper = new NetworkHelper();
		netHelper.rawPost(url, headers, bap, new HttpResponseCallback() {

			// Counts retries for this one request, so a second 402 is not retried again.
			private int tried = 0;

			public void onResponse(HttpConnection conn) throws Throwable {
				int code = conn.getResponseCode();
				// On the first 402 the cached token is cleared and a new one fetched, and the same
				// body is sent again. The body needs no re-encryption because its key comes from
				// duid, not the token; only the headers are rebuilt.
				if (code == 402 && tried < 1) {
					tried++;
					// 令牌失效，重新获取一次
					AccountStore.getInstance().setToken("");
					String token = fetchToken();
					ArrayList<KVPair<String>> headers = buildCommonParams(body, token);
					// The retry reuses this callback object, so its response comes back here with
					// tried already at 1 and goes to readResponse.
					netHelper.rawPost(url, headers, bap, this, null);
				} else {
					MilaLiaApi.readResponse(conn, res);
				}
			}
		}, null);

		// 解析返回来的数据
		byte[] bResp;
		String json;
		// If the response callback never ran, res stays empty; otherwise a map without bResp is
		// thrown as JSON with status, description and maybe errorMessage.
		if (res == null || res.size() <= 0) {
			throw new Throwable("Response is empty");
		} else {
			bResp = (byte[]) res.get("bResp");
			if (bResp == null || bResp.length <= 0) {
				Hashon hashon = new Hashon();
				throw new Throwable(hashon.fromHashMap(res));
			}
			// The reply is decrypted with the same duid-derived key used for the request before
			// its JSON is checked.
			json = decodeResponse(bResp, duid);
			ErrorLogger.getInstance().d("resp length: " + json.length());
			return parseResponse(json);
		}
	}

	private static ArrayList<KVPair<String>> buildCommonParams(byte[] body, String token) throws Throwable {
		// The hash header is a CRC32 of the exact bytes sent, so the headers must be built from
		// the same body that is posted.
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("appkey", MobSDK.getAppkey()));
		// A null or empty token is sent as an empty header, as during the token request itself.
		token = TextUtils.isEmpty(token) ? "" : token;
		headers.add(new KVPair<String>("token", token));
		headers.add(new KVPair<String>("hash", Data.CRC32(body)));
		headers.add(new KVPair<String>("recver", "2.0.0"));
		headers.add(new KVPair<String>("recplat", recPlat + ""));
		String authToken = AccountStore.getInstance().getAuthToken();
		if (!TextUtils.isEmpty(authToken)) {
			// authtoken is added only after signIn has stored one.
			headers.add(new KVPair<String>("authtoken", authToken));
		}
		return headers;
	}

	private static void readResponse(HttpConnection conn, HashMap<String, Object> res) throws Throwable {
		// Any status other than 200 leaves no body in res. A 402 also clears the cached token, so
		// the next fetchToken asks the server again.
		int code = conn.getResponseCode();
		if (code != 200) {
			if (code == 402) {
				// 令牌失效，清空以便重新获取
				AccountStore.getInstance().setToken("");
			}
			// The server's SDK-REASON header, if present, becomes errorMessage in the thrown JSON.
			Map<String, List<String>> headers = conn.getHeaderFields();
			Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
			for(Map.Entry<String, List<String>> entry : entries) {
				if ("SDK-REASON".equals(entry.getKey())) {
					res.put("errorMessage", entry.getValue().get(0));
					break;
				}
			}
		} else {
			// 读取返回数据
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The body is read in 64 KiB chunks until read returns no more bytes; the total size
			// is not limited.
			byte[] buffer = new byte[64 * 1024];
			int count = is.read(buffer);
			while (count > 0) {
				baos.write(buffer, 0, count);
				count = is.read(buffer);
			}
			baos.flush();
			is.close();
			baos.close();
			res.put("bResp", baos.toByteArray());
		}

		// 没有返回数据时，记录状态码和描述
		byte[] bResp = (byte[]) res.get("bResp");
		// A 200 with an empty body is treated like an error: status and description are added so
		// the caller throws them.
		if (bResp == null || bResp.length <= 0) {
			res.put("status", code);
			res.put("description", getErrorDescription(code));
		}
	}

	private static String decodeResponse(byte[] bs, String duid) throws Throwable {
		// Mirrors encodeRequest: the same MD5-of-duid key, with no GZIP step; an empty plaintext
		// is an error.
		byte[] rawBytes = Data.rawMD5(duid);
		bs = Data.AES128Decode(rawBytes, bs);
		String json = new String(bs, "utf-8");
		if (TextUtils.isEmpty(json)) {
			throw new Throwable("Response is empty");
		}
		return json;
	}

	private static HashMap<String, Object> parseResponse(String json) throws Throwable {
		Hashon hashon = new Hashon();
		// Accepts a reply only when its status is an Integer of 200. A reply without status, or
		// with a non-integer status, is thrown as its raw JSON text.
		HashMap<String, Object> map = hashon.fromJson(json);
		if (map != null && map.size() > 0) {
			Object status = map.get("status");
			if (status != null && status instanceof Integer) {
				int st = (Integer) status;
				// A non-200 status, for example 422, is thrown as the map plus a localized
				// description, so the message contains "status":422.
				if (st != 200) {
					map.put("description", getErrorDescription(st));
					throw new Throwable(hashon.fromHashMap(map));
				}
				return map;
			}
		} else {
			throw new Throwable("Response is empty");
		}

		// Reached when the map has entries but no integer status.
		throw new Throwable(json);
	}

	private static String getErrorDescription(int status) {
		// Status 404 looks up the string resource "srec_error_desc_404". The result is null when
		// no such resource exists or the lookup throws.
		String keyName = "srec_error_desc_" + status;
		String description = null;
		try {
			int resId = ResHelper.getStringRes(MobSDK.getContext(), keyName);
			if (resId > 0) {
				description = MobSDK.getContext().getString(resId);
			}
			return description;
		} catch (Throwable t) {
			ErrorLogger.getInstance().w(t);
		}
		return null;
	}

	/**
	 * 将时间戳转化为 最近时间 的 [刚刚|几分钟之前|几小时之前|几天之前|几个月之前|几年之前]
	 */
	public static String formatTimeAgo(long createTimeStamp) {
		// time[1] is used as the index into timeStr and time[0] as the count: {5, 1} gives the
		// "srec_before_x_minutes" plural for quantity 5, formatted with 5. Index 0 uses a plain
		// string with no count.
		int[] time = ResHelper.covertTimeInYears(createTimeStamp);
		String[] timeStr = { "srec_less_than_1_minute", "srec_before_x_minutes",
				"srec_before_x_hour", "srec_before_x_days",
				"srec_before_x_monthes", "srec_before_x_years" };
		if (time[1] == 0) { //刚刚，1分钟之内
			int timeId = ResHelper.getStringRes(MobSDK.getContext(), timeStr[time[1]]);
			return MobSDK.getContext().getString(timeId);
		} else { //几分钟之前，几小时之前...
			int timeId = ResHelper.getPluralsRes(MobSDK.getContext(), timeStr[time[1]]);
			return String.format(MobSDK.getContext().getResources().getQuantityString(timeId, time[0]), time[0]);
		}
	}
}
