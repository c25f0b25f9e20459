/*
 * Dialog that lets the user browse a WebDAV server in a WebDavListView, pick a document or a
 * directory, and create folders. The constructor stores the server, the selectable type, the
 * extension filter and the title; onCreateDialog passes these to the list view and then loads the
 * start directory 100 ms later. Tapping a folder moves into it through setBaseDir, and tapping a
 * document finishes the dialog; getPath then joins the listed directory with the chosen name. A
 * new folder is created on a background task and, when that succeeds, the list moves into it.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.ex.webdav.WebDAVInfo;
import com.zenvitec.ex.webdav.WebDAVManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;

public class WebDavSelectDoc extends UiDialog {
    public static String TAG = "AddWebDav";

    private WebDAVInfo _wevdavinfo;

    private WebDavListView mFileListView;
    /**
     * The entry tapped last, folders included; it is null until the first tap.
     */
    private WebDavListView.FileInfo mFile;

    /**
     * Null means the dialog starts at the server root.
     */
    private String mCurrentPath = null;

    private TextView mTextView = null;

    private int mType;
    private String[] mExt;

    public WebDavSelectDoc() {
    }

    public WebDavSelectDoc(WebDAVInfo server, int type, String ext[], int titleId) {
        _wevdavinfo = server;
        mFile = null;
        mType = type;
        mExt = ext;

        mTitleId = titleId;
    }

    /**
     * リストのディレクトリのパスを返す。
     * DIRECTORY指定以外でファイルが選択されている場合はファイル名を付加する。
     */
    public String getPath() {
        String path = mFileListView.getPath();
        if (mType == WebDavListView.Type.DIRECTORY) {
            if (!path.endsWith("/")) path += "/";

        } else if (mFile != null) {
            path += mFile.getName();
        }

        return path;
    }

    private void setBaseDir(String dir) {
        String root = _wevdavinfo.getRoot();
        String host = _wevdavinfo.getHost();
        // The root is cut to begin at the host, the same form WebDavListView compares against when
        // it decides whether to add a back row.
        if (dir == null) {
            dir = root.substring(root.indexOf(host));
        }

        mFileListView.setBaseUrl(dir);
        if (mTextView != null) {

            // The label drops the host prefix and a trailing slash, for example host "h" and dir
            // "h/dav/docs/" show "/dav/docs". This assumes dir begins with host.
            int len = host.length();
            String showtext = dir.substring(len);
            showtext = showtext.replaceAll("/$", "");

            mTextView.setText(showtext);
        }
    }

//  State保存  ------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
    }

//  ダイアログ生成  -------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId = R.layout.dialog_wevdav_select_doc;
        // In FILE mode the Done button is turned off, so tapping a document is the only way to
        // finish with a choice.
        if (mType == WebDavListView.Type.FILE) mDone = false;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        mFileListView = (WebDavListView) dialog.findViewById(R.id.wevdav_select_list);
        // The server, type and filter are passed to the list before any base directory is set, so
        // the first listing already uses them.
        mFileListView.setWevDavInfo(_wevdavinfo);
        mFileListView.setType(mType);
        mFileListView.setExt(mExt);

        mTextView = (TextView) dialog.findViewById(R.id.wevdav_select_doc_folder_place);

        // 少し遅らせて表示するディレクトリを設定する
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setBaseDir(mCurrentPath);
            }
        }, 100);

        mFileListView.setFileSelectedListener(new WebDavListView.IOnFileSelected() {
            @Override
            public boolean onFileSelected(WebDavListView.FileInfo file) {
                mFile = file;

                // A document finishes the dialog at once. A folder is opened only while the task
                // manager is not busy; otherwise the handler returns false and the list stays as
                // it is, though mFile has already been updated.
                if (!file.isDirectory()) {
                    onDone(mFileListView);
                } else {
                    if (CmTaskManager.getInstance().isBusy()) return false;
                    mCurrentPath = file.getUrl();
                    setBaseDir(mCurrentPath);
                }
                return true;
            }
        });

        LinearLayout makefolder_ll = (LinearLayout) dialog.findViewById(R.id.makeFolderLayout);
        // The make-folder row is shown only in DIRECTORY mode.
        if (makefolder_ll != null && mType != WebDavListView.Type.DIRECTORY)
            makefolder_ll.setVisibility(View.GONE);

        UiButton makefoler = (UiButton) dialog.findViewById(R.id.makeFolderBtn);
        if (makefoler != null) {
            makefoler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCreateFolderButtonTap();
                }
            });
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /* Doneボタンが押されたとき */
    @Override
    public void onDone(View view) {
        super.onDone(view);
    }

    /* Cancelボタンが押されたとき */
    @Override
    public void onCancel(View view) {
        super.onCancel(view);
    }

    void handleCreateFolderButtonTap() {
        // The parent path is captured on tap, so the folder is created under the directory shown
        // at that moment. In DIRECTORY mode it ends in '/', so path + name forms the child URL.
        final String path = getPath();
        final WebDavCreateFolder addWevDavDialog = new WebDavCreateFolder(new WebDavCreateFolder.IWebDavCreatFolderDialogAfterAction() {
            @Override
            public void action(String name) {
                // The status code is kept in a MutableInt because the background Runnable cannot
                // assign a local variable; the UI-thread step reads it afterwards.
                final MutableInt result = new MutableInt();
                final String url = path + name;
                CmTaskManager.getInstance().invokeWaitScreenNow();
                CmTaskManager.getInstance().ensureRunOnBackground(
                        // background process
                        new Runnable() {
                            @Override
                            public void run() {
                                int code = WebDAVManager.CreateDirectory(_wevdavinfo, url);
                                result.setValue(code);

                                CmTaskManager.getInstance().revokeWaitScreenNow();
                            }
                        },

                        // UI thread
                        null,

                        // IOnCompleted
                        new CmTaskManager.IOnCompleted() {
                            @Override
                            public void onCompleted(Throwable error) {
                                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int retcode = result.getValue();
                                        // 200 or 201 counts as success and opens the new folder,
                                        // 405 shows an "already exists" message, and any other
                                        // code shows a failure message.
                                        if (retcode == 200 || retcode == 201) {
                                            mCurrentPath = url;
                                            setBaseDir(mCurrentPath);
                                        } else if (retcode == 405) {
                                            CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.WebDAV_Msg_Directry_Already_Exists));

                                        } else {
                                            CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.WebDAV_Msg_Create_Directory_Failed));
                                        }
                                    }
                                });
                            }
                        });
            }
        });
        addWevDavDialog.show(getFragmentManager(), "WevDavCreateFolder");
    }

}
