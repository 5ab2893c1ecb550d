/*
 * Tests the expansion-file plugin, configured with obbVersion 7, mainSize 5 and a main digest.
 * When the main OBB file is present and valid, the plugin answers with its path. Otherwise it
 * starts GpDownloaderService and shows a GpObbDialog. Tests create or delete the file, run the
 * started service or feed download states to the dialog, and then read the answer stored for each
 * request code.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.velverel.gpobb.GpAlarmReceiver;
import com.velverel.gpobb.GpDownloaderService;
import com.velverel.lib.GpObbDialog;
import com.velverel.testing.GameTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PluginApkObbTest extends GameTest {
	/**
	 * Given in uppercase; the first test expects the plugin to accept it for the file that
	 * writeObb writes.
	 */
	private static final String HELLO_MD5 = "5D41402ABC4B2A76B9719D911017C592";
	/**
	 * Main OBB path for version 7, matching the obbVersion each test configures.
	 */
	private final File obb = new File(Environment.getExternalStorageDirectory(),
			"Android/obb/com.wolfgame.empire/main.7.com.wolfgame.empire.obb");

	/** Each test starts with no download run behind it: the stand-in service keeps its last state. */
	@Override
	protected void beforeStart() {
		ReflectionHelpers.setStaticField(DownloaderService.class, "sState", IDownloaderClient.STATE_IDLE);
	}

	/**
	 * Deletes the file first so that the request always takes the download path.
	 */
	private void check(int requestCode, String md5) throws Exception {
		obb.delete();
		InterfacePlugin plugin = (InterfacePlugin) plugin("PluginApkObb");
		plugin.changeConfigs(json("{\"obbVersion\":7,\"mainSize\":5}").put("mainMd5", md5));
		plugin.sendCommand(requestCode, 5, json("{}"));
	}

	/**
	 * Writes five bytes, matching the configured mainSize of 5.
	 */
	private void writeObb() throws Exception {
		obb.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(obb);
		out.write("hello".getBytes("UTF-8"));
		out.close();
	}

	private Intent startedService() throws Exception {
		// A one-element array lets the polling lambda keep the intent it found; polling continues
		// until a started service with a component appears.
		final Intent[] service = new Intent[1];
		waitFor(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& service[0].getComponent() != null);
		assertEquals(GpDownloaderService.class.getName(), service[0].getComponent().getClassName());
		return service[0];
	}

	@Test
	public void presentObbAnswersItsPathWithMd5InAnyCase() throws Exception {
		obb.delete();
		writeObb();
		InterfacePlugin plugin = (InterfacePlugin) plugin("PluginApkObb");
		plugin.changeConfigs(json("{\"obbVersion\":7,\"mainSize\":5}").put("mainMd5", HELLO_MD5));
		plugin.sendCommand(1, 5, json("{}"));
		// The path is escaped the way JSONObject.toString writes slashes.
		assertEquals("[0, {\"main\":\"" + obb.getPath().replace("/", "\\/") + "\"}]", java.util.Arrays.toString(result(1)));
	}

	@Test
	public void missingObbDownloadsAndTheLicenceIsRefused() throws Exception {
		check(2, HELLO_MD5);
		Intent service = startedService();
		GpObbDialog dialog = (GpObbDialog) ShadowDialog.getLatestDialog();
		// Runs the service with the captured intent. Its refused licence check drives the dialog
		// to STATE_FAILED_UNLICENSED, answers 4 with an empty payload, and closes the dialog.
		Robolectric.buildService(GpDownloaderService.class, service).create().startCommand(0, 1);
		idle();
		assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, (int) ReflectionHelpers.getField(dialog, "mState"));
		assertEquals("[4, ]", java.util.Arrays.toString(result(2)));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void wrongMd5TakesTheDownloadPath() throws Exception {
		writeObb();
		InterfacePlugin plugin = (InterfacePlugin) plugin("PluginApkObb");
		// Only mainMd5 differs from the present-file test, yet the plugin still starts the
		// download service.
		plugin.changeConfigs(json("{\"obbVersion\":7,\"mainSize\":5,\"mainMd5\":\"00000000000000000000000000000000\"}"));
		plugin.sendCommand(3, 5, json("{}"));
		startedService();
	}

	@Test
	public void completedDownloadIsValidatedBeforeAnswering() throws Exception {
		check(4, HELLO_MD5);
		startedService();
		GpObbDialog dialog = (GpObbDialog) ShadowDialog.getLatestDialog();
		// Completion is reported while no file exists, so validation fails and the answer is 4.
		dialog.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals("[4, ]", java.util.Arrays.toString(result(4)));

		check(5, HELLO_MD5);
		startedService();
		// The file is written only after the service started, so the COMPLETED state that follows
		// validates it and answers 0.
		writeObb();
		((GpObbDialog) ShadowDialog.getLatestDialog()).onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(0, result(5)[0]);
	}

	@Test
	public void alarmStartsTheDownloadService() throws Exception {
		// An empty intent is enough for the alarm receiver to start the download service.
		new GpAlarmReceiver().onReceive(activity, new Intent());
		startedService();
	}
}
