/*
 * Represents a jump to a page, optionally in another document, and converts it to and from a URL
 * whose path is pages/<id> or notes/<docId>/pages/<id>, with optional scale and offset query
 * values. The private constructors build the URL from the fields and pass it to the base class.
 * The Uri constructor parses an existing URL back into the fields. performJump finds the page by
 * id in the note, saves the current page as a back link, and hands index, zoom and offset to the
 * jump command through a CmContext.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.net.Uri;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * ページ遷移をジャンプひとつの単位にするクラス
 * <p>NtLinkJump のサブクラスで指定したページへのジャンプを実行するのに使う
 */
public class NtPageLinkJump extends NtLinkJump {


    /**
     * NtPageLinkJump を作成する (current documentでの相対指定)
     */
    private NtPageLinkJump(String pageID, float scale, PointF offset) {
        // A null document id makes the URL use the page-only path, which stands for the current
        // document.
        this(null, pageID, scale, offset);
    }

    /**
     * NtPageLinkJump を作成する (絶対指定, documentID == null は current document)
     */
    private NtPageLinkJump(String documentID, String pageID, float scale, PointF offset) {
        // offset must be non-null, since its x and y are read while the URL is built.
        super(createURLWithLocation(documentID, pageID, scale, offset.x, offset.y));

        m_documentID = documentID;
        m_pageID = pageID;
        m_scale = scale;
        m_offset = offset;
    }

    /**
     * コンストラクタ: page
     * @param page  ジャンプ先のページ
     */
    public NtPageLinkJump(NtPageController page) {
        // Captures where the page is shown now, so this is the form performJump records as the
        // back link.
        this(page.getPageId(), page.getZoom(), page.getViewportOffset());
    }


    /**
     * コンストラクタ: url
     * @param url   ジャンプを指定するURL
     */
    public NtPageLinkJump(Uri url) {
        super(url);

        // Paths of any other shape leave m_pageID null, and the check below turns that into an
        // exception.
        List<String> paths = url.getPathSegments();
        // 解釈
        if (paths.size() >= 2) {
            try {
                if ("pages".equals(paths.get(0))) {
                    // noteanytime:///pages/pageID
                    m_documentID = null;
                    m_pageID = URLDecoder.decode(paths.get(1), "UTF-8");
                } else if ("notes".equals(paths.get(0))) {
                    // noteanytime:///notes/noteID/pages/pageID
                    m_documentID = URLDecoder.decode(paths.get(1), "UTF-8");
                    // A notes path without a trailing pages segment sets only the document id and
                    // is then rejected below.
                    if (paths.size() >= 4 && "pages".equals(paths.get(2))) {
                        m_pageID = URLDecoder.decode(paths.get(3), "UTF-8");
                    }
                }

            } catch (Exception e) {
                CmLog.error(e);
                // A decoding failure rejects the URL, even if the document id was already decoded.
                m_pageID = null;
            }
        }

        // 無効な URL は許可しない
        if (m_pageID == null) {
            throw new IllegalArgumentException();
        }

        // クエリ指定があれば解釈する
        m_scale = 1.0f;
        // Scale defaults to 1 and offset to (0,0), the same values createURLWithLocation leaves
        // out of the query. For example, ?scale=2.0&offset=10.0,20.0 gives scale 2 and offset
        // (10,20).
        m_offset = new PointF();
        Map<String, String> params = CmUtils.parseURLQuery(url.getQuery());
        String scaleParam = params.get("scale");
        if (scaleParam != null) {
            Double value = CmUtils.extractDoubleFromString(scaleParam);
            if (value != null) {
                m_scale = value.floatValue();
            }
        }
        String offsetParam = params.get("offset");
        if (offsetParam != null) {
            String[] offsetParams = offsetParam.split(",");
            // The offset is applied only when there are exactly two parts and both of them parse;
            // otherwise it stays at (0,0).
            if (offsetParams != null && offsetParams.length == 2) {
                Double valueX = CmUtils.extractDoubleFromString(offsetParams[0]);
                if (valueX != null) {
                    Double valueY = CmUtils.extractDoubleFromString(offsetParams[1]);
                    if (valueY != null) {
                        m_offset.x = valueX.floatValue();
                        m_offset.y = valueY.floatValue();
                    }
                }
            }
        }
    }

