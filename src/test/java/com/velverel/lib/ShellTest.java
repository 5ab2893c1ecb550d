/*
 * Exercises VelverelActivity's static bridge and StaticUtil on the test activity, with a Google
 * Play services package installed before start. The tests cover plugin creation and lifecycle,
 * device info, URL opening, clipboard and email, local notification queueing, screen and
 * vibration, network state, alerts, web view dialogs and permission callbacks. Most calls post
 * work to the UI thread, so a test runs idle() before it checks views, dialogs or the clipboard;
 * results meant for the game are read from the recorded native calls.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.ExceptionReporter;
import com.tendcloud.tenddata.TalkingDataGA;
import com.velverel.testing.GameTest;
import com.wolfgame.empire.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class ShellTest extends GameTest {

	@Override
	protected void beforeStart() {
		install("com.google.android.gms");
	}

	@Test
	public void startCreatesPluginsFillsDeviceInfoAndShowsTheLogo() throws Exception {
		for (String name : new String[] { "PluginTalkingData", "PluginFacebook", "PluginWechat", "PluginFirebase",
				"PluginGoogleAnalytics", "PluginApkObb" }) {
			assertTrue(name, plugin(name) != null);
		}
		// TalkingDataGA records its calls as strings, so init is checked by its recorded argument
		// text.
		assertTrue(TalkingDataGA.getCalls().contains("init:TALKING_DATA_APP_ID:TALKING_DATA_CHANNEL_ID"));
		// Start also installs the analytics exception reporter as the default uncaught handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
		JSONObject info = json(VelverelActivity.getDeviceInfo());
		for (String key : new String[] { "deviceId", "country", "language", "model", "version", "name" }) {
			assertTrue(key, info.has(key));
		}
		// adId may arrive after start, so it is waited for rather than asserted at once.
		waitFor(() -> json(VelverelActivity.getDeviceInfo()).has("adId"));
		ImageView logo = splash();
		assertEquals(View.VISIBLE, logo.getVisibility());
		VelverelActivity.hideSplash();
		idle();
		assertEquals(View.GONE, logo.getVisibility());
	}

	private ImageView splash() {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		// The splash logo is taken to be the last child added to the content view.
		return (ImageView) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void lifecycleReachesPluginsAndGlWorkWaitsForResume() {
		controller.pause();
		// Pausing must reach the analytics plugin, so its last recorded call is onPause.
		assertTrue(TalkingDataGA.getCalls().get(TalkingDataGA.getCalls().size() - 1).equals("onPause"));
		// A plugin result posted while paused is held: nothing reaches onPluginResult until
		// resume, and then it arrives with its three arguments unchanged.
		com.velverel.plugin.PluginUtils.onPluginResultAsync(77, 0, "held");
		idle();
		assertTrue(calls("onPluginResult").isEmpty());
		controller.resume();
		idle();
		assertEquals("onPluginResult(77, 0, held)", calls("onPluginResult").get(0).toString());
	}

	@Test
	public void deviceInfoAndIdsStayTheSame() throws Exception {
		VelverelActivity.setDeviceInfo("server", "s1");
		JSONObject info = json(VelverelActivity.getDeviceInfo());
		assertEquals("s1", info.getString("server"));
		// deviceId in the info equals getDeviceId_2, and repeated StaticUtil calls must give the
		// same id and UUID.
		assertEquals(VelverelActivity.getDeviceId_2(), info.getString("deviceId"));
		assertEquals(android.os.Build.BRAND, VelverelActivity.getDeviceBrand());
		assertEquals(StaticUtil.getDeviceId(activity), StaticUtil.getDeviceId(activity));
		assertEquals(StaticUtil.getUUID(activity), StaticUtil.getUUID(activity));
		// From Android 10 the telephony id is refused even with the permission granted.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// With the read refused, getDeviceId must fall back to the same id that getDeviceId_2
		// returns.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertEquals(VelverelActivity.getDeviceId_2(), StaticUtil.getDeviceId(activity));
	}

	private void resolves(String url) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "Viewer";
		// Registers a viewer activity for ACTION_VIEW on exactly this URL, so only registered URLs
		// resolve.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	@Test
	public void openUrlStartsViewOrFacebookAppOrCopiesTheLink() {
		resolves("https://game.example/news");
		VelverelActivity.openURL("https://game.example/news");
		assertEquals("https://game.example/news", shadowOf(activity).getNextStartedActivity().getDataString());

		resolves("fb://page/1234");
		VelverelActivity.openURL("https://www.facebook.com/profile.php?id=1234");
		assertEquals("fb://page/1234", shadowOf(activity).getNextStartedActivity().getDataString());

		VelverelActivity.openURL("notification");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// When no app resolves, the link is copied to the clipboard and a dialog confirms the
		// copy.
		VelverelActivity.openURL("https://nowhere.example/x");
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("https://nowhere.example/x", clipboard());
		assertEquals("This link was succesfully copied into your pasteboard!",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	private String clipboard() {
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void pasteboardAndEmail() {
		VelverelActivity.pasteBoardString("invite code 42");
		idle();
		assertEquals("invite code 42", clipboard());
		// Email goes through a chooser titled with the selectEmail string, which wraps a mailto
		// intent carrying the subject.
		VelverelActivity.sendEmail("help@game.example", "Hi", "Body");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.selectEmail), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:help@game.example", mail.getDataString());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	private String slot(int i) {
		// Queued notifications live under keys n0, n1, ... in this preferences file as
		// tab-separated lines, trigger time first and content second; the key n holds the count.
		return activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE).getString("n" + i, null);
	}

	@Test
	public void notificationsQueueByTimeFireEarliestAndArmTheNext() throws Exception {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		VelverelActivity.postNotification(300, "late");
		VelverelActivity.postNotification(100, "soon");
		VelverelActivity.postNotification(200, "{\"content\":\"middle\",\"title\":\"T\",\"subject\":\"S\"}");
		// Slots run latest first: late (300) is n0, middle (200) is n1 and soon (100) is n2, the
		// last slot.
		assertEquals("middle", slot(1).split("\t")[1]);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// Only the earliest entry is armed; its line is the trigger time, the content, three empty
		// fields, then true.
		assertEquals(slot(2), alarm.getTriggerAtMs() + "\tsoon\t\t\t\ttrue");

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Firing shows soon with the default title Empire, since its content has no title, and
		// arms the next slot.
		new LocalNotificationReceiver().onReceive(activity, fired);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Empire", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("soon", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent next = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		// The middle entry was posted as JSON, so its title and subject become the notification's
		// title and sub text.
		assertEquals("middle", next.getStringExtra("content"));
		new LocalNotificationReceiver().onReceive(activity, next);
		shown = shadowOf(nm).getAllNotifications().get(1);
		assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("S", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

		// Clearing resets the count under n to 0 and cancels both pending alarms and shown
		// notifications.
		VelverelActivity.clearLocalNotification();
		SharedPreferences pref = activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		assertEquals(0, pref.getInt("n", 0));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		VelverelActivity.postNotification(2147484, "far");
		VelverelActivity.postNotification(1, "near");
		// Delays are seconds turned into milliseconds: 2147484 times 1000 is 2147484000, just past
		// Integer.MAX_VALUE, so the 2147483000 ms gap against the 1-second entry holds only when
		// the time is computed as a long.
		assertEquals(2147483000L, Long.parseLong(slot(0).split("\t")[0]) - Long.parseLong(slot(1).split("\t")[0]));
	}

	private Intent armed() {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
	}

	@Test
	public void aReArmedNotificationCarriesOnlyItsOwnTitle() throws Exception {
		VelverelActivity.postNotification(200, "late");
		VelverelActivity.postNotification(100, "{\"content\":\"first\",\"title\":\"T\",\"subject\":\"S\"}");
		VelverelActivity.postNotification(50, "soon");
		// The first alarm armed is soon (50), a plain-text entry, so it carries no title.
		assertNull(armed().getStringExtra("title"));
		new LocalNotificationReceiver().onReceive(activity, armed());
		// Each re-armed alarm is built from its own slot alone: after first's title T, late has
		// neither title nor subject carried over.
		assertEquals("T", armed().getStringExtra("title"));
		new LocalNotificationReceiver().onReceive(activity, armed());
		assertEquals("late", armed().getStringExtra("content"));
		assertNull(armed().getStringExtra("title"));
		assertNull(armed().getStringExtra("subject"));
	}

	@Test
	public void keepAwakeVibrateAndNetworkState() {
		VelverelActivity.keepAwaken(true);
		VelverelActivity.shakeTime(300);
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// checkNetworkState codes mobile as 1, wifi as 2, ethernet as 3, and no active network as
		// 0.
		int[][] cases = { { ConnectivityManager.TYPE_MOBILE, 1 }, { ConnectivityManager.TYPE_WIFI, 2 },
				{ ConnectivityManager.TYPE_ETHERNET, 3 } };
		for (int[] c : cases) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0,
					true, NetworkInfo.State.CONNECTED));
			assertEquals(c[1], VelverelActivity.checkNetworkState());
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, VelverelActivity.checkNetworkState());
	}

	@Test
	public void keepAwakenFalseClearsTheFlag() {
		VelverelActivity.keepAwaken(true);
		VelverelActivity.keepAwaken(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void showAlertButtonOfValueTwoKillsTheProcess() {
		// With value 0 the second button, on the negative side, is hidden; with value 2 the same
		// button kills the process when clicked, while the first, of value 1, does not.
		VelverelActivity.showAlert("Update", "New version", 1, "Later", 0, "Quit");
		idle();
		AlertDialog one = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		VelverelActivity.showAlert("Update", "New version", 1, "Later", 2, "Quit");
		idle();
		AlertDialog two = (AlertDialog) ShadowDialog.getLatestDialog();
		two.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void showAlertJsonSendsButtonsAndListItemsToTheGame() {
		VelverelActivity.showAlertJson("{\"title\":\"T\",\"msg\":\"M\",\"buttons\":[\"OK\"]}");
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// alertCallback receives the dialog button constant, BUTTON_POSITIVE being -1 and
		// BUTTON_NEUTRAL -3, while a list item reports its index, 1 for b.
		assertEquals("alertCallback(-1)", calls("alertCallback").get(0).toString());

		VelverelActivity.showAlertJson("{\"title\":\"Pick\",\"list\":[\"a\",\"b\"],\"buttons\":[\"OK\",\"No\",\"Later\"]}");
		idle();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("b", shadowOf(list).getItems()[1].toString());
		// With three buttons, the third label, Later, takes the neutral slot.
		assertEquals("Later", list.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		shadowOf(list).clickOnItem(1);
		list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		List<org.cocos2dx.natives.NativeCalls.Call> answers = calls("alertCallback");
		assertEquals("alertCallback(1)", answers.get(1).toString());
		assertEquals("alertCallback(-3)", answers.get(2).toString());

		VelverelActivity.showAlertJson("{\"title\":\"None\",\"msg\":\"M\"}");
		idle();
		// Without buttons no new dialog appears, so the latest dialog is still the list.
		assertTrue(ShadowDialog.getLatestDialog() == list);
	}

	@Test
	public void webViewShowsTitleAndClosesOnTheCloseUrl() {
		VelverelActivity.showWebView("Notice", "https://game.example/notice", "https://game.example/close");
		idle();
		WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		WebView web = dialog.findViewById(R.id.webview);
		assertEquals("https://game.example/notice", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://game.example/next", null);
		assertTrue(dialog.isShowing());
		// The close URL followed by a query string still closes the dialog, while another page on
		// the same host leaves it open.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://game.example/close?done=1", null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aWebViewWithoutDelegateClosesOnLoadAndCertificateErrors() {
		// Built directly with null as its third argument; both a connection error and an SSL error
		// then dismiss it.
		WebViewDialog failed = new WebViewDialog(activity, "https://game.example/notice", null, true);
		failed.show();
		WebView web = failed.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", "https://game.example/notice");
		assertFalse(failed.isShowing());
		WebViewDialog untrusted = new WebViewDialog(activity, "https://game.example/notice", null, true);
		untrusted.show();
		web = untrusted.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler(), null);
		assertFalse(untrusted.isShowing());
	}

	@Test
	public void permissionCallbackHearsSuccessAndFailure() {
		final StringBuilder heard = new StringBuilder();
		String[] perms = { Manifest.permission.CAMERA };
		StaticUtil.requestPermission(activity, perms, StaticUtil.CAMERA_CODE, new StaticUtil.ZbPermissionCallback() {
			public void permissionSuccess(int requestCode) {
				heard.append("ok").append(requestCode).append(' ');
			}

			public void permissionFail(int requestCode) {
				heard.append("fail").append(requestCode).append(' ');
			}
		});
		assertEquals(StaticUtil.CAMERA_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(StaticUtil.CAMERA_CODE, perms, new int[] { PackageManager.PERMISSION_GRANTED });
		activity.onRequestPermissionsResult(StaticUtil.CAMERA_CODE, perms, new int[] { PackageManager.PERMISSION_DENIED });
		// Both results reach the callback through the activity's onRequestPermissionsResult,
		// granted as permissionSuccess and denied as permissionFail, each with 20, the value of
		// CAMERA_CODE.
		assertEquals("ok20 fail20 ", heard.toString());
	}
}
