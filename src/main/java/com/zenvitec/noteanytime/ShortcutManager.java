/*
 * Builds home-screen shortcut intents for notes, templates and folders, and keeps the launcher
 * widget's item list and per-widget config in one JSON file in the private data directory. Item
 * mutators load the settings object (cached after the first read), edit the "items" map whose keys
 * are a type, a colon and a target key, renumber the 1-based order when an entry is removed, write
 * the whole object back and ask the widget provider to refresh. Read paths rebuild typed
 * WidgetItem objects from each entry and sort them by order. Refreshes can be held back and then
 * flushed once through supressUpdateWidget.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateThumbnailsCacheManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホーム画面のショートカットとランチャーのウィンドウを管理するクラス。
 */
public class ShortcutManager {

    /**
     * ノートを開く形式のホームショートカットを作成する。
     *
     * @param docId
     * @param title
     * @param bitmap
     */
    public static void createOpenShortcutOnHome(String docId, String title, Bitmap bitmap) {

        // The target starts StartupActivity with LaunchCommand "EditNote2" and the document id.
        // WidgetOpenShortcut.getFillInIntent puts the same extras, so a home icon and a widget
        // cell open a note the same way.
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.setClass(CmUtils.getApplicationContext(), StartupActivity.class);
        shortcut.putExtra("LaunchCommand", "EditNote2");
        shortcut.putExtra("docId", docId);
        createShortcutOnHome(shortcut, title, bitmap);
    }

    /**
     * テンプレートをもとに新規作成を行う形式のホームショートカットを作成する。
     *
     * @param entityId
     * @param title
     * @param bitmap
     */
    public static void createNewShortcutOnHome(String entityId, String title, Bitmap bitmap) {

        // Same pattern as the note shortcut, but with LaunchCommand "NewNote" and the template's
        // entity id, matching WidgetCreateShortcut.getFillInIntent.
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.setClass(CmUtils.getApplicationContext(), StartupActivity.class);
        shortcut.putExtra("LaunchCommand", "NewNote");
        shortcut.putExtra("entityId", entityId);
        createShortcutOnHome(shortcut, title, bitmap);
    }

    /**
     * フォルダを開く形式のホームショートカットを作成する。
     *
     * @param folder
     * @param title
     */
    public static void createFolderShortcutOnHome(CabinetTreeItem folder, String title) {

        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.setClass(CmUtils.getApplicationContext(), StartupActivity.class);
        shortcut.putExtra("LaunchCommand", "Folder");
        shortcut.putExtra("folderPath", folder.getUniquePath());
        // Folder shortcuts take no bitmap from the caller; the icon is loaded from the drawable
        // that getFolderIcon picks for the folder's unique path, the same choice
        // WidgetFolderShortcut makes.
        createShortcutOnHome(shortcut, title, ImageUtils.loadAssetBitmap(getFolderIcon(folder.getUniquePath())));
    }

