/*
 * Parses a content stream into instructions and records, for each text instruction, the font that
 * is in effect when it runs. The font is tracked by walking the instructions in order: q pushes
 * it, Q pops it, and Tf or a gs whose graphics state has a Font entry replaces it. The getters
 * look up names in the XObject, ExtGState and Properties resource dictionaries. getForm builds a
 * nested ResourceCache for a form XObject and shares one map among all nested caches, so each form
 * object is parsed at most once.
 */
package com.zenvitec.pdf.content

import com.zenvitec.pdf.core.IPDFDocument
import com.zenvitec.pdf.core.PDFInputStream
import com.zenvitec.pdf.core.PDFObj
import kotlin.io.use

/**
 * _cache is passed down to every nested cache, so all forms reachable from one page share a single
 * map keyed by the XObject.
 */
class ResourceCache(private val _doc: IPDFDocument, private val _contents: PDFObj, resources: PDFObj, private val _cache: MutableMap<PDFObj, ResourceCache> = mutableMapOf()) {
	private lateinit var _instructions: List<Instruction>
	private val _xobj: PDFObj = resources.get("XObject")
	private val _xgs: PDFObj = resources.get("ExtGState")
	private val _font: PDFObj = resources.get("Font")
	private val _properties: PDFObj = resources.get("Properties")

	val instructions: List<Instruction>
		get() = _instructions

	/**
	 * Property initializers and init blocks run in declaration order, so this block must stay
	 * below _xgs and _font, which fillFontInfo reads.
	 */
	init {
		loadContents()
	}

	private fun loadContents() {
		ContentStream(_contents).use { stream ->
			_instructions = ContentParser(stream, _doc).load()
		}
		fillFontInfo()
	}

	private fun fillFontInfo() {
		var current: PDFObj? = null
		// Mirrors q/Q nesting and may hold null entries when no font was set at the time of q.
		val saved = mutableListOf<PDFObj?>()

		for (inst in _instructions) {
			val flags: Set<Instruction.Flag> = inst.flags
			if (Instruction.Flag.FONT !in flags) {
				if (Instruction.Flag.TEXT in flags) {
					inst.font = current
				}
				continue
			}

			when (inst.op) {
				"q" -> {
					saved.add(current)
				}

				"Q" -> {
					// An unmatched Q leaves the current font as it is instead of failing.
					if (saved.isNotEmpty()) {
						current = saved.removeAt(saved.size - 1)
					} else {
						// Unmatched Q — keep current
					}
				}

				"Tf" -> {
					// A non-PDFObj first operand makes this cast throw ClassCastException.
					val name = (inst.args[0] as PDFObj).name()
					current = _font.get(name)
					if (current.isNull()) {
						// An unknown font leaves the following text without font
						current = null
					}
				}

				"gs" -> {
					val name = (inst.args[0] as PDFObj).name()
					val gstate = _xgs.get(name)

					// In an ExtGState the Font entry is an array of font and size, so element 0 is
					// the font.
					if (gstate.contains("Font")) {
						val font = gstate.get("Font")
						current = font.get(0)
						if (current.isNull()) {
							// An unknown font leaves the following text without font
							current = null
						}
					}
				}
			}
		}
	}

	fun getGState(name: String): PDFObj = _xgs.get(name)

	fun getXObj(name: String): PDFObj = _xobj.get(name)

	fun getProperty(name: String): PDFObj = _properties.get(name)

	/**
	 * Returns null when there is no XObject dictionary or the name is not in it; otherwise it
	 * returns the cached instance, so two Do operators naming the same form get one object.
	 */
	fun getForm(name: String): ResourceCache? {
		if (_xobj.isNull()) return null
		val obj = _xobj.get(name)
		if (obj.isNull()) return null

		if (!_cache.containsKey(obj)) {
			_cache[obj] = ResourceCache(_doc, obj, obj.get("Resources"), _cache)
		}
		return _cache[obj]
	}
}
