package com.zenvitec.nt.pdfsave

import android.graphics.Matrix
import com.zenvitec.cm.CmLog
import com.zenvitec.pdf.PDFAnnotation
import com.zenvitec.pdf.PDFDocument
import com.zenvitec.pdf.PDFPage
import com.zenvitec.pdf.content.ContentParser
import com.zenvitec.pdf.content.Instruction
import com.zenvitec.pdf.content.OCGs
import com.zenvitec.pdf.core.MatrixUtil
import com.zenvitec.pdf.core.PDFArray
import com.zenvitec.pdf.core.PDFDictionary
import com.zenvitec.pdf.core.PDFObj
import com.zenvitec.pdf.core.PDFRef
import com.zenvitec.pdf.core.transformBounds
import com.zenvitec.pdf.core.translate
import com.zenvitec.pdf.core.values
import java.io.OutputStream

@Suppress("NAME_SHADOWING")
class PdfPdfCopy constructor(
    private val _doc: PDFDocument,
    private val _xref: PdfXref,
    stream: OutputStream,
    encrypt: PdfEncrypt?
) {
    companion object {
        private val F3 = getFormat("0.###")
        private val F5 = getFormat("0.#####")
        private val F8 = getFormat("0.########")
        private val EXCLUDE_FOR_RESOURCES = setOf("ProcSet", "XObject")
        private val EXCLUDE_LENGTH = setOf("Length")
        private val F_PATTERN = Regex("Fm(\\d+)")

        private fun COORD(v: Float): String {
            return F5.format(v)
        }
        private fun MATRIX(v: Float): String {
            return F8.format(v)
        }
        private fun COLORCOMP(c: PDFObj): String {
            return F3.format(c.doubleVal())
        }
    }

    private var _formId = 0
    private val _objmap = mutableMapOf<Pair<Int, Int>, Int>()
    private var _hold: MutableList<Pair<Int, Int>> = mutableListOf()
    private val _writer: PdfObjWriter
    private val _hiddenXObj: MutableSet<String> = mutableSetOf<String>()
    private val _xobject = mutableMapOf<String, PDFObj>()
    private val _addx = mutableMapOf<String, Int>()
    private val _ocgs: OCGs

    init {
        _writer = PdfObjWriter(stream, encrypt, this)

        _ocgs = OCGs.getDefault(_doc)
    }

    fun savePage(objid: Int, pageIndex: Int, parent: Int = 0, bank: PdfPdf? = null) {
        _hiddenXObj.clear()
        val page = _doc.getPage(pageIndex)
        val bbox = page.cropBox
        val (resids, xobjid) = saveResources(page)
        initFormId(page)

        _writer.beginObject(objid)
        _writer.beginDictionary()
        var contentId = 0
        val bboxStr: String
        if (parent == 0) {
            _writer.write("/Subtype/Form")
            writeRotation(page)
            _writer.writeStreamProps(true)
            bboxStr = "BBox"
        } else {
            _writer.write("/Type/Page")
            _writer.write("/Parent " + OBJREF(parent))
            contentId = _xref.addObject()
            _writer.write("/Contents " + OBJREF(contentId))
            if (page.rotate != 0) {
                _writer.write("/Rotate " + page.rotate)
            }
            bboxStr = "MediaBox"
        }
        _writer.write("/${bboxStr}[${COORD(bbox.left)} ${COORD(bbox.top)} ${COORD(bbox.right)} ${COORD(bbox.bottom)}]")
        _writer.write("/Resources " + OBJREF(resids))
        _writer.endDictionary()
        if (parent == 0) {
            saveContents(page)
        }
        _writer.endObject()

        if (parent != 0) {
            _writer.beginObject(contentId)
            _writer.beginDictionary()
            _writer.writeStreamProps(true)
            _writer.endDictionary()
            saveContents(page, bank)
            _writer.endObject()
        }

        saveXObject(xobjid)
        saveHolded()
    }

    private fun saveContents(page: PDFPage, bank: PdfPdf? = null) {
        _writer.beginStream().use { stream ->
            val writer = PdfObjWriter(stream, null, null)
            writer.write("q\n")
            val stack = copyContents(page, writer, bank)
            writer.write("\n")
            if (stack > 0) for (i in 1..stack) writer.write("Q\n")
            writer.write("Q\n")  // close to precaution unbalanced q Q

            // write annotations to a Form XObject
            for (annot in page.getAnnotations()) {
                if (annot.isHidden(_ocgs)) continue
                val stream = getAnnotationStream(annot)
                if (!stream.isNull()) {
                    val xid = newFormId()
                    _xobject[xid] = stream
                    val mat = annot.getAppearanceMatrix("N", false)
                    writer.write("q\n")
                    writer.transform(mat)
                    writer.write(NAME(xid) + " Do\n")
                    writer.write("Q\n")
                } else {
                    writeAnnotation(writer, annot)
                }
            }
        }
    }

    private fun writeRotation(page: PDFPage) {
        val mat = MatrixUtil.rotate(-page.rotate.toFloat() * Math.PI.toFloat() / 180f)
        val bounds = mat.transformBounds(page.cropBox)
        val mat2 = mat.translate(-bounds.left, -bounds.top)
        if (!mat2.isIdentity) {
            val vals = mat2.values()
            _writer.write("/Matrix[${vals[0]} ${vals[3]} ${vals[1]} ${vals[4]} ${COORD(vals[2])} ${COORD(vals[5])}]")
        }
    }

    private fun saveResources(page: PDFPage): Pair<Int, Int> {
        val writer = _writer
        val xid = _xref.addObject()
        val objid = writer.beginObject()
        writer.beginDictionary()
        val resources = page.obj.get("Resources")
        if (resources.type === PDFObj.Type.DICTIONARY) {
            writer.writeDictionaryInner(resources, EXCLUDE_FOR_RESOURCES)
        }
        writer.write("/XObject " + OBJREF(xid))
        writer.endDictionary()
        writer.endObject()

        return objid to xid
    }

    private fun saveXObject(objid: Int) {
        val writer = _writer
        writer.beginObject(objid)
        writer.beginDictionary()
        writer.writeDictionaryInner(PDFDictionary(_xobject))
        for ((name, objid) in _addx) {
            writer.write("${NAME(name)} ${OBJREF(objid)}")
        }
        writer.endDictionary()
        writer.endObject()
    }

    private fun initFormId(page: PDFPage) {
        val xobj = page.obj.get("Resources").get("XObject")
        _xobject.clear()
        _formId = 0
        if (!xobj.isNull()) {
            for ((name, obj) in xobj.dic) {
                val stream = obj.resolve()
                if (!(stream.contains("OC") && !_ocgs.isVisible(stream.get("OC")))) {
                    _xobject[name] = obj
                } else {
                    _hiddenXObj.add(name)
                }
            }

            _formId = _xobject.keys.map {
                val match = F_PATTERN.matchEntire(it)
                if (match != null) match.groupValues[1] else "0"
            }.map { it.toInt() }.maxOrNull() ?: 0
            if (_formId >= 1000) {
                _formId = 0
            }
        }
    }

    private fun newFormId(objid: Int = 0): String {
        var cand: String
        do {
            ++_formId
            cand = "Fm${_formId}"
        } while (_xobject.containsKey(cand))
        if (objid != 0) {
            _addx[cand] = objid
        }
        return cand
    }

    private fun getAnnotationStream(annot: PDFAnnotation): PDFObj {
        if (annot.isHidden(_ocgs)) return PDFObj.Null

        val obj = annot.obj
        val ap = obj.get("AP").get("N")
        if (ap.isNull()) return PDFObj.Null
        when (ap.type) {
            PDFObj.Type.STREAM -> {  // /AP << /N 123 0 R >>
                return obj.get("AP").dic.getOrElse("N", { PDFObj.Null })
            }
            PDFObj.Type.DICTIONARY -> {  // /AP << /N << /A 123 0 R /B 456 0 R >> >>
                val state = obj.get("AS").name()
                return ap.dic.getOrElse(state, { PDFObj.Null })
            }
            else -> return PDFObj.Null  // illegal
        }
    }

    private fun writeAnnotation(writer: PdfObjWriter, annot: PDFAnnotation) {
        if (annot.obj.get("Subtype").name() == "Link") {
            writeLinkAnnotation(writer, annot)
        }
    }

    private fun writeLinkAnnotation(writer: PdfObjWriter, annot: PDFAnnotation) {
        val color = annot.obj.get("C")
        if (color.count == 0) return

        var width = 0f
        var dash = PDFObj.Null
        var underline = false
        val bs = annot.obj.get("BS")  // border style
        if (!bs.isNull()) {
            width = bs.get("W").floatVal(1f)
            if (width == 0f) return
            when (bs.get("S").name()) {
                "U" -> underline = true
                "D" -> dash = bs.get("D")
            }
        } else {
            val border = annot.obj.get("Border")  // [0,0,width]
            width = border.get(2).floatVal(1f)
            if (width == 0f) return
            dash = border.get(3)
        }
        if (width < 2f) width = 0f

        val rect = annot.rect
        rect.inset(-width / 2f, -width / 2f)
        writer.write("q\n")

        when (color.count) {
            1 -> writer.write(COLORCOMP(color.get(0)) + " G\n")
            3 -> writer.write(COLORCOMP(color.get(0)) + " " + COLORCOMP(color.get(1)) + " " + COLORCOMP(color.get(2)) + " RG\n")
            4 -> writer.write(COLORCOMP(color.get(0)) + " " + COLORCOMP(color.get(1)) + " " + COLORCOMP(color.get(2)) + " " + COLORCOMP(color.get(3)) + " K\n")
            else -> {
                // ignore
            }
        }
        writer.write(F5.format(width) + " w\n")
        if (!dash.isNull()) {
            writer.writeObj(dash)
            writer.write(" 0 d\n")
        }
        if (underline) {
            writer.write(COORD(rect.left) + " " + COORD(rect.top) + " m\n")
            writer.write(COORD(rect.right) + " " + COORD(rect.top) + " l\n")
        } else {
            writer.write(COORD(rect.left) + " " + COORD(rect.top) + " " + COORD(rect.width()) + " " + COORD(rect.height()) + " re\n")
        }
        writer.write("S\n")
        writer.write("Q\n")
    }

    private fun addReference(refobj: PDFRef): Int {
        val key = refobj.id to refobj.gen
        val objid = _objmap[key]
        if (objid != null) return objid

        val objid2 = _xref.addObject()
        _objmap[key] = objid2
        _hold.add(key)
        return objid2
    }

    private fun saveHolded() {
        while (_hold.isNotEmpty()) {
            val hold = _hold
            _hold = mutableListOf()

            for (key in hold) {
                val objid = _objmap[key]!!
                val obj = _doc.getObject(key.first, key.second)
                saveObj(objid, obj)
            }
        }
    }

    private fun saveObj(objid: Int, obj: PDFObj) {
        val writer = _writer
        if (obj.type === PDFObj.Type.STREAM) {
            writer.beginObject(objid)
            writer.beginDictionary()
            writer.writeDictionaryInner(obj, EXCLUDE_LENGTH)
            writer.writeStreamProps(false)
            writer.endDictionary()
            writer.beginStream().use { stream ->
                obj.openStream(-2).use { pdfstm ->
                    pdfstm.copyTo(stream)
                }
            }
            writer.endObject()
        } else {
            writer.beginObject(objid)
            writer.writeObj(obj)
            writer.write("\n")
            writer.endObject()
        }
    }

    data class MarkedInfo(
        val hidden: Boolean
    )

    private fun copyContents(page: PDFPage, writer: PdfObjWriter, bank: PdfPdf?): Int {
        var stack = 0
        try {
            page.openContents().use { stream ->
                var hiding = false
                val props = page.obj.get("Resources").get("Properties")
                val marked = mutableListOf<MarkedInfo>()
                val parser = ContentParser(stream, _doc)
                var skipping = false
                for (inst in parser.getIterator()) {
                    if (inst.flags.contains(Instruction.Flag.STACK)) {
                        if (inst.op == "q") ++stack
                        else if (stack == 0) {
                            skipping = false
                            continue
                        } else {
                            --stack
                            skipping = false
                        }
                    }
                    if (skipping) continue
                    if (inst.flags.contains(Instruction.Flag.MARK)) {
                        hiding = handleMarkedContent(inst, marked, props, hiding)
                    }

                    if (inst.op == "Do" && _hiddenXObj.contains(inst.args[0].name())) {
                        // skip hidden Form XObject.
                        continue
                    } else if (bank != null && inst.op == "cm" && inst.args[0].floatVal() == 10f && inst.args[1].floatVal() == 1f && inst.args[2].floatVal() == 3f && inst.args[3].floatVal() == 4f) {
                        val type = inst.args[4].intVal()
                        val tag = inst.args[5].intVal()
                        if (handleMarker(writer, type, tag, bank)) {
                            skipping = true
                            continue
                        }
                    }

                    if (!hiding || !inst.flags.contains(Instruction.Flag.DRAW)) {
                        writer.writeInst(inst)
                    } else if (inst.flags.contains(Instruction.Flag.ENDPATH)) {
                        writer.write("n\n")  // end path
                    }
                }
            }
        } catch (e: Exception) {
            CmLog.error(e, "parsing PDF failed")
        }
        return stack
    }

    private fun handleMarker(writer: PdfObjWriter, type: Int, tag: Int, bank: PdfPdf): Boolean {
        if (type == 1) {
            val (objid, cxform) = bank.register(tag)
            val xid = newFormId(objid)
            writer.transform(cxform)
            writer.write(NAME(xid) + " Do\n")
            return true
        }
        return false
    }

    private fun handleMarkedContent(inst: Instruction, marked: MutableList<MarkedInfo>, props: PDFObj, hiding: Boolean): Boolean {
        var hiding = hiding
        when (inst.op) {
            "BDC" -> {
                marked.add(MarkedInfo(hiding))  // might nest?
                if (inst.args[0].name() == "OC") {
                    val name: String = inst.args[1].name()
                    val ocg = props.get(name)
                    if (!_ocgs.isVisible(ocg)) {
                        hiding = true
                    }
                }
            }
            "BMC" -> {
                marked.add(MarkedInfo(hiding))  // might nest?
            }
            "EMC" -> {
                val info = marked.last()
                marked.removeAt(marked.size - 1)
                hiding = info.hidden
            }
        }
        return hiding
    }

    /**
     * PDF document object writer.
     */
    private class PdfObjWriter(
        stream: OutputStream,
        encrypt: PdfEncrypt?,
        private val _copy: PdfPdfCopy?
    ) : PdfWriter(stream, _copy?._xref, encrypt) {
        companion object {
            val NUMBER_FORMAT = getFormat("0.##########")
        }

        fun writeObj(obj: PDFObj) {
            when (obj.type) {
                PDFObj.Type.NULL -> write("null")
                PDFObj.Type.BOOL -> write(if (obj.boolVal()) "true" else "false")
                PDFObj.Type.INT -> write(obj.intVal().toString())
                PDFObj.Type.DOUBLE -> write(NUMBER_FORMAT.format(obj.doubleVal()))
                PDFObj.Type.STRING -> write(BINARY(obj.stringVal(), key))
                PDFObj.Type.NAME -> write(NAME(obj.name()))
                PDFObj.Type.ARRAY -> writeArray(obj as PDFArray)
                PDFObj.Type.DICTIONARY, PDFObj.Type.STREAM -> writeDictionary(obj)
                PDFObj.Type.REFERENCE -> {
                    if (_copy == null) write("null")
                    else write(OBJREF(_copy.addReference(obj as PDFRef)))
                }
                else -> {
                }
            }
        }

        private fun writeArray(arr: PDFArray) {
            write("[")
            val count = arr.count
            if (count > 0) {
                var i = 0
                while (true) {
                    if (i == 0) {
                    } else {
                        write(" ")
                    }
                    writeObj(arr.getUnresolved(i))
                    ++i
                    if (!(i < count)) break
                }
            }
            write("]")
        }

        fun writeDictionary(dic: PDFObj, exclude: Set<String>? = null) {
            beginDictionary()
            writeDictionaryInner(dic, exclude)
            endDictionary()
        }

        fun writeDictionaryInner(dic: PDFObj, exclude: Set<String>? = null) {
            for ((key, obj) in dic.dic) {
                if (obj.isNull()) continue
                if (exclude != null && exclude.contains(key)) continue
                write(NAME(key))
                // values without their own delimiter need a space after the key
                when (obj.type) {
                    PDFObj.Type.NULL, PDFObj.Type.BOOL, PDFObj.Type.INT, PDFObj.Type.DOUBLE, PDFObj.Type.REFERENCE -> write(" ")
                    else -> {
                    }
                }
                writeObj(obj)
            }
        }

        fun writeInst(inst: Instruction) {
            if (inst.op == "BI") {
                val img = inst.args[0] as PDFObj
                write("BI\n")
                writeDictionaryInner(img)
                write("\nID\n")
                val pdfstm = img.openStream(-2)
                pdfstm.use { it ->
                    it.copyTo(_stream)
                }
                write("\nEI\n")
            } else {
                for (arg in inst.args) {
                    writeObj(arg)
                    /* space for separator */
                    write(" ")
                }
                write(inst.op)
                write("\n")
            }
        }

        fun transform(m: Matrix) {
            val vals = m.values()
            write("${MATRIX(vals[0])} ${MATRIX(vals[3])} ${MATRIX(vals[1])} ${MATRIX(vals[4])} ${MATRIX(vals[2])} ${MATRIX(vals[5])} cm\n")
        }
    }

}
