package cn.milalia.biz;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mob.MobSDK;
import com.mob.tools.utils.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InstallManagerTest extends ServerCase {
	private static final String URL = "http://apps.example/testapp.apk";
	private static final String PKG = "cn.milalia.testapp";
	private Context context;
	private ShadowDownloadManager downloads;
	private File apk;

	@Before
	public void setUp() {
		// InstallManager keeps a static instance; clearing it makes each test build a new one, so
		// no state leaks from the previous test.
		ReflectionHelpers.setStaticField(InstallManager.class, "instance", null);
		context = MobSDK.getContext();
		downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		// Expected file location: the public MILALIA/Download folder, with the MD5 of the URL as
		// the file name. The download request's destination must match it.
		apk = new File(Environment.getExternalStoragePublicDirectory("MILALIA/Download"), Data.MD5(URL));
	}

	private void placeApk() throws Exception {
		apk.getParentFile().mkdirs();
		// Plays the part of DownloadManager writing the file. target/test.apk must already exist,
		// and Files.copy throws if apk is already there.
		Files.copy(new File("target/test.apk").toPath(), apk.toPath());
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Robolectric keeps the main looper paused, so receivers run only when it is idled; idling
		// here delivers the broadcast before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitEvent(String key) throws Exception {
		// Polls up to 500 times with 10 ms sleeps (about 5 s), idling the main looper each round
		// so posted work runs. Then the event must have been counted exactly once.
		for (int i = 0; server.events.get(key) == null && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, server.events.get(key));
	}

	private void assertInstallerStarted() {
		Intent view = shadowOf((android.app.Application) context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().endsWith(apk.getPath()));
		assertEquals("application/vnd.android.package-archive", view.getType());
	}

	@Test
	public void completedDownloadIsReportedAndInstalledThenInstallIsReported() throws Exception {
		Result r = new Result();
		InstallManager.getInstance().download(URL, r);
		assertEquals(1, downloads.getRequestCount());
		long id = 0;
		// Finds the first id the shadow holds a request for, checking ids 0 to 9.
		while (downloads.getRequest(id) == null && id < 9) {
			id++;
		}
		assertEquals(Uri.parse(URL), shadowOf(downloads.getRequest(id)).getUri());
		assertEquals(Uri.fromFile(apk), shadowOf(downloads.getRequest(id)).getDestination());

		placeApk();
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Asserts that the download call itself answered with success before the report is
		// checked.
		r.ok();
		awaitEvent("download:" + PKG);
		assertInstallerStarted();

		// A package-added broadcast for some other package must be ignored: no toast here and no
		// install report at the end.
		broadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.other.app")));
		assertEquals(0, ShadowToast.shownToastCount());
		broadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:" + PKG)));
		assertFalse(apk.exists());
		assertEquals("Installed", ShadowToast.getTextOfLatestToast());
		awaitEvent("install:" + PKG);
		assertNull(server.events.get("install:com.other.app"));
	}

	@Test
	public void apkAlreadyDownloadedIsInstalledAtOnce() throws Exception {
		placeApk();
		Result r = new Result();
		InstallManager.getInstance().download(URL, r);
		r.ok();
		assertEquals(0, downloads.getRequestCount());
		assertInstallerStarted();
	}

	@Test
	public void sameVersionInstalledDeletesApkAndSaysInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = PKG;
		installed.versionCode = 3;
		installed.setLongVersionCode(3);
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = PKG;
		shadowOf(context.getPackageManager()).installPackage(installed);
		placeApk();
		InstallManager.getInstance().download(URL, new Result());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(apk.exists());
		assertEquals("Installed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((android.app.Application) context).getNextStartedActivity());
	}
}
