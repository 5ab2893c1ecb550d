/*
 * Singleton registry that loads plugins by class name through reflection, caches them, and routes
 * activity lifecycle events and activity results to them. onCreate has to run first: it stores the
 * activity and GL view that plugin constructors and runOnGLThread depend on. Request codes from
 * registerRequestCode tie a code to a plugin until its result is delivered. Plugin results go to
 * native code through onPluginResultAsync, which posts to the GL thread and, while the activity is
 * paused, holds the work in cacheQueue until Resume.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PluginUtils {

	private static final String TAG = "PluginUtils";
	private static PluginUtils sInstance = new PluginUtils();
	/**
	 * Maps request code to owning plugin; each entry is removed once onActivityResult delivers its
	 * result.
	 */
	private Hashtable<Integer, InterfacePlugin> resultTable = new Hashtable<Integer, InterfacePlugin>();
	
	/**
	 * Keyed by the name exactly as the caller gave it, so a dotted name and a slashed name for one
	 * class give two instances.
	 */
	private Hashtable<String, InterfacePlugin> localPlugin;

	/**
	 * Names loaded and sent Create in onCreate. Activity results that match no registered code are
	 * broadcast to these plugins.
	 */
	private List<String> lifeCyclePlugins = new ArrayList<String>();
	private GLSurfaceView mGLSurfaceView = null;
	private Activity mActivity = null;
	private boolean isPaused = false;
	private List<Runnable> cacheQueue = null;
	
	private PluginUtils() {
		localPlugin = new Hashtable<String, InterfacePlugin>();
		cacheQueue = Collections.synchronizedList(new ArrayList<Runnable>());
	}

	public static PluginUtils getInstance() {
		return sInstance;
	}
	

	/**
	 * Returns the first free code at or above baseCode. For example, if 20 and 21 are taken,
	 * baseCode 20 gives 22. The code is freed after its result is delivered.
	 */
	public int registerRequestCode(InterfacePlugin plugin, int baseCode) {
		int index = baseCode;
		while (resultTable.containsKey(index))
			++index;
		
		resultTable.put(index, plugin);
		return index;
	}
	
	public void registerLifeCycle(String name) {
		if (!lifeCyclePlugins.contains(name)) {
			lifeCyclePlugins.add(name);
		}
	}
	
	public InterfacePlugin getPluginByName(String fullName) {
		// Slashes become dots before lookup, so "com/velverel/plugin/PluginTalkingData" loads
		// com.velverel.plugin.PluginTalkingData. The class needs a no-argument constructor; any
		// failure returns null and nothing is cached.
		if (localPlugin.containsKey(fullName)) {
			return localPlugin.get(fullName);
		} else {
			Log.i(TAG, "class name : ----" + fullName + "----");
			Class<?> pluginClass = null;
			InterfacePlugin plugin = null;
			try {
				pluginClass = Class.forName(fullName.replace('/', '.'));
				Log.e("getPluginByName", "Class.forName(fullName) success");
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Class " + fullName + " not found.");
				return null;
			}
			try {
				Log.e("getPluginByName", "cin");
				Constructor<?> constructor = pluginClass
						.getDeclaredConstructor();
				plugin = (InterfacePlugin) constructor.newInstance();
				if (plugin != null) {
					Log.e("getPluginByName", "success");
					localPlugin.put(fullName, plugin);
				}
				return plugin;
			} catch (Exception e) {
				Log.e("getPluginByName", "defult");
				e.printStackTrace();
				return null;
			}
		}
	}
	
	public void removePluginByName(String fullName) {		
		// Plugins registered for lifecycle are kept. Others get Destroy before they leave the
		// cache.
		if (localPlugin.containsKey(fullName) && !lifeCyclePlugins.contains(fullName)) {
			localPlugin.get(fullName).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
			localPlugin.remove(fullName);			
		}
	}
	
	public Activity getMainActivity() {
		return mActivity;
	}
	
	public void runOnGLThread(Runnable runnable) {
		// While paused, work is held and replayed in order on Resume, so results are not queued to
		// a paused GL view. The lock keeps new work behind the replay.
		synchronized (cacheQueue) {
			if (isPaused) {
				cacheQueue.add(runnable);
			} else {
				mGLSurfaceView.queueEvent(runnable);
			}
		}
	}
	
	public void onCreate(Activity context, GLSurfaceView view, Bundle bundle) {		
		mActivity = context;
		mGLSurfaceView = view;		
		// Names are only loaded and removed here, never added, so removing through the iterator
		// does not disturb the loop.
		Iterator<String> iter = lifeCyclePlugins.iterator();
		while(iter.hasNext()) {
			String clazz = iter.next();
			InterfacePlugin plugin = getPluginByName(clazz);
			if (plugin != null) {
				try{
					Log.e("plugin.onLifeCycle", "ActivityLifeCycle.Create");
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, bundle);
				}catch (Exception e){
					// A plugin that fails on Create, or cannot be loaded, drops out of lifecycle
					// routing and is unloaded.
					Log.e(TAG, "Create failed: " + clazz, e);
					iter.remove();
					localPlugin.remove(clazz);
				}
			} else {
				iter.remove();
			}
		}
		// Cleared so work posted from here on goes straight to the GL view.
		isPaused = false;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// A matched code goes only to its owner and is then freed for reuse, returning true.
		// Otherwise every loaded lifecycle plugin sees the result, names no longer loaded are
		// dropped, and the call returns false.
		if (resultTable.containsKey(requestCode)) {
			resultTable.get(requestCode).onActivityResult(requestCode, resultCode, data);
			resultTable.remove(requestCode);
			return true;
		} else {
			Iterator<String> iter = lifeCyclePlugins.iterator();
			while(iter.hasNext()) {
				String clazz = iter.next();
				InterfacePlugin plugin = localPlugin.get(clazz);
				if (plugin != null) {
					plugin.onActivityResult(requestCode, resultCode, data);
				} else {
					iter.remove();
				}
			}
			return false;
		}
	}
	
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {

		// The pause state changes under the queue lock before any plugin is told, so a result a
		// plugin posts during Resume is queued after the replayed work.
		synchronized (cacheQueue) {
			if (lifeCycle.equals(InterfacePlugin.ActivityLifeCycle.Pause)) {
				isPaused = true;	
			} else if (lifeCycle.equals(InterfacePlugin.ActivityLifeCycle.Resume) ){			
				isPaused = false;
				for(Runnable run : cacheQueue) {
					mGLSurfaceView.queueEvent(run);
				}
				cacheQueue.clear();
			}
		}
		
		for (String string : localPlugin.keySet()) {
			// Every key is already cached, so this returns the existing instance without loading
			// anything.
			InterfacePlugin plugin = getPluginByName(string);
			plugin.onLifeCycle(lifeCycle, savedInstanceState);
		}
		
		// Cleared after plugins have received Destroy; resultTable is left as it is.
		if (lifeCycle == InterfacePlugin.ActivityLifeCycle.Destroy) {
			localPlugin.clear();
			lifeCyclePlugins.clear();
		}
	}
	
	/**
	 * 通知退栈，(用于调用系统界面后返回游戏前的状态检查)
	 */
	public static void notifyDownStack() {
		Intent notify = new Intent();
		notify.putExtra("plugin", true);
		notify.putExtra("isDownStack", true);
		sInstance.getMainActivity().setIntent(notify);
	}
	
	public static void unloadPlugin(InterfacePlugin plugin){
		// The plugin is removed under the name it was loaded with, dotted or with slashes.
		String name = plugin.getClass().getName();
		sInstance.removePluginByName(sInstance.localPlugin.get(name) == plugin ? name : name.replace(".", "/"));
	}
	/**
	 * 加载插件
	 */
	public static InterfacePlugin loadPlugin(String clazzName) {
		return sInstance.getPluginByName(clazzName);
	}
	
	/**
	 * Replies seen in the plugins include 0 for success, 2 for busy or cancelled and 4 for
	 * failure. The payload is a JSON string or null.
	 */
	public static void onPluginResultAsync(final int requestCode, final int retCode, final String result) {
		sInstance.runOnGLThread(new Runnable(){
			@Override
			public void run() {
				onPluginResult(requestCode, retCode, result);
			}
		});
	}
	
	/**
	 * Implemented in the native library and called on the GL thread.
	 */
	public native static void onPluginResult(int requestCode, int retCode, String result);
	
}
