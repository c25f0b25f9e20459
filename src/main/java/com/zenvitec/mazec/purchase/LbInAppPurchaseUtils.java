/*
 * Static helpers for the in-app purchase screens. Each purchase is kept as a boolean in shared
 * preferences, under the key "PurchaseProduct:" plus the product id. purchasedProduct writes that
 * flag, isPurchaseProductActually reads it together with PurchaseManager's active check, and
 * removeCanceledProducts prunes it against a fresh purchase list. Store and login URLs are built
 * by string concatenation from baseURL, with encoded device, locale and version parameters. The
 * message helpers load a title and message through RHelper and pass them to confirmDialog or
 * selectDialog, which wrap listeners in NoReentrantOnClickListener and show a UiAlertDialog
 * fragment. The JSON helpers convert recursively between nested Map/List values and
 * JSONObject/JSONArray.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtLocaleUtils;
import com.zenvitec.mazec.purchase.util.UiAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LbInAppPurchaseUtils
{
  // Forwards only the first click to the wrapped listener.
  public static class NoReentrantOnClickListener
    implements DialogInterface.OnClickListener
  {
    /**
     * Set by the first onClick and never cleared, so each wrapper instance forwards at most one
     * click in its lifetime.
     */
    boolean mDealt;
    DialogInterface.OnClickListener mRealListener;

    public NoReentrantOnClickListener(DialogInterface.OnClickListener listener)
    {
      this.mDealt = false;

      this.mRealListener = listener;
    }

    public void onClick(DialogInterface dialog, int which)
    {
      if (this.mDealt)
        return;

      // Marked before delegating, so a click raised again from inside the wrapped listener is also
      // dropped.
      this.mDealt = true;

      if (this.mRealListener != null)
        this.mRealListener.onClick(dialog, which);
    }
  }

  private static final String NA_STORAGE_NAME = "UserDefaults";

  public static String baseURL()
  {
    return "https://cabinet-test.example/";
  }

  /**
   * Returns false for every id, so removeCanceledProducts keeps a stored flag only when the
   * product is in the purchase list.
   */
  public static boolean isFreeProduct(String productID)
  {
    return false;
  }
  /**
   * Because this returns false, getSharedPreferences takes the default-preferences branch.
   */
  public static boolean isKindle() {
    return false;
  }

  public static boolean isNetworkAvailable(Context context)
  {
    if (context == null) {
      return false;
    }

    // With no active network, getActiveNetworkInfo returns null and the result is false; a network
    // that exists but is not connected also gives false.
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    if (activeNetworkInfo != null) {
      return activeNetworkInfo.isConnected();
    }
    return false;
  }

  /**
   * Takes the application context from CmUtils, for callers that hold no Context.
   */
  public static boolean isNetworkAvailable()
  {
    return isNetworkAvailable(CmUtils.getApplicationContext());
  }

  /**
   * Returns true at the first id in FUNCTION_MAZEC2_PRODUCT_IDS that passes isPurchaseProduct, and
   * false for an empty array.
   */
  public static boolean isPurchasedAnyMazec(Context context)
  {
    for (int i = 0; i < LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length; ++i) {
      if (isPurchaseProduct(context, LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null id gives false; any other id gives exactly the result of isPurchaseProductActually.
   */
  public static boolean isPurchaseProduct(Context context, String productID)
  {
    if (productID == null) {
      return false;
    }

    if (isPurchaseProductActually(context, productID)) {
      return true;
    }

    return false;
  }

  public static boolean isPurchaseProduct(String productID)
  {
    return isPurchaseProduct(CmUtils.getApplicationContext(), productID);
  }

  /**
   * Two checks must both pass: the stored flag under "PurchaseProduct:" plus the id (false when
   * the key is absent), then PurchaseManager's isActiveProduct. The manager is asked only when the
   * flag is set.
   */
  public static boolean isPurchaseProductActually(Context context, String productID) {
    if (productID == null) {
      return false;
    }

    SharedPreferences sharedPreferences = getSharedPreferences(context);
    if (sharedPreferences == null) {
      return false;
    }

    boolean bRet = sharedPreferences.getBoolean("PurchaseProduct:" + productID, false);
    if (bRet == false) {
      return bRet;
    }
    return PurchaseManager.getInstance().isActiveProduct(context, productID);
  }

  /**
   * Exact, case-sensitive match against FUNCTION_MAZEC2_PRODUCT_IDS; unlike isPurchasedAnyMazec,
   * it ignores purchase state.
   */
  public static boolean isMazecProduct(String product)
  {
    if (product == null) {
      return false;
    }

    for (int i = 0; i < LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length; ++i) {
      if (LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i].equals(product)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the flag that isPurchaseProductActually reads. commit writes synchronously, so the flag
   * is stored before this returns.
   */
  public static void purchasedProduct(Context context, String productID)
  {
    if (productID == null) {
      return;
    }

    SharedPreferences sharedPreferences = getSharedPreferences(context);
    if (sharedPreferences == null) {
      return;
    }

    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("PurchaseProduct:" + productID, true);
    editor.commit();
  }

  public static String systemPreferredLanguageString() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Reads the language of the Resources configuration locale, which can differ from the
   * Locale.getDefault value used by systemPreferredLanguageString; a null context gives null.
   */
  public static String systemCurrentLocaleString(Context context) {
    if (context == null) {
      return null;
    }

    Configuration config = context.getResources().getConfiguration();
    return config.locale.getLanguage();
  }

  public static String systemTimeZone() {
    return TimeZone.getDefault().getID();
  }

  /**
   * Plain concatenation with no separator handling, so storeURL("/Login") yields baseURL() +
   * "store" + "/Login".
   */
  public static String baseURL(String path) {
    return baseURL() + path;
  }

  public static String storeURL(String path)
  {
    return baseURL("store") + path;
  }

  /**
   * The device parameters from postParameter begin with '&', so appending them extends the query
   * string that starts at "?id=".
   */
  public static String loginURL(Activity activity) {
    String url;
    url = storeURL("/Login") + "?id=" + encodeURIComponent("guest") + "&" + "pass=" + encodeURIComponent("");
    url = url + postParameter(activity);
    return url;
  }

  /**
   * Same login URL as the Activity overload, but without the device parameters.
   */
  public static String loginURL() {
    return storeURL("/Login") + "?id=" + encodeURIComponent("guest") + "&" + "pass=" + encodeURIComponent("");
  }

  public static String purchaseURL(String path) {
    return baseURL("/mmjeditor2") + path;
  }

  /**
   * Builds the query tail in a fixed order: product, version, client locale, two OS locale values,
   * time zone, OS, SDK level, device, network, resolution. Each value passes through
   * encodeURIComponent. The activity must be non-null, because its window manager is read first.
   */
  public static String postParameter(Activity activity)
  {
    WindowManager wm = activity.getWindowManager();
    Display display = wm.getDefaultDisplay();

    Point outSize = new Point();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);

    // The device value is Build.BRAND and Build.PRODUCT joined by a space, which Uri.encode turns
    // into %20.
    String postParameter = String.format(
      "&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s",
      new Object[] { 
       encodeURIComponent("Android-Share-G-ClassRoom"), encodeURIComponent(getProductVersion(activity)), 
      encodeURIComponent(NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale())), encodeURIComponent(systemPreferredLanguageString()), 
      encodeURIComponent(systemCurrentLocaleString(activity)), encodeURIComponent(systemTimeZone()), 
      encodeURIComponent("Android"), encodeURIComponent(Integer.toString(Build.VERSION.SDK_INT)), 
      encodeURIComponent(String.format("%s %s", new Object[] { Build.BRAND, Build.PRODUCT })), encodeURIComponent("wifi"), encodeURIComponent(String.format("%d*%d", new Object[] { Integer.valueOf(outSize.x), Integer.valueOf(outSize.y) })) });

    return postParameter;
  }

  /**
   * Uri.encode percent-encodes reserved characters as UTF-8, so an '&' or '=' inside a value
   * cannot split the query.
   */
  public static String encodeURIComponent(String component) {
    return Uri.encode(component);
  }

  /**
   * Adds a slash only when base lacks one, so ("a", "b") and ("a/", "b") both give "a/b"; a
   * leading slash on suffix is not trimmed. base must be non-null.
   */
  public static String appendPath(String base, String suffix) {
    return base + (base.endsWith("/") ? "" : "/") + suffix;
  }

  /**
   * Combines the caller's title resource with the shared offline message string.
   */
  public static void showOfflineMsg(FragmentActivity activity, int titleResId, DialogInterface.OnClickListener listener)
  {
    String title = activity.getResources().getString(titleResId);
    String message = activity.getResources().getString(RHelper.getResource("string.purchase_dialog_msg_offline"));

    confirmDialog(activity, message, title, listener);
  }

  /**
   * Posts the dialog to the UI thread through CmTaskManager, so this may be called from a
   * background thread. Exceptions thrown while posting are logged and swallowed; ones raised later
   * inside run are outside this try.
   */
  public static void showPurchasedMessage(final FragmentActivity activity, final DialogInterface.OnClickListener listener1, final DialogInterface.OnCancelListener listener2)
  {
    try
    {
      CmTaskManager.getInstance().runOnUIThread(new Runnable()
      {
        public void run() {
          String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
          String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_purchased_product"));

          LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener1, listener2);
        }
      });
    } catch (Exception e) {
      CmLog.error(e);
    }
  }

  /**
   * Unlike showPurchasedMessage, this helper and the ones below do not switch threads. A null
   * listener gives an OK button that only dismisses.
   */
  public static void showAlreadyPurchasedMessage(final FragmentActivity activity)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_already_purchased"));

    confirmDialog(activity, message, title, null);
  }

  public static void showRestoredMessage(final FragmentActivity activity, final DialogInterface.OnClickListener listener)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_restored"));

    confirmDialog(activity, message, title, listener);
  }

  public static void showNoRestoreProductsMessage(final FragmentActivity activity, final DialogInterface.OnClickListener listener)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_no_restored"));

    confirmDialog(activity, message, title, listener);
  }

  public static void showSuspendedPurchaseRestoredMessage(final FragmentActivity activity, final DialogInterface.OnClickListener listener)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_restored_suspended_purchase"));

    confirmDialog(activity, message, title, listener);
  }

  public static void showInvalidAccountMessage(final FragmentActivity activity)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_invalid_device_account"));

    confirmDialog(activity, message, title, null);
  }

  /**
   * Uses the restore title rather than the purchase title used by the neighbouring helpers.
   */
  public static void showInvalidAccountMessageForRestore(final FragmentActivity activity)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_restore"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_invalid_device_account_for_restore"));

    confirmDialog(activity, message, title, null);
  }

  public static void showPurchaseFailedMessage(final FragmentActivity activity)
  {
    String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));

    String message = activity.getResources().getString(RHelper.getResource("string.purchase_msg_invalid_product"));

    confirmDialog(activity, message, title, null);
  }

  // Shifts every character down by the given amount; a fullwidth yen sign stands for a backslash.
  public static String decodeKey(String key, int shift)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < key.length(); ++i) {
      char ch = key.charAt(i);
      if (ch == 65509)
        ch = '\\';
      // Works on UTF-16 code units. The yen replacement happens before the shift, so that
      // character yields '\\' minus shift. With shift 1, 'b' becomes 'a'; a result below zero
      // wraps when cast back to char.
      result.append((char)(ch - shift));
    }
    return result.toString();
  }

  /**
   * Each key is cast to String, so a non-String key throws ClassCastException. Values go through
   * createJsonValue, which recurses into nested maps and lists.
   */
  public static JSONObject createJsonFromMap(Map<?, ?> stuff)
    throws JSONException
  {
    JSONObject result = new JSONObject();
    for (Map.Entry<?, ?> entry : stuff.entrySet())
    {
      result.put((String)entry.getKey(), createJsonValue(entry.getValue()));
    }

    return result;
  }

  /**
   * Strings, numbers and booleans pass through unchanged, lists become JSONArray and maps become
   * JSONObject, both recursively. Anything else, null included, becomes JSONObject.NULL, so put
   * keeps the key instead of removing it.
   */
  private static Object createJsonValue(Object value)
    throws JSONException
  {
    if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean)) {
      return value;
    }

    if (value instanceof List) {
      JSONArray resultJa = new JSONArray();
      for (Object item : (List)value)
      {
        resultJa.put(createJsonValue(item));
      }

      return resultJa;
    }

    if (value instanceof Map)
    {
      return createJsonFromMap((Map)value);
    }

    return (value == null) ? JSONObject.NULL : JSONObject.NULL;
  }

  /**
   * Returns a new HashMap, so the key order of the JSON is not kept.
   */
  public static Map<String, Object> createMapFromJson(JSONObject json)
    throws JSONException
  {
    Map dict = new HashMap();

    createMapFromJson(json, dict);

    return dict;
  }

  /**
   * Fills the caller's map and overwrites keys it already holds. Values that isNull reports as
   * JSON null are stored as Java null entries.
   */
  public static void createMapFromJson(JSONObject json, Map<String, Object> map) throws JSONException
  {
    Iterator<String> keysIterator = json.keys();
    while (keysIterator.hasNext())
    {
      String key = keysIterator.next();
      Object value = null;
      if (!json.isNull(key)) {
        value = json.opt(key);
      }

      map.put(key, jsonValueToObject(value));
    }
  }

  /**
   * Reverses createJsonValue: JSONObject becomes a Map, and JSONArray becomes a List converted
   * element by element. Other values are returned as they are. Array elements come from ja.get, so
   * a null element stays JSONObject.NULL.
   */
  static Object jsonValueToObject(Object value)
    throws JSONException
  {
    if (value == null) {
      return null;
    }

    if (value instanceof JSONObject) {
      return createMapFromJson((JSONObject)value);
    }

    if (value instanceof JSONArray) {
      JSONArray ja = (JSONArray)value;
      List result = new ArrayList(ja.length());

      for (int i = 0; i < ja.length(); ++i) {
        result.add(jsonValueToObject(ja.get(i)));
      }

      return result;
    }

    return value;
  }

  /**
   * Shows one OK button through the activity's fragment manager under the tag "confirmDialog". The
   * dialog is cancelable but has no cancel listener, so a back press or an outside tap dismisses
   * it without calling listener.
   */
  public static void confirmDialog(final FragmentActivity activity, String message, String title, DialogInterface.OnClickListener listener)
  {
    DialogInterface.OnClickListener proxyListener = null;

    if (listener != null) {
      proxyListener = new NoReentrantOnClickListener(listener);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    Resources resources = activity.getResources();

    builder.setMessage(message);
    builder.setTitle(title);
    builder.setPositiveButton(resources.getString(RHelper.getResource("string.dialog_button_ok")), proxyListener);
    builder.setCancelable(true);

    UiAlertDialog uiDialog = new UiAlertDialog(builder);
    uiDialog.show(activity.getSupportFragmentManager(), "confirmDialog");
  }

  /**
   * Same as the four-argument form, but listener2 also receives cancellation by back press or
   * outside tap, while OK goes to listener1. Shown under the tag "confirmDialog2".
   */
  public static void confirmDialog(FragmentActivity activity, String message, String title, DialogInterface.OnClickListener listener1, final DialogInterface.OnCancelListener listener2)
  {
    DialogInterface.OnClickListener listener = null;
    if (listener1 != null) {
      listener = new NoReentrantOnClickListener(listener1);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    Resources resources = activity.getResources();
    builder.setMessage(message);
    builder.setTitle(title);
    builder.setPositiveButton(resources.getString(RHelper.getResource("string.dialog_button_ok")), listener);
    builder.setCancelable(true);
    builder.setOnCancelListener(listener2);

    UiAlertDialog uiDialog = new UiAlertDialog(builder);
    uiDialog.show(activity.getSupportFragmentManager(), "confirmDialog2");
  }

  /**
   * Both buttons share one wrapper, so listener must tell them apart by which, and after the first
   * press, further presses on either button are ignored. The cancel listener is set only when
   * non-null, and cancelable decides whether back or an outside tap can dismiss.
   */
  public static void selectDialog(FragmentActivity activity, String message, String title, String positive, String negative, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener listener2, boolean cancelable)
  {
    DialogInterface.OnClickListener unifiedListener = null;
    if (listener != null) {
      unifiedListener = new NoReentrantOnClickListener(listener);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message);
    builder.setTitle(title);
    builder.setPositiveButton(positive, unifiedListener);
    builder.setNegativeButton(negative, unifiedListener);
    builder.setCancelable(cancelable);
    if (listener2 != null) {
      builder.setOnCancelListener(listener2);
    }

    UiAlertDialog uiDialog = new UiAlertDialog(builder);
    uiDialog.show(activity.getSupportFragmentManager(), "selectDialog");
  }

  /**
   * Calls getApplicationContext, so context must be non-null. Since isKindle returns false, the
   * default shared preferences are what every caller reads and writes.
   */
  public static SharedPreferences getSharedPreferences(Context context) {
    Context ctx = context.getApplicationContext();
    SharedPreferences sharedPreferences = null;
    if (isKindle()) {
      sharedPreferences = ctx.getSharedPreferences("UserDefaults", 0);
    }
    else {
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    return sharedPreferences;
  }

  /**
   * Returns the versionName of this app's own package, or null when the application context is
   * null or the lookup throws NameNotFoundException.
   */
  public static String getProductVersion(Activity activity)
  {
    Context context = activity.getApplicationContext();
    if (context == null) {
      return null;
    }

    try {
      PackageManager packageManager = context.getPackageManager();
      String packageName = context.getPackageName();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 128);

      return packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
    }return null;
  }

  /**
   * Maps a locale code to its label, e.g. "pt_BR" gives "PT" and "zh_TW" gives "TW". Unknown codes
   * give an empty string, and a null lang throws NullPointerException.
   */
  public static String getLangLabelFromMazecLocale(String lang) {
    if (lang.equals("ja_JP")) {
      return "JP";
    }
    if (lang.equals("en_US")) {
      return "EN";
    }
    if (lang.equals("es_ES")) {
      return "ES";
    }
    if (lang.equals("fr_FR")) {
      return "FR";
    }
    if (lang.equals("de_DE")) {
      return "DE";
    }
    if (lang.equals("it_IT")) {
      return "IT";
    }
    if (lang.equals("nl_NL")) {
      return "NL";
    }
    if (lang.equals("pt_BR")) {
      return "PT";
    }
    if (lang.equals("pl_PL")) {
      return "PL";
    }
    if (lang.equals("ru_RU")) {
      return "RU";
    }
    if (lang.equals("zh_CN")) {
      return "CN";
    }
    if (lang.equals("zh_TW")) {
      return "TW";
    }
    if (lang.equals("ko_KR")) {
      return "KR";
    }
    return "";
  }

  /**
   * Linear scan by SKU; every getSku() must be non-null, since equals is called on it.
   */
  private static boolean containsProduct(List<LbPurchaseInfo> purchaseList, String product) {
    for (LbPurchaseInfo purchase : purchaseList) {
      if (purchase.getSku().equals(product)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes each stored "PurchaseProduct:" flag whose product is absent from purchaseList, in one
   * commit, and leaves other keys alone. Example: stored flags for A and B, with a list holding
   * only A, removes B's key, count becomes 1, and LangResouceManager is asked to reload.
   */
  public static void removeCanceledProducts(Context context, List<LbPurchaseInfo> purchaseList)
  {
    SharedPreferences sp = getSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();

    int count = 0;
    Map allEntries = sp.getAll();
    for (Map.Entry entry : (Iterable<Map.Entry>) allEntries.entrySet()) {
      String key = (String)entry.getKey();
      if (!key.startsWith("PurchaseProduct:"))
        continue;
      String product = key.substring("PurchaseProduct:".length(), key.length());
      if ((containsProduct(purchaseList, product)) || 
        (isFreeProduct(product)))
        continue;
      CmLog.info("canceled %s", new Object[] { product });
      editor.remove(key);
      ++count;
    }

    // Commit runs even when nothing was removed; the reload request follows only when at least one
    // flag was removed.
    editor.commit();

    if (count > 0 ) {
      CmLog.debug( "[LbInAppPurchaseManager]removeCanceledProducts LangResouceManager#setNeedReload." );
      LangResouceManager mgr = LangResouceManager.getInstance(context);
      mgr.setNeedReload();

    }
  }

  /**
   * Equal when both inventories are null, both purchase lists are null, or the lists have the same
   * size and every SKU in a appears in b. Duplicates count each time, so a = [X, X] against b =
   * [X, Y] gives count 2 and compares equal.
   */
  public static boolean samePurchaseInfo(LbInventory a, LbInventory b) {
    if ((a == null) && (b == null)) {
      return true;
    }
    if ((a == null) || (b == null)) {
      return false;
    }

    if ((a.getAllPurchases() == null) && (b.getAllPurchases() == null)) {
      return true;
    }
    if ((a.getAllPurchases() == null) || (b.getAllPurchases() == null)) {
      return false;
    }

    if (a.getAllPurchases().size() != b.getAllPurchases().size()) {
      return false;
    }

    int count = 0;
    for (LbPurchaseInfo item : a.getAllPurchases()) {
      if (containsProduct(b.getAllPurchases(), item.getSku())) {
        ++count;
      }
    }

    return count == a.getAllPurchases().size();
  }
}
