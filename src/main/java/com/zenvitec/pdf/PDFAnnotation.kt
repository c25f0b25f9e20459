package com.zenvitec.pdf

import android.graphics.Matrix
import android.graphics.RectF
import com.zenvitec.pdf.content.OCGs
import com.zenvitec.pdf.content.ResourceCache
import com.zenvitec.pdf.core.MatrixUtil
import com.zenvitec.pdf.core.PDFObj
import com.zenvitec.pdf.core.transformBounds
import com.zenvitec.pdf.core.times

/**
 * PDFAnnotation
 */
class PDFAnnotation internal constructor(private val _doc: PDFDocument, private val _annot: PDFObj) {

    /**
     * Holds annotation flag bits; contains is true only when every bit of the given flag is set.
     */
    class Flag(private val _bits: Int) {
        fun contains(flag: Flag): Boolean {
            val b: Int = flag._bits
            return (_bits and b) == b
        }

        companion object {
            // The PDF flags
            val INVISIBLE = Flag(0x01)
            val HIDDEN = Flag(0x02)
            val PRINT = Flag(0x04)
            val NOZOOM = Flag(0x08)
            val NOROTATE = Flag(0x10)
            val NOVIEW = Flag(0x20)
            val READONLY = Flag(0x40)
            val LOCKED = Flag(0x80)
            val TOOGLENOVIEW = Flag(0x100)
            val LOCKEDCONTENTS = Flag(0x200)
        }
    }

    // The annotation rect
    private val _rect = PDFUtil.rectFromArray(_annot.get("Rect"))

    // The flags
    val flags: Flag = Flag(_annot.get("F").intVal(0))

    // getters of members
    /**
     * @return PDF Annotation object
     */
    val obj: PDFObj
        get() = _annot

    /**
     * @return PDF Document
     */
    val document: PDFDocument
        get() = _doc

    /**
     * @return Annotation rect
     */
    val rect: RectF
        get() = _rect

    /**
     * Returns true if the hidden or noview flag is set, or the optional content hides the annotation
     */
    fun isHidden(ocgs: OCGs?): Boolean {
        // Optional content is checked only when both a group state and an OC entry exist;
        // otherwise only the flags decide.
        return flags.contains(Flag.HIDDEN) ||
                flags.contains(Flag.NOVIEW) ||
                ocgs != null && _annot.contains("OC") && !ocgs.isVisible(_annot.get("OC"))
    }

    // Gets the appearance
    private fun getAppearance(appearance: String): PDFObj {
        // A dictionary here holds one stream per state, so the AS name chooses which one.
        val obj =_annot.get("AP").get(appearance)
        if (obj.type == PDFObj.Type.DICTIONARY)
            return obj.get(_annot.get("AS").name())
        return obj
    }

    /**
     * Creates resource to render the annotation
     */
    fun getAppearanceResource(appearance: String): ResourceCache? {
        val obj = getAppearance(appearance)
        return if (obj.isNull())
            null
        else
            ResourceCache(_doc, obj, obj.get("Resources"))
    }

    /**
     * Gets the bounding box of the appearance stream
     *
     */
    fun getAppearanceBBox(appearance: String): RectF {
        val obj = getAppearance(appearance)
        return PDFUtil.rectFromArray(obj.get("BBox"))
    }

    /**
     * Gets the matrix used to render the annotation
     *
     */
    fun getAppearanceMatrix(appearance: String, applyMatrix: Boolean = true): Matrix {
        val obj = getAppearance(appearance)
        var bbox = PDFUtil.rectFromArray(obj.get("BBox"))
        var mtx = Matrix()
        if (obj.contains("Matrix")) {
            mtx = PDFUtil.matrixFromArray(obj.get("Matrix"))
            // The BBox is moved through the form matrix first, so the scale fits the box as it
            // will actually be drawn.
            bbox = mtx.transformBounds(bbox)
        }
        // Maps the box onto the annotation rect; a bbox of 0,0,10,20 and a rect of 100,100,150,200
        // give scales 5 and 5 and an offset of 100,100.
        val xscale: Float = _rect.width() / bbox.width()
        val yscale: Float = _rect.height() / bbox.height()
        val dx: Float = _rect.left - bbox.left * xscale
        val dy: Float = _rect.bottom - bbox.bottom * yscale
        val mtx2 = MatrixUtil.matrix(listOf(xscale, 0.0f, 0.0f, yscale, dx, dy))
        // When applyMatrix is false, only the fitting transform is returned, without the stream's
        // own matrix.
        return if (applyMatrix) mtx2 * mtx else mtx2
    }
}
