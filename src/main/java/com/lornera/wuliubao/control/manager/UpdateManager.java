/*
 * Runs the app's update flow from an UpdateParserBean. checkUpdate uses hasNewVersion to decide
 * whether the server version is newer and, if it is, shows a notice dialog. On confirmation it
 * downloads the package with FinalHttp while a progress dialog tracks it, then hands the file to
 * the system installer. When needUpdate is set, neither dialog offers a cancel button and the
 * notice cannot be dismissed. The dialog, its progress bar and the download handle are fields
 * because the download callbacks and the cancel button reach them after downloadApk returns.
 */
package com.lornera.wuliubao.control.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.FileUtils;
import com.lornera.wuliubao.domain.UpdateParserBean;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

/**
 * 版本更新：比较服务器上的版本与当前版本，有新版本时提示更新，下载 apk 到 SD 卡并打开安装。
 * 服务器的 version 为纯数字时与 versionCode 比较，否则按 "1.2.3" 的形式与 versionName 逐段比较。
 * needUpdate 为 true 表示必须更新（不能取消）。
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	/** apk 保存的目录（SD 卡根目录下） */
	private static final String APK_DIR = "/Wuliubao/download/";

	private final Activity activity;
	private final UpdateParserBean updateInfo;
	private Dialog downloadDialog;
	private ProgressBar progressBar;
	private HttpHandler<File> downloadHandler;

	public UpdateManager(Activity activity, UpdateParserBean updateInfo) {
		this.activity = activity;
		this.updateInfo = updateInfo;
	}

	/**
	 * 检查更新
	 * 
	 * @param inSilence
	 *            为 true 时没有新版本不提示
	 */
	public void checkUpdate(boolean inSilence) {
		if (hasNewVersion()) {
			showNoticeDialog();
		} else if (!inSilence) {
			Toast.makeText(activity, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	private String getServerVersion() {
		String version = updateInfo.getVersion();
		// Null becomes empty and surrounding spaces are dropped, so " 25 " is read as 25 and a
		// missing version means no update.
		return version == null ? "" : version.trim();
	}

	private boolean isForce() {
		return updateInfo.isNeedUpdate();
	}

	/** 服务器上的版本是否比当前安装的新（且有下载地址） */
	private boolean hasNewVersion() {
		String serverVersion = getServerVersion();
		String url = updateInfo.getAppUrl();
		// An empty version or a blank URL leaves nothing to download, so no dialog is offered.
		if (serverVersion.length() == 0 || url == null || url.trim().length() == 0) {
			return false;
		}
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// Example: server "25" against versionCode 24 gives true. A digit run too long for a
			// long throws NumberFormatException, which the catch below turns into false. "V1.2.10"
			// is not all digits, so it is compared against versionName instead.
			if (serverVersion.matches("\\d+")) {
				return Long.parseLong(serverVersion) > info.versionCode;
			}
			return compareVersionName(serverVersion, info.versionName) > 0;
		} catch (Exception e) {
			Log.e(TAG, "version compare", e);
			return false;
		}
	}

	/** 逐段比较 "V1.2.10" 这样的版本名，返回正数表示 a 更新 */
	static int compareVersionName(String a, String b) {
		String[] as = stripPrefix(a).split("\\.");
		String[] bs = stripPrefix(b).split("\\.");
		// Walks the longer list and treats missing segments as 0, so "1.2" equals "1.2.0".
		// Example: "V1.2.10" vs "1.2.9" gives [1,2,10] vs [1,2,9]; the lists are equal until 10 >
		// 9, so the result is 1.
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			long x = i < as.length ? parseSegment(as[i]) : 0;
			long y = i < bs.length ? parseSegment(bs[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	private static String stripPrefix(String v) {
		if (v == null) {
			return "";
		}
		v = v.trim();
		// Only one leading V or v is removed. A null name becomes empty, which splits into one
		// empty segment worth 0.
		return v.startsWith("V") || v.startsWith("v") ? v.substring(1).trim() : v;
	}

	private static long parseSegment(String s) {
		StringBuilder digits = new StringBuilder();
		// Keeps only the leading digits, since reading stops at the first non-digit: "10beta"
		// gives 10 and "rc1" gives 0.
		for (char c : s.trim().toCharArray()) {
			if (c < '0' || c > '9') {
				break;
			}
			digits.append(c);
		}
		return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
	}

	private void showNoticeDialog() {
		String description = updateInfo.getDescription();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("发现新版本 " + getServerVersion())
				.setMessage(description == null || description.length() == 0 ? "有新版本可以更新，是否现在更新？"
						: description)
				.setCancelable(!isForce())
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadApk();
					}
				});
		// For a forced update the notice has no negative button, and setCancelable(false) blocks
		// the back key, so the only choice is to update.
		if (!isForce()) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	private void downloadApk() {
		View view = activity.getLayoutInflater().inflate(R.layout.update_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		// The bar shows a percentage from 0 to 100.
		progressBar.setMax(100);
		// Not cancelable, so the back key cannot close it mid-download; only the cancel button,
		// offered when the update is optional, stops the transfer.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("正在下载新版本")
				.setView(view).setCancelable(false);
		if (!isForce()) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (downloadHandler != null) {
						// Stops the running transfer before the dialog closes.
						downloadHandler.stop();
					}
					dialog.dismiss();
				}
			});
		}
		downloadDialog = builder.show();

		File dir = FileUtils.creatSDDir(APK_DIR);
		// Characters other than letters, digits, dot, underscore and dash become underscores; for
		// example, "1.2 beta/3" gives wuliubao_1.2_beta_3.apk.
		File apk = new File(dir, "wuliubao_" + getServerVersion().replaceAll("[^0-9A-Za-z._-]", "_") + ".apk");
		// Removes any file left by an earlier attempt at the same version before downloading into
		// that path.
		if (apk.exists()) {
			apk.delete();
		}
		// The progress(true, 200) call at the end turns on the onLoading reports, at a rate of
		// 200, that drive the bar.
		downloadHandler = new FinalHttp().download(updateInfo.getAppUrl().trim(), apk.getAbsolutePath(),
				new AjaxCallBack<File>() {
					@Override
					public void onLoading(long count, long current) {
						// count is 0 or less when the total size is unknown, and skipping then
						// avoids a division by zero. The long product cannot overflow on large
						// files: 512 of 2048 bytes gives 25.
						if (count > 0) {
							progressBar.setProgress((int) (current * 100 / count));
						}
					}

					@Override
					public void onSuccess(File file) {
						progressBar.setProgress(100);
						dismissDownloadDialog();
						installApk(file);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						Log.e(TAG, "download " + errorNo + " " + strMsg, t);
						dismissDownloadDialog();
						Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}.progress(true, 200));
	}

	private void dismissDownloadDialog() {
		try {
			// Checks isShowing and catches failures because the download can finish after the
			// window is no longer showing or usable.
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}
		} catch (Exception e) {
			Log.w(TAG, "dismiss", e);
		}
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer screen start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// 没有可用的安装程序或系统不允许 file:// 地址时，告诉用户文件位置
			Log.e(TAG, "install", e);
			Toast.makeText(activity, "新版本已下载到 " + apk.getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
	}
}
