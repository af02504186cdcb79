/*
 * Checks the two-step video flow against ApiServer. submitVideo registers metadata and returns a
 * vid and an uploadUrl, then uploadVideo sends the file's bytes, which the server keeps in uploads
 * by vid. Also covers progress reports, resuming a cancelled upload, and updateVid giving the same
 * path a new vid.
 */
package cn.milalia.biz;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.*;

public class VideoUploadTest extends ServerCase {

	private byte[] uploaded(HashMap<String, Object> data) {
		// The bytes the server has received so far for this submission's vid.
		return server.uploads.get(data.get("vid")).toByteArray();
	}

	@Test
	public void submitThenUploadSendsAllBytesWithProgress() throws Exception {
		HashMap<String, Object> me = signUpAndIn("ida", "pw");
		HashMap<String, Object> data = submitVideo("trip", 100000);
		HashMap<String, Object> record = server.videos.get(data.get("id"));
		// The server record holds the vid as mainvid, length 61 from the 61500 ms duration,
		// screenType 1 for the 1280x720 metadata, and the uploader's id.
		assertEquals(Arrays.asList(data.get("vid"), 61, 1, me.get("id")), Arrays.asList(record.get("mainvid"),
				record.get("length"), record.get("screenType"), record.get("userid")));
		assertEquals("level", ((HashMap<String, Object>) ((ArrayList<?>) record.get("attdata")).get(0)).get("key"));

		Result r = new Result();
		MilaLiaApi.uploadVideo((String) data.get("path"), (String) data.get("uploadUrl"), new HashMap<String, Object>(), r);
		r.ok();
		assertArrayEquals(Files.readAllBytes(new File((String) data.get("path")).toPath()), uploaded(data));
		// A 100000-byte file gives more than two progress reports, and the last one is 100.
		assertTrue(r.progress.size() > 2);
		assertEquals(100, (int) r.progress.get(r.progress.size() - 1));
	}

	@Test
	public void cancelledUploadResumesFromReportedOffset() throws Exception {
		signUpAndIn("jon", "pw");
		HashMap<String, Object> data = submitVideo("race", 100000);
		HashMap<String, Object> cancel = new HashMap<String, Object>();
		// The cancel flag makes the upload stop part way, with an error mentioning stopped.
		cancel.put("cancel", true);
		Result r = new Result();
		MilaLiaApi.uploadVideo((String) data.get("path"), (String) data.get("uploadUrl"), cancel, r);
		assertTrue(r.error().contains("stopped"));
		int sent = uploaded(data).length;
		assertTrue(sent < 100000);

		r = new Result();
		// The second upload continues from the offset the server reports, so together the two
		// uploads leave exactly the file's bytes on the server.
		MilaLiaApi.uploadVideo((String) data.get("path"), (String) data.get("uploadUrl"), new HashMap<String, Object>(), r);
		r.ok();
		assertArrayEquals(Files.readAllBytes(new File((String) data.get("path")).toPath()), uploaded(data));
	}

	@Test
	public void updateVidGetsANewVidFromTheChannel() throws Exception {
		signUpAndIn("kim", "pw");
		HashMap<String, Object> data = submitVideo("lap", 1000);
		Result r = new Result();
		// updateVid uploads the file under a new vid, and the server maps the file's path to that
		// vid in mainvids.
		MilaLiaApi.updateVid((String) data.get("path"), "lap", null, r);
		HashMap<String, Object> update = r.ok();
		assertNotEquals(data.get("vid"), update.get("vid"));
		assertTrue(server.uploads.containsKey(update.get("vid")));
		assertEquals(update.get("vid"), server.mainvids.get(data.get("path")));
	}

}
