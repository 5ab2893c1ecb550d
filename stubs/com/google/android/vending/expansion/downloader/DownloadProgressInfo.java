package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Play expansion-file downloader library: bytes done of the whole download.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
}
