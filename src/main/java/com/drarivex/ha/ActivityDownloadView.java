/*
 * Shows a progress dialog, then runs a background task that copies a bundled zip resource to
 * external storage, unpacks it, parses the image list XML inside it and stores the parsed entries
 * on getCp(). When the task ends, the result flag is recorded on getAvaApp(), a toast reports
 * success or failure, the dialog is dismissed and the activity finishes itself. The activity
 * ignores the back key while this runs.
 */
package com.drarivex.ha;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.util.XMLUtil;
import com.seltarel.cloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * 這一頁會負責準備程式相關之圖片資料 <br>
 * 由res/raw內的image.zip解壓後存於SD卡 Android/data/com.drarivex.ha/image
 * 
 */
public class ActivityDownloadView extends BaseActivity {

	private ProgressDialog waitPop;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 顯示讀取中訊息
		waitPop = new ProgressDialog(this);
		waitPop.setTitle("Initializing application...");
		waitPop.setProgress(0);
		waitPop.show();

		// 載入圖片或圖檔
		download();
	}
	// 空方法:禁用返回鍵
	@Override
	public void onBackPressed() {
	}

	/**
	 * 啟動下載程序
	 */
	private void download() {
		// The field is checked and never cleared, so repeated calls on the same activity instance
		// start at most one task.
		if (mGetImageTask == null) {
			mGetImageTask = new GetImageTask();
			mGetImageTask.execute();
		}
	}

	private GetImageTask mGetImageTask;

	// 下載程序Thread
	private class GetImageTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		// 移除以前遺留之檔案與路徑
		private void removeOldFiles(File file) throws Exception {
			// Deletes depth-first so children go before their directory, since File.delete removes
			// a directory only when it is empty; a missing path does nothing.
			if (file.exists()) {
				if (file.isDirectory()) {
					File[] subFiles = file.listFiles();
					for (File f : subFiles) {
						removeOldFiles(f);
					}
					file.setWritable(true);
					file.delete();
				} else {
					file.setWritable(true);
					file.delete();
				}
			}
		}

		/**
		 * 將Res內的raw資源複製至檔案系統中
		 * 
		 * @param resId
		 *            raw資源ID
		 * @param path
		 *            檔案完整路徑
		 * @throws Exception
		 *             Copy發生異常
		 */
		private void extractResFile(int resId, String path) throws Exception {
			InputStream in = null;
			FileOutputStream fos = null;
			try {
				in = getResources().openRawResource(resId);
				fos = new FileOutputStream(new File(path));
				byte[] buff = new byte[1024];
				int read = 0;
				// Copies in 1024-byte chunks until read returns a non-positive count; the finally
				// closes both streams even when copying fails, which can leave a partial file at
				// path.
				while ((read = in.read(buff)) > 0) {
					fos.write(buff, 0, read);
				}
			} finally {
				if (in != null)
					in.close();
				if (fos != null)
					fos.close();
			}
		}

		/**
		 * 解zip壓縮檔
		 * 
		 * @param path
		 *            原始zip壓縮檔完整路徑
		 * @param dirPath
		 *            複製目的地路徑
		 * @throws Exception
		 *             無原始的zip壓縮檔，或複製時IO發生錯誤
		 */
		private void unZipFile(String path, String dirPath) throws Exception {
			InputStream is = null;
			ZipInputStream zis = null;
			try {
				is = new FileInputStream(new File(path));
				zis = new ZipInputStream(is);
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;

				// Each entry name is resolved under dirPath; directory entries only create folders
				// and skip the copy loop.
				while ((ze = zis.getNextEntry()) != null) {
					String fileName = ze.getName();
					if (ze.isDirectory()) {
						File dir = new File(dirPath, fileName);
						dir.mkdirs();
						continue;
					}

					FileOutputStream fos = new FileOutputStream(new File(
							dirPath, fileName));
					try {
						while ((count = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
					} finally {
						fos.close();
					}
					zis.closeEntry();
				}
			} finally {
				if (is != null)
					is.close();
				if (zis != null)
					zis.close();
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// For example, an external storage root of /sdcard gives
			// /sdcard/Android/data/com.drarivex.ha.
			String dirPath = Environment.getExternalStorageDirectory()
					.toString() + "/Android/data/com.drarivex.ha";
			// The archive is written beside the image folder; the list is later read from
			// dirPath/image/image_list.xml, so the code expects the archive's entries to sit under
			// an image/ folder.
			String path = dirPath + "/image.zip";
			boolean success = false;
			try {
				File dir = new File(dirPath);
				if (!dir.exists()) {
					// mkdir creates only the last path level, so the Android/data parent must
					// already exist.
					dir.mkdir();
				}

				// 移除說有指定路徑下所有之檔案與資料夾
				removeOldFiles(new File(dirPath, "image"));

				// extract image.zip
				extractResFile(R.raw.image, path);
				unZipFile(path, dirPath);

				File xml = new File(dirPath, "image/image_list.xml");
				ArrayList<HashMap<String, String>> iLs = XMLUtil
						.getImageData(xml);

				// Success needs a non-null, non-empty list; an empty list counts as failure and
				// leaves the stored icon data unchanged.
				success = iLs != null && iLs.size() > 0;
				if (success) {
					getCp().setIcon_Image(iLs);
				}

			} catch (Exception e) {
				// An exception from deleting, copying, unzipping or parsing ends the run with
				// false.
				Log.e("Copy failed", e.getMessage(), e);
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			final String msg = success ? "Success" : "Failed";

			// Recorded on both success and failure, so other code can check whether the images are
			// usable.
			getAvaApp().setImgLoad(success);

			// onPostExecute already runs on the UI thread, so runOnUiThread executes this
			// immediately, before finish is called.
			ActivityDownloadView.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActivityDownloadView.this, msg,
							Toast.LENGTH_SHORT).show();
					waitPop.dismiss();
				}
			});
			finish();
		}
	}
}
