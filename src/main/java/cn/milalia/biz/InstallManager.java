/*
 * Downloads APK archives through the system DownloadManager and installs them, reusing an archive
 * already on external storage when the same URL was fetched before. download() either installs the
 * cached file at once or enqueues a request and records its path and caller callback under the
 * download id. onReceive routes download-complete broadcasts to onDownloadComplete, which reports
 * the download, signals the callback and calls installApk. installApk starts the system installer
 * only when the archive is newer than any installed copy and records the package name; the
 * matching package-added broadcast then deletes the archive, shows a toast and reports the
 * install.
 */
package cn.milalia.biz;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.mob.MobSDK;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.util.HashMap;

import cn.milalia.core.biz.ErrorLogger;

public class InstallManager extends BroadcastReceiver  {

	private static InstallManager instance;

	/**
	 * The first call builds the singleton and so registers its receivers; later calls return the
	 * same object, whose maps live as long as the process.
	 */
	public static InstallManager getInstance() {
		if (instance == null) {
			instance = new InstallManager();
		}
		return instance;
	}

	// 下载id和下载路径的映射关系
	private HashMap<Long, String> downloadPaths;
	// 下载id和监听器的映射关系
	private HashMap<Long, Handler.Callback> downloadCallbacks;

	// 正在安装的包名和下载路径的映射关系
	private HashMap<String, String> installingPackages;

	private InstallManager() {
		downloadPaths = new HashMap<Long, String>();
		downloadCallbacks = new HashMap<Long, Handler.Callback>();
		installingPackages = new HashMap<String, String>();

		// 注册系统广播接收器
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Two filters are registered because package-added broadcasts carry a package: data URI
		// and match only a filter that declares that scheme.
		MobSDK.getContext().registerReceiver(this, filter);
		IntentFilter packageInstall = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageInstall.addDataScheme("package");
		MobSDK.getContext().registerReceiver(this, packageInstall);
	}

