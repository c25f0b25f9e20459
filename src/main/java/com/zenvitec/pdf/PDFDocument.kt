/*
 * Opens a PDF through an IPDFFile, finds the cross-reference offset by scanning lines backward
 * from the end of the file, and then answers object, page, metadata and name lookups through
 * PDFXRef and the trailer. load must run before the other calls, because it sets the version and
 * the trailer, and through unlock it sets the authentication state. A successful password check
 * stores the document key and the string and stream filter names. getCryptoKey, decrypt and
 * openStream then use these to turn each object's key into RC4 or AES decryption.
 */
package com.zenvitec.pdf

import com.zenvitec.pdf.core.AES
import com.zenvitec.pdf.core.IPDFDocument
import com.zenvitec.pdf.core.MD5
import com.zenvitec.pdf.core.PDFException
import com.zenvitec.pdf.core.PDFInputStream
import com.zenvitec.pdf.core.PDFObj
import com.zenvitec.pdf.core.PDFXRef
import com.zenvitec.pdf.core.RC4
import com.zenvitec.pdf.core.byteArrayToString
import com.zenvitec.pdf.core.checkBytes
import com.zenvitec.pdf.core.EMPTY_BYTES

import java.io.ByteArrayOutputStream
import java.io.Closeable

/**
 * A PDF document.
 *
 * @param _file The PDF file.
 */
class PDFDocument(private val _file: IPDFFile) : Closeable, IPDFDocument {

    companion object {
        /**
         * Fixed 32-byte table used to pad passwords and as the plaintext compared against the U
         * entry.
         */
        private val DEFAULT_KEY = intArrayOf(
            0x28, 0xbf, 0x4e, 0x5e, 0x4e, 0x75, 0x8a, 0x41,
            0x64, 0x00, 0x4e, 0x56, 0xff, 0xfa, 0x01, 0x08,
            0x2e, 0x2e, 0x00, 0xb6, 0xd0, 0x68, 0x3e, 0x80,
            0x2f, 0x0c, 0xa9, 0xfe, 0x64, 0x53, 0x69, 0x7a,
        ).map { it.toByte() }.toByteArray()
        /**
         * Appended to the per-object key material only when the active filter is AESV2.
         */
        private val SALT = "sAlT".toByteArray()

        /**
         * Sums the pages that come before this page under each ancestor, climbing Parent links
         * until a node has none.
         */
        fun indexOfPage(page: PDFObj): Int {
            val parent = page["Parent"]
            // A node without a Parent is the root, so it adds nothing to the index.
            if (parent.isNull()) return 0

            var pageIndex = 0
            // Only siblings before the page are counted. Example: Kids [Page, Pages(Count 3), this
            // page] gives 4 at this level.
            for (ref in parent["Kids"]) {
                if (ref == page)
                    break
                when (ref["Type"].name()) {
                    "Page" -> ++pageIndex
                    "Pages" -> pageIndex += ref["Count"].intVal()
                }
            }
            // The parent's own offset within its ancestors is added through recursion.
            return pageIndex + indexOfPage(parent)
        }

        /**
         * A null password yields the shared table itself; otherwise a new 32-byte array is
         * returned.
         */
        fun defaultKey(password: ByteArray?): ByteArray {
            if (password == null) {
                return DEFAULT_KEY
            }

            // Example: a 5-byte password fills bytes 0-4, and table bytes 0-26 fill bytes 5-31.
            // Passwords longer than 32 bytes are cut to 32.
            val key = ByteArray(32)
            val i = key.size.coerceAtMost(password.size)
            password.copyInto(key, 0, 0, i)
            DEFAULT_KEY.copyInto(key, i, 0, key.size - i)
            return key
        }
    }

    /**
     * Mutable counter shared by all recursive getPage calls, so each subtree can consume part of
     * the index.
     */
    private data class RefPageIndex(var value: Int)

    private var _ver = 0
    private val _xref = PDFXRef(this)
    private var _trailer = PDFObj.Null
    /**
     * Holds NONE until load runs; unlock returns early for OWNER, NONE and UNSUPPORTED.
     */
    private var _auth = AuthState.NONE
    private var _cryptoKey: ByteArray? = null
    /**
     * Filter names are "Identity", "V2" or "AESV2"; a successful user-password check sets them.
     */
    private var _strF: String = "Identity"
    private var _stmF: String = "Identity"

