/*
 * Downloads a zipped case resource into a local directory, unpacks it and records its version in
 * succeed.txt, and skips the work when that file already holds the requested version.
 * startDownload resets the retry count and calls downloadCase, which runs the steps on a
 * background task and reports progress through the shared state field and the Listener.
 * onPostExecute resets state to idle and, on any nonzero code, retries through retryDownload.
 * InstanceHolder keeps a single shared instance, and log also forwards each message to the
 * listener.
 */
package download.cache;

import ar.sdk.core.remote.ResourceDownloader;
import app.background.task.AsyncTaskLauncher;
import app.background.task.BackgroundTask;
import app.core.util.Logger;
import app.core.util.FileUtils;
import app.core.util.NetworkUtils;
import ar.sdk.core.util.StorageChecker;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.ar.content.DownloadManager;
import com.baidu.ar.ihttp.IHttpRequest;

import java.io.File;

public class CaseDownloadManager {
	public interface Listener {
		void onStart(int state);

		void onMessage(String msg);

		void onFinish(int errorCode);//0=成功
	}

	/**
	 * Only 0 lets downloadCase launch a task, so a call made while a task runs is logged and
	 * dropped.
	 */
	public int state = 0;//0=空闲 1=已启动 2=已下载 3=已写入版本
	/**
	 * Counts retries since the last startDownload; see retryDownload.
	 */
	public int repeatNum;
	public Listener listener;

	public IHttpRequest request;//接口请求

	public CaseDownloadManager() {
	}

	public static CaseDownloadManager getInstance() {
		return InstanceHolder.instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void startDownload(final Context context, String url, final String caseDirPath, final String version) {
		repeatNum = 0;
		downloadCase(context, url, caseDirPath, version);
	}

	/**
	 * 取消下载
	 */
	public void cancel() {
		listener = null;
		AsyncTaskLauncher.shutdownPools();
		if (request != null) {
			request.cancel();
			request = null;
		}
	}

	public final void downloadCase(final Context context, final String url, final String caseDirPath, final String version) {
		log("downloadCaseInner version:" + version + " repeatNum:" + repeatNum);
		final File caseDir = new File(caseDirPath);//下载到的本地目录
		final File zipFile = new File(caseDir, DownloadManager.caseDirName);//下载的zip文件
		final File succeedFile = new File(caseDir, "succeed.txt");//记录版本号的本地文件

		//没有传入url或version
		if (TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
			// usePreCaseVersion then reports again, so the listener sees 4 followed by 0 when an
			// earlier download is on disk.
			if (listener != null) {
				listener.onFinish(4);
			}
			log("new version is empty");
			usePreCaseVersion(caseDirPath);
			return;
		}

		//已有资源
		if (caseDir.exists() && succeedFile.exists()) {
			String v = FileUtils.readFileText(succeedFile);
			//同版本号，无需下载
			if (!TextUtils.isEmpty(v) && v.equals(version)) {
				if (listener != null) {
					listener.onFinish(0);
				}
				log("version:" + version + " versionPre:" + v + " = no update");
				return;
			} else {
				log("version:" + version + " versionPre:" + v + " = need update");
			}
		}

		//无网：与没有版本号时一样，改用已下载的版本并通知监听器
		if (!NetworkUtils.isNetworkAvailable(context) || url == null) {
			log("network is not available");
			usePreCaseVersion(caseDirPath);
			return;
		}

		// Result codes are 0 for success, 1 for too little space, 2 for a failed download, 3 for a
		// failed unzip and 4 when the version is not written.
		final BackgroundTask downloadTask = new BackgroundTask<Object, Object, Integer>() {//0=成功
			@Override
			public Integer doInBackground(Object... params) {
				if (listener != null) {
					listener.onStart(state);
				}
				//空间不足
				if (!StorageChecker.hasEnoughSpace(100)) {
					log("checkSDCardSizeAvailable fail");
					return 1;
				}
				log("checkSDCardSizeAvailable success");
				// Wiping the directory first removes succeed.txt, so a failed attempt never looks
				// up to date on the next call.
				FileUtils.deleteDirectory(caseDir, true);
				FileUtils.ensureDirectory(caseDir);
				//下载失败
				if (!ResourceDownloader.download(url, zipFile)) {
					log("downloadFile fail");
					return 2;
				}
				log("downloadFile success");
				state = 2;
				if (listener != null) {
					listener.onStart(state);
				}
				//解压失败
				if (!DownloadManager.getInstance().loadCase(caseDir.getAbsolutePath())) {
					log("unzipResource fail");
					return 3;
				}
				log("unzipResource success");
				//写入版本号
				if (!FileUtils.writeFile(succeedFile, version)) {
					log("write version fail");
					return 4;
				}
				log("write version success");
				state = 3;
				if (listener != null) {
					listener.onStart(state);
				}
				return 0;
			}

			@Override
			public void onPostExecute(Integer errorCode) {
				super.onPostExecute(errorCode);
				// State must return to 0 before retryDownload, or the state check in downloadCase
				// would refuse the retry.
				state = 0;
				if (listener != null) {
					listener.onFinish(errorCode);
				}
				//失败重新下载
				if (errorCode != 0) {
					log("onPostExecute reDownloadCase");
					retryDownload(context, url, caseDirPath, version);
					return;
				}
				log("onPostExecute success");
			}
		};
		//仅在空闲时执行异步下载任务，状态流程为 0空闲--1开始--2已下载--3已写入--0空闲
		if (state == 0) {
			state = 1;
			AsyncTaskLauncher.execute(downloadTask);
		} else {
			log("download cancel : mState:" + state);
		}
	}

	/**
	 *
	 * 检查目录下是否已有下载过的资源，并通知监听器。
	 */
	public final void usePreCaseVersion(String caseDirPath) {
		File caseDir = new File(caseDirPath);
		File succeedFile = new File(caseDir, "succeed.txt");
		// Without a listener nothing is reported, whether or not a previous version exists.
		if (caseDir.exists() && succeedFile.exists() && listener != null) {
			listener.onFinish(0);
			log("usePreCaseVersion: " + caseDirPath);
			return;
		}
		if (listener != null) {
			listener.onFinish(4);
		}
	}

	/**
	 * 重新下载， 最多重试两次
	 */
	public final void retryDownload(Context context, String url, String caseDirPath, String version) {
		// With repeatNum at 0 after startDownload, the first two failures raise it to 1 and 2 and
		// retry each time, and the third failure makes it 3 and stops, giving three attempts in
		// total.
		repeatNum++;
		if (repeatNum < 3) {
			downloadCase(context, url, caseDirPath, version);
		}
	}

	public final void log(String msg) {
		Logger.debug("CaseDownloadManager", msg);
		if (listener != null) {
			listener.onMessage(msg);
		}
	}

	/**
	 * Class initialisation creates the instance once, on first use of getInstance.
	 */
	public static class InstanceHolder {
		public static CaseDownloadManager instance = new CaseDownloadManager();
	}
}
