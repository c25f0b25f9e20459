/*
 * Shows one directory of a WebDAV server as a scrolling list and passes taps on its rows to a
 * listener. A caller first sets the server info, the selectable type and the extension filter, and
 * then a base directory or URL. That call runs updateList, which does a PROPFIND with
 * Depth.Children on a background task, turns each returned entry into a FileInfo, sorts them, and
 * may put a back entry for the parent folder at the top. When the task completes, a new
 * FileInfoArrayAdapter is built over the filled list on the UI thread. A tapped row's FileInfo
 * goes to the IOnFileSelected listener, which decides what happens next.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ex.webdav.WebDAVInfo;
import com.zenvitec.ex.webdav.WebDAVManager;
import com.zenvitec.network.NwWebDAVPropResult;
import com.zenvitec.network.NwWebDAVRequest;
import com.zenvitec.noteanytime.R;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class WebDavListView extends ListView {
    /**
     * Back marks the parent-folder row that setList adds; isDirectory treats Folder and Back alike
     * as directories.
     */
    public enum ContentType {
        Folder,
        Document,
        Back,
    }


    /**
     * Rows are built in code, and because getView is overridden, the -1 resource id given to the
     * superclass is not used to make row views.
     */
    private class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {
        private ArrayList<FileInfo> mListFileInfo;

        public FileInfoArrayAdapter(Context context, ArrayList<FileInfo> objects) {
            super(context, -1, objects);
            // The adapter keeps a reference to the same list it hands to super, and getItem and
            // getView read from it.
            mListFileInfo = objects;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row can be clicked, the back row included.
            return true;
        }

        @Override
        public FileInfo getItem(int position) {
            return mListFileInfo.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            LinearLayout layout;
            LinearLayout row_layout;
            ImageView img_view;
            TextView text_view;
            FrameLayout frame_layout;

            // A new row is a vertical layout holding a horizontal icon-and-text row and a
            // one-pixel divider. getView later finds the parts by the tags "icon" and "text", so
            // any recycled convertView must be a row made here.
            if (convertView == null) {
                Context context = getContext();

                // ROW全体を包むレイアウトと仕切り線
                layout = new LinearLayout(context);
                layout.setTag("layout");
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(0);

                // ROWにアイコンとテキストを表示するレイアウトを追加
                row_layout = new LinearLayout(context);
                row_layout.setOrientation(LinearLayout.HORIZONTAL);
                row_layout.setPadding(10, 10, 10, 10);
                row_layout.setBackgroundResource(0);
                // A height of 0 with weight 1 gives the icon-and-text row all the height that the
                // one-pixel divider leaves.
                layout.addView(row_layout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));

                // アイコンを表示するImageViewを追加
                img_view = new ImageView(context);
                img_view.setTag("icon");
                img_view.setBackgroundResource(0);
                row_layout.addView(img_view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

                // テキストを表示するTextViewを追加
                text_view = new TextView(context);
                text_view.setTag("text");
                text_view.setBackgroundResource(0);
                text_view.setPadding(10, 10, 10, 10);
                // A width of 0 with weight 1 lets the text fill the space to the right of the
                // icon.
                row_layout.addView(text_view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

                // 仕切り線を追加
                frame_layout = new FrameLayout(context);
                frame_layout.setBackgroundColor(Color.LTGRAY);
                layout.addView(frame_layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

                view = layout;
            } else view = convertView;

            // The icon and text are set again for every position, so a recycled row never keeps
            // the previous item's content.
            FileInfo items = mListFileInfo.get(position);

            // setup Image View
            img_view = (ImageView) view.findViewWithTag("icon");
            // Documents get folder_blank, ordinary folders get folder, and the back row (the
            // directory with mParentDirectory true) gets folder_up.
            if (!items.isDirectory()) img_view.setImageResource(R.drawable.folder_blank);
            else if (!items.mParentDirectory) img_view.setImageResource(R.drawable.folder);
            else img_view.setImageResource(R.drawable.folder_up);

            // setup TextView
            TextView txt_view = (TextView) view.findViewWithTag("text");
            txt_view.setText(items.getName());
            txt_view.setTextColor(Color.BLACK);

            return view;
        }
    }

    public interface IOnFileSelected {
        boolean onFileSelected(FileInfo file);
    }

    /**
     * The values are bit flags for setType; isFileEnabled tests only the FILE bit, so 3
     * (FILE|DIRECTORY) also lists documents.
     */
    public class Type {
        public static final int FILE = 1;
        public static final int DIRECTORY = 2;
    }

    private IOnFileSelected mSelectListener = null;
    private FileInfo mBaseDir = null;

    private WebDAVInfo _wevdavinfo = null;
    /**
     * Current directory URL, which always ends in '/' when set through setBaseUrl; while it is
     * null, updateList falls back to the server root.
     */
    private String _url = null;

    /**
     * Stays 0 until setType is called, and with 0 the FILE bit is clear, so setList skips every
     * document.
     */
    private int mType;
    /**
     * Null means no extension filter; see isListTarget.
     */
    private String mExt[] = null;

    /**
     * Directories sort before documents, then by name ignoring case, with a case-sensitive compare
     * only to break ties. For example, the folders "b" and "A" and the document "a.pdf" sort as
     * "A", "b", "a.pdf", and "Doc" sorts before "doc" because 'D' (68) is less than 'd' (100).
     */
    public class FileInfo implements Comparable<FileInfo> {
        private String mUrl;
        private String mName;
        private ContentType mType;
        /**
         * True only for the back entry that setList creates; it has package access so the adapter
         * reads it directly.
         */
        boolean mParentDirectory;

        public FileInfo(String url, String name, ContentType type, boolean parentDirectory) {
            mUrl = url;
            mName = name;
            mType = type;
            mParentDirectory = parentDirectory;
        }

        public String getName() {
            return mName;
        }

        public ContentType getType() {
            return mType;
        }

        public boolean isDirectory() {
            return mType != ContentType.Document;
        }
        public String getUrl() {
            return mUrl;
        }

        @Override
        public int compareTo(FileInfo another) {
            if (isDirectory() && !another.isDirectory()) return -1;
            if (!isDirectory() && another.isDirectory()) return 1;
                int comp = getName().compareToIgnoreCase(another.getName());
            if (comp == 0) {
                comp = getName().compareTo(another.getName());
            }

            return comp;
        }
    }

    public WebDavListView(Context context) {
        super(context);

        init();
    }
    public WebDavListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebDavListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Turns off the scrolling cache and lets items take focus. The click handler reads the
     * FileInfo at the tapped position and passes it to the listener; with no listener set, a tap
     * does nothing.
     */
    private void init() {
        setScrollingCacheEnabled(false);
        setItemsCanFocus(true);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                FileInfo cur = getFileAt(position);
                if (mSelectListener == null) return;

                if (!mSelectListener.onFileSelected(cur)) return;

            }
        });

    }

    /**
     * 表示するWEBDAVSERVERを設定する
     *
     * @param info
     */
    public void setWevDavInfo(WebDAVInfo info) {
        _wevdavinfo = info;
    }

    /**
     * 表示するWEBDAVSERVERディレクトリを設定する
     *
     * @param base
     */
    public void setBaseDir(FileInfo base) {
        // base must not be null because its mUrl is read directly. The list reloads at once, so
        // setWevDavInfo must already have been called.
        mBaseDir = base;
        _url = mBaseDir.mUrl;
        updateList();
    }

    public void setBaseUrl(String url) {
        _url = folderPath(url);
        mBaseDir = new FileInfo(_url, (new File(_url)).getName(), ContentType.Folder ,false);
        updateList();
    }

    /**
     * 選択可能な種類を設定
     *
     * @param type
     */
    public void setType(int type) {
        mType = type;
    }

    /**
     * 表示するファイルの拡張子を設定
     *
     * @param exts
     */
    public void setExt(String[] exts) {
        mExt = exts;
    }

    public boolean isFileEnabled() {
        return (mType & Type.FILE) != 0;
    }

    public boolean isDirectoryEnabled() {
        return true;
    }

    public File getSelectedFile() {
        return null;
    }
    /**
     * リストに設定されたWEBDAVディレクトリのパスを返す
     */
    public String getPath() {
        return _url;
    }

    public void setFileSelectedListener(IOnFileSelected listener) {
        this.mSelectListener = listener;
    }

    private void updateList() {

        final ArrayList<FileInfo> listFileInfo = new ArrayList<FileInfo>();

        // With no URL set yet, the listing starts at the server root, which needs _wevdavinfo to
        // be set.
        if(_url == null) {
            _url = _wevdavinfo.getRoot();
        }

    //  リスト展開
        setList(listFileInfo, _url, new Runnable() {
            @Override
            public void run() {
                // ファイル、フォルダの情報をListViewに設定する
                FileInfoArrayAdapter adapter = new FileInfoArrayAdapter(getContext(), listFileInfo);
                setAdapter(adapter);
            }
        });
    }

    void setList(final ArrayList<FileInfo> listFileInfo, final String path, final Runnable afterAction) {
        // The wait screen is shown before the background work starts and is hidden on both exits
        // of that work, the non-207 return and the end of the loop.
        CmTaskManager.getInstance().invokeWaitScreenNow();

        CmTaskManager.getInstance().ensureRunOnBackground(
                // background process
                new Runnable() {
                    @Override
                    public void run() {
                        String host = _wevdavinfo.getHost();
                        NwWebDAVRequest req = WebDAVManager.createWebDAVRequestWithInfo(_wevdavinfo);
                        NwWebDAVPropResult retPropfind = req.propfind(path, NwWebDAVRequest.Depth.Children);
                        // 207 (Multi-Status) is the expected PROPFIND reply; any other status
                        // hides the wait screen and returns with nothing added to the list.
                        if(retPropfind.getResponseStatusCode() != 207 ) {
                            CmTaskManager.getInstance().revokeWaitScreenNow();
                            return;
                        }

                        Map<String,Map<String,String>> response = retPropfind.getLiveProperties();
                        // Each key is an href from the reply, and a "collection" entry among its
                        // properties marks it as a folder.
                        for (String key: response.keySet()) {
                            boolean isFolder = response.get(key).containsKey("collection");
                            if (!isFolder && !isFileEnabled()) continue;

                            String serverPath = null;
                            // Folders are always listed, and documents only when their name passes
                            // the extension filter.
                            if (isFolder || isListTarget(key))
                            {
                                serverPath = CmUtils.safeURLDecode(key);
                                // Hrefs that lack the host, such as "/dav/a.txt", get the host put
                                // in front, so entries have the same form as path and can be
                                // navigated to.
                                if(!serverPath.startsWith(host)) {  //hostが含まれてない場合はhostを追加する
                                    serverPath = host + serverPath;
                                }
                                if(isFolder) {
                                    // Folders get a trailing slash, so the entry for the listed
                                    // folder itself equals path and is dropped just below.
                                    serverPath = folderPath(serverPath);
                                }
                            }

                            if ( serverPath != null)
                            {
                                // A Depth.Children reply also describes the requested folder, and
                                // skipping it keeps a folder from listing itself.
                                if (serverPath.equals(path)) continue;

                                ContentType type = isFolder ? ContentType.Folder : ContentType.Document;

                                // ファイル、フォルダとして追加
                                File select = new File(serverPath);
                                listFileInfo.add(new FileInfo(serverPath, select.getName(), type, false));
                            }
                        }
                        // Sorting happens before the back row is inserted, so the back row stays
                        // at index 0.
                        Collections.sort(listFileInfo);
                            String host_e = host;
                            String urlserve = _wevdavinfo.getRoot();
                            // The root is cut to begin at the host, the same form the dialog
                            // passes in. If the host does not occur in the root, indexOf gives -1
                            // and substring throws.
                            urlserve = urlserve.substring(urlserve.indexOf(host_e));

                        // The server root gets no back row.
                        if(!path.equals(urlserve))
                        {
                            try {
                                String uri = _url.endsWith("/") ? _url.substring(0, _url.length() - 1) : _url;
                                String N_URI = uri.substring(0, uri.lastIndexOf('/') + 1);

                                listFileInfo.add(0, new FileInfo(folderPath(N_URI), getResources().getString(R.string.Send_Back_To_UpperFolder), ContentType.Back, true));
                            } catch (Exception e) {
                                CmLog.error(e);
                            }
                        }
                        CmTaskManager.getInstance().revokeWaitScreenNow();
                    }
                },

                // UI thread
                null,

                // IOnCompleted
                new CmTaskManager.IOnCompleted() {
                    @Override
                    public void onCompleted(Throwable error) {
                        // The completion callback switches to the UI thread because afterAction
                        // calls setAdapter on this view.
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                afterAction.run();
                            }
                        });
                    }
                });

    }

    /**
     * A null filter accepts every name. Otherwise only the lowercased name is tested for each
     * suffix, so extensions must be given in lower case; ".pdf" matches "Report.PDF", but ".PDF"
     * matches nothing.
     */
    boolean isListTarget(String path) {
        if (mExt  == null) return true;

        String name = (new File(path)).getName().toLowerCase();
        for (String ext : mExt) {
            if (name.endsWith(ext)) return true;
        }

        return false;
    }


    public FileInfo getFileAt(int position) {

        return (FileInfo) getItemAtPosition(position);
    }

    private String folderPath(String in) {

        return in.endsWith("/") ? in : in + "/";
    }

}
