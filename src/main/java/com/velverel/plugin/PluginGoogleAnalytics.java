/*
 * Forwards host commands to a Google Analytics tracker that it takes from the application when it
 * is built. A code 3 command carries an "eventName" and an "eventParams" string that holds JSON.
 * That string is parsed and sent to one handler per name, and each handler reads its fields and
 * sends one hit, such as a screen view, event, exception, social, timing or purchase hit. When the
 * Create lifecycle event arrives, the plugin installs crash reporting and turns on automatic
 * activity tracking. Any required field that is missing throws a JSONException, which is printed,
 * and then no hit is sent.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.game.MultiLinkedApplication;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGoogleAnalytics implements InterfacePlugin {
    /**
     * Field initializers run before the constructor body, so mContext is already set when the
     * constructor reads its application.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    private Tracker mTracker;

    public PluginGoogleAnalytics() {
        // The main activity's application must be a MultiLinkedApplication, or the cast throws.
        this.mTracker = ((MultiLinkedApplication) this.mContext.getApplication()).getDefaultTracker();
    }

    @Override
    public String getPluginInfo() {
        return "PluginGoogleAnalytics";
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public void sendCommand(int commandID, int commandCode, JSONObject data) {
        // Only code 3 is handled. Other codes, and commands with no "eventName", do nothing.
        if (commandCode == 3) {
            try {
                if (data.has("eventName")) {
                    String eventName = data.getString("eventName");
                    // eventParams is read as a string and parsed on its own, so it must hold JSON
                    // object text such as "{\"screenName\":\"home\"}".
                    JSONObject eventParams = new JSONObject(data.getString("eventParams"));
                    switch (eventName) {
                        case "sendAdvertise":
                            sendAdvertise(eventParams);
                            return;
                        case "sendExceptionOne":
                            sendExceptionOne(eventParams);
                            return;
                        case "sendExceptionTwo":
                            sendExceptionTwo(eventParams);
                            return;
                        case "customDimension":
                            customDimension(eventParams);
                            return;
                        case "customMetric":
                            customMetric(eventParams);
                            return;
                        case "sendEvent":
                            sendEvent(eventParams);
                            return;
                        case "sentNonInteractionEvent":
                            sentNonInteractionEvent(eventParams);
                            return;
                        case "sendScreen":
                            sendScreen(eventParams);
                            return;
                        case "sendSocialIntercourse":
                            sendSocialIntercourse(eventParams);
                            return;
                        case "sendUserId":
                            sendUserId(eventParams);
                            return;
                        case "sendUserTiming":
                            sendUserTiming(eventParams);
                            return;
                        case "sendPurchase":
                            sendPurchase(eventParams);
                            return;
                        // Unknown event names are ignored.
                        default:
                            return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendAdvertise(JSONObject data) {
        try {
            // A screen name set on the tracker stays for the hits that follow, not just this one.
            this.mTracker.setScreenName(data.getString("screenName"));
            String campaignUrl = data.getString("campaignUrl");
            this.mTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(campaignUrl).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionOne(JSONObject data) {
        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
            // value, such as "1", marks the exception as non-fatal.
            this.mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(data.getString("description")).setFatal(Boolean.parseBoolean(data.getString("isFatal"))).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionTwo(JSONObject data) {
        try {
            // Wraps the message text in a new Exception so that StandardExceptionParser can build
            // the description together with the current thread's name. This hit is always
            // non-fatal.
            this.mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(this.mContext, null).getDescription(Thread.currentThread().getName(), new Exception(data.getString("exception")))).setFatal(false).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customDimension(JSONObject data) {
        try {
            String screenName = data.getString("screenName");
            // Indices and numeric values come as decimal strings. For example, "2" becomes custom
            // dimension 2.
            int dimensionIndex = Integer.parseInt(data.getString("dimensionIndex"));
            String dimensionValue = data.getString("dimensionName");
            this.mTracker.setScreenName(screenName);
            this.mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(dimensionIndex, dimensionValue).build());
            MoYuLog.i("customDimension");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customMetric(JSONObject data) {
        try {
            String screenName = data.getString("screenName");
            int metricIndex = Integer.parseInt(data.getString("metricIndex"));
            // The metric value is parsed as an int, so "3" is sent as 3 on metric metricIndex.
            int metricValue = Integer.parseInt(data.getString("metricValue"));
            this.mTracker.setScreenName(screenName);
            this.mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomMetric(metricIndex, metricValue).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendEvent(JSONObject data) {
        if (this.mTracker != null) {
            try {
                String category = data.getString("category");
                String action = data.getString("action");
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
                // label and value are optional. For example, "value":"15" adds 15 as the event
                // value.
                if (data.has("label")) {
                    eventBuilder.setLabel(data.optString("label"));
                }
                if (data.has("value")) {
                    eventBuilder.setValue(Long.parseLong(data.optString("value")));
                }
                this.mTracker.send(eventBuilder.build());
                MoYuLog.i("sendEvent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sentNonInteractionEvent(JSONObject data) {
        try {
            // Flagged as non-interaction, so the event does not count as user engagement in
            // session metrics.
            this.mTracker.send(new HitBuilders.EventBuilder().setCategory(data.getString("categoryId")).setAction(data.getString("actionId")).setNonInteraction(true).build());
            MoYuLog.i("sentNonInteractionEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendScreen(JSONObject data) {
        try {
            this.mTracker.setScreenName(data.getString("screenName"));
            this.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            MoYuLog.i("sendScreen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendSocialIntercourse(JSONObject data) {
        try {
            HitBuilders.SocialBuilder socialBuilder = new HitBuilders.SocialBuilder().setNetwork(data.getString("socialNetwork")).setAction(data.getString("socialAction"));
            if (data.has("socialTarget")) {
                socialBuilder.setTarget(data.optString("socialTarget"));
            }
            this.mTracker.send(socialBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserId(JSONObject data) {
        try {
            // "&uid" is set on the tracker itself, so it goes with this event and with every later
            // hit.
            this.mTracker.set("&uid", data.getString("userId"));
            this.mTracker.send(new HitBuilders.EventBuilder().setCategory(data.getString("category")).setAction(data.getString("action")).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserTiming(JSONObject data) {
        try {
            // category, value and variable are required, and value is parsed as a long. label is
            // added only when it is present.
            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder().setCategory(data.getString("category")).setValue(Long.parseLong(data.getString("value"))).setVariable(data.getString("variable"));
            if (data.has("label")) {
                timingBuilder.setLabel(data.optString("label"));
            }
            this.mTracker.send(timingBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPurchase(JSONObject data) {
        try {
            Product product = new Product();
            // The price string is parsed as a double, for example "4.99" becomes 4.99.
            product.setName(data.getString("name")).setPrice(Double.parseDouble(data.getString("price")));
            // A purchase action that carries the transaction id is attached, with the single
            // product, to an event hit.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
            productAction.setTransactionId(data.getString("transactionId"));
            HitBuilders.EventBuilder productBuilder = new HitBuilders.EventBuilder().setCategory(data.getString("category")).setAction(data.getString("action")).addProduct(product).setProductAction(productAction);
            this.mTracker.send(productBuilder.build());
            MoYuLog.i("sendPurchase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void changeConfigs(JSONObject params) {
    }

    private void init() {
        // The new reporter wraps the previous default handler, so an uncaught crash is reported
        // first and then passed on to that handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this.mTracker, Thread.getDefaultUncaughtExceptionHandler(), this.mContext));
        this.mTracker.enableAdvertisingIdCollection(true);
        this.mTracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle params) {
        switch (lifeCycle) {
            case Create:
                // init runs each time Create is delivered, and each run wraps the current default
                // handler again.
                init();
                return;
            default:
                return;
        }
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }
}
