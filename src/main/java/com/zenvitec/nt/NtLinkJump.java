/*
 * Base for link targets held as a URI with an optional thumbnail and a jump type. linkJumpWithURL
 * chooses the concrete object: a noteanytime URI whose path is pages/… or notes/<id>/pages/…
 * becomes an NtJumpLocation, and any other noteanytime path gives null. URIs with other schemes
 * are also handed to the NtJumpLocation parser. The thumbnail blob and its "map" model are kept in
 * step through a modified flag that readyThumbModelWithModelManager clears.
 */
package com.zenvitec.nt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.List;

public abstract class NtLinkJump {

    public static final int MMJNT_PAGE_LINK_THUMBNAIL_SIZE = 80;
    public static final String MMJNT_NOTE_ANYTIME_SCHEME = "noteanytime";
    public static final String MMJNT_NOTE_ANYTIME_CATEGORY_NOTES = "notes";
    public static final String MMJNT_NOTE_ANYTIME_CATEGORY_PAGES = "pages";
    public static final String MMJNT_NOTE_ANYTIME_CATEGORY_ROOT = "/";
    public static final String MMJNT_NOTE_ANYTIME_PARAM_TYPE = "type";
    public static final String MMJNT_NOTE_ANYTIME_PARAM_SCALE = "scale";
    public static final String MMJNT_NOTE_ANYTIME_PARAM_OFFSET = "offset";
    public static final String MMJNT_NOTE_ANYTIME_PARAM_SIZE = "size";

    /**
     * The integer values are what the URI's type parameter carries.
     */
    public static enum Type {
        Generic(1), Page(2), Unit(3), Link(4), ActiveLocation(5), Location(6), ERROR(-1);
        final int _intValue;

        private Type(int intValue) {
            _intValue = intValue;
        }

        public int intValue() {
            return _intValue;
        }

        public static Type valueOf(int intval) {
            for(Type instance : Type.values()) {
                if(instance.intValue() == intval)
                    return instance;
            }
            return ERROR;
        }
    }

    private Uri m_url;
    private Blob m_thumbnail;
    private IModel m_thumbModel;
    /**
     * True when the blob has been set since it was last written to or read from the model.
     */
    private boolean m_thumbnailModified;
    private Type m_linkJumpType;

    public static NtJumpLocation linkJumpWithURL(Uri url)
    {
        if(url == null) {
            return null;
        }

        NtJumpLocation retval = null;

        // The scheme and category names are matched case-sensitively here, while the
        // NtJumpLocation parser ignores case, so noteanytime:/Pages/P1 gives null.
        if(MMJNT_NOTE_ANYTIME_SCHEME.equals(url.getScheme()))
        {
            List<String> pathSegments = url.getPathSegments();
            if(pathSegments.size() >= 2) {
                String segment = pathSegments.get(0);

                if(MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equals(segment)) {
                    retval = new NtJumpLocation(url);
                }
                else if(MMJNT_NOTE_ANYTIME_CATEGORY_NOTES.equals(segment)) {

                    if(pathSegments.size() >= 4) {
                        segment = pathSegments.get(2);

                        if(MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equals(segment)) {
                            retval = new NtJumpLocation(url);
                        }
                    }
                }
            }
        }
        else {
            // A URI with a different scheme still goes to the NtJumpLocation parser, which throws
            // CmException unless its path yields a page id.
            retval = new NtJumpLocation(url);
        }

        return retval;
    }

    /**
     * リンク先のサムネイル情報を取得。
     *
     * @return リンク先のサムネイル情報。
     */
    public Blob getThumbnail() {
        return m_thumbnail;
    }

    /**
     * リンク先のサムネイル情報を設定。
     *
     * @param value サムネイル情報。
     */
    public void setThumbnail(Blob value) {
        m_thumbnail = value;
        m_thumbnailModified = true;
    }

