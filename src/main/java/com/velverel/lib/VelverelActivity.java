/*
 * Cocos2d-x host activity that builds a static JSON description of the device and forwards
 * lifecycle events and activity results to PluginUtils. It also offers static helpers for URLs,
 * clipboard, email, local notifications, alerts, vibration, screen wake and network state. The
 * helpers reach the running activity through the static field me, and most of them do nothing when
 * it is null. The advertising id is added to the description later, from a background thread,
 * through the class-locked setter. Dialog button and list clicks go to native alertCallback on the
 * GL thread.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements
		DialogInterface.OnClickListener {

	/**
	 * Running instance used by the static helpers. onCreate sets it only while it is null, and
	 * onDestroy always clears it.
	 */
	private static VelverelActivity me = null;

	private static String mDeviceId;
	/**
	 * Device description shared between the UI thread and the ad-id thread. After startup, reads
	 * and writes go through the class-locked getDeviceInfo and setDeviceInfo.
	 */
	private static JSONObject mDeviceInfo = new JSONObject();

	private static int deleteNum;

	private static int notifyNum;

	private static final String[] NARMAL_PHONE = { "com.android.email",
			"com.android.email.activity.MessageCompose" };
	private static final String[] MIUI_PHONE = { "com.android.email",
			"com.kingsoft.mail.compose.ComposeActivity" };
	private static final String[] SAMSUNG_PHONE = {
			"com.samsung.android.email.provider",
			"com.samsung.android.email.composer.activity.MessageCompose" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A second instance created while the first is still alive leaves me pointing at the first
		// one.
		if (me == null) {
			me = this;
		}

		String country = Locale.getDefault().getCountry();
		// Adds deviceId to mDeviceInfo before the other keys below are put.
		getDeviceInfoMethod(StaticUtil.getDeviceId(this), country);

		long maxMem = Runtime.getRuntime().maxMemory();
		if (maxMem < Integer.MAX_VALUE)
			maxMem = -1;
		else if (maxMem == Integer.MAX_VALUE)
			maxMem = 0;
		else
			maxMem = 1;

		PackageManager packageManager = getApplicationContext()
				.getPackageManager();
		ApplicationInfo applicationInformation = this.getApplicationInfo();

		Log.d("VelverelActivity", "onCreate");
		try{
			mDeviceInfo.put("platform", "android");
			mDeviceInfo.put("country", country);
			mDeviceInfo.put("language", Locale.getDefault().getLanguage() + "_" + country);
			mDeviceInfo.put("model", Build.MODEL);
			mDeviceInfo.put("version", android.os.Build.VERSION.SDK_INT);
			mDeviceInfo.put("name", packageManager.getApplicationLabel(applicationInformation).toString());
		}catch(JSONException e){
			 e.printStackTrace();
		}
		// Started after the puts above, so Thread.start orders those writes before the background
		// write of adId.
		getAdId();

		// Takes the same class monitor as the static synchronized getter and setter, so this read
		// cannot overlap the ad-id thread's write.
		synchronized (VelverelActivity.class) {
			Log.e("mDeviceInfo", mDeviceInfo.toString());
		}

		PluginUtils.getInstance().onCreate(this,
				Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);

		ImagePicker.getInstance().init(this);

		// Added last with addContentView, so the full-screen logo sits above the GL view until
		// hideSplash runs.
		showSplash();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	private void getAdId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception, including one from the lookup itself, is only printed, and adId
				// then stays absent from mDeviceInfo.
				try {
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(me);
					String adId = adInfo.getId();
					boolean isLAT = adInfo.isLimitAdTrackingEnabled();
					// Written through the synchronized setter, as other threads read it.
					setDeviceInfo("adId", adId);
				} 
				catch( Exception e ) {
					e.printStackTrace();
				}   
			}
		}).start();
	}



	private void getDeviceInfoMethod(String androidId, String country) {
		String deviceId = androidId;
		// When the id is null, a UUID from StaticUtil is used, so mDeviceId and the deviceId key
		// are filled either way.
		if(deviceId == null) {
			// 使用uuid
			deviceId = StaticUtil.getUUID(this);
		}
		mDeviceId = deviceId;

		long maxMem = Runtime.getRuntime().maxMemory();
		if (maxMem < Integer.MAX_VALUE)
			maxMem = -1;
		else if (maxMem == Integer.MAX_VALUE)
			maxMem = 0;
		else
			maxMem = 1;

		Log.e("VelverelActivity", "onCreate");
		try {
			mDeviceInfo.put("deviceId", mDeviceId);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.e("mDeviceInfo", mDeviceInfo.toString());
	}

	public static String getDeviceId_2(){

		return mDeviceId;
	}

	/**
	 * Returns a text snapshot of the description, so keys set later are not reflected in a string
	 * already returned.
	 */
	public static synchronized String getDeviceInfo(){
		Log.e("VelverelActivity", "getDeviceInfo");
		return mDeviceInfo.toString();
	}

	/**
	 * JSONObject.put replaces any existing value for the key, so repeated calls keep only the
	 * latest value. A null value removes the key.
	 */
	public static synchronized void setDeviceInfo(String key, String value){

		try {
			mDeviceInfo.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("setDeviceInfo", mDeviceInfo.toString());
	}

	protected void onDestroy() {
		// Cleared before super.onDestroy, so static helpers stop using this instance. Plugins
		// receive Destroy after the superclass has run.
		me = null;

		super.onDestroy();

		PluginUtils.getInstance().onLifeCycle(
				InterfacePlugin.ActivityLifeCycle.Destroy, null);
	}

	protected void onResume() {
		super.onResume();

		PluginUtils.getInstance().onLifeCycle(
				InterfacePlugin.ActivityLifeCycle.Resume, null);
	}

	protected void onPause() {
		super.onPause();

		PluginUtils.getInstance().onLifeCycle(
				InterfacePlugin.ActivityLifeCycle.Pause, null);
	}

	protected void onStop() {
		super.onStop();

		PluginUtils.getInstance().onLifeCycle(
				InterfacePlugin.ActivityLifeCycle.Stop, null);
	}

	@Override
	protected void onStart() {

		super.onStart();
		PluginUtils.getInstance().onLifeCycle(
				InterfacePlugin.ActivityLifeCycle.Start, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		PluginUtils.getInstance().onLifeCycle(
				InterfacePlugin.ActivityLifeCycle.Save, outState);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		// Supplies the GL view Cocos2dxActivity installs, as a LuaGLSurfaceView.
		return new LuaGLSurfaceView(this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Plugins see the result first. The superclass gets it only when no plugin reports it as
		// handled.
		boolean bret = PluginUtils.getInstance().onActivityResult(requestCode,
				resultCode, data);
		if (!bret) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// ImagePicker receives every result, even one a plugin has already handled.
		ImagePicker.getInstance().onActivityResult(requestCode, resultCode,
				data);
	}

	private static ImageView sSplashBgImageView = null;

	private static void showSplash() {
		sSplashBgImageView = new ImageView(me);
		sSplashBgImageView.setImageResource(R.drawable.logo);
		sSplashBgImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		me.addContentView(sSplashBgImageView,
				new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Posts to the UI thread and only hides the view, so the view stays attached. The null check
	 * covers a call made before showSplash.
	 */
	public static void hideSplash() {
		me.runOnUiThread(new Runnable() {
			public void run() {
				if (sSplashBgImageView != null)
					sSplashBgImageView.setVisibility(View.GONE);
			}
		});
	}

	public static void openURL(String url) {
		if (me == null)
			return;
		// The literal "notification" is ignored here.
		if (url.equals("notification"))
			return;

		PackageManager pm = me.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);

		if (url.contains("https://www.facebook.com/profile.php?id=")) {
			// Takes the text after the first '=' up to the next '=' or '&', so further
			// parameters are not part of the id.
			String fbid = url.split("[=&]")[1];
            intent.setData(Uri.parse("fb://page/" + fbid));
            if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                intent.setData(Uri.parse(url));
            }
        } else {
            intent.setData(Uri.parse(url));
        }

        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// When nothing can open the intent, the URL is copied to the clipboard and the user is
		// told so in a dialog.
		if (list != null && list.size() != 0) {
			me.startActivity(intent);
		} else {
            pasteBoardString(url);

            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
            alertBuilder.setTitle("");
            alertBuilder.setMessage("This link was succesfully copied into your pasteboard!");
            // An Ok press reaches this activity's onClick with which -1, which forwards that value
            // to native alertCallback.
            alertBuilder.setPositiveButton("Ok", me);
            me.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog dialog = alertBuilder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }});
		}
	}

	public static void pasteBoardString(final String content) {
		if (me == null) return;
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// HONEYCOMB and later use the ClipData clipboard API, while older releases use the
				// text-only ClipboardManager. Both paths run on the UI thread.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager cm = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", content);
					cm.setPrimaryClip(clip);
				}
				else {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(content);
				}
			}
		});
	}

	public static void showLocalRate() {
	}

	// email related functions
	public static void sendEmail(String email, String subject, String text) {
		if (me == null)
			return;

		// ACTION_SENDTO with a mailto: URI restricts the handlers to mail clients.
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		// the user can choose the email client
		me.startActivity(Intent.createChooser(intent,
				me.getResources().getString(R.string.selectEmail)));
	}

	public static String getDeviceBrand() {
		Log.e("--获取手机厂商--:", Build.BRAND);
		return Build.BRAND;// 手机厂商
	}

	// for local notification
	public static void postNotification(int sec, String content) {
		if (me == null)
			return;

		SharedPreferences pref = me.getSharedPreferences(
				"local_notification.xml", Context.MODE_PRIVATE);
		// Pending notifications are stored as slots "n0" to "n(n-1)", with their count under "n".
		// The slots are kept in descending time order, so the earliest is last.
		int n = pref.getInt("n", 0);
		SharedPreferences.Editor editor = pref.edit();

		// 处理一下notify信息，解析成json对象，然后分解
		boolean badge = true;
		String sound = null;
		String title = null;
		String subject = null;
		// Text starting with "{" is parsed as JSON. If parsing fails before "content" is read,
		// content stays the raw string, and fields read earlier keep their parsed values.
		if (content.startsWith("{")) {
			try {
				JSONObject jo = new JSONObject(content);
				badge = jo.has("badge") ? jo.getBoolean("badge") : true;
				title = jo.has("title") ? jo.getString("title") : null;
				subject = jo.has("subject") ? jo.getString("subject") : null;
				sound = jo.has("sound") ? jo.getString("sound") : null;

				// 至少要有content
				content = jo.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The long multiplier avoids int overflow: sec = 3,000,000 gives 3,000,000,000 ms, which
		// is beyond the int range.
		long when = System.currentTimeMillis() + sec * 1000L;

		// 找到第一个比新通知更早的位置，找不到则放在末尾
		int index = n;
		// The new entry goes before the first stored time that is earlier. With stored times [300,
		// 200, 100] and when = 150, index becomes 2 and the list becomes [300, 200, 150, 100].
		for (int i = 0; i < n; ++i) {
			String notify = pref.getString("n" + i, null);
			// A missing slot or one shorter than 10 characters ends the method before commit, so
			// nothing is stored or scheduled.
			if (notify == null || notify.length() < 10) {
				return;
			}

			long time = Long.parseLong(notify.split("\t")[0]);
			if (time < when) {
				index = i;
				break;
			}
		}


		// 通知放入索引
		for (int idx = n; idx > index; idx--) {
			// Shifts slots index through n-1 up by one, walking from the top down so that no slot
			// is overwritten before it is copied.
			editor.putString("n" + idx, pref.getString("n" + (idx - 1), null));
		}

		// 拼装一个通知存储到数据中，每个通知之间使用tab键隔开，处理一下空
		String record = when + "\t" + content + "\t"
				+ (sound == null ? "" : sound) + "\t" + (title == null ? "" : title) + "\t"
				+ (subject != null ? subject : "") + "\t" + (badge ? "true" : "false");
		// Tab-separated fields are when, content, sound, title, subject and badge, with absent
		// values stored as empty strings. Only the first field is parsed back in this method.
		editor.putString("n" + index, record);
		editor.putInt("n", n + 1);
		editor.putString("localClass", me.getClass().getName());
		editor.commit();

		// The alarm is rescheduled only when the new entry landed last, that is, when it is now
		// the earliest notification.
		if (index == n) {
			AlarmManager alarm = (AlarmManager) me
					.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(me, LocalNotificationReceiver.class);
			i.setAction("lib.action.notify");
			i.putExtra("content", content);
			i.putExtra("when", when);
			i.putExtra("class", me.getClass().getName());
			i.putExtra("num", 1);

			// Always put, null when absent, so each alarm carries exactly its own.
			i.putExtra("sound", sound);
			i.putExtra("title", title);
			i.putExtra("subject", subject);

			// A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
			// time, so its extras are replaced and the alarm points at the newest earliest entry.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(me,
					177311, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			alarm.cancel(pendingIntent);
			alarm.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		}
	}

	public static void clearLocalNotification() {
		if (me == null)
			return;

		AlarmManager alarm = (AlarmManager) me
				.getSystemService(Context.ALARM_SERVICE);

		// Intent matching ignores extras, so this action, component and request code identify the
		// alarm set in postNotification.
		Intent i = new Intent(me, LocalNotificationReceiver.class);
		i.setAction("lib.action.notify");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(me, 177311, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.cancel(pendingIntent);

		NotificationManager notiManager = (NotificationManager) me
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes any notifications this app is already showing.
		notiManager.cancelAll();

		SharedPreferences pref = me.getSharedPreferences(
				"local_notification.xml", Context.MODE_PRIVATE);
		int n = pref.getInt("n", 0);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every slot counted by "n", then the count itself. The "localClass" key is left
		// in place.
		for (int slot = 0; slot < n; ++slot) {
			editor.remove("n" + slot);
		}

		editor.remove("n");
		editor.commit();
	}

	public static void keepAwaken(boolean b) {
        if (me != null) {
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (b) me.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else me.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
	}

    public static void shakeTime(final int mills) {
        if (me != null) {
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Vibrator v = (Vibrator) me.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(mills);
                }
            });
        }

    }

    /**
     * Returns 0 when there is no activity or no active network, 1 for mobile, 2 for Wi-Fi and 3
     * for any other network type.
     */
    public static int checkNetworkState(){
        if (null == me)
            return 0;

        ConnectivityManager connectivityManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info != null) {
            int ntype = info.getType();
            ntype = ntype == ConnectivityManager.TYPE_MOBILE ? 1 : (ntype == ConnectivityManager.TYPE_WIFI ? 2 : 3);
            return ntype;
        }

        return 0;
    }

	public static void showAlert(final String title, final String msg, final int value1, final String btn1, final int value2, final String btn2) {
		if (me == null)
			return;

		// The constructor itself shows the dialog, so no reference needs to be kept.
		new CSAlertView(me, title, msg, value1, btn1, value2, btn2);
	}

    public static void showWebView(final String title, final String contentUrl, final String rectifyUrl){
        me.runOnUiThread(new Runnable() {
            public void run() {
                new CSWebView(me, title, contentUrl, rectifyUrl).show();
            }
        });

    }

	// JNI functions
	public native static void sendEvent(int n, int eventid, String params);

	// 弹出一个alert，传入的参数是json字符串，包含title，
	// msg或list，buttons（最多三个）
	public static void showAlertJson(String json) {
        // Expects "title" and "buttons", plus either "list" or "msg". Any missing key or an empty
        // buttons array throws JSONException, which is printed, and no dialog is shown.
        if (me == null) return;

		try {
			JSONObject jo = new JSONObject(json);
			final String title = jo.getString("title");

			JSONArray arr = jo.getJSONArray("buttons");
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
			alertBuilder.setTitle(title);

			// List items replace the message. Tapping item i reaches onClick with which = i.
			if (jo.has("list")){
				JSONArray list = jo.getJSONArray("list");
				int len = list.length();

				String[] clickArr = new String[len];
				for(int i = 0; i < len; i++){
					clickArr[i] = list.getString(i);
				}
				
				alertBuilder.setItems(clickArr, me);
			}else{
				alertBuilder.setMessage(jo.getString("msg"));
			}

			// Buttons one, two and three become the positive, negative and neutral buttons,
			// reporting which as -1, -2 and -3.
			alertBuilder.setPositiveButton(arr.getString(0), me);
			if (arr.length() > 1)
				alertBuilder.setNegativeButton(arr.getString(1), me);
			if(arr.length() > 2){
				alertBuilder.setNeutralButton(arr.getString(2), me);
			}

			me.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog dialog = alertBuilder.create();
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public native static void alertCallback(int n);

	/**
	 * Runs on the GL thread and passes which unchanged to native alertCallback: -1, -2 or -3 for
	 * buttons, or the list index from showAlertJson.
	 */
	public void onClick(DialogInterface dialog, final int which) {
		this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				VelverelActivity.alertCallback(which);
			}
		});
	}

	/**
	 * Public entry point to the inherited hideVirtualButton.
	 */
	public void hideVirtualButtonPublic() {
		hideVirtualButton();
	}

}
