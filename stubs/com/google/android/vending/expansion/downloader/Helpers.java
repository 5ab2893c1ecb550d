package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the Play expansion-file downloader library: names and places of the expansion
 * (OBB) files.
 */
public class Helpers {

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	/**
	 * True when the file is there with the given size; a file of another size is deleted when
	 * asked.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File fileForNewFile = new File(generateSaveFileName(c, fileName));
		if (fileForNewFile.exists()) {
			if (fileForNewFile.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				fileForNewFile.delete();
			}
		}
		return false;
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		if (overallTotal == 0) {
			return "";
		}
		return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f),
				overallTotal / (1024.0f * 1024.0f));
	}
}