    /**
     * リンク先のサムネイル情報を表すモデル(マップ)を取得。
     *
     * @return リンク先のサムネイル情報を表すモデル。
     */
    public IModel getThumbModel() {
        return m_thumbModel;
    }

    /**
     * リンク先のサムネイル情報を表すモデルを設定。
     *
     * @param thumbModel モデルデータ。
     */
    public void setThumbModel(IModel thumbModel) {
        m_thumbModel = thumbModel;
        // The blob is taken from the model's "v" key, so blob and model match and the modified
        // flag is cleared.
        m_thumbnail = thumbModel.getPropertyAsBlob("v");
        m_thumbnailModified = false;

        // モデルのメモリを解放する
        thumbModel.purgeMemory(false);
    }

    public static NtJumpLocation linkJumpWithURLString(String url) {
        if(url == null) {
                return null;
        }

        return linkJumpWithURL(Uri.parse(url));
    }

    protected NtLinkJump(Uri url) {
        m_url = url;
        m_thumbnail = null;
        m_thumbModel = null;
        m_thumbnailModified = false;
        // Subclass constructors replace this Generic default with their own type.
        m_linkJumpType = NtLinkJump.Type.Generic;
    }

    protected NtLinkJump(String url) {
        m_url = Uri.parse(url);
        m_thumbnail = null;
        m_thumbModel = null;
        m_thumbnailModified = false;
        m_linkJumpType = NtLinkJump.Type.Generic;
    }

    public Type getLinkJumpType() {
        return m_linkJumpType;
    }

    public void setLinkJumpType(Type linkJumpType) {
        m_linkJumpType = linkJumpType;
    }

    public String toURLString() {
        return m_url.toString();
    }

    /**
     * Equality is by the stored URI, not by any parsed fields.
     */
    public boolean isEqualToURL(NtLinkJump aLink) {
        return m_url.equals(aLink.m_url);
    }


    /**
     * Opens the URI through ACTION_VIEW from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK, and returns false when no activity can handle it.
     */
    public boolean performJump(NtNoteController note, NtCommandManager mng) {
        Intent intent = new Intent(Intent.ACTION_VIEW, m_url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            CmUtils.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }


    /**
     * リンクジャンプエラーを通知するダイアログを表示する。
     */
    public void showJumpErrorDialog() {

        // The current editor activity supplies both the dialog builder and the fragment manager
        // that shows the dialog.
        AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());

        builder.setTitle(R.string.LinkJump_Msg_Error_Title);
        builder.setMessage(R.string.LinkJump_Msg_Error_Message);
        builder.setPositiveButton(R.string.Msg_OK, null);
        new UiAlertDialog(builder)
                .show(NtEditorWindowController.getCurrentActivity().getSupportFragmentManager(), "showJumpErrorDialog");
    }

    /**
     * サムネイル情報の保持用モデルオブジェクトを準備する。
     *
     * サムネイル情報が変更されていなければ現在のモデルをそのまま返す。
     * 変更されていて Blob データがある場合は、モデルが無ければ新規作成し、
     * Blob データを設定して返す。Blob データが無い場合はモデルを破棄して
     * null を返す。
     *
     * @param mng モデルマネージャ
     * @return モデルオブジェクト。無ければ null。
     */
    public IModel readyThumbModelWithModelManager(IModelManager mng) {
        if( ! m_thumbnailModified) {
            return m_thumbModel;
        }
        if(m_thumbnail != null) {
            if(m_thumbModel == null) {
                m_thumbModel = mng.newModel("map");
            }
            m_thumbModel.setProperty("v", m_thumbnail);
            m_thumbnailModified = false;
        }
        else if(m_thumbModel != null) {
            m_thumbModel = null;
        }

        return m_thumbModel;
    }

    /**
     * Defaults to false; NtJumpLocation overrides this by looking up its page id in the note.
     */
    public boolean hasMemoryLocation(NtNoteController noteCtrl) {
        return false;
    }

}