    /**
     * Builds the jump URL from its parts, leaving out a scale of exactly 1 and an offset of (0,0).
     * For example, document d, page p, scale 1.5 and offset (10,20) give the path notes/d/pages/p
     * with the query scale=1.5&offset=10.0,20.0. The ids and the scale go through safeURLEncode,
     * while the offset numbers are written as plain Float.toString text.
     */
    static Uri createURLWithLocation(String documentID, String pageID, float scale,float x,float y) {
        // URL組み立て
        StringBuilder builder = new StringBuilder();
        builder.append("noteanytime");
        builder.append(":///");

        if (documentID != null) {
            builder.append("notes/"); // Document
            builder.append(CmUtils.safeURLEncode(documentID));
            builder.append("/");
        }
        builder.append("pages/"); // Page
        builder.append(CmUtils.safeURLEncode(pageID));

        // クエリパラメタ組み立て
        StringBuilder params = new StringBuilder();
        String delimiter = "";
        if (1.0f != scale) {
            params.append(delimiter);
            params.append("scale");
            params.append("=");
            params.append(CmUtils.safeURLEncode(Float.toString(scale)));
            delimiter = "&";
        }
        if (x != 0 || y != 0) {
            params.append(delimiter);
            params.append("offset");
            params.append("=");
            params.append(Float.toString(x));
            params.append(",");
            params.append(Float.toString(y));
        }
        if (params.length() > 0) {
            builder.append("?");
            builder.append(params.toString());
        }
        return Uri.parse(builder.toString());
    }

    // リンクタイプを返す
    @Override
    public NtLinkJump.Type getLinkJumpType() {
        return NtLinkJump.Type.Page;
    }

    /**
     * ノート中に リンクの飛び先になる実体を持つかどうかを返す
     * <p>ここで言う実体とは、ページを指す
     * @return true=リンク飛び先になる実体を持つ false=リンク飛び先になる実体を持たない
     */
    @Override
    public boolean hasMemoryLocation(NtNoteController note) {
        // Only the page id is checked; m_documentID is not compared against the note.
        if (m_pageID == null) {
            return false;
        } else {
            return (getPageIndexByPageId(m_pageID, note) >= 0);
        }
    }

    /**
     * DocumentID を読み替えた NtPageLinkJump を生成して返す
     */
    NtPageLinkJump pageLinkJumpByReplacingDocument(String documentId) {
        // A fresh PointF keeps the new jump from sharing this jump's offset object, and the
        // thumbnail is carried over.
        NtPageLinkJump jump = new NtPageLinkJump(documentId, m_pageID, m_scale, new PointF(m_offset.x, m_offset.y));
        jump.setThumbnail(getThumbnail());
        return jump;
    }

    /**
     * リンク先へ移動する
     * @param note  ノートコントローラ
     * @param mng   コマンドマネージャ
     * @return  実行成功なら true
     */
    @Override
    public boolean performJump(NtNoteController note, NtCommandManager mng) {
        if (m_pageID == null) {
            return false;
        }

        // 現在のページ
        NtPageController currentPage = note.getCurrentPage();
        if (currentPage == null) {
            return false;
        }

        // 飛び先のページ確認
        int pageIndex = getPageIndexByPageId(m_pageID, note);
        // A missing page shows the error dialog and returns false before any back link is saved,
        // so a failed jump keeps the previous back link.
        if (-1 == pageIndex) {
            // エラー通知する
            showJumpErrorDialog();

            return false;
        }

        // 現在位置を back link jump として記録する
        note.setJumpBackLink(new NtPageLinkJump(currentPage).toURLString());

        // 飛び先を設定して、移動コマンドを発行する
        CmContext context = new CmContext();
        // The jump command reads these keys. If it puts a cancel value into the same context, the
        // jump counts as failed.
        context.setExtData("pageIndex", pageIndex);
        context.setExtData("zoom", m_scale);
        context.setExtData("offset", m_offset);
        mng.execCommand(NtCommand.CMD_JUMP_JUMP, context);

        // jump 中断されていなければ true
        return (null == context.getExtData("cancel"));
    }

    /**
     * ノート中の指定されたページを検索し、ページのインデックスを返す
     * @param pageID    検索するページID
     * @param note      ノートコントローラ
     * @return  ページが見つかれば、ページインデックス, 見つからない場合は -1
     */
    int getPageIndexByPageId(String pageID, NtNoteController note)
    {
        // 指定されたページを検索する
        int pageCount = note.getNumberOfPages();
        // Returns the controller's own page index rather than the loop counter and skips null
        // pages; the first id match wins.
        for (int pageIndex = 0 ; pageIndex < pageCount ; pageIndex++) {
            NtPageController pageController = note.getPage(pageIndex);
            if (pageController != null && pageController.getPageId().equals(pageID)) {
                return pageController.getPageIndex();
            }
        }
        return -1;
    }

    //---------------------------------
    // プライベートメンバ定義
    //---------------------------------
    String          m_pageID;           // ジャンプ先ページ
    float           m_scale;            // ジャンプ後スケール
    PointF          m_offset;           // ジャンプ後オフセット

    /**
     * null means the current document.
     */
    String           m_documentID;       // ジャンプ先ドキュメント
}