    /**
     * Wraps the target intent in an install-shortcut broadcast to the launcher, carrying the
     * target, the label and the icon bitmap as the standard shortcut extras; nothing is returned
     * and no result is awaited.
     */
    private static void createShortcutOnHome(Intent shortcut, String title, Bitmap bitmap) {

        // The launcher category is added here so all three public builders share it.
        shortcut.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        CmUtils.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Picks a drawable resource id for a folder path by checking the fixed folder infos in turn;
     * the first match wins, and any other path falls back to the generic folder image. The recycle
     * bin and template checks use contains, so they match when the given path is a substring of
     * those folders' paths, while the other checks need an exact match.
     */
    private static int getFolderIcon(String uniquePath) {

        if (FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO.getUniquePath().equals(uniquePath)) {
            return R.drawable.cabinet_tree_thumb_all;
        }
        if (FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getUniquePath().equals(uniquePath)) {
            return R.drawable.design1_tree_thumb_mydrive;
        }
        if (FolderTreeViewFragment.RECYCYLE_BIN_FOLDER_INFO.getUniquePath().contains(uniquePath)) {
            return R.drawable.cabinet_tree_trash_empty;
        }
        if (FolderTreeViewFragment.TEMPLATE_FOLDER_INFO.getUniquePath().contains(uniquePath)) {
            return R.drawable.cabinet_tree_thumb_template;
        }
        if (FolderTreeViewFragment.COPIED_SHARE_FOLDER_INFO.getUniquePath().equals(uniquePath)) {
            return R.drawable.cabinet_tree_thumb_copiedshare;
        }
        return R.drawable.cabinet_tree_thumb_folder;
    }

    /*******************************************************************************************************************
     *
     * ランチャーウィンドウ関連の実装
     *
     *
     *******************************************************************************************************************/

    private static final String SETTINGS_FILE = "widget.dat";
    /**
     * Name passed to the template thumbnail cache when WidgetCreateShortcut looks up its icon
     * file.
     */
    private static final String THUMBNAIL_FILE_NAME = "thumbnail";

    /**
     * Top-level key of the map from "type:key" to item entries.
     */
    private static final String KEY_ITEMS = "items";
    /**
     * Top-level key of the map from widget id, written as a decimal string, to that widget's
     * config.
     */
    private static final String KEY_CONFIG  = "config";
    private static final String KEY_LASTUSED = "lastUsed";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ORDER = "order";
    private static final String KEY_NAME = "name";
    /**
     * Separates the type from the target key, e.g. "Open" + ':' + docId gives "Open:<docId>"; both
     * parsers split at the first occurrence, so a target key may itself contain ':'.
     */
    private static final char  KEY_DELIM = ':';

    /**
     * Launch and Config describe fixed cells built in code; loadItemInEntry does not rebuild them
     * from stored keys.
     */
    public static final String TYPE_LAUNCH = "Launch";
    public static final String TYPE_CONFIG = "Config";
    public static final String TYPE_NEW    = "New";
    public static final String TYPE_OPEN   = "Open";
    public static final String TYPE_FOLDER = "Folder";

    /**
     * Guards reads and writes of the settings file; the cached object itself is not guarded by it.
     */
    private static Object _lockWidgetSettings = new Object();
    /**
     * While true, updateWidget only records in _updateWidgetNeeded that a refresh is owed.
     */
    private static boolean _supressUpdateWidget = false;
    private static boolean _updateWidgetNeeded = false;
    /**
     * After the first loadSettings(true), every caller that passes true gets this one object,
     * edits it in place and writes it back, so it matches what those callers last saved.
     */
    private static JSONObject _widgetSettings = null;
    /**
     * The extra keys are prefixed with the class name so they cannot clash with other extras on
     * the same intent.
     */
    public static final String EXTRA_APPWIDGET_ID = ShortcutManager.class.getName() + "/appWidgetId";
    public static final String EXTRA_APPWIDGET_ITEM = ShortcutManager.class.getName() + "/appWidgetItem";

    /**
     * 指定されたITEMがランチャーにショートカットとして登録されているかをチェックする。
     *
     * @param type 種別
     * @param key  対象を表すキー
     * @return
     */
    static public boolean isInWidget(String type, String key) {

        // Uses the cached settings, so an entry added by any mutator in this process is seen at
        // once.
        JSONObject settings = loadSettings(true);
        return isInWidget(type, key, settings);
    }

    /**
     * 指定されたITEMがランチャーにショートカットとして登録されているかをチェックする。
     *
     * @param type 種別
     * @param key  対象を表すキー
     * @param settings  ランチャー設定情報
     * @return
     */
    static private boolean isInWidget(String type, String key, JSONObject settings) {

        // A missing items map, as in a new or unreadable file, means nothing is registered.
        JSONObject items = settings.optJSONObject(KEY_ITEMS);
        if (items == null) {
            return false;
        }
        JSONObject item = items.optJSONObject(type + KEY_DELIM + key);
        return (item != null);
    }

    /**
     * ノートへのショートカットをランチャーに追加する。
     *
     * @param docId
     * @param title
     */
    static public void createOpenShortcutInWidget(String docId, String title) {

        // Any existing entry for this document is removed first, which renumbers the rest to 1..n;
        // saveItem then appends the new entry with order n+1, so re-adding a note moves it to the
        // end. Example: orders 1, 2, 3 with this note at 2 become 1, 2, and the note is saved as
        // 3.
        JSONObject settings = loadSettings(true);
        String key = TYPE_OPEN + KEY_DELIM + docId;
        removeWidgetItem(settings, key);

        try {
            WidgetItem item = WidgetOpenShortcut.create(docId, title);
            WidgetItem.saveItem(settings, item);

        } catch (JSONException e) {
            // On a JSON error the method returns without writing the file or refreshing the
            // widget.
            return;
        }

        saveSettings(settings);
        updateWidget();
    }

    /**
     * ノートへのショートカットをランチャーに更新する。
     *
     * @param docId
     * @param title
     */
    static public void updateOpenShortcutInWidget(String docId, String title) {

        // Only the title of an existing entry is changed in place, so its order is kept; a
        // document that is not registered is ignored.
        JSONObject settings = loadSettings(true);
        String key = TYPE_OPEN + KEY_DELIM + docId;
        JSONObject item = WidgetItem.getItemEntry(settings, key);
        if (item == null) return;

        try {
            item.put(KEY_TITLE, title);
        } catch (JSONException e) {
            return;
        }

        saveSettings(settings);
        updateWidget();
    }

    /**
     * テンプレートをもとに新規作成を行うショートカットをランチャーに追加する。
     *
     * @param entityId
     * @param title
     */
    static public void createNewShortcutInWidget(String entityId, String title) {

        JSONObject settings = loadSettings(true);
        String key = TYPE_NEW + KEY_DELIM + entityId;
        // Same remove-then-append sequence as createOpenShortcutInWidget, keyed by "New:" plus the
        // template id.
        removeWidgetItem(settings, key);

        try {
            WidgetItem item = WidgetCreateShortcut.create(entityId, title);
            WidgetItem.saveItem(settings, item);

        } catch (JSONException e) {
            return;
        }

        saveSettings(settings);
        updateWidget();
    }

    /**
     * フォルダへのショートカットをランチャーに追加する。
     *
     * @param uniquePath フォルダを参照する一意なキー
     * @param title
     */
    static public void createFolderShortcutInWidget(String uniquePath, String title) {

        JSONObject settings = loadSettings(true);
        String key = TYPE_FOLDER + KEY_DELIM + uniquePath;
        // Same remove-then-append sequence, keyed by "Folder:" plus the unique path; the label is
        // stored under "name" rather than "title".
        removeWidgetItem(settings, key);

        try {
            WidgetItem folder = WidgetFolderShortcut.create(uniquePath, title);
            WidgetItem.saveItem(settings, folder);

        } catch (JSONException e) {
            return;
        }

        saveSettings(settings);
        updateWidget();
    }

    /**
     * フォルダが変更された場合、登録済みの項目を更新する。
     *
     * @param uniquePathOld
     * @param uniquePathNew
     * @param title
     */
    static public void updateFolderShortcutInWidget(String uniquePathOld, String uniquePathNew, String title) {

        // Moves one folder entry from the old path key to the new one and stores the new label
        // under "name". The entry object and its order are reused, so the widget position does not
        // change.
        JSONObject settings = loadSettings(true);
        JSONObject items = settings.optJSONObject(KEY_ITEMS);
        if (items == null) return;

        String oldKey = TYPE_FOLDER + KEY_DELIM + uniquePathOld;

        JSONObject item = items.optJSONObject(oldKey);
        if (item == null) return;

        // The old key is dropped first so that a moved entry does not leave a second copy behind;
        // when both paths are equal the same object is simply put back.
        items.remove(oldKey);
        try {
            String newKey = TYPE_FOLDER + KEY_DELIM + uniquePathNew;
            item.put(KEY_NAME, title);
            items.put(newKey, item);

        } catch (JSONException e) {
            return;
        }

        saveSettings(settings);
        updateWidget();
    }

    /**
     * フォルダがリネームされた場合の通知をとる。
     *
     * @param uniquePathOld
     * @param uniquePathNew
     * @param newFolderName
     */
    static public void notifyFolderRename(String uniquePathOld, String uniquePathNew, String newFolderName) {

        // Only the entry whose key is exactly the old path is changed here; entries for folders
        // below it keep their keys.
        updateFolderShortcutInWidget(uniquePathOld, uniquePathNew, newFolderName);
    }

    /**
     * フォルダが移動された場合の通知をとる。
     *
     * @param uniquePathOld
     * @param uniquePathNew
     */
    static public void notifyFolderMove(String uniquePathOld, String uniquePathNew) {

        // Rewrites every folder entry at or below the moved path while keeping labels and order.
        JSONObject settings = loadSettings(true);
        JSONObject items = settings.optJSONObject(KEY_ITEMS);

        if (items == null || items.length() == 0) {
            return;
        }

        // Changes are collected first and applied after the loop, so items is not modified while
        // its key iterator is in use.
        List<KeyReplaceInfo> replaces = new ArrayList<KeyReplaceInfo>();

        // 変換対象のアイテムを捜して旧キー、新キーの情報を退避する
        for (Iterator<String> iter = items.keys(); iter.hasNext(); ) {
            String jsonkey = iter.next();
            JSONObject item = items.optJSONObject(jsonkey);
            if (item == null) {
                continue;
            }

            // 種別と対象IDに分ける
            int pos = jsonkey.indexOf(KEY_DELIM);
            if (pos < 0) continue;
            String type = jsonkey.substring(0, pos);
            String key  = jsonkey.substring(pos + 1);

            // Only folder entries can sit under a path, so note and template entries are skipped.
            if (TYPE_FOLDER.equals(type) == false) continue;

            // 前方一致なら移動対象（対象そのものの場合もあるが問題なし）
            if (key.startsWith(uniquePathOld) == false
                    || (key.length() > uniquePathOld.length() && !uniquePathOld.endsWith("/")
                        && key.charAt(uniquePathOld.length()) != '/')) {
                // Reached when the key is neither the moved folder nor below it. Example with old
                // "/a": "/a/b" passes because '/' follows "/a", "/ab" lands here because 'b'
                // follows, and "/a" itself passes because it is no longer than the old path.
                continue;
            }

            // キーを新しく作り直す
            String newKey = TYPE_FOLDER + KEY_DELIM + key.replace(uniquePathOld, uniquePathNew);

            // The new key comes from String.replace, which swaps each occurrence of the old path
            // in the key. Example: old "/a", new "/x" and key "/a/b" give "Folder:/x/b".
            replaces.add(new KeyReplaceInfo(jsonkey, newKey, item));
        }

        // When no folder entry matched, nothing is written and no refresh is sent.
        if (replaces.isEmpty()) {
            return;
        }

        // キーを入れ替える
        for (KeyReplaceInfo replace : replaces) {
            try {
                // A failed put skips only that entry; the others are still moved and the file is
                // still written.
                items.remove(replace.keyOld);
                items.put(replace.keyNew, replace.entry);

            } catch (JSONException e) {
                continue;
            }
        }

        saveSettings(settings);
        updateWidget();
    }

    /**
     * ノートアイテムを削除する。WidgetItem 由来のキーを元に削除を行う。
     *
     * @param type 種別
     * @param key  対象を表すキー
     */
    static public void removeShortcutFromWidget(String type, String key) {

        JSONObject settings = loadSettings(true);
        // The file is written and the widget refreshed only when an entry was actually removed.
        boolean isRenum = removeWidgetItem(settings, type + KEY_DELIM + key);

        if (isRenum) {
            saveSettings(settings);
            updateWidget();
        }
    }

    /**
     * Returns true only when the entry existed. The removal also renumbers the remaining entries,
     * so their orders stay 1..n without gaps.
     */
    static private boolean removeWidgetItem(JSONObject settings, String jsonkey) {

        JSONObject items = settings.optJSONObject(KEY_ITEMS);
        if (items == null) {
            return false;
        }

        JSONObject item = items.optJSONObject(jsonkey);
        if (item == null) {
            return false;
        }

        items.remove(jsonkey);
        renumOrder(items);
        return true;
    }

    /**
     * Collects every entry object, sorts the entries by stored order and rewrites order as 1, 2, 3
     * and so on in that sequence; an entry without an order reads as 0 and sorts first. Example:
     * orders 1, 3, 4 left after removing 2 become 1, 2, 3.
     */
    static private void renumOrder(JSONObject items) {

        List<JSONObject> itemList = new ArrayList<JSONObject>();

        for (Iterator<String> iter = items.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject entry = items.optJSONObject(key);
            if (entry != null) {
                itemList.add(entry);
            }
        }

        // Collections.sort is stable, so entries with equal order keep the iteration order of the
        // key set.
        Collections.sort(itemList, new CompareWidgetItemEntries());

        int order = 1;
        for (JSONObject item : itemList) {
            try {
                // These are the same objects held in items, so the new numbers land directly in
                // the settings.
                item.put(KEY_ORDER, order++);
            } catch (JSONException e) {
                continue;
            }
        }
    }

    /**
     * ウィジェットを配置時に登録されているアイテムリストを作成して返す。
     * 設定ファイルが存在しない場合には登録アイテムは空となる。
     *
     * @param isConfig ランチャーウィンドウの設定画面用かどうか。設定画面の場合は先頭のアイテムを含めない。
     * @return WidgetItem のリスト
     */
    static public List<WidgetItem> getWidgetItems(boolean isConfig) {

        // The settings are loaded without the cache flag, so the file is read afresh on each call
        // and reflects what the mutators last wrote.
        List<WidgetItem> widgetItems = new ArrayList<WidgetItem>();

        // 永続化データから読み出すアイテムの登録データを読みだす。
        JSONObject settings = loadSettings();
        JSONObject items = settings.optJSONObject(KEY_ITEMS);
        if (items != null) {
            for (Iterator<String> iter = items.keys(); iter.hasNext(); ) {
                String jsonkey = iter.next();
                JSONObject item = items.optJSONObject(jsonkey);
                if (item != null) {
                    // An entry whose key or fields cannot be parsed comes back null and is dropped
                    // without affecting the others.
                    WidgetItem widgetItem = WidgetItem.loadItemInEntry(jsonkey, item);
                    if (widgetItem != null) {
                        widgetItems.add(widgetItem);
                    }
                }
            }

            // Sorted ascending by stored order, so a cell's position follows the order in which
            // items were added.
            Collections.sort(widgetItems, new CompareWidgetItems());
        }

        // Only the widget view gets the fixed app launcher cell at index 0. The config list holds
        // stored items only, so index i there matches index i+1 in the widget list.
        if (isConfig == false) {
            // ランチャーとなるアイテムを挿入する。
            widgetItems.add(0, new WidgetLaunchShortcut());
        }

        return widgetItems;
    }

    /**
     * Builds a map from widget id to its config. A key whose parse yields null, or whose value is
     * not an object, is skipped.
     */
    static public SparseArray<WidgetConfig> getWidgetConfig() {

        SparseArray<WidgetConfig> ret = new SparseArray<WidgetConfig>();

        JSONObject settings = loadSettings();
        JSONObject config = settings.optJSONObject(KEY_CONFIG);
        if (config != null) {
            for (Iterator<String> iter = config.keys(); iter.hasNext(); ) {
                String appWidgetId = iter.next();
                JSONObject item = config.optJSONObject(appWidgetId);
                Integer id = CmUtils.safeParseInt(appWidgetId);
                if (id == null || item == null) continue;

                WidgetConfig loaded = new WidgetConfig();
                loaded.load(item);
                ret.put(id.intValue(), loaded);
            }
        }

        return ret;
    }

    /**
     * Creates the config map and this widget's entry when they are missing, then lets the config
     * write its fields into the entry. The widget is not refreshed here.
     */
    static public void writeWidgetConfig(int appWidgetId, WidgetConfig defaultWidgetConfig) {

        JSONObject settings = loadSettings(true);
        try {
            JSONObject config = settings.optJSONObject(KEY_CONFIG);
            if (config == null) {
                config = new JSONObject();
                settings.put(KEY_CONFIG, config);
            }

            String strId = Integer.toString(appWidgetId);
            JSONObject item = config.optJSONObject(strId);
            if (item == null) {
                item = new JSONObject();
                config.put(strId, item);
            }

            // save overwrites lastUsed, so a later call for the same id replaces the earlier
            // value.
            defaultWidgetConfig.save(item);
        } catch (JSONException e) {
            return;
        }

        saveSettings(settings);
    }

    /**
     * With cache true, the first call reads the file and later calls return that same object for
     * the life of the process; with false, every call reads the file again.
     */
    static private JSONObject loadSettings(boolean cache) {

        if (cache == false) {
            return loadSettings();
        }

        if (_widgetSettings == null) {
            _widgetSettings = loadSettings();
        }
        return _widgetSettings;
    }

    static private JSONObject loadSettings() {

        // Reading and parsing happen under the lock, so they cannot interleave with a write from
        // saveSettings.
        synchronized(_lockWidgetSettings) {
            File file = getSettingsFile();
            if (file.exists()) {
                try {
                return new JSONObject(CmUtils.readStringFromFile(file));

                } catch (JSONException e) {
                    // A file that is not valid JSON is treated as empty, and the next save
                    // overwrites it.
                    ; //file が壊れたとみなし、空で初期化して返す。
                }
            }
            // Also reached when no settings file exists yet, so callers always get a non-null
            // object.
            return new JSONObject();
        }
    }

    static private void saveSettings(JSONObject settings) {

        synchronized(_lockWidgetSettings) {
            // Writes the whole settings object as one JSON string, under the same lock used for
            // loading.
            CmUtils.writeStringToFile(getSettingsFile(), settings.toString(), false);
        }
    }

    static private File getSettingsFile() {

        // Settings live in the app's private data directory under the name "widget.dat".
        File dir = CmUtils.getPrivateDataDirectory();
        return new File(dir, SETTINGS_FILE);
    }

    /**
     * アクティビティ起動のインテントを作成して返す。
     *
     * @param appWidgetId ウィジェットのID
     * @return
     */
    static public Intent getTemplateIntent(Context context, int appWidgetId) {

        // Shared intent for the widget's cells: it starts StartupActivity with the widget id, and
        // each WidgetItem's fill-in intent supplies the launch command and target.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, StartupActivity.class);
        intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }
    /**
     * ウィジェットに表示する要素が登録したタイミングで呼ばれる。<br>
     * ウィジットの更新処理を発行し、画面表示をリフレッシュする。
     */
    static public void updateWidget() {
        // While suppressed, any number of calls fold into one pending flag.
        if (_supressUpdateWidget) {
            _updateWidgetNeeded = true;
            return;
        }

        AnytimeAppWidgetProvider.notifyUpdate(CmUtils.getApplicationContext());
    }

    /**
     * 処理効率のため、ウィジット表示の更新を保留にする。<br>
     * ホーム画面上に一度にたくさんのアイコンを登録する場合などに利用する。
     * @param requestSupressUpdate
     */
    static public void supressUpdateWidget(boolean requestSupressUpdate) {
        _supressUpdateWidget = requestSupressUpdate;
        // Turning suppression off sends one refresh if any were held back. Example: suppression
        // on, three shortcuts added, suppression off, and a single notifyUpdate runs instead of
        // three.
        if (false == _supressUpdateWidget && _updateWidgetNeeded) {
            _updateWidgetNeeded = false;
            updateWidget();
        }
    }

    static public boolean isWidgetExist() {
        return AnytimeAppWidgetProvider.isWidgetExist(CmUtils.getApplicationContext());
    }

    /**
     * Config cell. It has no stored data and an empty key, so getJsonKey gives "Config:". Its
     * fill-in intent asks StartupActivity for the widget config screen.
     */
    static public class WidgetLaunchConfig extends WidgetItem {
        public WidgetLaunchConfig() {
            super("");
        }

        @Override
        protected String getType() {
            return TYPE_CONFIG;
        }

        @Override
        protected void save(JSONObject item) throws JSONException {
        }

        @Override
        protected void load(JSONObject item) throws JSONException {
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public Bitmap getIcon(int width, int height) {
            return ImageUtils.loadAssetBitmap(R.drawable.menuicon_system_n, width, height);
        }

        @Override
        public Intent getFillInIntent() {
            Intent intent = new Intent();
            intent.putExtra("LaunchCommand", "WidgetConfig");
            // These standard flags start the screen in a new task placed over the home screen, so
            // leaving it returns to home.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            return intent;
        }

        @Override
        public boolean hasShadow() {
            return false;
        }
    }

    /**************************************************************************
     *
     *  ウィジェットに表示する項目についての実装
     *
     **************************************************************************/

    static public class WidgetLaunchShortcut extends WidgetItem {

        /**
         * Launcher cell showing the app name and icon. Its empty fill-in intent adds nothing, so a
         * tap uses the template intent as it is.
         */
        public WidgetLaunchShortcut() {
            super("");
        }

        @Override
        protected String getType() {
            return TYPE_LAUNCH;
        }

        @Override
        protected void save(JSONObject item) throws JSONException {
        }

        @Override
        protected void load(JSONObject item) throws JSONException {
        }

        @Override
        public String getTitle() {
            return CmUtils.loadString(R.string.app_name);
        }

        @Override
        public Bitmap getIcon(int width, int height) {
            return ImageUtils.loadAssetBitmap(R.drawable.ic_launcher, width, height);
        }

        @Override
        public Intent getFillInIntent() {
            return new Intent();
        }

        @Override
        public boolean hasShadow() {
            return false;
        }
    }

    /**
     * Template cell. _key is the template entity id, which is also used to find the cached
     * template thumbnail.
     */
    static public class WidgetCreateShortcut extends WidgetItem {
        String _title;

        static public WidgetCreateShortcut create(String templateId, String title) {
            WidgetCreateShortcut shortcut = new WidgetCreateShortcut(templateId);
            shortcut._key = templateId;
            shortcut._title = title;
            return shortcut;
        }

        private WidgetCreateShortcut(String key) {
            super(key);
        }

        @Override
        protected String getType() {
            return TYPE_NEW;
        }

        @Override
        protected void save(JSONObject item) throws JSONException {
            item.put(KEY_TITLE, _title);
        }

        @Override
        protected void load(JSONObject item) throws JSONException {
            // getString throws when the title is missing, and loadItemInEntry then drops the
            // entry.
            _title = item.getString(KEY_TITLE);
        }

        @Override
        public String getTitle() {
            return _title;
        }

        @Override
        public Bitmap getIcon(int width, int height) {
            DmLibraryDocumentTemplateThumbnailsCacheManager tmCache =
                    DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
            String path = tmCache.getCacheFilePath(_key, THUMBNAIL_FILE_NAME);
            // The icon is read from the template thumbnail cache at the requested size.
            return ImageUtils.createBitmapFromFile2(path, width, height);
        }

        @Override
        public Intent getFillInIntent() {
            Intent intent = new Intent();
            intent.putExtra("LaunchCommand", "NewNote");
            intent.putExtra("entityId", _key);
            return intent;
        }

    }

    /**
     * Note cell. _key is the document id, and the icon comes from the document thumbnail cache.
     */
    static public class WidgetOpenShortcut extends WidgetItem {
        String _title;

        static public WidgetOpenShortcut create(String docId, String title) {
            WidgetOpenShortcut shortcut = new WidgetOpenShortcut(docId);
            shortcut._title = title;
            return shortcut;
        }

        private WidgetOpenShortcut(String key) {
            super(key);
        }

        @Override
        protected String getType() {
            return TYPE_OPEN;
        }

        @Override
        protected void save(JSONObject item) throws JSONException {
            item.put(KEY_TITLE, _title);
        }

        @Override
        protected void load(JSONObject item) throws JSONException {
            _title = item.getString(KEY_TITLE);
        }

        @Override
        public String getTitle() {
            return _title;
        }

        @Override
        public Bitmap getIcon(int width, int height) {
            DmDocumentThumbnailsCacheManager tmCache =
                    DmDocumentThumbnailsCacheManager.getInstance();
            String path = tmCache.getIconThumbnailPath(_key);
            return ImageUtils.createBitmapFromFile2(path, width, height);
        }

        @Override
        public Intent getFillInIntent() {
            Intent intent = new Intent();
            intent.putExtra("LaunchCommand", "EditNote2");
            intent.putExtra("docId", _key);
            return intent;
        }

    }

    /**
     * Folder cell. _key is the folder's unique path, the label is stored under "name", and the
     * icon is picked by getFolderIcon.
     */
    static public class WidgetFolderShortcut extends WidgetItem {
        String _name;

        static public WidgetFolderShortcut create(String folderUniquePath, String name) {
            WidgetFolderShortcut folder = new WidgetFolderShortcut(folderUniquePath);
            folder._key = folderUniquePath;
            folder._name = name;
            return folder;
        }

        private WidgetFolderShortcut(String key) {
            super(key);
        }

        @Override
        protected String getType() {
            return TYPE_FOLDER;
        }

        @Override
        protected void save(JSONObject item) throws JSONException {
            item.put(KEY_NAME, _name);
        }

        @Override
        protected void load(JSONObject item) throws JSONException {
            _name = item.getString(KEY_NAME);
        }

        @Override
        public String getTitle() {
            return _name;
        }

        @Override
        public Bitmap getIcon(int width, int height) {
            return ImageUtils.loadAssetBitmap(getFolderIcon(_key), width, height);
        }

        @Override
        public Intent getFillInIntent() {
            Intent intent = new Intent();
            intent.putExtra("LaunchCommand", "Folder");
            intent.putExtra("folderPath", _key);
            return intent;
        }

        @Override
        public boolean hasShadow() {
            return false;
        }
    }

    /**
     * ウィジェットの1項目を表す。項目の読み込み、保存を担当する。
     *
     */
    static public abstract class WidgetItem {

        /**
         * Target key without the type prefix; each subclass sets it through the constructor.
         */
        protected String _key;
        /**
         * Zero means not yet placed. saveItem assigns a position only to a new entry whose order
         * is 0, and a loaded item takes its stored order.
         */
        protected int _order = 0;

        /**
         * コンストラクタ
         *
         * @param key
         */
        protected WidgetItem(String key) {
            _key = key;
        }

        /**
         * JSON ファイル要素を参照するキーを返す。
         *
         * @return キーを返す。Null は返さない。
         */
        public String getJsonKey() {
            // The inverse of the split in loadItemInEntry, e.g. type "Folder" and key "/a/b" give
            // "Folder:/a/b".
            return getType() + KEY_DELIM + _key;
        }

        /**
         * アイテムの種別を返す。
         *
         * @return
         */
        abstract protected String getType();

        /**
         * ウィジェットに表示するタイトルを返す。
         *
         * @return
         */
        abstract public String getTitle();

        /**
         * ウィジェットに表示するアイコンを返す。
         *
         * @param width
         * @param height
         * @return
         */
        abstract public Bitmap getIcon(int width, int height);

        /**
         * Fill In インテントを生成して返す。
         *
         * @return
         */
        abstract public Intent getFillInIntent();

        /**
         * アイテムからJSONデータを構築する。
         *
         * @param item
         * @throws JSONException
         */
        abstract protected void save(JSONObject item) throws JSONException;

        /**
         * アイテムのJSONデータに設定された内容を読み出す。
         *
         * @param item
         * @throws JSONException
         */
        abstract protected void load(JSONObject item) throws JSONException;

        /**
         * Cells draw a shadow unless a subclass turns it off; the config, launcher and folder
         * cells do turn it off.
         */
        public boolean hasShadow() {
            return true;
        }

        /**
         * アイテムのデータを保存する
         *
         * @param setting
         * @param item
         * @throws JSONException
         */
        public static void saveItem(JSONObject setting, WidgetItem item) throws JSONException {

            // Creates the items map on first use, then finds or creates this item's entry.
            JSONObject items = setting.optJSONObject(KEY_ITEMS);
            if (items == null) {
                items = new JSONObject();
                setting.put(KEY_ITEMS, items);
            }

            String key = item.getJsonKey();
            JSONObject itemData = items.optJSONObject(key);
            if (itemData == null) {
                itemData = new JSONObject();
                items.put(key, itemData);

                // 新設の場合のみ、order を設定する。
                if (item._order == 0) {
                    // length() is read after the put, so it counts the new entry: with two
                    // existing entries, the new one gets order 3.
                    item._order = items.length();
                }
            }

            // order だけは、設定と同時に情報を変更しない事もあるので、保存時に毎回設定する。
            itemData.put(KEY_ORDER, item._order);
            // Subclass fields are written after order, into the same entry object.
            item.save(itemData);
        }

        /***
         * ウィジェットに表示するアイテムデータをロードする
         *
         * @param setting
         * @param jsonkey
         * @return
         */
        public static WidgetItem loadItem(JSONObject setting, String jsonkey) {

            // Returns null when the key is not registered; otherwise rebuilds the typed item.
            JSONObject itemData = getItemEntry(setting, jsonkey);
            if (itemData == null) {
                return null;
            }

            return loadItemInEntry(jsonkey, itemData);
        }

        /**
         * Returns the live entry object, so a change made through it alters the settings passed
         * in.
         */
        public static JSONObject getItemEntry(JSONObject setting, String jsonkey) {

            JSONObject items = setting.optJSONObject(KEY_ITEMS);
            if (items == null) {
                return null;
            }

            JSONObject itemData = items.optJSONObject(jsonkey);
            if (itemData == null) {
                return null;
            }

            return itemData;
        }

        /**
         * Splits the key at the first ':' into type and target key, picks the subclass by type,
         * then loads its fields and order. Example: "Open:123" builds a WidgetOpenShortcut with
         * key "123". A key without ':' or with any other type gives null.
         */
        public static WidgetItem loadItemInEntry(String jsonkey, JSONObject itemData) {

            // 種別と対象IDに分ける
            int pos = jsonkey.indexOf(KEY_DELIM);
            if (pos < 0) return null;
            String type = jsonkey.substring(0, pos);
            String key  = jsonkey.substring(pos + 1);

            WidgetItem item;
            if (TYPE_NEW.equals(type)) {
                item = new WidgetCreateShortcut(key);

            } else if (TYPE_OPEN.equals(type)) {
                item = new WidgetOpenShortcut(key);

            } else if (TYPE_FOLDER.equals(type)) {
                item = new WidgetFolderShortcut(key);

            } else {
                // 解釈できない要素は無視する。
                return null;
            }

            try {
                item.load(itemData);
                // A stored entry without an integer order is rejected, just like one with missing
                // fields.
                item._order = itemData.getInt(KEY_ORDER);

            } catch (JSONException e) {
                return null;
            }

            return item;
        }
    }

    /**
     * Per-widget state. Only the last used item index is kept, and it is -1 when nothing is
     * stored.
     */
    static public class WidgetConfig {
        int _lastUsedItem = -1;

        private WidgetConfig() {

        }

        private void load(JSONObject item) {
            _lastUsedItem = item.optInt(KEY_LASTUSED, -1);
        }

        private void save(JSONObject item) throws JSONException {
            item.put(KEY_LASTUSED, _lastUsedItem);
        }

        public int getLastUsedItem() {
            return _lastUsedItem;
        }

        public void setLastUsedItem(int lastUsedItem) {
            _lastUsedItem = lastUsedItem;
        }
    }

    /**
     * アイテムの並び順比較
     *
     */
    private static class CompareWidgetItems implements Comparator<WidgetItem> {

        /**
         * Orders items ascending by _order; equal orders compare as 0.
         */
        public int compare(WidgetItem item1, WidgetItem item2) {

            if (item1._order == item2._order) {
                return 0;
            }
            if (item1._order < item2._order) {
                return -1;
            }
            return 1;
        }
    }

    private static class CompareWidgetItemEntries implements Comparator<JSONObject> {

        public int compare(JSONObject item1, JSONObject item2) {

            // optInt gives 0 for a missing or non-numeric order.
            int order1 = item1.optInt(KEY_ORDER);
            int order2 = item2.optInt(KEY_ORDER);
            if (order1 == order2) {
                return 0;
            }
            if (order1 < order2) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * One pending key change from notifyFolderMove: the old key, the new key and the entry object
     * to move.
     */
    private static class KeyReplaceInfo {

        public String keyOld;
        public String keyNew;
        public JSONObject entry;

        public KeyReplaceInfo(String keyOld, String keyNew, JSONObject entry) {
            this.keyOld = keyOld; this.keyNew = keyNew; this.entry = entry;
        }
    }

    public static void checkIntentForWidget(Intent intent) {

        // A missing widget id reads as 0 and ends the check; a missing or negative item code also
        // ends it.
        int appid = intent.getIntExtra(EXTRA_APPWIDGET_ID, 0);
        if (appid == 0) {
            return;
        }

        int itemcode = intent.getIntExtra(EXTRA_APPWIDGET_ITEM, -1);
        if (itemcode < 0) {
            return;
        }
    }

    public static void checkAllShortcutsInWidget() {

        // TODO 処理未実装
        return;
    }
}