    override fun close() {
        _file.close()
    }

    /** Loads the PDF file. */
    fun load() {
        // The file must start with "%PDF-1."; up to four digits after it become the minor version
        // in _ver, so "%PDF-1.7" gives 7.
        _file.seek(0)
        val header = ByteArray(7)
        if (_file.read(header, 0, header.size) < header.size) {
            throw PDFException("not a pdf file")
        }
        if (!checkBytes(header, "%PDF-1.")) {
            throw PDFException("not a pdf file")
        }

        _ver = 0
        val version = ByteArray(4)
        val read = _file.read(version, 0, version.size)
        var h = 0
        while (h < read && version[h] in '0'.code.toByte()..'9'.code.toByte()) {
            _ver = _ver * 10 + (version[h++] - '0'.code.toByte())
        }

        var offset = -1L
        var tail = EMPTY_BYTES
        var eof = false
        // Lines are read from the end. The first "%%EOF" arms the search, and the line read just
        // before "startxref" holds the offset. Example: lines "%%EOF", "1234", "startxref" give
        // offset 1234.
        val reader = BackwardReader(_file)
        while (true) {
            val (pos, size) = reader.backLine()
            // A negative position ends the scan, which then fails unless an offset was found.
            if (pos < 0) {
                break
            }

            _file.seek(pos)
            // Only the first 32 bytes of a line are examined, so a longer offset line would be
            // cut.
            val buffer = ByteArray(size.coerceAtMost(32))
            _file.read(buffer, 0, buffer.size)
            if (!eof) {
                if (checkBytes(buffer, "%%EOF")) {
                    eof = true
                }
            } else if (checkBytes(buffer, "startxref")) {
                offset = byteArrayToString(tail).toLong()
                break
            }
            tail = buffer
        }
        if (offset < 0L) {
            throw PDFException("cannot find xref")
        }

        // If reading at the offset throws a PDFException, the whole file is scanned sequentially
        // instead.
        _trailer = try {
            _xref.read(_file, offset)
        } catch (ex: PDFException) {
            _xref.readSequential(_file)
        }
        // UNCHECKED lets unlock run, and a null password tries the padded empty password.
        _auth = AuthState.UNCHECKED
        unlock(null)
    }

    override fun getObject(id: Int, gen: Int): PDFObj {
        return _xref.getObj(_file, id, gen)
    }

    /**
     * Gets the version.
     *
     * @return Returns the version.
     */
    fun getVersion(): Int {
        return _ver
    }

    /**
     * Gets the trailer.
     *
     * @return Returns the trailer.
     */
    fun getTrailer(): PDFObj {
        return _trailer
    }

    /**
     * Gets the catalog.
     *
     * @return Returns the catalog.
     */
    fun getCatalog(): PDFObj {
        return _trailer["Root"]
    }

    /**
     * Gets the information about the document.
     *
     * @return Returns the information about the document.
     */
    fun getInfo(): PDFObj {
        return _trailer["Info"]
    }

    /**
     * Gets the number of pages in the document.
     *
     * @return Returns the number of pages in the document.
     */
    fun getPageCount(): Int {
        return getCatalog()["Pages"]["Count"].intVal()
    }

    /**
     * Gets the page specified by the index.
     *
     * @param index A 0-indexed page index.
     * @return Returns the page object.
     */
    fun getPage(index: Int): PDFPage {
        return PDFPage(this, index)
    }

    /**
     * Throws when the index is negative or not below the total Count of the tree.
     */
    fun getPageObj(index: Int): PDFObj {
        val page = getPage(getCatalog()["Pages"], RefPageIndex(index))
        if (page != null) {
            return page
        }
        throw PDFException("page index is out of range")
    }

    /**
     * Example: index 4 with Kids [Pages(Count 3), Page, Page]: the subtree is skipped (4→1), the
     * first Page decrements to 0, and the second Page is returned.
     */
    private fun getPage(node: PDFObj, index: RefPageIndex): PDFObj? {
        var i = index
        when (node["Type"].name()) {
            "Page" -> {
                if (i.value == 0) {
                    return node
                }
                --i.value
            }

            "Pages" -> {
                val count = node["Count"].intVal()
                // A whole subtree is skipped by its Count without visiting its kids.
                if (i.value >= count) {
                    i.value -= count
                } else {
                    for (ref in node["Kids"]) {
                        val page = getPage(ref, i)
                        if (page != null) {
                            return page
                        }
                    }
                }
            }

            else -> throw PDFException("unknown page tree type")
        }
        return null
    }

