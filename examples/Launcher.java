/*
 * Drives the game's main activity inside a Robolectric test and replays scripted calls against it,
 * printing what each call causes. run() first prepares the simulated device: installed packages,
 * an account, link handlers, expansion files, the ad-id binding, billing SKUs and two local
 * servers. It then builds the activity and, for each script line, calls perform(), then settle()
 * and report(). settle() alternates draining the main looper with playDevice(), which answers
 * started activities and services, until several rounds in a row do nothing. report() checks
 * shared state (nativeSeen, the identity map seen, recorded counts and the last shown values) so
 * that it prints only what is new or changed since the previous report.
 */
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tendcloud.tenddata.TalkingDataGA;
import com.velverel.game.MultiLinkedApplication;
import com.velverel.game.KozActivity;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import gameserver.GameHttpServer;
import gameserver.SmartFoxServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;

import org.cocos2dx.natives.NativeCalls;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: runs KozActivity under Robolectric as the Android host, then makes the calls the
 * native game makes, one per line of the file named by -Dcalls:
 *   com.velverel.lib.VelverelActivity.getDeviceBrand           (a static method of the game's code)
 *   com.velverel.plugin.PluginWallet.sendCommand 1 3 {}         (a method of the loaded plugin)
 *   tap OK / type hello / wait 60                               (what the user does; time passing)
 * After each line it runs pending UI, GL and background work and prints what reached the native
 * side and what the device shows. It plays the device: Google Play services, the Play Store and
 * WeChat are installed, a Google account is on it, the app's own started activities and services
 * run, and screens started for a result are answered by their stand-ins. The Play billing
 * catalogue comes from -Dbilling.catalogue (SKU=PRICE,...), the Facebook friends from
 * -Dfacebook.friends (JSON), expansion files from -Dobb.dir and the launch link from -Dlaunch.uri.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Set at the start of run(). Every helper reaches the package manager, system services and
	 * package name through it, so none of them may run before run() does.
	 */
	private Application app;
	private ActivityController<KozActivity> controller;
	/**
	 * Count of NativeCalls entries already printed. report() prints from this index up to the
	 * current size and then advances it.
	 */
	private int nativeSeen;
	/**
	 * Keyed by identity, so two equal but distinct intents, dialogs, toasts or notifications are
	 * tracked apart. For intents, true means already handled as a for-result start. For dialogs,
	 * true means reported as showing and false means reported as closed. Toasts and notifications
	 * are stored as true once printed.
	 */
	private final Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
	/**
	 * For each analytics source name, how many of its records printNew() has already printed.
	 */
	private final Map<String, Integer> recorded = new java.util.HashMap<String, Integer>();
	/**
	 * Last printed value for each printChanged() label. A label with no entry compares unequal, so
	 * its first value is always printed.
	 */
	private final Map<String, Object> shown = new java.util.HashMap<String, Object>();
	/**
	 * The last child of the content frame right after setup. report() tracks its visibility as the
	 * splash logo.
	 */
	private View splash;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shown.put("alarms", new ArrayList<String>()); // no alarms is not news
		// Lets scheduled alarms go off as the simulated clock advances, for example during a
		// "wait" line, instead of only being recorded.
		org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
		// Registers these packages as installed so that package-manager lookups for them succeed.
		// AdvertisingIdClient calls getPackageInfo on the first one and would throw without it.
		for (String pkg : new String[] { "com.google.android.gms", "com.android.vending", "com.tencent.mm" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// The account shadow gets one account of type com.google. Its "friends" user data holds
		// the friends JSON from the property, or a two-entry default list.
		Account account = new Account("player@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setUserData(account, "friends", System.getProperty("facebook.friends",
				"[{\"id\":\"1001\",\"name\":\"Gawain\"},{\"id\":\"1002\",\"name\":\"Percival\"}]"));
		// Makes VIEW intents with these schemes resolve to an activity on the device.
		opens("com.android.browser", "http", "https");
		opens("com.facebook.katana", "fb");
		// When set, obb.dir must name an existing directory. Every file in it is copied into the
		// directory Helpers reports for expansion files, and Files.copy throws if a file of that
		// name is already there.
		String obbDir = System.getProperty("obb.dir");
		if (obbDir != null && !obbDir.isEmpty()) {
			File to = new File(Helpers.getSaveFilePath(app));
			to.mkdirs();
			for (File f : new File(obbDir).listFiles()) {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			}
		}
		// Binding this exact intent hands back the in-process AdvertisingIdService, so the
		// bindService call in AdvertisingIdClient succeeds and its connection callback delivers
		// that binder.
		Intent adId = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adId,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService(app));
		// Each comma-separated entry splits at its first '='. For example "gem_100=$0.99" adds SKU
		// gem_100 at price $0.99. An entry without '=' makes indexOf return -1, and substring(0,
		// -1) throws.
		for (String sku : System.getProperty("billing.catalogue", "gem_100=$0.99,gem_500=$4.99").split(",")) {
			InAppBillingService.addSku(sku.substring(0, sku.indexOf('=')), sku.substring(sku.indexOf('=') + 1));
		}
		// Both servers start before the activity is built, and the finally block below stops them
		// however the run ends after this point.
		SmartFoxServer sfs = SmartFoxServer.start(Integer.getInteger("sfs.port", 9933));
		GameHttpServer http = GameHttpServer.start(Integer.getInteger("game.http.port", 8088));
		System.out.println("SmartFox server stand-in on 127.0.0.1:" + sfs.getPort());
		System.out.println("game HTTP server stand-in on http://127.0.0.1:" + http.getPort());
		try {
			// With launch.uri set, the activity starts from an ACTION_VIEW intent carrying that
			// URI. Otherwise buildActivity gets null and uses its default launch intent.
			String uri = System.getProperty("launch.uri");
			controller = Robolectric.buildActivity(KozActivity.class,
					uri == null || uri.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
			// Read straight after setup(). The content frame needs at least one child here,
			// otherwise getChildAt(-1) returns null and report() fails on splash.getVisibility().
			ViewGroup content = controller.get().findViewById(android.R.id.content);
			splash = content.getChildAt(content.getChildCount() - 1);
			// Lets startup work finish first, so the first report shows the state after launch.
			settle();
			System.out.println("device info: " + VelverelActivity.getDeviceInfo());
			report();
			// Lines are trimmed, and blank lines or lines starting with '#' are skipped. A failing
			// line prints its error and the run goes on; settle() and report() run after every
			// line either way.
			String file = System.getProperty("calls");
			if (file != null && !file.isEmpty()) {
				for (String line : Files.readAllLines(Paths.get(file))) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					System.out.println("> " + line);
					try {
						perform(line);
					} catch (Throwable t) {
						// Reflection wraps the called method's exception in
						// InvocationTargetException, so its cause is printed when there is one.
						System.out.println("  error: " + (t.getCause() != null ? t.getCause() : t));
					}
					settle();
					report();
				}
			}
		} finally {
			// Null when building the activity failed. Otherwise the activity goes through pause,
			// stop and destroy, so its teardown code also runs.
			if (controller != null) {
				controller.pause().stop().destroy();
			}
			sfs.stop();
			http.stop();
		}
	}

	/**
	 * The first word is the command. "tap", "wait" and "type" act as the user or the clock.
	 * Anything else must be Class.method under com.velverel., split at the last dot. For example,
	 * "com.velverel.plugin.PluginWallet.sendCommand 1 3 {}" gives class
	 * com.velverel.plugin.PluginWallet, method sendCommand and the tokens 1, 3 and {}.
	 */
	private void perform(String line) throws Exception {
		int space = line.indexOf(' ');
		String head = space < 0 ? line : line.substring(0, space);
		String rest = space < 0 ? "" : line.substring(space + 1).trim();
		if (head.equals("tap")) {
			tap(rest);
			return;
		}
		if (head.equals("wait")) {
			// "wait N" moves the main looper's clock forward by N whole seconds and runs
			// everything that falls due in that time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(Long.parseLong(rest)));
			return;
		}
		if (head.equals("type")) {
			// Text is appended to whatever the field already holds. With nothing focused, or a
			// view that is not an EditText, the line fails.
			View focus = currentFocus();
			if (!(focus instanceof EditText)) {
				throw new IllegalStateException("no focused text field");
			}
			((EditText) focus).getText().append(rest);
			return;
		}
		// dot is -1 for a head without a dot, but such a head cannot start with "com.velverel.",
		// so the check below rejects it before substring uses dot.
		int dot = head.lastIndexOf('.');
		if (!head.startsWith("com.velverel.")) {
			throw new IllegalArgumentException("only the game's own classes (com.velverel.*) are called");
		}
		Class<?> cls = Class.forName(head.substring(0, dot));
		String name = head.substring(dot + 1);
		List<String> args = tokens(rest);
		Object target = null;
		// For a plugin class the instance comes from PluginUtils.loadPlugin, given the class name
		// in slash form. For any other class target stays null, so only static methods can match.
		if (InterfacePlugin.class.isAssignableFrom(cls)) {
			target = PluginUtils.loadPlugin(cls.getName().replace('.', '/'));
		}
		// The first public method that matches name, argument count and the static-or-plugin rule
		// is taken. Overloads of the same arity are not told apart, so which one wins depends on
		// getMethods() order, which Java does not specify.
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.size()
					&& (target != null || Modifier.isStatic(m.getModifiers()))) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), m.getParameterTypes()[i]);
				}
				// A static method is invoked with a null receiver. Exceptions thrown inside arrive
				// wrapped in InvocationTargetException.
				Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, values);
				if (m.getReturnType() != void.class) {
					System.out.println("  returned: " + result);
				}
				return;
			}
		}
		// Reached when nothing matched, including an instance method named on a class that is not
		// a plugin.
		throw new NoSuchMethodException(head + " with " + args.size() + " arguments");
	}

	/**
	 * An argument starting with a quote is decoded as a JSON string, so "a b" becomes a b with
	 * escapes resolved; any other argument is used as written. The text is then parsed for int,
	 * long and boolean (with their boxes), double, float, enums (by constant name), JSONObject,
	 * JSONArray, and String[] from a JSON array such as ["x","y"]. Any other type gets the text,
	 * or null when the text is null.
	 */
	private static Object convert(String arg, Class<?> type) throws Exception {
		String text = arg.startsWith("\"") ? new JSONArray("[" + arg + "]").getString(0) : arg;
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(text);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(text);
		} else if (type == double.class || type == float.class) {
			return type == float.class ? (Object) Float.parseFloat(text) : (Object) Double.parseDouble(text);
		} else if (type.isEnum()) {
			return Enum.valueOf(type.asSubclass(Enum.class), text);
		} else if (type == JSONObject.class) {
			return new JSONObject(text);
		} else if (type == JSONArray.class) {
			return new JSONArray(text);
		} else if (type == String[].class) {
			JSONArray a = new JSONArray(text);
			String[] s = new String[a.length()];
			for (int i = 0; i < s.length; i++) {
				s[i] = a.getString(i);
			}
			return s;
		}
		return text.equals("null") ? null : text;
	}

	/** Bare words, "quoted strings" and whole JSON objects or arrays. */
	private static List<String> tokens(String s) {
		// Example trace: {"a": [1, 2]} "x y" 7 yields three tokens, because the space inside the
		// brackets and the one inside the quotes do not end a token. Tokens keep their quotes and
		// brackets for convert() to parse.
		List<String> out = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Runs of spaces between tokens are skipped, so no empty token is produced.
			if (c == ' ') {
				i++;
				continue;
			}
			int start = i;
			int depth = 0;
			boolean quoted = false;
			for (; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (quoted) {
					if (ch == '\\') {
						// Skips the escaped character, so \" inside a string does not close it.
						i++;
					} else if (ch == '"') {
						quoted = false;
					}
				} else if (ch == '"') {
					quoted = true;
				} else if (ch == '{' || ch == '[') {
					depth++;
				} else if (ch == '}' || ch == ']') {
					// With unbalanced brackets depth never returns to zero, and the rest of the
					// line becomes one token.
					depth--;
				} else if (ch == ' ' && depth == 0) {
					break;
				}
			}
			out.add(s.substring(start, i));
		}
		return out;
	}

	/** The device has an app of this package that opens VIEW links of these schemes. */
	private void opens(String pkg, String... schemes) {
		// The activity name is built from the package; only its filter matters for resolving VIEW
		// intents.
		ComponentName viewer = new ComponentName(pkg, pkg + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes) {
			filter.addDataScheme(scheme);
		}
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/**
	 * Runs UI, GL and background work, and plays the device, until the app's own background
	 * threads (HTTP, billing, Graph, AsyncTasks) have ended and things stay quiet.
	 */
	private void settle() throws Exception {
		// Each round records whether work was pending (main looper not idle, or app threads
		// running), drains the main looper, then lets playDevice() answer starts. Three busy-free
		// rounds in a row end the loop. The cap of 300 rounds of about 100 ms each makes settle()
		// return after roughly 30 seconds even if the app never goes quiet.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		for (int round = 0; round < 300 && quiet < 3; round++) {
			boolean busy = !main.isIdle() || appWorking();
			try {
				main.idle();
			} catch (Throwable t) {
				System.out.println("  error: " + t);
			}
			busy |= playDevice();
			quiet = busy ? 0 : quiet + 1;
			// The pause gives background threads time to finish and post back before the next
			// check.
			Thread.sleep(100);
		}
	}

	/** True while a thread other than this one runs the app's or its SDKs' code. */
	private static boolean appWorking() {
		// Reads the current stack of every other live thread. A pooled thread that once ran app
		// code but now sits idle does not count.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("com.velverel.") || frame.getClassName().startsWith("com.facebook.")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drains three queues the shadows record: for-result starts on the main activity, plain
	 * activity starts and service starts. It returns true if anything counted was taken, which
	 * settle() treats as a busy round.
	 */
	private boolean playDevice() throws Exception {
		boolean acted = false;
		Activity activity = controller.get();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			acted = true;
			seen.put(next.intent, true);
			start(next.intent, next.requestCode);
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			acted = true;
			// Skips an intent already handled above as a for-result start, matched by identity, so
			// it is not started twice.
			if (!seen.containsKey(started)) {
				start(started, -1);
			}
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// A service intent without a component is taken off the queue but does not count as
			// activity.
			if (service.getComponent() == null) {
				continue;
			}
			acted = true;
			System.out.println("  service started: " + service.getComponent());
			// Only this app's own service classes are run. Each start builds a fresh instance,
			// creates it and gives it one start command with flags 0 and start id 1. Other
			// services are only printed.
			Class<?> own = ownClass(service, Service.class);
			if (own != null) {
				Robolectric.buildService(own.asSubclass(Service.class), service).create().startCommand(0, 1);
			}
		}
		return acted;
	}

	/**
	 * Activities of the app's own package are built and fully set up. For any other activity
	 * started for a result, answer() builds the result, and receiveResult delivers it to the main
	 * activity matched by the intent. Outside activities started without a result are only
	 * printed.
	 */
	private void start(Intent intent, int requestCode) throws Exception {
		System.out.println("  started" + (requestCode >= 0 ? " for result " + requestCode : "") + ": " + intent
				+ (intent.getExtras() != null ? " " + intent.getExtras() : ""));
		Class<?> own = ownClass(intent, Activity.class);
		if (own != null) {
			Robolectric.buildActivity(own.asSubclass(Activity.class), intent).setup();
		} else if (requestCode >= 0) {
			Instrumentation.ActivityResult answer = answer(intent);
			shadowOf(controller.get()).receiveResult(intent, answer.getResultCode(), answer.getResultData());
		}
	}

	/**
	 * Google sign-in and Play purchase screens get results built by their client and billing
	 * classes; every other screen answers RESULT_CANCELED with no data.
	 */
	private Instrumentation.ActivityResult answer(Intent intent) throws Exception {
		if (GoogleSignInClient.ACTION_SIGN_IN.equals(intent.getAction())) {
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, GoogleSignInClient.signInScreenResult(app));
		}
		if (InAppBillingService.ACTION_PURCHASE.equals(intent.getAction())) {
			return InAppBillingService.buyScreenResult(intent);
		}
		return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
	}

	/**
	 * Returns a class only when the intent names a component in this app's package, the class
	 * loads, and it is a subtype of kind. Implicit intents, other packages and classes that do not
	 * load give null.
	 */
	private Class<?> ownClass(Intent intent, Class<?> kind) {
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(c.getClassName());
			return kind.isAssignableFrom(cls) ? cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Prints what reached the native side and what the device shows since the last report. */
	private void report() {
		List<NativeCalls.Call> calls = NativeCalls.all();
		for (; nativeSeen < calls.size(); nativeSeen++) {
			System.out.println("  native: " + calls.get(nativeSeen));
		}
		// A dialog is printed once when first seen showing, and once more when it is later seen
		// closed. A dialog already marked false is not reported again, even if shown anew.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !seen.containsKey(d)) {
				seen.put(d, true);
				System.out.println("  dialog: " + describe(d));
			} else if (!d.isShowing() && Boolean.TRUE.equals(seen.get(d))) {
				seen.put(d, false);
				System.out.println("  dialog closed: " + d.getClass().getSimpleName());
			}
		}
		printNew("AppsFlyer", AppsFlyerLib.getInstance().getCalls(), AppsFlyerLib.getInstance()::getValues);
		printNew("TalkingData", TalkingDataGA.getCalls(), TalkingDataGA::getValues);
		printNew("Firebase event", FirebaseAnalytics.getInstance(app).getLoggedEvents(),
				FirebaseAnalytics.getInstance(app)::getLoggedParams);
		printChanged("Firebase user properties", FirebaseAnalytics.getInstance(app).getUserProperties());
		printNew("Facebook event", AppEventsLogger.getLoggedEvents(), AppEventsLogger::getLoggedParams);
		// No values function is passed here, so hits print without parameters.
		printNew("Google Analytics hit", ((MultiLinkedApplication) app).getDefaultTracker().getSentHits(), null);
		// Printed when the window's keep-screen-on flag flips, for example from false to true.
		printChanged("keep screen on", (controller.get().getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		printChanged("splash logo shows", splash.getVisibility() == View.VISIBLE);
		// The vibration total is printed and the shadow reset, so the next report shows only
		// vibration that happened since.
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		if (vibrator.getMilliseconds() > 0) {
			System.out.println("  vibration: " + vibrator.getMilliseconds() + " ms");
			ShadowVibrator.reset();
		}
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			if (!seen.containsKey(t)) {
				seen.put(t, true);
				System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (!seen.containsKey(n)) {
				seen.put(n, true);
				System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / "
						+ n.extras.get(Notification.EXTRA_TEXT) + " / " + n.extras.get(Notification.EXTRA_SUB_TEXT));
			}
		}
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<String> alarms = new ArrayList<String>();
		// The list is rebuilt on every report and compared by equals with the last one, so it
		// prints only when the alarm entries or their order change.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			alarms.add("at " + a.getTriggerAtMs() + " " + a.operation);
		}
		printChanged("alarms", alarms);
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only a clip with text is compared. Once the clipboard is cleared nothing prints and the
		// old value stays, so putting the same text back later prints nothing.
		String clip = cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : null;
		if (clip != null) {
			printChanged("clipboard", clip);
		}
	}

	/** Prints what an analytics stand-in recorded since the last report, with the values it keeps. */
	private void printNew(String source, List<?> records, IntFunction<Object> values) {
		// Resumes at the count stored for this source and prints each later record, adding its
		// values when they form a non-empty map. A Bundle is first copied into a key-sorted
		// TreeMap, so {b=2, a=1} prints as {a=1, b=2}. The values function must give null, a
		// Bundle or a Map, since anything else fails the cast.
		Integer printed = recorded.get(source);
		for (int i = printed == null ? 0 : printed; i < records.size(); i++) {
			Object v = values == null ? null : values.apply(i);
			if (v instanceof Bundle) {
				Map<String, Object> map = new TreeMap<String, Object>();
				for (String key : ((Bundle) v).keySet()) {
					map.put(key, ((Bundle) v).get(key));
				}
				v = map;
			}
			System.out.println("  " + source + ": " + records.get(i) + (v == null || ((Map<?, ?>) v).isEmpty() ? "" : " " + v));
		}
		recorded.put(source, records.size());
	}

	/** Prints a state of the device when it changes. */
	private void printChanged(String label, Object value) {
		// Map.put returns the previous value, so one call both stores the new value and tells
		// whether it differs. value must not be null.
		if (!value.equals(shown.put(label, value))) {
			System.out.println("  " + label + ": " + value);
		}
	}

	/**
	 * An AlertDialog shows its title, its message and, when it has a list, its items; any other
	 * dialog shows its title. Then every visible non-empty text in the window is appended, for
	 * example AlertDialog title="Quit" message="Sure?" shows [Quit, Sure?, OK, Cancel].
	 */
	private static String describe(Dialog d) {
		StringBuilder sb = new StringBuilder(d.getClass().getSimpleName());
		if (d instanceof AlertDialog) {
			ShadowAlertDialog s = shadowOf((AlertDialog) d);
			sb.append(" title=\"").append(s.getTitle()).append("\" message=\"").append(s.getMessage()).append('"');
			if (((AlertDialog) d).getListView() != null) {
				sb.append(" items=").append(java.util.Arrays.toString(s.getItems()));
			}
		} else {
			sb.append(" title=\"").append(shadowOf(d).getTitle()).append('"');
		}
		List<String> texts = new ArrayList<String>();
		collectTexts(d.getWindow().getDecorView(), texts);
		return sb.append(" shows ").append(texts).toString();
	}

	/**
	 * Depth-first. A hidden view hides its whole subtree, and the children of a ListView are not
	 * read.
	 */
	private static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup && !(v instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Only the latest dialog is tried, and only if it is showing. A list item with exactly the
	 * text is clicked by index; otherwise a clickable view with that text in the dialog. Failing
	 * both, the main activity's window is searched, and no match throws.
	 */
	private void tap(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
				CharSequence[] items = shadowOf((AlertDialog) d).getItems();
				for (int i = 0; i < items.length; i++) {
					if (text.contentEquals(items[i])) {
						shadowOf((AlertDialog) d).clickOnItem(i);
						return;
					}
				}
			}
			if (tapIn(d.getWindow().getDecorView(), text)) {
				return;
			}
		}
		if (!tapIn(controller.get().getWindow().getDecorView(), text)) {
			throw new IllegalStateException("nothing visible says " + text);
		}
	}

	private static boolean tapIn(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		// Needs an exact text match and a clickable view. If performClick returns false, the
		// search goes on among the remaining views.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tapIn(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The focused view of the latest showing dialog wins. Otherwise focus is looked up in the main
	 * activity's window, and the result may be null.
	 */
	private View currentFocus() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getCurrentFocus() != null) {
			return d.getCurrentFocus();
		}
		return controller.get().getWindow().getDecorView().findFocus();
	}
}
