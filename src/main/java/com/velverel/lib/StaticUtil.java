/*
 * Supplies static helpers for a device identifier, an install identifier, an array lookup and
 * runtime permission requests. When getDeviceId falls back to a generated value, it uses the same
 * device_uuid.xml preferences file and uuid key as getUUID, so the two share one stored value.
 * getUUID also copies that value into a hidden file in the public Downloads folder and reads it
 * back when the preferences are empty. requestPermission stores permission callbacks in a static
 * map keyed by request code. The host Activity must forward its results to
 * onRequestPermissionsResult, which looks the callback up again.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {
    /**
     * Maps String.valueOf(requestCode) to the callback registered for that code. An entry is
     * replaced when a new callback comes for the same code but is never removed, so it stays for
     * the whole process.
     */
    private static HashMap<String, ZbPermissionCallback> callbackMap = new HashMap<>();
    /**
     * Request codes meant to be passed as uniqueCode to requestPermission; the same code comes
     * back to onRequestPermissionsResult.
     */
    public static final int READ_PHONE_STATE_CODE = 10;
    public static final int CAMERA_CODE = 20;
    public static final int STORAGE_CODE = 30;

    public interface ZbPermissionCallback {
        void permissionSuccess(int requestCode);
        void permissionFail(int requestCode);
    }

    /**
     * Returns the telephony device id when it can be read, otherwise ANDROID_ID, otherwise a
     * generated id kept in preferences. Returns null if any step throws.
     */
    public static String getDeviceId(Context context)
    {
        String szInfo = null;
        try {
            // Below M there are no runtime permissions, so the id is read directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                szInfo = tm.getDeviceId();
            } else {
                // Without READ_PHONE_STATE, szInfo stays null and the code goes straight to the
                // fallback below.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getImei is used only on O up to before P; other levels from M use
                    // getDeviceId. From Android 10 both refuse ordinary apps, and the id falls back
                    // below.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            szInfo = tm.getImei();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            szInfo = tm.getDeviceId();
                        }
                    } catch (SecurityException e) {
                        szInfo = null;
                    }
                }
            }

            Log.e("BUILD_VERSION", Integer.toString(Build.VERSION.SDK_INT));
            Log.e("DEVICEID", String.valueOf(szInfo));
            if (szInfo == null) {
                String id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // A null ANDROID_ID, or this one fixed value, is not used. Instead an id is
                // generated once and then reused: UU followed by a 36-character random UUID, 38
                // characters in all.
                if (id == null || "9774d56d682e549c".equals(id)) {
                    //相同的设备这里的uuid必须保证是一样的
                    SharedPreferences fs = context.getSharedPreferences("device_uuid.xml", 0);
                    String uuidFS = fs.getString("uuid", null);
                    if (uuidFS == null) {
                        uuidFS = "UU" + UUID.randomUUID().toString();
                        Editor editor = fs.edit();
                        editor.putString("uuid", uuidFS);
                        // commit writes synchronously, so the value is on disk before it is
                        // returned.
                        editor.commit();
                    }
                    id = uuidFS;
                }
                szInfo = id;
            }
        } catch (Exception e) {
            // Any exception makes the method return null, even if an id was already read, for
            // example one thrown by getDeviceId below M without the permission.
            szInfo = null;
        }

        return szInfo;
    }
    /**
     * Returns a stable install id: the stored preference value, else one read back from the
     * Downloads file, else a new UU-prefixed random UUID. If the id is not yet in that file, it
     * then writes it there.
     */
    public static String getUUID(Context context)
    {
        boolean   bExt   = false;
        String    szUuid = null;
        SharedPreferences fs = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
        szUuid = fs.getString("uuid", null);
        // uuid_ext records whether the value is known to be in the external file, so the write
        // below is tried on each call until it succeeds once.
        bExt   = fs.getBoolean("uuid_ext", false);

        String state = Environment.getExternalStorageState();
        if (szUuid == null) {
            // Reading is allowed on read-only media; the later write requires MEDIA_MOUNTED.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File sdRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File extFile = new File(sdRoot, ".com.velverel.externals");
                if (extFile.exists() && extFile.isFile() && extFile.canRead()) {
                    try (FileInputStream fis = new FileInputStream(extFile)) {
                        byte[] b  = new byte[128];
                        // Does one read of at most 128 bytes. Content of 14 bytes or fewer is
                        // rejected, while a 38-character generated id passes.
                        int  len = fis.read(b);
                        if (len > 14) {
                            // A value taken from the file is already external, so it is not
                            // written back.
                            bExt   = true;
                            szUuid = new String(b, 0, len, "UTF-8");
                        }
                    } catch (Exception e) {
                        szUuid = null;
                    }
                }
            }
            if (szUuid == null) {
                szUuid = "UU" + UUID.randomUUID().toString();
            }

            Editor edit = fs.edit();
            edit.putString("uuid", szUuid);
            edit.putBoolean("uuid_ext", bExt);
            edit.commit();
        }

        // not ext, but ext is mounted and can write.
        if (! bExt && szUuid != null && Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdirs returns false when the folder already exists, so isDirectory accepts that
            // case.
            if (dir.mkdirs() || dir.isDirectory()) {
                File f = new File(dir, ".com.velverel.externals");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(szUuid.getBytes());
                    bExt = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The flag is saved only after a successful write, so a failed write is tried
                // again on the next call.
                if (bExt) {
                    Editor edit = fs.edit();
                    edit.putBoolean("uuid_ext", bExt);
                    edit.commit();
                }
            }
        }

        return szUuid;
    }

    /**
     * Linear search that returns the index of the first element equal to str, or -1 if there is
     * none. The array and its elements must be non-null, because equals is called on each element.
     */
    public static int indexOfObject(String []arr, String str)
    {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 发送权限请求code
     * @param uniqueCode code相当于请求的标识
     * @param callback 回调
     */
    public static void requestPermission(Activity activity, String[] permissions, int uniqueCode, ZbPermissionCallback callback) {
        // A null callback leaves any earlier registration for this code in place; a different
        // callback replaces it.
        if (null != callback && callback != callbackMap.get(String.valueOf(uniqueCode))) {
            callbackMap.put(String.valueOf(uniqueCode), callback);
        }

        ActivityCompat.requestPermissions(activity, permissions, uniqueCode);
    }

    /**
     * 在主Activity 复写onRequestPermissionsResult()时，调用此方法，处理权限回调
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ZbPermissionCallback permissionCallback = callbackMap.get(String.valueOf(requestCode));
        // Only the first result decides; with several permissions, the rest are ignored. A null or
        // empty array, which Android delivers when the request is interrupted, counts as denial.
        if (null != grantResults && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //权限授予
            if (permissionCallback != null) {
                permissionCallback.permissionSuccess(requestCode);
            }
        } else {
            //权限拒绝
            if (permissionCallback != null) {
                permissionCallback.permissionFail(requestCode);
            }
        }
    }
}
