package cn.milalia.biz;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import cn.milalia.core.biz.AccountStore;
import cn.milalia.server.ApiServer;

import static org.junit.Assert.*;

public class MilaLiaApiTest extends ServerCase {

	@Test
	public void accountSignsUpSignsInAndUpdatesProfile() throws Exception {
		HashMap<String, Object> user = signUpAndIn("ann", "secret");
		// Sign-in saves the user id and auth token in AccountStore, which the later calls depend
		// on.
		assertEquals(user.get("id"), AccountStore.getInstance().getUserId());
		assertNotNull(AccountStore.getInstance().getAuthToken());
		Result r = new Result();
		MilaLiaApi.updateNickname("anna", r);
		r.ok();
		r = new Result();
		MilaLiaApi.changePassword("secret", "secret2", r);
		r.ok();
		r = new Result();
		MilaLiaApi.loadProfile(null, r);
		HashMap<String, Object> profile = r.ok();
		assertEquals("anna", profile.get("nickname"));
		// The new nickname also reaches AccountStore's cached user info, not only the server.
		assertEquals("anna", AccountStore.getInstance().getUserInfo().get("nickname"));
		r = new Result();
		// Signing in with the new nickname and the new password proves that both changes reached
		// the server.
		MilaLiaApi.signIn("anna", "secret2", r);
		r.ok();
	}

	@Test
	public void wrongPasswordsAndTakenNamesAreErrorsWithDescription() throws Exception {
		signUpAndIn("bob", "pw");
		Result r = new Result();
		MilaLiaApi.signIn("bob", "nope", r);
		String error = r.error();
		assertTrue(error, error.contains("\"status\":401") && error.contains("Wrong name or password"));
		r = new Result();
		MilaLiaApi.changePassword("nope", "new", r);
		assertTrue(r.error().contains("\"status\":401"));
		r = new Result();
		MilaLiaApi.signUp("bob", "other", r);
		assertTrue(r.error().contains("That nickname is taken"));
	}

	@Test
	public void tokenIsFetchedOnceAndRefetchedAfter402() throws Exception {
		signUpAndIn("cat", "pw");
		// One token was fetched for sign-up and sign-in. Replacing it with an unknown value makes
		// the library fetch a second token and retry, so loadProfile still succeeds and the saved
		// token is one the server issued.
		assertEquals(1, server.tokens.size());
		AccountStore.getInstance().setToken("stale");
		Result r = new Result();
		MilaLiaApi.loadProfile(null, r);
		assertEquals("cat", ((HashMap<String, Object>) r.ok()).get("nickname"));
		assertEquals(2, server.tokens.size());
		assertTrue(server.tokens.containsKey(AccountStore.getInstance().getToken()));
	}

