/*
 * Wraps one page dictionary of a PDFDocument and derives its boxes, rotation, drawing transforms,
 * resources, contents and annotations. Attributes are looked up on the page and then up its Parent
 * chain. Every property is recomputed on each access, and nothing is cached.
 */
package com.zenvitec.pdf

import android.graphics.Matrix
import android.graphics.RectF
import android.os.Build

import com.zenvitec.pdf.content.ContentStream
import com.zenvitec.pdf.core.MatrixUtil
import com.zenvitec.pdf.core.PDFException
import com.zenvitec.pdf.core.PDFInputStream
import com.zenvitec.pdf.core.PDFObj
import com.zenvitec.pdf.core.rotate
import com.zenvitec.pdf.core.times
import com.zenvitec.pdf.core.transformBounds
import com.zenvitec.pdf.core.translate

import kotlin.math.PI

class PDFPage(private val _doc: PDFDocument, index: Int) {
	private val _page = _doc.getPageObj(index)

	val obj get() = _page
	val document get() = _doc

	/**
	 * Recurses through Parent links until a dictionary holds name, and returns PDFObj.Null when
	 * the chain ends without it.
	 */
	private fun getInheritedAttribute(page:PDFObj, name: String):PDFObj {
		return if( page.contains(name) ) {
			page.get(name)
		} else if( !page.contains("Parent") ) {
			PDFObj.Null
		} else {
			getInheritedAttribute(page.get("Parent"), name)
		}
	}

	val mediaBox: RectF get() = PDFUtil.rectFromArray(getInheritedAttribute(_page, "MediaBox"))

	val cropBox: RectF get() {
		val mbox = mediaBox
		val cbox = getInheritedAttribute(_page, "CropBox")
		// Clips the crop box to the media box: a media box of 0,0,612,792 and a crop box of
		// 50,50,600,900 give 50,50,600,792, and no overlap gives an empty rect.
		if( !cbox.isNull() ) {
			if (!mbox.intersect(PDFUtil.rectFromArray(cbox))) {
				mbox.setEmpty()
			}
		}
		return mbox
	}

	val rotate: Int get() = getInheritedAttribute(_page, "Rotate").intVal(0)

	/**
	 * A rotation of 90 or 270 swaps the sides, so width reports the crop box height.
	 */
	val width:Float get() = if( rotate % 180 == 0 ) cropBox.width() else cropBox.height()
	val height:Float get() = if( rotate % 180 == 0 ) cropBox.height() else cropBox.width()

	/** 標準の変換行列 */
	val paperMatrix: Matrix get() {
		var m = MatrixUtil.scale(1f, -1f)
		m = m.rotate(rotate * PI.toFloat() / 180f)
		// Translating by the transformed bounds puts the flipped, rotated crop box at the origin
		// for any rotation.
		val rct = m.transformBounds(cropBox)
		return m.translate(-rct.left, -rct.top)
	}

	@Throws(PDFException::class)
	fun openContents(): PDFInputStream {
		return ContentStream(_page.get("Contents"))
	}

	/** リソースの取得 */
	val resources: PDFObj get() = getInheritedAttribute(_page, "Resources")

	val renderCorrectionMatrix: Matrix get() {
		// On API 26 and later the identity matrix is returned; below that, paperMatrix is combined
		// with a vertical flip offset by the page height.
		return if( Build.VERSION.SDK_INT >= 26 ) {
			Matrix()
		} else {
			val f = MatrixUtil.matrix(listOf(1f,0f,0f,-1f,0f,height))
			paperMatrix * f
		}
	}

	val annotationCount get() = _page.get("Annots").count
	fun getAnnotationObj(index:Int):PDFObj = _page.get("Annots").get(index)
	fun getAnnotation(index:Int) = PDFAnnotation(_doc, getAnnotationObj(index))

	fun getAnnotations(): Sequence<PDFAnnotation> = sequence {
		for( i in 0 until annotationCount ) {
			yield(getAnnotation(i))
		}
	}
}
