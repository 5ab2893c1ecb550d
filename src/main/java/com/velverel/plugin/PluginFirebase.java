/*
 * Bridges host commands to Firebase services: when the main activity is created it starts
 * analytics, opens any deep link carried by the launch intent and publishes the messaging token to
 * device info. After that, commands with code 3 turn a "ctype" plus "params" JSON into an
 * analytics event, and the name and parameters depend on the ctype. A code 5 command registers a
 * pending request id, and the next code 3 command answers it. The two commands share
 * curRequestCode.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFirebase implements InterfacePlugin {
    /**
     * Id of the command that a code 5 registered and that waits for a reply. -1 means nothing is
     * pending.
     */
    private int curRequestCode = -1;
    private Activity mContext;
    /**
     * Assigned only when Create is delivered, and every event path dereferences it, so Create must
     * come before any code 3 command.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private String mRefreshedToken;

    public PluginFirebase() {
        this.mContext = PluginUtils.getInstance().getMainActivity();
    }

    @Override
    public String getPluginInfo() {
        return "PluginFirebase";
    }

    @Override
    public int getPluginFunc() {
        return 40;
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeType, Bundle data) {
        switch (lifeType) {
            case Create:
                this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.mContext);
                // Reads the dynamic link from the intent that launched the main activity. Both
                // listeners are registered with the activity, so they are tied to its lifecycle.
                FirebaseDynamicLinks.getInstance().getDynamicLink(this.mContext.getIntent()).addOnSuccessListener(this.mContext, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // A null result means the launch intent carried no dynamic link, so
                        // nothing is opened.
                        if (pendingDynamicLinkData == null) {
                            MoYuLog.i("getInvitation: no data");
                            return;
                        }
                        FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
                        if (invite != null) {
                            invite.getInvitationId();
                        }
                        if (pendingDynamicLinkData != null) {
                            // Sends the deep link back out as a generic VIEW intent, so whichever
                            // activity handles that URI opens it.
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            Intent openURL = new Intent();
                            openURL.setAction("android.intent.action.VIEW");
                            openURL.setData(deepLink);
                            PluginFirebase.this.mContext.startActivity(openURL);
                        }
                    }
                }).addOnFailureListener(this.mContext, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MoYuLog.i("getDynamicLink:onFailure");
                    }
                });
                // Reads the token synchronously and stores it under "fireBaseToken" before it is
                // logged.
                this.mRefreshedToken = FirebaseInstanceId.getInstance().getToken();
                VelverelActivity.setDeviceInfo("fireBaseToken", this.mRefreshedToken);
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                MoYuLog.i("FCM----" + this.mRefreshedToken);
                return;
            default:
                return;
        }
    }

    @Override
    public void sendCommand(final int commandID, int commandCode, final JSONObject command) {
        // Example: {"ctype":"prebuy","params":{"itemId":"a1","currency":"USD","price":"0.99"}}
        // logs "begin_checkout" with item_id, currency and price.
        if (commandCode == 3) {
            try {
                String ctype = command.getString("ctype");
                JSONObject data = command.getJSONObject("params");
                Bundle properties = new Bundle();
                // The default name is the raw ctype. Only the array lookup below replaces it.
                String event = ctype;
                switch (ctype) {
                    case "baseachieved":
                        properties.putString("level", data.optString("level"));
                        this.mFirebaseAnalytics.logEvent("level_up", properties);
                        break;
                    case "ggregistration":
                    case "fbregistration":
                    case "wcregistration":
                    case "c47registration":
                        // Example: "fbregistration" with pf "x" logs "GP_fbregistration" with one
                        // parameter, "fbregistration" = "x".
                        String fbEvent = String.format("%s%s", "GP_", ctype);
                        properties.putString(ctype, data.optString("pf"));
                        this.mFirebaseAnalytics.logEvent(fbEvent, properties);
                        break;
                    case "prebuy":
                        properties.putString("item_id", data.optString("itemId"));
                        properties.putString("currency", data.optString("currency"));
                        properties.putString("price", data.optString("price"));
                        this.mFirebaseAnalytics.logEvent("begin_checkout", properties);
                        break;
                    case "overbuy":
                        // Only success == 1 is logged. If "success" is missing, getInt throws,
                        // which skips the event but still sends the reply below.
                        if (data.getInt("success") == 1) {
                            properties.putString("item_id", data.optString("itemId"));
                            properties.putString("currency", data.optString("currency"));
                            properties.putString("price", data.optString("price"));
                            this.mFirebaseAnalytics.logEvent("ecommerce_purchase", properties);
                        }
                        break;
                    case "tutorial":
                        properties.putString("content", data.optString("gid"));
                        this.mFirebaseAnalytics.logEvent("tutorial_complete", properties);
                        break;
                    default:
                        // The two arrays are parallel: a match at index i in ctypeArray picks
                        // eventArray[i]. For example, "login" gives index 1 and the event
                        // "GP_custom_loginloading". With no match, index is -1, the raw ctype
                        // stays as the name and the event goes through the default branch with
                        // every parameter.
                        String[] ctypeArray = new String[]{"register", "login", "userinfo", "dayretention", "onlinereward", "dailypoints", "goldnums"};
                        String[] eventArray = new String[]{"register", "GP_custom_loginloading", "GP_custom_active", "dayretention", "GP_custom_3onlinereward", "GP_custom_350dailytask", "Kgoldnumber"};
                        int index = StaticUtil.indexOfObject(ctypeArray, ctype);
                        if (index != -1) {
                            event = eventArray[index];
                        }
                        // Indices 0, 2, 3 and 6 get special handling. Indices 1, 4 and 5 and the
                        // unmatched -1 are logged as they are under the chosen name.
                        switch (index) {
                            case 0:
                                // "register" is not logged
                                break;
                            case 6:
                                statGoldNums(data);
                                break;
                            case 2:
                                setUserProperty(data);
                                break;
                            case 3:
                                statRetention(data);
                                break;
                            default:
                                logEvent(data, event);
                                break;
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after a successful command and after a JSONException alike. It replies 0 to the
            // pending id, or to -1 if no code 5 came first, and then clears it.
            PluginUtils.onPluginResultAsync(this.curRequestCode, 0, null);
            this.curRequestCode = -1;
        }
        if (commandCode == 5) {
            // Only one request can be pending at a time. A second code 5 is answered at once with
            // 2, and the first id is kept.
            if (this.curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(commandID, 2, null);
            } else {
                this.curRequestCode = commandID;
            }
        }
    }

    /**
     * Copies every top-level key as a string parameter. optString turns non-string values into
     * text, so {"level":5} becomes "level" = "5".
     */
    private void logEvent(JSONObject data, String event) {
        Bundle params = new Bundle();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            params.putString(key, data.optString(key));
        }
        this.mFirebaseAnalytics.logEvent(event, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void changeConfigs(JSONObject configs) {
    }

    /**
     * If "uid" is missing, getString throws before anything is set, so neither the user property
     * nor the event is recorded.
     */
    public void setUserProperty(JSONObject data) {
        try {
            this.mFirebaseAnalytics.setUserProperty("uid", data.getString("uid"));
            logEvent(data, "GP_custom_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: gold "10" gives the event "GP_custom_10Kgoldnumber", with all of data as
     * parameters.
     */
    public void statGoldNums(JSONObject data) {
        logEvent(data, String.format("%s%s%s", "GP_custom_", data.optString("gold"), "Kgoldnumber"));
    }

    public void statRetention(JSONObject data) {
        // Example: day "7" gives the event "GP_custom_7dayretention".
        logEvent(data, String.format("%s%s%s", "GP_custom_", data.optString("day"), "dayretention"));
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }
}
