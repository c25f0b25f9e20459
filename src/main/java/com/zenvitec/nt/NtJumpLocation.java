/*
 * Represents an in-app jump target (a page id, optionally a note id, plus zoom, offset and target
 * size) and converts it to and from a "noteanytime" URI. The field-based constructor builds the
 * URI through createURLWithLocation and stores the same values in fields. The Uri constructor
 * parses the path and query back, with scale defaulting to 1 and offset and size defaulting to
 * zero. performJump finds the page by id in the given note and saves the current view as a
 * jump-back link unless told not to. It then either applies the zoom and offset from calc on the
 * current page or sends a page-jump command with them.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Viewport;

import java.util.List;
import java.util.Locale;

public class NtJumpLocation extends NtLinkJump {
    private String documentId;
    private String pageId;
    /**
     * Zoom stored with the location; calc and the target-rect methods divide the viewport by it or
     * multiply the offset by it.
     */
    private float scale;
    /**
     * Offset in unscaled page units; calc turns it into a viewport origin by multiplying by the
     * zoom and negating.
     */
    private PointF offset;
    /**
     * Target region size in page units; it counts only when both sides are positive and the type
     * is Link, Location or ActiveLocation.
     */
    private SizeF size;

    public PointF getOffset() {
        return offset;
    }

    public SizeF getSize() {
        return size;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getPageId() {
        return pageId;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Snapshots the page's id, zoom and viewport offset as a Page-type location with no note id
     * and zero size, so its URI carries only the pages path, the type and any non-default scale or
     * offset.
     */
    public NtJumpLocation(NtPageController pageCtrl) {
        this(null, pageCtrl.getPageId(), NtLinkJump.Type.Page, pageCtrl.getZoom(), pageCtrl.getViewportOffsetX(), pageCtrl.getViewportOffsetY(), 0.0f, 0.0f);
    }

    /**
     * The URI is built from the same arguments before the fields are set, so toURLString reflects
     * exactly these values.
     */
    public NtJumpLocation(String docId, String pageId, NtLinkJump.Type type, float scale, float offsetX, float offsetY, float sizeW, float sizeH) {
        super(createURLWithLocation(docId, pageId, type, scale, offsetX, offsetY, sizeW, sizeH));
        this.documentId = docId;
        this.pageId = pageId;
        this.scale = scale;
        this.offset = new PointF(offsetX, offsetY);
        this.setLinkJumpType(type);
        this.size = new SizeF(sizeW, sizeH);
    }

    /**
     * Accepts notes/<doc>/pages/<page> with four or more segments, or pages/<page> with two or
     * three, matching category names case-insensitively. It throws CmException when no page id
     * results. For example, noteanytime:/notes/D1/pages/P7?type=6&scale=2.0 gives note D1, page
     * P7, type Location and scale 2.
     */
    public NtJumpLocation(Uri url) {
        super(url);

        List<String> pathSegments = url.getPathSegments();
        if (pathSegments.size() >= 4) {
            String segment = pathSegments.get(0);
            if (NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_NOTES.equalsIgnoreCase(segment)) {
                this.documentId = pathSegments.get(1);
            }
            segment = pathSegments.get(2);
            if (NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equalsIgnoreCase(segment)) {
                this.pageId = pathSegments.get(3);
            }
        } else if (pathSegments.size() >= 2) {
            // A pages-only path means a page in the current note, so no note id is kept.
            this.documentId = null;

            String segment = pathSegments.get(0);
            if (NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equalsIgnoreCase(segment)) {
                this.pageId = pathSegments.get(1);
            }
        }

        if (this.pageId == null) {
            throw new CmException("invalid uri: %s", url.toString());
        }

        // Page is set first so a missing or non-numeric type keeps it. A number with no matching
        // Type becomes ERROR, since Type.valueOf(int) returns ERROR rather than throwing.
        this.setLinkJumpType(NtLinkJump.Type.Page);
        String type = url.getQueryParameter("type");

        try {
            this.setLinkJumpType(NtLinkJump.Type.valueOf(Integer.parseInt(type)));
        } catch (Throwable e) {
        }

        // A missing parameter gives null, whose parse throws and is swallowed, so each default
        // below survives absent or malformed input.
        this.scale = 1.0f;
        type = url.getQueryParameter("scale");
        try {
            this.scale = Float.parseFloat(type);
        } catch (Throwable e) {
        }

        this.offset = new PointF(0.0f, 0.0f);
        type = url.getQueryParameter("offset");
        try {
            // Both halves must parse. For "10.5,20" the offset is (10.5, 20), while "10.5" alone
            // throws on values[1] and leaves (0, 0).
            String[] values = type.split(",");
            float x = Float.parseFloat(values[0]);
            float y = Float.parseFloat(values[1]);
            this.offset = new PointF(x, y);
        } catch (Throwable e) {
        }

        this.size = new SizeF(0.0f, 0.0f);
        type = url.getQueryParameter("size");
        try {
            String[] values = type.split(",");
            float w = Float.parseFloat(values[0]);
            float h = Float.parseFloat(values[1]);
            this.size = new SizeF(w, h);
        } catch (Throwable e) {
        }
    }

    /**
     * Builds the URI written by the constructors. The notes segment pair appears only for a
     * non-null docId, and the type is always written as its integer. Scale is omitted when exactly
     * 1 and offset when both parts are zero, which are the parser's defaults, so they round-trip.
     * For example, (null, "P1", Page, 1, 0, 0, 0, 0) yields path pages/P1 with only type=2.
     */
    static Uri createURLWithLocation(String docId, String pageId, NtLinkJump.Type type, float scale, float offsetX, float offsetY, float sizeW, float sizeH) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(NtLinkJump.MMJNT_NOTE_ANYTIME_SCHEME).authority(null);

        if (docId != null) {
            uriBuilder
                .appendPath(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_NOTES)
                .appendPath(docId);
        }
        uriBuilder.appendPath(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_PAGES).appendPath(pageId);
        uriBuilder.appendQueryParameter(MMJNT_NOTE_ANYTIME_PARAM_TYPE, String.format("%d", type.intValue()));

        if (scale != 1.0f) {
            // Locale.US keeps the decimal point, so the numbers parse back in the URI constructor
            // on a locale with a decimal comma too.
            uriBuilder.appendQueryParameter(MMJNT_NOTE_ANYTIME_PARAM_SCALE, String.format(Locale.US, "%f", scale));
        }
        if (offsetX != 0.0f || offsetY != 0.0f) {
            uriBuilder.appendQueryParameter(MMJNT_NOTE_ANYTIME_PARAM_OFFSET, String.format(Locale.US, "%f,%f", offsetX, offsetY));
        }

        // Size is written, even when zero, only for the three types whose zoom calc fits to a
        // region; the other types never send it.
        if (type == NtLinkJump.Type.Link || type == NtLinkJump.Type.Location || type == NtLinkJump.Type.ActiveLocation) {
            uriBuilder.appendQueryParameter(MMJNT_NOTE_ANYTIME_PARAM_SIZE, String.format(Locale.US, "%f,%f", sizeW, sizeH));
        }

        return uriBuilder.build();
    }

    /**
     * Only the page id is checked against the given note; the stored note id takes no part.
     */
    public boolean hasMemoryLocation(NtNoteController doc) {
        if (this.pageId == null) {
            return false;
        }

        return (getPageIndexByPageId(this.pageId, doc) >= 0);
    }

    /**
     * Scans page slots 0 to count-1, skipping null pages, and returns the matching controller's
     * own page index rather than the loop counter. It returns -1 when no page matches.
     */
    public int getPageIndexByPageId(String pageId, NtNoteController doc) {
        int pageCount = doc.getNumberOfPages();
        for (int i = 0; i < pageCount; i++) {
            NtPageController pageCtrl = doc.getPage(i);
            if (pageCtrl != null && pageCtrl.getPageId().equals(pageId)) {
                return pageCtrl.getPageIndex();
            }
        }

        return -1;
    }

    /**
     * Copies every location field into a new URI with a different note id. setThumbnail marks the
     * thumbnail as modified, so readyThumbModelWithModelManager will write it into a fresh model
     * for the copy.
     */
    NtJumpLocation pageLinkJumpByReplacingDocument(String newDocId) {
        NtJumpLocation newLink = new NtJumpLocation(newDocId, this.pageId, this.getLinkJumpType(), this.scale, this.offset.x, this.offset.y, this.size.width, this.size.height);
        newLink.setThumbnail(this.getThumbnail());
        return newLink;
    }

    public boolean performJump(NtNoteController note, NtCommandManager mng) {
        return performJump(note, mng, false);
    }

    /**
     * Returns false without jumping when there is no page id, when the page is not in this note
     * (after the error dialog), or when there is no current page. When flagHis is true the note's
     * jump-back link is left unchanged.
     */
    public boolean performJump(NtNoteController note, NtCommandManager mng, boolean flagHis) {
        if (this.pageId == null) {
            return false;
        }

        int pageIndex = getPageIndexByPageId(this.pageId, note);
        if (pageIndex == -1) {
            showJumpErrorDialog();
            return false;
        }
        NtPageController curPage = note.getCurrentPage();
        if (curPage == null) {
            return false;
        }
        // The jump-back link is taken before any zoom or page change, so it records the view the
        // user is leaving.
        if (!flagHis) {
            NtJumpLocation jumpLocation = new NtJumpLocation(curPage);
            String jumpBackLink = jumpLocation.toURLString();
            note.setJumpBackLink(jumpBackLink);
        }

        // On the same page the computed zoom and offset are applied directly. Otherwise they
        // travel to CMD_PAGE_JUMP as ext data under the keys "pageIndex", "zoom" and "offset",
        // which the command's handler must read.
        if (pageIndex == note.getCurrentPageIndex()) {
            // calc always overwrites zoom[0] and the offset, so these starting values are only
            // placeholders.
            float[] zoom = new float[1];
            zoom[0] = 1.0f;
            PointF offset = new PointF(0, 0);
            calc(note, pageIndex, zoom, offset, false);
            curPage.setZoom(zoom[0], true);
            curPage.setViewportOffset(offset, false);
        } else {
            float[] zoom = new float[1];
            zoom[0] = 1.0f;
            PointF offset = new PointF(0,0);
            calc(note, pageIndex, zoom, offset, false);

            CmContext mngContext = new CmContext();
            mngContext.setExtData("pageIndex", pageIndex);
            mngContext.setExtData("zoom", zoom[0]);
            mngContext.setExtData("offset", offset);

            mng.execCommand(NtCommand.CMD_PAGE_JUMP, mngContext);
        }
        return true;
    }

    /**
     * Writes the zoom to scale[0] and the viewport offset in page units to pt. It returns the page
     * rectangle in viewport pixels. By default these use the stored scale and offset.
     */
    public RectF calc(NtNoteController pageSrc, Integer pageIndex, float[] scale, PointF pt, boolean hosei) {
        Viewport rc = pageSrc.getViewport();
        SizeF viewportSize = new SizeF(rc.getWidth(), rc.getHeight());
        NtPageController pageCtrl = pageSrc.getPage(pageIndex);
        float pw = pageCtrl.getPaperWidth();
        float ph = pageCtrl.getPaperHeight();
        float zoom = this.scale;
        PointF pos = new PointF(this.offset.x, this.offset.y);
        PointF base = new PointF(-this.offset.x * this.scale, -this.offset.y * this.scale);
        SizeF sztmp = new SizeF(pw * this.scale, ph * this.scale);
        float w;
        float h;
        float x;
        float y;
        if((this.getLinkJumpType() == NtLinkJump.Type.Location) || (this.getLinkJumpType() == NtLinkJump.Type.ActiveLocation) || (this.getLinkJumpType() == NtLinkJump.Type.Link)) {
            // Fits the target region into the viewport at the smaller axis ratio and centres it on
            // the other axis. With a 1000x800 viewport, size 200x100 and offset (50, 40): w=5 and
            // h=8, so zoom is 5, x=250 and y=200-(800-500)/2=50. pt becomes (50, 10) and the rect
            // origin (-250, -50).
            if((this.size.width > 0) && (this.size.height > 0)) {
                w = viewportSize.width / this.size.width;
                h = viewportSize.height / this.size.height;
                // On a tie the else branch runs and its centring term is zero, since the width
                // then fills the viewport exactly.
                if(w < h) {
                    zoom = w;
                    x = this.offset.x * w;
                    y = this.offset.y * w - (viewportSize.height - this.size.height * w) / 2.0f;
                    pos.y = y / w;
                    sztmp.width = pw * w;
                    sztmp.height = ph * w;
                }
                else {
                    zoom = h;
                    x = this.offset.x * h - (viewportSize.width - this.size.width * h) / 2.0f;
                    y = this.offset.y * h;
                    pos.x = x / h;
                    sztmp.width = pw * h;
                    sztmp.height = ph * h;
                }
                base.x = -x;
                base.y = -y;
            }
        }
        scale[0] = zoom;
        pt.x = pos.x;
        pt.y = pos.y;
        return new RectF(base.x, base.y, base.x + sztmp.width, base.y + sztmp.height);
    }

    /**
     * Gives the target region in pixels at the given zoom. Location and ActiveLocation with a
     * positive size use offset+size. Every other case uses the area visible at the stored scale.
     * For example, a 800x600 viewport, scale 2, zoom 1 and offset (10, 20) give (10, 20, 410,
     * 320).
     */
    public RectF calcTargetRect(float zoom, SizeF viewportSize) {
        float x;
        float y;
        float w;
        float h;

        NtLinkJump.Type type = this.getLinkJumpType();
        if((type == NtLinkJump.Type.Location) || (type == NtLinkJump.Type.ActiveLocation)) {
            if((this.size.width > 0) && (this.size.height > 0)) {
                x = this.offset.x * zoom;
                y = this.offset.y * zoom;
                w = this.size.width * zoom;
                h = this.size.height * zoom;
            }
            else {
                x = this.offset.x * zoom;
                y = this.offset.y * zoom;
                w = (viewportSize.width / this.scale) * zoom;
                h = (viewportSize.height / this.scale) * zoom;
            }
        }
        else {
            x = this.offset.x * zoom;
            y = this.offset.y * zoom;
            w = (viewportSize.width / this.scale) * zoom;
            h = (viewportSize.height / this.scale) * zoom;
        }

        return new RectF(x, y, x + w, y + h);
    }

    /**
     * Same result as calcTargetRect with zoom 1, that is, in page units.
     */
    public RectF getTargetRect(SizeF viewportSize) {
        float x;
        float y;
        float w;
        float h;

        NtLinkJump.Type type = this.getLinkJumpType();
        if((type == NtLinkJump.Type.Location) || (type == NtLinkJump.Type.ActiveLocation)) {
            if((this.size.width > 0) && (this.size.height > 0)) {
                x = this.offset.x;
                y = this.offset.y;
                w = this.size.width;
                h = this.size.height;
            }
            else {
                x = this.offset.x;
                y = this.offset.y;
                w = viewportSize.width / this.scale;
                h = viewportSize.height / this.scale;
            }
        }
        else {
            x = this.offset.x;
            y = this.offset.y;
            w = viewportSize.width / this.scale;
            h = viewportSize.height / this.scale;
        }

        return new RectF(x, y, x + w, y + h);
    }
}
