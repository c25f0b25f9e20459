/*
 * Tracks the on/off state of optional content groups and decides whether content tagged with a
 * group or a membership dictionary is visible. getDefault builds an instance from the catalog's
 * OCProperties: init registers each listed group as on, then setConfig applies the default
 * configuration. Groups that are not registered count as on, so a document without OCProperties
 * shows everything.
 */
package com.zenvitec.pdf.content

import com.zenvitec.pdf.PDFDocument
import com.zenvitec.pdf.core.PDFObj

class OCGs
{

    private val _ocgs = mutableMapOf<PDFObj, Boolean>()

    fun init(ocgs: PDFObj) {
        for (ocg in ocgs) {
            _ocgs[ocg] = true
        }
    }

    // [in] ocg 参照の値
    fun isValid(ocg: PDFObj): Boolean {
        return _ocgs.containsKey(ocg)
    }

    fun setConfig(config: PDFObj) {
        // BaseState defaults to ON, and any value other than OFF turns all groups on. The OFF list
        // is applied after the ON list, so a group listed in both ends up off. Unregistered groups
        // in either list are ignored.
        val onoff = (config.get("BaseState").name("ON") != "OFF")
        for (ocg in _ocgs.keys.toList())
            _ocgs[ocg] = onoff

        for (ocg in config.get("ON")) {
            if (_ocgs.containsKey(ocg)) _ocgs[ocg] = true
        }
        for (ocg in config.get("OFF")) {
            if (_ocgs.containsKey(ocg)) _ocgs[ocg] = false
        }
    }

    // [in] ocg 参照の値
    fun isOn(ocg: PDFObj): Boolean {
        return _ocgs[ocg] ?: true
    }

    // [in] ocg 参照の値
    fun setOn(ocg: PDFObj) {
        if (_ocgs.containsKey(ocg)) _ocgs[ocg] = true
    }

    // [in] ocg 参照の値
    fun toggle(ocg: PDFObj) {
        val flg = _ocgs[ocg] ?: return
        _ocgs[ocg] = !flg
    }

    // [in] oc 参照の値
    fun isVisible(oc: PDFObj): Boolean {
        val type = oc.get("Type").name("")
        if (type == "OCG") {
            val flg = _ocgs[oc]
            if (flg != null && !flg) return false
        } else if (type == "OCMD") {
          // VE takes precedence over OCGs and P. A VE that is not an array leaves the content
          // visible.
          if (oc.contains("VE")) { // 優先順位が高い
            val ve = oc.get("VE")
            if (ve.type == PDFObj.Type.ARRAY) {
              return eval(ve)
            }
          } else {
            val ocgs = oc.get("OCGs")
            val flgs = mutableListOf<Boolean>()
            if (ocgs.type == PDFObj.Type.DICTIONARY) {
              val flg = _ocgs[ocgs]
              if (flg != null) flgs.add(flg)
            } else {
              for (item in ocgs) {
                val flg = _ocgs[item]
                if (flg != null) flgs.add(flg)
              }
            }

            // Only registered groups vote. With none of them, or with an unrecognised P, the
            // content is visible. For states on and off, AllOn gives false and AnyOff gives true.
            if (flgs.isNotEmpty()) {
              when (oc.get("P").name("AnyOn")) {
                "AllOn" -> return flgs.all { it }
                "AnyOn" -> return flgs.any { it }
                "AllOff" -> return flgs.none { it }
                "AnyOff" -> return flgs.any { !it }
              }
            }
          }
        }
        return true
    }

    // Not negates its single operand, And and Or combine the remaining elements, and a group
    // dictionary gives its on state. Strings and unknown operators count as true.
    private fun eval(ve: PDFObj): Boolean {
        when (ve.type) {
            PDFObj.Type.ARRAY ->
            {
                when (ve[0].name()) {
                  "Not" -> if (eval(ve[1])) return false
                  "And" -> return ve.drop(1).all { eval(it) }
                  "Or" -> return ve.drop(1).any { eval(it) }
                }
            }

            PDFObj.Type.DICTIONARY -> return isOn(ve)

            // ignore string
            else -> {}
        }
        return true
    }

    companion object {
        fun getDefault(doc: PDFDocument) : OCGs {
            val gs = OCGs()
            val ocprops = doc.getCatalog().get("OCProperties")
            if (!ocprops.isNull()) {
                gs.init(ocprops.get("OCGs"))
                gs.setConfig(ocprops.get("D"))
            }
            return gs
        }
    }
}