    /**
     * Gets the title of the document.
     *
     * @return Returns the title of the document.
     */
    fun getTitle(): String {
        return PDFUtil.getDisplayString(
            getInfo()["Title"]
                .stringVal(EmptyString)
        )
    }

    /**
     * Gets the author of the document.
     *
     * @return Returns the author of the document.
     */
    fun getAuthor(): String {
        return PDFUtil.getDisplayString(
            getInfo()["Author"]
                .stringVal(EmptyString)
        )
    }

    /**
     * Gets a value indicating if the PDF document is encrypted.
     *
     * @return Returns true if the document is encrypted; otherwise returns false.
     */
    fun isEncrypted(): Boolean {
        return _auth != AuthState.NONE
    }

    /**
     * Gets a value indicating if the document is locked.
     *
     * @return Returns true if the document is locked; otherwise returns false.
     */
    fun isLocked(): Boolean {
        // True for every state other than NONE, USER and OWNER, including UNCHECKED, REJECT and
        // UNSUPPORTED.
        return _auth != AuthState.NONE &&
            _auth != AuthState.USER &&
            _auth != AuthState.OWNER
    }

    override fun openStream(
        offset: Long,
        length: Long,
        cryptoKey: ByteArray?
    ): PDFInputStream {
        // Without a key, raw bytes are returned. A key shorter than 5 bytes, such as the empty
        // array from getCryptoKey before unlocking, throws.
        var reader: PDFInputStream = RawReader(_file, offset, length)
        if (cryptoKey != null) {
            if (cryptoKey.size < 5) {
                throw PDFException("stream is encrypted")
            }
            reader = when (_stmF) {
                "Identity" -> reader
                "V2" -> reader.let { RC4.getReader(it, cryptoKey) }
                "AESV2" -> reader.let { AES.getReader(it, cryptoKey) }
                else -> throw PDFException("unsupported encryption")
            }
        }
        return reader
    }

    /**
     * Unlocks the document.
     *
     * @param password The password.
     * @return Returns the authentication state.
     */
    fun unlock(password: ByteArray?): AuthState {
        // Only states that still need a check continue; the state and filters are then reset
        // before checking again.
        when (_auth) {
            AuthState.OWNER,
            AuthState.NONE,
            AuthState.UNSUPPORTED -> return _auth
            else -> {}
        }

        _cryptoKey = null
        _auth = AuthState.NONE
        _strF = "Identity"
        _stmF = "Identity"

        // An owner match wins. When the owner check rejects, the same password is tried as the
        // user password. Any exception marks the document UNSUPPORTED and is rethrown.
        try {
            var auth = checkOwnerPassword(password)
            if (auth != AuthState.REJECT) {
                _auth = auth
            } else if (_auth != AuthState.USER) {
                auth = checkUserPassword(password)
                _auth = auth
            }
        } catch (ex: Exception) {
            _auth = AuthState.UNSUPPORTED
            throw ex
        }
        return _auth
    }

    /**
     * Derives an RC4 key from the padded owner password, decrypts O to recover a user password,
     * and validates that password with checkUserPassword.
     */
    private fun checkOwnerPassword(password: ByteArray?): AuthState {
        if (!_trailer.contains("Encrypt")) {
            return AuthState.NONE
        }

        val encrypt = _trailer["Encrypt"]
        if (encrypt["Filter"].name() != "Standard") {
            return AuthState.UNSUPPORTED
        }

        when (encrypt["V"].intVal(0)) {
            1, 2, 4 -> {}
            else -> return AuthState.UNSUPPORTED
        }

        var user = encrypt["O"].stringVal()
        val revision = encrypt["R"].intVal()
        // Length is in bits and defaults to 128 for revision 4, else 40, so keyByte is 16 or 5.
        val keyByte = encrypt["Length"].intVal(
            if (revision == 4) {
                128
            } else {
                40
            }
        ) / 8
        if (keyByte !in 1..16) {
            return AuthState.UNSUPPORTED
        }

        val md5 = MD5()
        md5.update(defaultKey(password))
        var hash = md5.finalize()
        // For revisions other than 2, the digest is rehashed 50 times and O is decrypted 20 times,
        // with the key bytes XORed by 19 down to 0.
        if (revision != 2) {
            for (i in 0 until 50) {
                md5.update(hash)
                hash = md5.finalize()
            }

            val key = ByteArray(keyByte)
            for (i in 19.downTo(0)) {
                for (j in 0 until keyByte) {
                    key[j] = (hash[j].toInt() xor i).toByte()
                }
                user = RC4.decrypt(user, key)
            }
        } else {
            user = RC4.decrypt(user, hash.copyOf(keyByte))
        }

        // A USER result here means the owner password was correct, so it is promoted to OWNER.
        val result = checkUserPassword(user)
        return if (result == AuthState.USER) {
            AuthState.OWNER
        } else {
            result
        }
    }

