/*
 * Static helpers that read and write typed values in one private SharedPreferences file, one value
 * per call. Every method opens the same named file through getPrefs, and every write applies a
 * single edit followed by commit. Each getter comes in a form with a fixed default and a form with
 * a caller-supplied default. clearPrefs is the only bulk operation, and it keeps the device
 * identifier across the wipe.
 */
package com.fenvelio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
  public static final String DEVICE_ID = "device_id";
  public static final String STICKER_POSITION = "sticker_position";
  public static final String STICKER_PACK_POSITION = "sticker_pack_position";


  /**
   * All helpers use this one file name, so changing it leaves previously stored values
   * unreachable.
   */
  private static String SHARED_PREFS_FILE_NAME = "Dimigrami";

  private static SharedPreferences getPrefs(Context mContext) {
    // MODE_PRIVATE limits the file to this app. Android caches the SharedPreferences instance per
    // name, so repeated calls do not reload the file.
    return mContext.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
  }

  public static boolean contain(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.contains(key);
  }

  public static void clearPrefs(Context mContext) {
    // The identifier is read before the wipe and written back after it. If none was stored,
    // getString yields "" and that empty string is saved, so contain(context, DEVICE_ID) is true
    // afterwards even though it was false before.
    String DEVICE_ID = getString(mContext, PrefUtils.DEVICE_ID);
    SharedPreferences sharedPref = getPrefs(mContext);
    sharedPref.edit().clear().commit();
    save(mContext, PrefUtils.DEVICE_ID, DEVICE_ID);
  }

  public static void savePref(Context mContext, String key, boolean value) {
    SharedPreferences sharedPref = getPrefs(mContext);
    // commit writes to disk synchronously and blocks the calling thread until it finishes. Its
    // boolean result is not passed back to callers.
    sharedPref.edit().putBoolean(key, value).commit();
  }

  public static boolean getBoolean(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    // A missing key gives false, and a key stored with another type makes getBoolean throw
    // ClassCastException.
    return sharedPref.getBoolean(key, false);
  }

  public static boolean getBoolean(Context mContext, String key, boolean defaultValue) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getBoolean(key, defaultValue);
  }

  public static void save(Context mContext, String key, String value) {
    SharedPreferences sharedPref = getPrefs(mContext);
    sharedPref.edit().putString(key, value).commit();
  }

  public static String getString(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    // A missing key gives "" rather than null, so callers cannot tell an absent value from a
    // stored empty one.
    return sharedPref.getString(key, "");
  }

  public static String getString(Context mContext, String key, String defaultValue) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getString(key, defaultValue);
  }

  public static void save(Context mContext, String key, int value) {
    SharedPreferences sharedPref = getPrefs(mContext);
    sharedPref.edit().putInt(key, value).commit();
  }

  public static int getInt(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getInt(key, 0);
  }

  public static int getInt(Context mContext, String key, int defaultValue) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getInt(key, defaultValue);
  }

  public static void save(Context mContext, String key, float value) {
    SharedPreferences sharedPref = getPrefs(mContext);
    sharedPref.edit().putFloat(key, value).commit();
  }

  public static float getFloat(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getFloat(key, 0f);
  }

  public static float getFloat(Context mContext, String key, float defaultValue) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getFloat(key, defaultValue);
  }

  public static void save(Context mContext, String key, long value) {
    SharedPreferences sharedPref = getPrefs(mContext);
    sharedPref.edit().putLong(key, value).commit();
  }

  public static long getLong(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getLong(key, 0L);
  }

  public static long getLong(Context mContext, String key, long defaultValue) {
    SharedPreferences sharedPref = getPrefs(mContext);
    return sharedPref.getLong(key, defaultValue);
  }

  public static void removeKey(Context mContext, String key) {
    SharedPreferences sharedPref = getPrefs(mContext);
    // Removing a key that is not present leaves the file unchanged.
    sharedPref.edit().remove(key).commit();
  }

}