	@Test
	public void avatarUploadGivesStoredAddressSetOnProfile() throws Exception {
		signUpAndIn("dan", "pw");
		File image = File.createTempFile("avatar", ".png");
		FileOutputStream fos = new FileOutputStream(image);
		// A few bytes starting with the PNG signature; the address returned by the upload must
		// serve exactly these bytes.
		fos.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 0, (byte) 0xff });
		fos.close();
		Result r = new Result();
		MilaLiaApi.uploadAvatar(image.getPath(), r);
		String address = r.ok();
		assertArrayEquals(Files.readAllBytes(image.toPath()), ApiServer.readAll(new URL(address).openStream()));
		r = new Result();
		MilaLiaApi.updateAvatar(address, r);
		r.ok();
		r = new Result();
		MilaLiaApi.loadProfile(null, r);
		assertEquals(address, ((HashMap<String, Object>) r.ok()).get("avatar"));
	}

	@Test
	public void boundPhoneIsRegisteredAndCannotBeBoundTwice() throws Throwable {
		signUpAndIn("eve", "pw");
		// isPhoneRegistered answers directly and throws instead of calling back, which is why this
		// test declares Throwable.
		assertFalse(MilaLiaApi.isPhoneRegistered("13800138000"));
		Result r = new Result();
		MilaLiaApi.bindPhone("86", "13800138000", r);
		r.ok();
		assertTrue(MilaLiaApi.isPhoneRegistered("13800138000"));
		signUpAndIn("fay", "pw");
		r = new Result();
		MilaLiaApi.bindPhone("86", "13800138000", r);
		// A second account binding the same number is refused with status 422.
		assertTrue(r.error().contains("\"status\":422"));
		// With the server stopped, the proxy port refuses connections, and isPhoneRegistered
		// passes the ConnectException on to the caller.
		server.stop();
		try {
			MilaLiaApi.isPhoneRegistered("13900139000");
			fail("no server is no answer");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void browseListsAppUserAndPopularVideos() throws Exception {
		signUpAndIn("gus", "pw");
		// Both videos are 10 bytes long. Only first is then played, so it alone heads the popular
		// list when that list holds one item.
		String first = (String) submitVideo("first", 10).get("id");
		String second = (String) submitVideo("second", 10).get("id");
		Result r = new Result();
		MilaLiaApi.reportVideoPlaying(first, r);
		r.ok();
		r = new Result();
		MilaLiaApi.loadPopularVideos(1, 1, r);
		assertEquals(Arrays.asList(first), ids(r.ok()));
		r = new Result();
		MilaLiaApi.loadAppVideos(null, 1, 10, 0, r);
		// App videos come newest first, so the second page of one item of the user's videos is
		// first.
		assertEquals(Arrays.asList(second, first), ids(r.ok()));
		r = new Result();
		MilaLiaApi.loadUserVideos(null, 2, 1, r);
		assertEquals(Arrays.asList(first), ids(r.ok()));
		r = new Result();
		MilaLiaApi.loadVideoDetails(second, r);
		assertEquals("second", ((HashMap<String, Object>) r.ok()).get("title"));
	}

	@Test
	public void reactionsShowInBrowseResults() throws Exception {
		HashMap<String, Object> me = signUpAndIn("hal", "pw");
		String video = (String) submitVideo("clip", 10).get("id");
		Result r = new Result();
		MilaLiaApi.reportVideoPlaying(video, r);
		r.ok();
		r = new Result();
		MilaLiaApi.likeVideo(video, r);
		r.ok();
		r = new Result();
		MilaLiaApi.commentVideo(video, "nice", r);
		r.ok();
		r = new Result();
		MilaLiaApi.reportVideoWarning(video, r);
		r.ok();
		r = new Result();
		MilaLiaApi.reportAfterShared(video, "sns1", 1, "look", r);
		r.ok();
		r = new Result();
		MilaLiaApi.loadVideoDetails(video, r);
		HashMap<String, Object> detail = r.ok();
		// Each reaction counted once, and liked is true because the signed-in viewer liked the
		// video.
		assertEquals(Arrays.asList(1, 1, 1, 1, 1, true), Arrays.asList(detail.get("plays"), detail.get("likes"),
				detail.get("comments"), detail.get("warnings"), detail.get("shares"), detail.get("liked")));
		r = new Result();
		MilaLiaApi.loadVideoLikes(video, 10, r);
		// Likes come back as a bare list of users, while comments come as a page map with the
		// items under list.
		assertEquals(me.get("id"), ((HashMap<String, Object>) ((ArrayList<?>) r.ok()).get(0)).get("id"));
		r = new Result();
		MilaLiaApi.loadVideoComments(video, 1, 10, r);
		assertEquals("nice", ((HashMap<String, Object>) list(r.ok()).get(0)).get("content"));
	}

	/**
	 * Pages are maps holding their items under the key list.
	 */
	private static ArrayList<Object> list(HashMap<String, Object> page) {
		return (ArrayList<Object>) page.get("list");
	}

	private static ArrayList<Object> ids(HashMap<String, Object> page) {
		ArrayList<Object> ids = new ArrayList<Object>();
		for (Object video : list(page)) {
			ids.add(((HashMap<String, Object>) video).get("id"));
		}
		return ids;
	}

	@Test
	public void appInfoCountsVideosAndUnknownAppIsAnError() throws Throwable {
		signUpAndIn("ivy", "pw");
		submitVideo("clip", 10);
		HashMap<String, Object> info = MilaLiaApi.fetchAppInfo(null);
		assertEquals("Clip Studio", info.get("name"));
		assertEquals(1, info.get("videocount"));
		Result r = new Result();
		MilaLiaApi.loadAppInfo("unknown", r);
		// An unknown app key gives status 404 in the error body.
		assertTrue(r.error().contains("\"status\":404"));
	}

	@Test
	public void slidesCountShownAndClicked() throws Exception {
		Result r = new Result();
		MilaLiaApi.reportSlideShown("s2", r);
		r.ok();
		r = new Result();
		MilaLiaApi.reportSlideClicked("s2", r);
		r.ok();
		r = new Result();
		MilaLiaApi.loadSlides(1, r);
		ArrayList<HashMap<String, Object>> slides = r.ok();
		assertEquals(2, slides.size());
		assertEquals(Arrays.asList("s2", 1, 1), Arrays.asList(slides.get(1).get("id"), slides.get(1).get("shown"), slides.get(1).get("clicked")));
	}

}