    /**
     * Builds the document key from the padded password, O, P, the first file ID and optionally
     * FF4, then checks it against U. On success it stores the key and filters.
     */
    private fun checkUserPassword(password: ByteArray?): AuthState {
        if (!_trailer.contains("Encrypt")) {
            return AuthState.NONE
        }

        val encrypt = _trailer["Encrypt"]
        if (encrypt["Filter"].name() != "Standard") {
            return AuthState.UNSUPPORTED
        }

        val algorithm = encrypt["V"].intVal(0)
        when (algorithm) {
            1, 2, 4 -> {}
            else -> return AuthState.UNSUPPORTED
        }

        val fileId = _trailer["ID"][0].stringVal()
        val owner = encrypt["O"].stringVal()
        val user = encrypt["U"].stringVal()
        val revision = encrypt["R"].intVal()
        var permission = encrypt["P"].intVal()
        // P is stored little-endian; for example, -4 becomes FC FF FF FF.
        val permBytes = ByteArray(4)
        for (i in permBytes.indices) {
            permBytes[i] = permission.toByte()
            permission = permission shr 8
        }

        val keyByte = encrypt["Length"].intVal(
            if (revision == 4) {
                128
            } else {
                40
            }
        ) / 8
        if (keyByte !in 1..16) {
            return AuthState.UNSUPPORTED
        }
        // U must be at least 32 bytes for revision 2 and at least 16 otherwise, so the comparisons
        // below stay in range.
        if (user.size < (if (revision == 2) 32 else 16)) {
            return AuthState.REJECT
        }

        val md5 = MD5()
        md5.update(defaultKey(password))
        md5.update(owner)
        md5.update(permBytes)
        md5.update(fileId)
        // FF4 is hashed only for revision 4 or later when EncryptMetadata is false.
        if ((revision >= 4) &&
            !encrypt["EncryptMetadata"].boolVal(true)
        ) {
            md5.update(FF4)
        }
        var hash = md5.finalize().copyOf(keyByte)
        // Revision 2 RC4-encrypts the table with the key and compares all 32 bytes with U.
        if (revision == 2) {
            val key = RC4.encrypt(DEFAULT_KEY, hash)
            for (i in 0 until 32) {
                if (key[i] != user[i]) {
                    return AuthState.REJECT
                }
            }
        } else {
            // Other revisions rehash the key 50 times, each round cut to keyByte. They then
            // encrypt MD5(table, file ID) 20 times with the key XORed by 0 to 19, and compare only
            // the first 16 bytes.
            for (i in 0 until 50) {
                md5.update(hash)
                hash = md5.finalize().copyOf(keyByte)
            }

            md5.update(DEFAULT_KEY)
            md5.update(fileId)

            var key = md5.finalize()
            val tmp = ByteArray(keyByte)
            for (i in 0..19) {
                for (j in tmp.indices) {
                    tmp[j] = (hash[j].toInt() xor i).toByte()
                }

                key = RC4.encrypt(key, tmp)
                if (i >= 19) {
                    for (j in 0 until 16) {
                        if (key[j] != user[j]) {
                            return AuthState.REJECT
                        }
                    }
                    break
                }
            }
        }

        // V below 4 always means RC4. V 4 reads the filters named by StrF and StmF.
        if (algorithm < 4) {
            _strF = "V2"
            _stmF = "V2"
        } else {
            _strF = encrypt.getCFM("StrF")
            _stmF = encrypt.getCFM("StmF")
        }
        _cryptoKey = hash
        return AuthState.USER
    }

