/*
 * Tracks each object's file offset by its 1-based number and writes the xref table, turning
 * entries that never got an offset into a linked free list.
 */
package com.zenvitec.nt.pdfsave

class PdfXref {
  private val _offsets = mutableListOf<Long>()
  var startxref = 0L
    private set

  fun addObject(): Int {
    _offsets += 0L
    return _offsets.size
  }

  fun setObjectOffset(objid: Int, offset: Long) {
    _offsets[objid - 1] = offset
  }

  fun getCount() =
    _offsets.size

  fun save(writer: PdfWriter) {
    startxref = writer.current

    writer.write("xref\n")
    writer.write("0 " + (getCount() + 1) + "\n")

    // link unused entries into the free list, each pointing to the previous free object
    var i = 0
    for (i_ in _offsets.indices) {
      if (_offsets[i_] > 0) continue
      // For offsets [100, 0, 250, 0], object 2 gets 0 and object 4 gets -2, and entry 0 then
      // points to 4.
      _offsets[i_] = -i.toLong()
      i = i_ + 1
    }

    writer.write(String.format("%010d 65535 f \n", i))

    for (off in _offsets) {
      if (off > 0)
        writer.write(String.format("%010d 00000 n \n", off))
      else
        writer.write(String.format("%010d 00000 f \n", -off))
    }
  }
}
