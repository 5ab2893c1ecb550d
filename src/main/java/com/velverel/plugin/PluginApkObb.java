/*
 * Checks the main Google Play expansion (OBB) file and reports its path back through PluginUtils
 * for plugin command 5. sendCommand stores the request code and calls doLoad, which shows a
 * GpObbDialog on the UI thread. At the same time a background thread checks the file's size and
 * MD5. If both match, the dialog is dismissed and result 0 is sent with a JSON map from file type
 * to path; otherwise the dialog is told to start downloading. The dialog gets three callbacks that
 * lead back into afterLoad with codes 1, 2 and 3. The expected version, size and MD5 are static
 * and can be overridden by changeConfigs before a load.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.GpObbDialog;
import com.velverel.support.MD5;
import com.google.android.vending.expansion.downloader.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginApkObb implements InterfacePlugin {

	/**
	 * Static, so setDebugMode on any instance turns LogD output on for all of them.
	 */
	protected static boolean bDebug;
	private static final String LOG_TAG = "PluginApkObb";
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
    	e.printStackTrace();
    }
	protected static void LogD(String msg) {
		if ( bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * Set by every constructor call, so getInstance returns the most recently constructed object.
	 */
	private static PluginApkObb mPluginApk;
	private Activity mContext;
	/**
	 * Request code of the latest command 5, echoed in each result; it is -1 until such a command
	 * arrives.
	 */
	private int curRequestCode = -1;
	private GpObbDialog mDialog;
	
	public String name;
    public String price;

    private Runnable continueGame;
    private Runnable showDialog;
    private Runnable quitGame;

    /**
     * Defaults read by getXapks; changeConfigs replaces them for all instances.
     */
    private static int     obbVersion = 2001;
	private static String  mainMd5    = "B5B8A01EB6EFAD88AD4796445B3D10F0";
	private static long    mainSize   = 106511148;
	private static String  patchMd5;
	private static long		   patchSize;

	public PluginApkObb() {
		mContext = PluginUtils.getInstance().getMainActivity();
		mPluginApk = this;
	}

	public void setDebugMode(boolean isDebug) {
		bDebug = isDebug;
	}

	public void changeConfigs(JSONObject obj)
	{
		try {
			// Keys are applied in order. A non-numeric obbVersion, mainSize or patchSize throws,
			// so the keys after it are skipped while earlier ones stay changed.
			if (obj.has("obbVersion")) {
				obbVersion = obj.getInt("obbVersion");
			}
			if (obj.has("mainMd5")) {
				mainMd5 = obj.optString("mainMd5");
			}
			if (obj.has("mainSize")) {
				mainSize = obj.getLong("mainSize");
			}
			if (obj.has("patchMd5")) {
				patchMd5 = obj.optString("patchMd5");
			}
			if (obj.has("patchSize")) {
				patchSize = obj.getLong("patchSize");
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static PluginApkObb getInstance()
	{
		if (mPluginApk == null) {
			mPluginApk = new PluginApkObb();
		}
		return mPluginApk;
	}
	
	/**
	 * Builds a new array on each call, so it reflects the current static config; only the main
	 * file is listed.
	 */
	public static XAPKFile[] getXapks() {
		return new XAPKFile[] {
				new XAPKFile(
						true, // true signifies a main file
						PluginApkObb.obbVersion,
						PluginApkObb.mainSize,
						"main", PluginApkObb.mainMd5
				),
		};
	}

	public static class XAPKFile {
      public final boolean mIsMain;
      public final int     mFileVersion;
      public final long    mFileSize;
      public final String  mFileType;
      public final String  mFileMd5;
      
      XAPKFile(boolean mIsMain, int mFileVersion, long mFileSize, String mFileType, String mFileMd5) {
          this.mIsMain     = mIsMain;
          this.mFileVersion = mFileVersion;
          this.mFileSize    = mFileSize;
          this.mFileType    = mFileType;
          this.mFileMd5     = mFileMd5;
      }
  }
	
	public boolean expansionFilesDelivered() {
      for (XAPKFile xf : getXapks()) {
          String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
          // missing is true when the file is missing or its size differs, and then the check fails
          // at once.
          boolean missing = !Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false);
          Log.d(LOG_TAG, "fileName:" + fileName + " size:" + xf.mFileSize + missing);
          if (missing) {
              return false;
          }
      }
      return true;
  }

	public boolean checkMd5() {
      boolean ret = true;

      XAPKFile[] xa = getXapks();
      // Every file is hashed, even after a mismatch; the result is false if any digest differs.
      for (XAPKFile xf : xa) {
          String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
          String fullPathToFile = Helpers.generateSaveFileName(mContext, fileName);
          boolean matches = MD5.checkMD5Sum(fullPathToFile, xf.mFileMd5);

          Log.d(LOG_TAG, "md5:" + xf.mFileMd5 + " md5:" + MD5.md5sum(fullPathToFile));
          if (!matches)
              ret = matches;
      }
      return ret;
  }

	public boolean fileIsOk() {
		// The existence and size test runs first, so hashing happens only after it passes.
		if (! expansionFilesDelivered()) {
			return false;
		}

		if (!checkMd5()) {
			return false;
		}
		return true;
	}
	private void afterLoad(int errcode) {
		// Code 1 sends result 0 with a map such as {"main": full path}, and code 2 sends result 4
		// with an empty string. Any other code, such as 3 from quitGame, sends nothing.
		if(errcode == 1){
			JSONObject jo = new JSONObject();
			XAPKFile[] xa = getXapks();
			for (XAPKFile xf : xa) {
				String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
				String fullPathToFile = Helpers.generateSaveFileName(mContext, fileName);
				
				try {
					jo.put(xf.mFileType, fullPathToFile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.d(LOG_TAG, jo.toString());
			PluginUtils.onPluginResultAsync(curRequestCode,
					0, jo.toString());
		} else if(errcode == 2){
			PluginUtils.onPluginResultAsync(curRequestCode,
					4, "");
		}
	}
	private void doLoad() {
		continueGame = new Runnable() {
			public void run() {
				afterLoad(1);
			}
		};

		showDialog = new Runnable() {
			public void run() {
				afterLoad(2);
			}
		};

		quitGame = new Runnable() {
			public void run() {
				afterLoad(3);
			}
		};

		// If doLoad runs on the UI thread, this runs at once; otherwise it is queued before the
		// checking thread starts. Either way the check's UI posts come later, so mDialog is set by
		// then unless creation was skipped, which the null checks cover.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isDestroyed exists only from API 17, so older levels check isFinishing alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (mContext == null || mContext.isDestroyed() || mContext.isFinishing()) {
						return;
					}
				} else if (mContext == null || mContext.isFinishing()) {
					return;
				}

				mDialog = new GpObbDialog(mContext, continueGame, showDialog, quitGame);
				mDialog.show();
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The size and MD5 checks touch the file system, so they run off the UI thread.
				boolean filesOk = fileIsOk();
				Log.d(LOG_TAG, "filesOk=" + filesOk);
				if (filesOk) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						}
					});

					// The result is sent from this background thread, not from the UI thread.
					afterLoad(1);
				} else {
					// files missing or corrupt: let the dialog start the download
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mDialog != null) {
								mDialog.realStartDownload();
							}
						}
					});
				}
			}
		}).start();
	}

	public void sendCommand(int nRequestCode, int nCmd, JSONObject cmdArgs) {
		Log.e("QianxunSdk", "QianxunSdkSendCommand"+nCmd);
		// Only command 5 is handled; any other command is ignored.
		switch (nCmd) {
			case 5:
			{
				curRequestCode = nRequestCode;
				doLoad();	
			}
			break;
		}
	}

	public int getPluginFunc()
	{
		return 32;
	}

	public  String getPluginInfo()
	{
		return "Brief:Android PluginQianxun Plugin; PluginVersion:0.1; SDK Version:1.0; Platform:Android; Programmer:devteam";
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onLifeCycle(ActivityLifeCycle nStatus, Bundle savedInstanceState) {}
}
