/*
 * Posts a scheduled local notification when its alarm broadcast arrives, then schedules the alarm
 * for the next queued one. The broadcast is ignored unless its class extra matches the class
 * stored under localClass in the local_notification.xml preferences. The notification is built
 * from the intent extras, through the legacy Notification fields before Honeycomb and through
 * Notification.Builder from Honeycomb on. The queue lives in the same preferences: an int count
 * under n and tab-separated records under n0, n1 and so on. Records are consumed from the highest
 * index down, and each firing chains one new alarm back to this receiver.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		String localClass = intent.getStringExtra("class");
		SharedPreferences sp = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		String mClass = sp.getString("localClass", "");
		// A missing stored class reads as an empty string, which a null class extra never matches,
		// so nothing is posted and the queue is not advanced.
		if(!mClass.equals(localClass)) return;
		
    	// Used as the notification id; the chained alarm passes num + 1, so each queued
    	// notification gets its own id instead of replacing the previous one.
    	int notifyNum = intent.getIntExtra("num", 0);
	    NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	try {
    		long time = intent.getLongExtra("when", System.currentTimeMillis());
    		String message = intent.getStringExtra("content");
    		String title = intent.getStringExtra("title");
    		String subText = intent.getStringExtra("subject");
    		String soundFileName = intent.getStringExtra("sound");
    		
        	// A class name that cannot be loaded throws here, so nothing is posted, but the
        	// separate try below still advances the queue.
        	PendingIntent contentIntent = PendingIntent.getActivity(context, 177311, new Intent(context, Class.forName(localClass)), PendingIntent.FLAG_UPDATE_CURRENT);
    		Notification notify;
    		
    		int appIcon = 0;
    		String appName = null;
    		try {
    			Resources res = context.getApplicationContext().getResources();
    			// Prefers a mipmap named notify_icon and falls back to the application icon; if
    			// the package lookup fails, appName stays null and the title fallback below is
    			// skipped.
    			appIcon = res.getIdentifier("notify_icon", "mipmap", context.getPackageName());
    			PackageManager pm = context.getApplicationContext().getPackageManager();
    			ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), 0);
    			appName = (String) pm.getApplicationLabel(app);
    			if(appIcon == 0) {
    				appIcon = app.icon;
    			}
    		} catch (PackageManager.NameNotFoundException e) {
    		}
    		
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    			notify = new Notification();
    			notify.tickerText = message;
    			notify.icon = appIcon;
    			notify.when = time;
    			if(soundFileName == null) {
    				notify.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
    			}
    			else {
    				// The sound extra is a file name cut at its last dot to find the raw resource,
    				// e.g. alert.ogg resolves raw resource alert, and the URI carries that
    				// resource's numeric id.
    				notify.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getApplicationContext().getResources().getIdentifier(soundFileName.substring(0, soundFileName.lastIndexOf(".")), "raw", context.getPackageName()));
    				notify.defaults = Notification.DEFAULT_VIBRATE;
    			}
    			notify.contentIntent = contentIntent;
    		}
    		else {
	    		Notification.Builder builder = new Notification.Builder(context);
	    		builder.setContentIntent(contentIntent);
	    		builder.setSmallIcon(appIcon);
	    		builder.setTicker(message);
	    		builder.setWhen(time);
    			if(soundFileName == null) {
    				builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
    			}
    			else {
    				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getApplicationContext().getResources().getIdentifier(soundFileName.substring(0, soundFileName.lastIndexOf(".")), "raw", context.getPackageName())));
    				builder.setDefaults(Notification.DEFAULT_VIBRATE);
    			}
    			// The app label is used only when no title extra was given.
    			if(title == null && appName != null) {
    				builder.setContentTitle(appName);
    			}
    			else {
    				builder.setContentTitle(title);
    			}
    			builder.setContentText(message);
    			if(subText != null) {
    				builder.setSubText(subText);
    			}
    			// getNotification is the call available before Jelly Bean; build is used from then
    			// on.
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    				notify = builder.getNotification();
    			}
    			else {
    				notify = builder.build();
    			}
    		}
    		mgr.notify(notifyNum, notify);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Remove current local notification and create the next one.
    	try {
    		// Example with n = 3 and records n0, n1, n2: the count drops to 2, n2 is removed, and
    		// n1 becomes the next alarm; once n reaches 0 no alarm is set.
    		int notification_count = sp.getInt("n", 0);
	    	if(notification_count > 0) {
	    		SharedPreferences.Editor edit = sp.edit();
	    		notification_count--;
	    		edit.remove("n" + notification_count);
	    		edit.putInt("n", (notification_count));
	    		edit.commit();
	    		
	    		if(notification_count > 0) {
		    		String record = sp.getString("n" + (notification_count - 1), null);
		    		// Records shorter than 10 characters end the chain; field 0 is the wall-clock
		    		// trigger time in milliseconds and field 1 the message text.
		    		if(record != null && record.length() >= 10) {
		    			String[] fields = record.split("\t");
		    			long time = Long.parseLong(fields[0]);
			    		
						AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						Intent localIntent = new Intent(context, LocalNotificationReceiver.class);
						localIntent.setAction("lib.action.notify");
						localIntent.putExtra("content", fields[1]);
						localIntent.putExtra("when", time);
						localIntent.putExtra("class", localClass);
						localIntent.putExtra("num", notifyNum + 1);
						// With more than two fields, fields 3 and 4 are read as well, so such
						// entries must carry all five. The three are always put, null when empty,
						// so the alarm carries exactly this entry's own.
						localIntent.putExtra("sound", fields.length > 2 && !fields[2].isEmpty() ? fields[2] : null);
						localIntent.putExtra("title", fields.length > 2 && !fields[3].isEmpty() ? fields[3] : null);
						localIntent.putExtra("subject", fields.length > 2 && !fields[4].isEmpty() ? fields[4] : null);
						// The same request code and target with FLAG_UPDATE_CURRENT give one
						// shared PendingIntent, so cancel clears any alarm already pending for it
						// before set schedules the new time.
						PendingIntent p = PendingIntent.getBroadcast(context, 177311, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						am.cancel(p);
						am.set(AlarmManager.RTC_WAKEUP, time, p);
		    		}
	    		}
	    	}

    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}
}
