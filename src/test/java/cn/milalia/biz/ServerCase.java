/*
 * Base for tests that talk to ApiServer. Before each test, MobSDK is initialized with the
 * Robolectric application and a fixed app key, a fresh server is started, and Java's HTTP proxy
 * properties send plain http traffic to its port. After each test the server is stopped. Result
 * turns the library's Handler callbacks into assertions, and signUpAndIn and submitVideo set up
 * the shared preconditions.
 */
package cn.milalia.biz;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mob.MobSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import cn.milalia.server.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// 启动服务器替身，并经 Java 的代理设置把库的地址指向它
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
	protected static final String APPKEY = "5e1a1c2b3d4e";
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		// Must come first: AccountStore and DeviceAuthorizer read MobSDK's context.
		MobSDK.init(RuntimeEnvironment.getApplication(), APPKEY);
		server = ApiServer.start();
		// http.proxyHost covers only http URLs, and with it every such request the library makes,
		// whatever its host, goes to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// 收集回调：进度与最终结果
	protected static class Result implements Handler.Callback {
		/**
		 * Upload progress percentages, in the order they arrive.
		 */
		final ArrayList<Integer> progress = new ArrayList<Integer>();
		private Message answer;

		public boolean handleMessage(Message msg) {
			// arg1 codes: 2 means progress with an Integer percent in obj, 1 success with the data
			// in obj, 0 error with a Throwable in obj.
			if (msg.arg1 == 2) {
				progress.add((Integer) msg.obj);
			} else {
				// Keeps a copy, so its arg1 and obj survive if the original message is recycled
				// after dispatch.
				answer = Message.obtain(msg);
			}
			// Returning false also lets the Handler's own handleMessage run.
			return false;
		}

		private Message await() throws Exception {
			// Up to 2000 rounds of 10 ms (about 20 s), idling the main looper each round so that
			// answers posted from worker threads are delivered.
			for (int i = 0; answer == null && i < 2000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNotNull("no answer", answer);
			return answer;
		}

		<T> T ok() throws Exception {
			// The failure message prints obj, so an unexpected error shows the server's body.
			assertEquals(String.valueOf(await().obj), 1, answer.arg1);
			return (T) answer.obj;
		}

		String error() throws Exception {
			assertEquals(0, await().arg1);
			return ((Throwable) answer.obj).getMessage();
		}
	}

	/**
	 * Signs up, then signs in with the same name and password, and returns the user map from
	 * sign-in, whose id tests compare against.
	 */
	protected static HashMap<String, Object> signUpAndIn(String name, String password) throws Exception {
		Result r = new Result();
		MilaLiaApi.signUp(name, password, r);
		r.ok();
		r = new Result();
		MilaLiaApi.signIn(name, password, r);
		return r.ok();
	}

	// 写一个视频文件，媒体信息由 Robolectric 给出，再提交
	protected static HashMap<String, Object> submitVideo(String title, int size) throws Exception {
		File file = File.createTempFile("video", ".mp4");
		FileOutputStream fos = new FileOutputStream(file);
		// Writes bytes 0, 1, 2 and so on. write(int) keeps only the low 8 bits, so files longer
		// than 256 bytes repeat the pattern.
		for (int i = 0; i < size; i++) {
			fos.write(i);
		}
		fos.close();
		// Robolectric decodes no media, so metadata is registered for this path. VideoUploadTest
		// expects the 61500 ms duration to appear as length 61 and 1280x720 as screenType 1.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
		HashMap<String, String> ext = new HashMap<String, String>();
		// Extra attribute for the submission; the server keeps it as attdata entries whose key is
		// level.
		ext.put("level", "3");
		Result r = new Result();
		MilaLiaApi.submitVideo(file.getPath(), title, ext, r);
		HashMap<String, Object> data = r.ok();
		// Adds the local path so tests can later upload, or update, the same file.
		data.put("path", file.getPath());
		return data;
	}

}