	/**
	 * The callback gets arg1 1 when a cached APK is reused and arg1 0 when enqueueing fails; after
	 * a successful enqueue nothing is sent until the download completes.
	 */
	public void download(String url, Handler.Callback callback) {
		// 第一要判断是否已经下载过了
		String fileName = Data.MD5(url);
		String dir = "MILALIA" + File.separator + "Download";
		File dirFile = Environment.getExternalStoragePublicDirectory(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File file = new File(dirFile, fileName);
		String localPath = file.getAbsolutePath();
		if (file.exists()) {
			// 判断文件是否是APK
			PackageInfo pkgInfo = null;
			try {
				PackageManager pkgMgr = MobSDK.getContext().getPackageManager();
				pkgInfo = pkgMgr.getPackageArchiveInfo(localPath, PackageManager.GET_ACTIVITIES);
			} catch (Throwable e) {
				ErrorLogger.getInstance().w(e);
			}
			// A null result means the file exists but is not a readable APK, such as a partial
			// download; it is deleted and fetched again below.
			if (pkgInfo != null) {
				// 是APK，并且先前已经下载过了，直接安装
				Message msg = new Message();
				msg.arg1 = 1;
				UIHandler.sendMessage(msg, callback);
				installApk(localPath);
				return;
			}
			file.delete();
		}

		try {
			Uri uri = Uri.parse(url);
			DownloadManager downloader = (DownloadManager)MobSDK
					.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			int rid = ResHelper.getStringRes(MobSDK.getContext(), "srec_downloading");
			request.setDescription(MobSDK.getContext().getString(rid));
			request.setDestinationUri(Uri.fromFile(file));
			// The returned id is the only link to the later completion broadcast, so path and
			// callback are stored under it.
			long id = downloader.enqueue(request);
			downloadPaths.put(id, file.getAbsolutePath());
			downloadCallbacks.put(id, callback);
		} catch (Throwable e) {
			ErrorLogger.getInstance().w(e);
			Message msg = new Message();
			msg.arg1 = 0;
			UIHandler.sendMessage(msg, callback);
		}
	}

	private void installApk(String localPath) {
		try {
			PackageManager pkgMgr = MobSDK.getContext().getPackageManager();
			PackageInfo pkgInfo = pkgMgr.getPackageArchiveInfo(localPath, PackageManager.GET_ACTIVITIES);
			// 判断APK所属的包是否已经安装
			PackageInfo appPkgInfo = null;
			try {
				// getPackageInfo throws when the package is not installed; the empty catch leaves
				// appPkgInfo null, which leads to the install branch.
				appPkgInfo = pkgMgr.getPackageInfo(pkgInfo.packageName, 0);
			} catch (Throwable t) {}
			// With installed versionCode 5, an archive of 5 is deleted and the toast shown, while
			// an archive of 6 opens the installer.
			if (appPkgInfo != null && appPkgInfo.versionCode >= pkgInfo.versionCode) {
				// 删除APK
				try {
					File file = new File(localPath);
					if (file.exists()) {
						file.delete();
					}
				} catch (Throwable e) {
					ErrorLogger.getInstance().w(e);
				}

				// 显示“已安装”
				UIHandler.sendEmptyMessage(1, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_app_installed");
						Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
						return false;
					}
				});
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + localPath), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Recorded before the installer starts so that the package-added broadcast can
				// find the archive path by package name.
				installingPackages.put(pkgInfo.packageName, localPath);
				MobSDK.getContext().startActivity(intent);
			}
		} catch (Throwable e) {
			ErrorLogger.getInstance().w(e);
		}
	}

	public void onReceive(Context context, Intent data) {
		if(data == null) {
			return;
		}
		String action = data.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			onDownloadComplete(data);
		}
		else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			onPackageAdded(data);
		}
	}

	private void onDownloadComplete(Intent data) {
		// A missing extra gives -1; it and any id not enqueued by download() find no path, so the
		// callback gets arg1 0.
		long id = data.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		String localPath = downloadPaths.remove(id);
		Handler.Callback callback = downloadCallbacks.remove(id);
		if (TextUtils.isEmpty(localPath)) {
			Message msg = new Message();
			msg.arg1 = 0;
			UIHandler.sendMessage(msg, callback);
		} else {
			try {
				// 获取包名和版本，上报下载完毕
				PackageManager pkgMgr = MobSDK.getContext().getPackageManager();
				// If the archive cannot be parsed, pkgInfo is null and the dereference throws; the
				// catch passes that throwable to the callback and installs nothing.
				PackageInfo pkgInfo = pkgMgr.getPackageArchiveInfo(localPath, PackageManager.GET_ACTIVITIES);
				MilaLiaApi.reportDownload(pkgInfo.packageName, pkgInfo.versionName, null);
			} catch (Throwable t) {
				Message msg = new Message();
				msg.arg1 = 0;
				msg.obj = t;
				UIHandler.sendMessage(msg, callback);
				return;
			}

			// Success is signalled before installation starts, so the caller learns only that the
			// download finished.
			Message msg = new Message();
			msg.arg1 = 1;
			UIHandler.sendMessage(msg, callback);

			// 安装APK
			installApk(localPath);
		}
	}

	private void onPackageAdded(Intent data) {
		try {
			// The broadcast data is "package:<name>", so removing the prefix leaves the bare
			// package name used as the map key.
			String pkgName = data.getData().toString().substring("package:".length());
			String localPath = installingPackages.remove(pkgName);
			// Packages installed by anything other than installApk have no entry and are ignored.
			if (TextUtils.isEmpty(localPath)) {
				return;
			}

			// 获取版本号（须在删除APK文件之前读取）
			String versionName = "UNKNOWN";
			try {
				PackageManager pkgMgr = MobSDK.getContext().getPackageManager();
				PackageInfo pkgInfo = pkgMgr.getPackageArchiveInfo(localPath, PackageManager.GET_ACTIVITIES);
				versionName = pkgInfo.versionName;
			} catch (Throwable t) {
				ErrorLogger.getInstance().w(t);
			}

			// 删除APK文件
			try {
				File file = new File(localPath);
				if (file.exists()) {
					file.delete();
				}
			} catch (Throwable e) {
				ErrorLogger.getInstance().w(e);
			}

			// 显示“已安装”
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_app_installed");
					Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
					return false;
				}
			});

			// 上报应用安装
			MilaLiaApi.reportAppInstalled(pkgName, versionName, null);
		} catch (Throwable e) {
			ErrorLogger.getInstance().w(e);
		}
	}

}