    override fun decrypt(data: ByteArray, cryptoKey: ByteArray): ByteArray {
        var result = data
        // Any filter other than V2 or AESV2 returns the data unchanged.
        when (_strF) {
            "V2" -> result = RC4.decrypt(data, cryptoKey)
            "AESV2" -> result = AES.decrypt(data, cryptoKey)
        }
        return result
    }

    /**
     * Returns null for unencrypted documents, and an empty array when no key has been derived.
     */
    override fun getCryptoKey(id: Int, gen: Int, stream: Boolean): ByteArray? {
        if (!isEncrypted()) {
            return null
        }

        _cryptoKey?.let { doc ->
            val tmp = ByteArrayOutputStream()
            tmp.write(doc, 0, doc.size)
            // The low 3 bytes of id and the low 2 bytes of gen are appended little-endian.
            var lo = id
            for (i in 0..2) {
                tmp.write(lo and 0xff)
                lo = lo shr 8
            }
            var hi = gen
            for (i in 0..1) {
                tmp.write(hi and 0xff)
                hi = hi shr 8
            }
            val baseLen = tmp.size()
            if (if (stream) {
                    _stmF
                } else {
                    _strF
                } == "AESV2"
            ) {
                tmp.write(SALT, 0, SALT.size)
            }
            val md5 = MD5()
            val bytes = tmp.toByteArray()
            md5.update(bytes)
            var hash = md5.finalize()
            // The MD5 result is cut to the key length plus 5. Example: a 5-byte key gives 10
            // bytes, while a 16-byte key keeps all 16.
            if (hash.size > baseLen) {
                hash = hash.copyOf(baseLen)
            }
            return hash
        }

        return ByteArray(0)
    }

    /**
     * Resolves a filter name through the CF dictionary. Identity passes through, and any CFM other
     * than V2 or AESV2 throws.
     */
    private fun PDFObj.getCFM(name: String): String {
        val cf = this[name].name("Identity")
        return if (cf == "Identity") {
            cf
        } else {
            val cfm = this["CF"][cf]["CFM"].name()
            if (cfm != "V2" && cfm != "AESV2") {
                throw PDFException("unsupported cfm")
            }
            cfm
        }
    }

    /**
     * Gets an PDFObj value by a specified name.
     *
     * @param name An ASCII string.
     * @return Returns a PDFObj object.
     */
    fun getByName(name: ByteArray): PDFObj {
        // Searches the Dests name tree under Names; getByName(String) instead reads the catalog's
        // Dests dictionary directly.
        val dests = getCatalog()["Names"]["Dests"]
        if (dests.isNull()) {
            return PDFObj.Null
        }
        return searchInNameTree(dests, name)
    }

    /**
     * Gets an PDFObj value by a specified name.
     *
     * @param name A string.
     * @return Returns a PDFObj object.
     */
    fun getByName(name: String): PDFObj {
        return getCatalog()["Dests"][name]
    }

    /**
     * Intermediate nodes are chosen by their Limits range, and leaves hold alternating key/value
     * entries in Names.
     */
    private fun searchInNameTree(node: PDFObj, name: ByteArray): PDFObj {
        val names: PDFObj
        if (node.contains("Kids")) {
            for (kid in node["Kids"]) {
                val limits = kid["Limits"]
                // Kids whose upper limit sorts below the name are skipped.
                if (compareNames(name, limits[1].stringVal()) > 0) {
                    continue
                }
                if (compareNames(name, limits[0].stringVal()) >= 0) {
                    return searchInNameTree(kid, name)
                }
                // The name sorts before this kid's lower limit, so no later kid can hold it.
                return PDFObj.Null
            }
            return PDFObj.Null
        }

        names = node["Names"]
        var i = 0
        // Stepping by 2 moves across key/value pairs, and the last key needs a following value.
        while (i < names.count - 1) {
            val cmp = compareNames(name, names[i].stringVal())
            if (cmp == 0) {
                return names[i + 1]
            }
            // names are sorted, so no later entry can match
            if (cmp < 0) {
                break
            }
            i += 2
        }
        return PDFObj.Null
    }
}
