/*
 * Computes where to jump so that a referenced object is framed in the editor, then hands that
 * location to NtJumpLocation to carry out the jump. performTagJump checks that the reference has a
 * page, that the main sheet knows that page, and that the bounds have a non-zero size, and returns
 * false if any check fails. For page objects it uses the page's fit-to-paper zoom. For other
 * objects it fits the bounds enlarged by isvWidthRate into the viewport, clamps that zoom to the
 * page's limits, and works out a top-left x and y that centre the object.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.sprite.Viewport;

public class NtTagJump {

    private CtObjectReference objectReference;
    NtEditorWindowController editorWindowController;

    public NtTagJump(CtObjectReference objectReference, NtEditorWindowController editorWindowController)
    {
        this.objectReference = objectReference;
        this.editorWindowController = editorWindowController;
    }

    public boolean performTagJump()
    {
        // With the default rate of 2.0, the fitted area is twice the object's width and height,
        // which leaves a margin around it.
        return performTagJump(2.0f);
    }

    public boolean performTagJump(float isvWidthRate)
    {
        float x = 0, y = 0, zoom = 0;

        String pageId = objectReference.getPageId();
        // An object that is not placed on any page cannot be located, so the method returns false
        // and does not jump.
        if (pageId == null) {
            CmLog.debug("can't performTagJump because object not on page");
            return false;
        }

        NtNoteController noteController = editorWindowController.getMainSheet();
        int pageIndex = noteController.pageIndexFromPageId(pageId);
        if (pageIndex < 0) {
            CmLog.debug("can't performTagJump because page not exist");
            return false;
        }

        RectEx rect = objectReference.getObjectBounds();
        // A zero width or height would make zoomFit divide by zero, so such bounds are rejected
        // before any zoom is computed.
        if (rect.width == 0.0f || rect.height == 0.0f) {
            CmLog.debug("can't performTagJump because CGSizeZero");
            return false;
        }

        DfPageController pageController = noteController.getPage(pageIndex);
        Viewport viewport = noteController.getViewport();
        Size viewportSize = new Size(viewport.getWidth(), viewport.getHeight());

        // Example: a viewport 1000 wide at zoom 2 shows 500 page units, so a page rect at x=100
        // with width 400 gets x = 100 - (500 - 400) / 2 = 50, which centres it.
        if (objectReference.getObjectType() == CtObjectType.CT_OBJTYPE_PAGE) {
            zoom = pageController.getZoomFitToPaper();
            float zoomFitPaperSizeW = viewportSize.width / zoom;
            float zoomFitPaperSizeH = viewportSize.height / zoom;
            x = rect.x - ((zoomFitPaperSizeW - rect.width) / 2.0f);
            y = rect.y - ((zoomFitPaperSizeH - rect.height) / 2.0f);
        } else {
            RectEx rectWithIsviewWidth = new RectEx(rect.x, rect.y, rect.width * isvWidthRate, rect.height * isvWidthRate);
            zoom = zoomFit(viewportSize, rectWithIsviewWidth.width, rectWithIsviewWidth.height);
            float maxZoom = pageController.getMaxZoom();
            // Keeps the fitted zoom within the page controller's allowed range, checking the
            // maximum first.
            if (zoom > maxZoom) {
                zoom = maxZoom;
            } else {
                float minZoom = pageController.getMinZoom();
                if (zoom < minZoom) {
                    zoom = minZoom;
                }
            }
            // 拡大した矩形が収まる表示範囲の中央に対象を置き、拡大分の半分だけ左上へずらす。
            float elementsViewportSizeW = viewportSize.width / zoom;
            float centerX;
            // If the enlarged rect is still wider than the visible width, its left edge is aligned
            // instead, because centring would need a negative margin.
            if (rectWithIsviewWidth.width > elementsViewportSizeW) {
                centerX = rectWithIsviewWidth.x;
            } else {
                centerX = rectWithIsviewWidth.x - ((elementsViewportSizeW - rectWithIsviewWidth.width) / 2.0f);
            }
            // Example: x=100, width 100, rate 2 gives an enlarged width of 200. If the zoom makes
            // 200 units visible, centerX is 100 and x = 100 - 50 = 50, so the object at 100..200
            // sits in the middle of 50..250.
            x = centerX - (rect.width * (isvWidthRate - 1.0f)/2);

            float elementsViewportSizeH = viewportSize.height / zoom;
            float centerY;
            if (rectWithIsviewWidth.height > elementsViewportSizeH) {
                centerY = rectWithIsviewWidth.y;
            } else {
                centerY = rectWithIsviewWidth.y - ((elementsViewportSizeH - rectWithIsviewWidth.height) / 2.0f);
            }
            y = centerY - (rect.height * (isvWidthRate - 1.0f)/2);
        }

        CmLog.debug("■■■■■■■ Jump to x=%f y=%f zoom=%f ■■■■■■■", x, y, zoom);

        String documentId = objectReference.getDocumentId();
        // The jump is of type Unit, carries the computed zoom and top-left point, and passes zero
        // for the two trailing values.
        NtJumpLocation jumpLocation = new NtJumpLocation(documentId, 
                pageId, 
                NtLinkJump.Type.Unit,
                zoom, 
                x, 
                y, 
                0.0f, 
                0.0f);
        jumpLocation.performJump(noteController, editorWindowController.getCommandManager());
        
        return true;
    }

    // viewportの幅を対象のwidthにフィットさせる（縦はみ出しはOK）
    float zoomFitToWidth(Size viewportSize, float width)
    {
        return (viewportSize.width / width);
    }

    // viewportの高さを対象のheightにフィットさせる（横はみ出しはOK）
    float zoomFitToHeight(Size viewportSize, float height)
    {
        return (viewportSize.height / height);
    }

    // 対象のwidthとheightが収まるようにフィットさせる（つまり縦横はみ出しがない）
    float zoomFit(Size viewportSize, float width, float height)
    {
        float zoomTmp1 = zoomFitToWidth(viewportSize, width);
        float zoomTmp2 = zoomFitToHeight(viewportSize, height);

        // Taking the smaller ratio makes both dimensions fit. For a viewport of 800x600 and a
        // target of 400x100, the ratios are 2 and 6, so the result is 2.
        return (zoomTmp1 < zoomTmp2) ? zoomTmp1 : zoomTmp2;
    }
}
