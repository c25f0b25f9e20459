/*
 * Turns raw PDF bytes into PDFObj values. getChar, eat and back read the input with a single byte
 * of pushback and count consumed bytes in _pos. getToken cuts the bytes into typed tokens, and
 * nextToken skips whitespace and comments after first draining _queue, which holds tokens pushed
 * back by lookahead. tokenToObject builds values from tokens, recursing for arrays and
 * dictionaries and reading strings, names and stream bodies straight from the bytes. Any code that
 * touches _input directly must clear or account for _unget, or positions drift by one byte.
 */
package com.zenvitec.pdf.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

internal interface ITokenVisitor {
    fun tokenSpace()

    fun token(token: ByteArray?, mayNumber: Boolean, isName: Boolean, ch: Int)

    fun literal(str: ByteArray?)
}

private const val TOKEN_END_STREAM: String = "endstream"

/**
 * Compares byte by byte against each char's code truncated to a byte; a length mismatch fails at
 * once, so "obj" does not match "objx".
 */
internal fun checkBytes(bin: ByteArray, str: String): Boolean {
    if (bin.size != str.length) return false
    for (i in 0 until str.length) {
        if (bin[i] != str[i].code.toByte()) return false
    }
    return true
}

/**
 * Returns Nothing, so the compiler treats code after a call as unreachable and the callers need no
 * explicit return.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun syntaxError(msg: String): Nothing = throw PDFException(msg)

@Suppress("NOTHING_TO_INLINE")
internal inline fun isWhiteSpace(ch: Int): Boolean = CharType.isSpace2(ch)

internal val EMPTY_BYTES: ByteArray = ByteArray(0)

internal fun byteArrayToString(token: ByteArray): String = String(token, StandardCharsets.US_ASCII)

/**
 * Yields null for text that is not an Int or is out of range, e.g. "3000000000"; tokenToObject
 * then falls back to a double.
 */
internal fun tryParseInt(token: ByteArray?): Int? = byteArrayToString(token!!).toIntOrNull()

internal fun parseDouble(token: ByteArray?): Double = byteArrayToString(token!!).toDouble()

/**
 * A null key means no decryption; only a present key shorter than 5 bytes counts as invalid, and
 * tokenToObject then returns PDFEncryptString instead of the bytes.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun isInvalidCryptoKey(cryptoKey: ByteArray?): Boolean = cryptoKey != null && cryptoKey.size < 5

open class PDFParser(
    protected val _input: PDFInputStream,
    protected val _doc: IPDFDocument
) {
    /**
     * Bytes consumed through this parser (getChar, read, skips); seekTo compares against it, so
     * every direct read of _input must update it.
     */
    protected var _pos: Long = 0
    /**
     * The one pushed-back byte, or -1 when empty; getChar returns it before reading the input.
     */
    protected var _unget: Int = -1
    /**
     * Tokens returned by lookahead in checkAfterInt and in the PostScript "def" check; nextToken
     * takes from the front before reading new bytes.
     */
    protected val _queue = mutableListOf<TokenInfo>()

    /**
     * Reads "num gen obj ... endobj" and returns (object, num, gen); meeting the keyword xref
     * instead yields (Null, -1, -1). The object number must be above 0 and the generation at least
     * 0.
     */
    fun readIndirectObject(): Triple<PDFObj, Int, Int> {
        val (tknInt, tokenInt) = nextToken()
        if (tknInt != TokenType.INT) {
            if (tknInt == TokenType.ID && checkBytes(tokenInt, "xref")) {
                return Triple(PDFObj.Null, -1, -1)
            }
            syntaxError("invalid char")
        }

        val objNum = tryParseInt(tokenInt) ?: -1
        if (objNum <= 0) {
            syntaxError("bad object number")
        }

        val (tknGen, tokenGen) = nextToken()
        if (tknGen != TokenType.INT) {
            syntaxError("invalid char")
        }

        val genNum = tryParseInt(tokenGen) ?: -1
        if (genNum < 0) {
            syntaxError("bad object generation")
        }

        val (tknObj, tokenObj) = nextToken()
        if (tknObj != TokenType.ID || !checkBytes(tokenObj, "obj")) {
            syntaxError("invalid char")
        }

        // The document supplies separate keys for strings (false) and for stream data (true) of
        // the same object.
        var obj = readObject(_doc.getCryptoKey(objNum, genNum, false))
        val (tknStm, tokenStm) = nextToken()

        var tkn = tknStm
        var tkn2 = tokenStm

        // Only a dictionary followed by the stream keyword becomes a stream; otherwise the token
        // already read must be endobj.
        if (obj.type == PDFObj.Type.DICTIONARY && checkBytes(tokenStm, "stream")) {
            obj = readStreamObject(obj, _doc.getCryptoKey(objNum, genNum, true))
            val next = nextToken()
            tkn = next.type
            tkn2 = next.token
        }

        if (tkn != TokenType.ID || !checkBytes(tkn2, "endobj")) {
            syntaxError("invalid char")
        }

        return Triple(obj, objNum, genNum)
    }

    /**
     * With EOF as the delimiter, null comes back only at end of input, which is reported as an
     * unexpected token.
     */
    fun readObject(cryptoKey: ByteArray?): PDFObj {
        return readObject(cryptoKey, TokenType.EOF) ?: throw PDFException("unexpected token")
    }

    /**
     * The delimiter lets array and dictionary loops stop on their closing token, e.g. "[1 2]"
     * yields 1, 2, then null at "]".
     */
    private fun readObject(cryptoKey: ByteArray?, delimiter: TokenType): PDFObj? {
        val (tkn, token) = nextToken()
        if (tkn == delimiter) return null
        return tokenToObject(tkn, token, cryptoKey)
    }

    fun readTrailer(): PDFObj {
        val (tknTrailer, tokenTrailer) = nextToken()
        if (tknTrailer != TokenType.ID || !checkBytes(tokenTrailer, "trailer")) {
            syntaxError("trailer doesn't exist")
        }
        // The trailer dictionary is read without a crypto key.
        val obj = readObject(null)
        if (obj.type != PDFObj.Type.DICTIONARY) {
            syntaxError("trailer is not a dictionary")
        }
        return obj
    }

    /**
     * Skips spaces, then requires LF, CR or CRLF; a lone CR pushes back the byte after it, and any
     * other byte is pushed back before the error.
     */
    fun eatEOL() {
        var b = getChar()
        while (CharType.isSpace(b)) {
            b = getChar()
        }
        if (b == '\n'.code) return
        if (b != '\r'.code) {
            back(b)
            syntaxError("invalid char")
        }

        b = getChar()
        if (b != '\n'.code) {
            back(b)
        }
    }

    /**
     * Uses getToken directly, so _queue is ignored. With inLine true an EOL ends the search and
     * yields -1, as does an ID token, e.g. "  12\n" gives 12 and "trailer" gives -1.
     */
    fun eatInt(inLine: Boolean = true): Int {
        var (tknInt, tokenInt) = getToken()

        while (tknInt == TokenType.SPACE || (!inLine && tknInt == TokenType.EOL)) {
            val (t, token) = getToken()
            tknInt = t
            tokenInt = token
        }

        if (tknInt == TokenType.ID || tknInt == TokenType.EOL) {
            return -1
        }

        if (tknInt != TokenType.INT) {
            syntaxError("invalid char")
        }

        val intValue = tryParseInt(tokenInt) ?: -1
        if (intValue < 0) {
            syntaxError("bad number")
        }

        return intValue
    }

    /**
     * Delivers a pushed-back byte first, then bulk-reads the rest, and returns the total count
     * placed in buffer.
     */
    fun read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var off = offset
        var max = maxRead
        if (max > 0 && _unget >= 0) {
            buffer[off++] = getChar().toByte()
            max--
        }

        val readLen = _input._read(buffer, off, max)
        _pos += readLen.toLong()
        return off + readLen - offset
    }

    /**
     * Only forward seeks work. Seeking to exactly one byte before _pos with a byte pushed back is
     * a no-op, because that byte is the one at pos; e.g. with _pos 100, seekTo(99) keeps it. Any
     * forward seek discards the pushback.
     */
    fun seekTo(pos: Long) {
        if (pos < _pos) {
            if (_unget >= 0 && pos + 1 == _pos) {
                return
            }
            syntaxError("bad seek")
        }
        _input.skip(pos - _pos)
        _pos = pos
        _unget = -1
    }

    /**
     * Subclasses return true to accept a "def" keyword after each dictionary entry.
     */
    open fun isPostScript(): Boolean {
        return false
    }

    /**
     * Queued tokens are returned as they are, even if they are SPACE or EOL; only freshly read
     * SPACE and EOL tokens are skipped.
     */
    protected fun nextToken(): TokenInfo {
        if (_queue.isNotEmpty()) {
            return _queue.removeAt(0)
        }
        var (tkn, token) = getToken()
        while (tkn == TokenType.SPACE || tkn == TokenType.EOL) {
            val (t, tk) = getToken()
            tkn = t
            token = tk
        }
        return TokenInfo(tkn, token)
    }

    /**
     * Optional sign, digits, then optional "." and digits. INT needs at least one digit and no
     * dot. FLOAT needs a digit on either side of the dot. Anything else is ID, e.g. "-12" INT,
     * "4." and "+.5" FLOAT, "-", "." and "1e5" ID.
     */
    protected fun checkTokenType(token: ByteArray): TokenType {
        val stm = ByteArrayInputStream(token)
        var ch = stm.read()
        if (ch == '+'.code || ch == '-'.code) {
            ch = stm.read()
        }
        var validNum = false
        if (ch >= 0 && CharType.isDec(ch)) {
            validNum = true
        }

        while (ch >= 0 && CharType.isDec(ch)) {
            ch = stm.read()
        }
        if (ch != '.'.code) {
            return if (ch < 0 && validNum) TokenType.INT else TokenType.ID
        }

        ch = stm.read()
        var hasDigit2 = false
        if (ch >= 0 && CharType.isDec(ch)) {
            hasDigit2 = true
        }
        while (ch >= 0 && CharType.isDec(ch)) {
            ch = stm.read()
        }
        return if (ch < 0 && (validNum || hasDigit2)) TokenType.FLOAT else TokenType.ID
    }

    /**
     * Returns one raw token, including SPACE and EOL. For delimiters only the type is returned,
     * and readName, readLiteralString and readHexString then consume the content from the input.
     */
    protected fun getToken(): TokenInfo {
        var ch = eat()
        if (ch < 0) {
            return TokenInfo(TokenType.EOF, EMPTY_BYTES)
        }

        val buf = ByteArrayOutputStream()
        buf.write(ch)

        val cc = ch.toChar()
        when (cc) {
            ' ', '\t', '\u0000', 0x0C.toChar() -> {
                while (true) {
                    val c = eat()
                    if (c < 0 || !CharType.isSpace(c)) {
                        back(c)
                        return TokenInfo(TokenType.SPACE, buf.toByteArray())
                    }
                    buf.write(c)
                }
            }

            '%' -> {
                var c: Int
                while (true) {
                    c = eat()
                    if (c < 0 || c == '\r'.code || c == '\n'.code) {
                        break
                    }
                    buf.write(c)
                }
                back(c)
                return TokenInfo(TokenType.SPACE, buf.toByteArray())
            }

            '<' -> {
                val c = eat()
                if (c == '<'.code) {
                    return TokenInfo(TokenType.DIC, EMPTY_BYTES)
                } else {
                    back(c)
                    return TokenInfo(TokenType.HEXSTR, buf.toByteArray())
                }
            }

            '>' -> {
                val c = eat()
                if (c != '>'.code) {
                    back(c)
                    syntaxError("invalid char")
                }
                return TokenInfo(TokenType.ENDDIC, EMPTY_BYTES)
            }

            '/' -> return TokenInfo(TokenType.NAME, EMPTY_BYTES)

            '(' -> return TokenInfo(TokenType.STRING, EMPTY_BYTES)

            '[' -> return TokenInfo(TokenType.ARRAY, EMPTY_BYTES)

            ']' -> return TokenInfo(TokenType.ENDARRAY, EMPTY_BYTES)

            '{' -> return TokenInfo(TokenType.FUNC, EMPTY_BYTES)

            '}' -> return TokenInfo(TokenType.ENDFUNC, EMPTY_BYTES)

            '\r' -> {
                val c = eat()
                if (c != '\n'.code) {
                    back(c)
                } else {
                    buf.write(c)
                }
                return TokenInfo(TokenType.EOL, buf.toByteArray())
            }

            '\n' -> return TokenInfo(TokenType.EOL, buf.toByteArray())

            else -> {
                // The first byte was already written above, and the loop writes it again, so the
                // buffer is cleared first.
                buf.reset()
                var c = ch
                while (CharType.isRegular(c)) {
                    buf.write(c)
                    c = eat()
                }
                back(c)
                // Fails when the first byte is not regular, e.g. a stray ")", since nothing was
                // collected.
                if (buf.size() == 0) {
                    syntaxError("invalid char")
                }
                val token = buf.toByteArray()
                val kind = checkTokenType(token)
                return TokenInfo(kind, token)
            }
        }
    }

    /**
     * Counts nested parentheses so that balanced pairs stay in the text and only the unmatched ")"
     * ends it, e.g. "(a(b)c)" gives a(b)c. The bytes are decrypted at the end when a key is given.
     */
    protected fun readLiteralString(cryptoKey: ByteArray?): ByteArray {
        val buffer = ByteArrayOutputStream()
        var parentheses = 0

        while (true) {
            var b = eat()
            if (b < 0) {
                syntaxError("unexpected EOF")
            }

            when (b) {
                '('.code -> {
                    parentheses++
                    buffer.write(b)
                }

                ')'.code -> {
                    // Post-decrement: the string ends only when the count was already zero before
                    // this ")".
                    if (parentheses-- == 0) return if (cryptoKey != null) _doc.decrypt(buffer.toByteArray(), cryptoKey) else buffer.toByteArray()
                    buffer.write(b)
                }

                '\\'.code -> {
                    b = eat()
                    if (b < 0) syntaxError("unexpected EOF")
                    val ch = b.toChar()
                    when (ch) {
                        '\r' -> {
                            b = eat()
                            if (b != '\n'.code) back(b)
                        }

                        '\n' -> {
                        }

                        'n' -> buffer.write('\n'.code)
                        'r' -> buffer.write('\r'.code)
                        't' -> buffer.write('\t'.code)
                        'b' -> buffer.write(8)
                        'f' -> buffer.write(12)

                        else -> {
                            // E.g. "\101" gives 65 and "\5x" gives 5 with x pushed back; the write
                            // keeps the low 8 bits, so "\777" (511) stores 255.
                            if (CharType.isOct(b)) {
                                // octal escape of up to three digits
                                var x = 0
                                var i = 0
                                while (true) {
                                    x = x * 8 + (b - '0'.code)
                                    i++
                                    if (i > 2) break
                                    b = eat()
                                    if (!CharType.isOct(b)) {
                                        back(b)
                                        break
                                    }
                                }
                                buffer.write(x)
                            } else {
                                // An unknown escape keeps the character itself, e.g. "\(" gives
                                // "(".
                                buffer.write(ch.code)
                            }
                        }
                    }
                }

                else -> buffer.write(b)
            }
        }
    }

    /**
     * Whitespace between digits is skipped and each pair forms one byte; an odd last digit is
     * padded with 0. E.g. "<48 65>" gives 0x48 0x65 and "<A>" gives 0xA0.
     */
    protected fun readHexString(cryptoKey: ByteArray?): ByteArray {
        val buffer = ByteArrayOutputStream()

        while (true) {
            var c1 = eat()
            if (c1 < 0) {
                syntaxError("unexpected EOF")
            }
            while (CharType.isSpace2(c1)) {
                c1 = eat()
            }
            if (c1 == '>'.code) {
                return if (cryptoKey != null) _doc.decrypt(buffer.toByteArray(), cryptoKey) else buffer.toByteArray()
            } else if (!CharType.isHex(c1)) {
                back(c1)
                syntaxError("invalid char")
            }

            val x = CharType.hex(c1)

            var c2 = eat()
            if (c2 < 0) {
                syntaxError("unexpected EOF")
            }
            while (CharType.isSpace2(c2)) {
                c2 = eat()
            }

            if (c2 == '>'.code) {
                buffer.write(x * 16)
                return if (cryptoKey != null) _doc.decrypt(buffer.toByteArray(), cryptoKey) else buffer.toByteArray()
            } else if (!CharType.isHex(c2)) {
                back(c2)
                syntaxError("invalid char")
            }

            buffer.write(x * 16 + CharType.hex(c2))
        }
    }

    /**
     * Collects regular bytes after "/", decoding "#xx" escapes, e.g. "/A#20B" gives "A B"; "#00"
     * is rejected. Each byte becomes the char with the same code.
     */
    protected fun readName(): String {
        val name = StringBuilder(32)

        while (true) {
            var c = eat()
            if (!CharType.isRegular(c)) {
                back(c)
                break
            }
            if (c == '#'.code) {
                var c0 = eat()
                if (!CharType.isHex(c0)) {
                    back(c0)
                    syntaxError("invalid char")
                }
                val cc = CharType.hex(c0)
                c0 = eat()
                if (!CharType.isHex(c0)) {
                    back(c0)
                    syntaxError("invalid char")
                }
                c = cc * 16 + CharType.hex(c0)
                if (c == 0) {
                    syntaxError("bad name char")
                }
            }
            name.append(c.toChar())
        }
        return name.toString()
    }

    /**
     * Expects the stream dictionary. After the EOL that follows "stream", the data starts at the
     * raw position. Without Length, lines are scanned until one starts with endstream, and their
     * sizes are summed. With Length, that many bytes are skipped and endstream must follow.
     */
    protected fun readStreamObject(dic: PDFObj, cryptoKey: ByteArray?): PDFObj {
        if (dic !is PDFDictionary) {
            throw PDFException("not a stream")
        }

        val stm = PDFStream(dic.dic, _doc, cryptoKey)
        eatEOL()
        // getRawPos subtracts a pushed-back byte, which after a lone CR is the first data byte.
        val pos = getRawPos()
        if (!stm.contains("Length")) {
            var len = 0
            while (true) {
                val eolLen = skipStreamLine()
                if (eolLen == 0) break
                len += eolLen
            }
            stm.setRange(pos, len.toLong())
            // The lines were read with getChar, which already advanced _pos.
        } else {
            val len = stm.get("Length").intVal()
            if (len < 0) {
                syntaxError("bad stream length")
            }
            stm.setRange(pos, len.toLong())
            // A pushed-back byte is already the first data byte, so one byte fewer is skipped in
            // the input, e.g. Length 10 skips 9, and _pos advances by the same amount.
            _input.skip(if (_unget >= 0) (len - 1).toLong() else len.toLong())
            _pos += (len - if (_unget >= 0) 1 else 0).toLong()
            _unget = -1

            val (tkn, token) = nextToken()
            if (tkn != TokenType.ID || !checkBytes(token, "endstream")) {
                syntaxError("stream broken")
            }
        }
        return stm
    }

    /**
     * Looks ahead two tokens for "gen R" and returns a reference on a match, e.g. "5 0 R".
     * Otherwise both tokens go back to the front of _queue in their original order, e.g. in "[1 2
     * 3]" the tokens 2 and 3. Negative integers, or a false allowIndirectObject, skip the
     * lookahead.
     */
    protected fun checkAfterInt(top: Int): PDFObj {
        if (top >= 0 && allowIndirectObject()) {
            val queue = mutableListOf<TokenInfo>()
            val (tknBin, tokenBin) = nextToken()
            queue.add(TokenInfo(tknBin, tokenBin))
            val bin = if (tknBin == TokenType.INT) tryParseInt(tokenBin) ?: -1 else -1
            if (bin >= 0) {
                val (tknR, tokenR) = nextToken()
                queue.add(TokenInfo(tknR, tokenR))
                if (tknR == TokenType.ID && checkBytes(tokenR, "R")) {
                    return PDFRef(top, bin, _doc)
                }
            }
            _queue.addAll(0, queue)
        }
        return PDFInt(top)
    }

    // Returns the length of the skipped line, or 0 when the line starts with "endstream".
    protected fun skipStreamLine(): Int {
        // maybeTail stays true while the line so far matches "endstream"; after those 9 bytes, a
        // whitespace byte confirms the end line. CRLF adds 2 to the length, e.g. "abc\r\n" gives
        // 5.
        var len = 0
        var maybeTail = true

        while (true) {
            val b = eat()
            if (b < 0) {
                syntaxError("unexpected EOF")
            }
            if (maybeTail) {
                if (len < "endstream".length) {
                    if (b != "endstream"[len].code) {
                        maybeTail = false
                    }
                } else {
                    if (CharType.isSpace2(b)) {
                        return 0
                    }
                    maybeTail = false
                }
            }
            len++
            if (b == '\r'.code) {
                val inByte = getChar()
                if (inByte == '\n'.code) {
                    len++
                    break
                }
                back(inByte)
                break
            }
            if (b == '\n'.code) {
                break
            }
        }
        return len
    }

    /**
     * Dispatches on token kind; an INT token too large for Int becomes a double. Any ID other than
     * null, true or false falls through to the error, as do closing tokens.
     */
    protected fun tokenToObject(kind: TokenType, token: ByteArray, cryptoKey: ByteArray?): PDFObj {
        when (kind) {
            TokenType.INT -> {
                val num = tryParseInt(token)
                return if (num != null) checkAfterInt(num) else PDFDouble(parseDouble(token))
            }

            TokenType.FLOAT -> return PDFDouble(parseDouble(token))

            TokenType.ID -> {
                if (checkBytes(token, "null")) return PDFObj.Null
                if (checkBytes(token, "true")) return PDFObj.True
                if (checkBytes(token, "false")) return PDFObj.False
            }

            TokenType.STRING -> {
                return if (isInvalidCryptoKey(cryptoKey)) {
                    // The string is still read, so the input stays in place past it.
                    readLiteralString(null)
                    PDFEncryptString()
                } else {
                    PDFString(readLiteralString(cryptoKey))
                }
            }

            TokenType.HEXSTR -> {
                return if (isInvalidCryptoKey(cryptoKey)) {
                    readHexString(null)
                    PDFEncryptString()
                } else {
                    PDFString(readHexString(cryptoKey))
                }
            }

            TokenType.NAME -> return PDFNameObj(readName())

            TokenType.ARRAY -> {
                val array = mutableListOf<PDFObj>()
                while (true) {
                    val nextObj = readObject(cryptoKey, TokenType.ENDARRAY) ?: break
                    array.add(nextObj)
                }
                return PDFArray(array)
            }

            TokenType.DIC -> {
                val dic = mutableMapOf<String, PDFObj>()
                while (true) {
                    // Every key must be a name; a closing ">>" met in value position reaches
                    // tokenToObject and fails there as an unexpected token.
                    val key = readObject(cryptoKey, TokenType.ENDDIC) ?: break
                    if (key.type != PDFObj.Type.NAME) {
                        syntaxError("key must be a name")
                    }

                    val value = readObject(cryptoKey)
                    // Null values are dropped, so "/K null" acts like a missing key and
                    // contains("K") is false.
                    if (!value.isNull()) {
                        dic[key.name()] = value
                    }

                    // In PostScript mode an optional "def" may follow each entry; any other token
                    // is put back for the next key read.
                    if (isPostScript()) {
                        val (tknDef, tokenDef) = nextToken()
                        if (tknDef != TokenType.ID || !checkBytes(tokenDef, "def")) {
                            _queue.add(0, TokenInfo(tknDef, tokenDef))
                        }
                    }
                }
                return PDFDictionary(dic)
            }
            else -> {}
        }

        syntaxError("unexpected token")
    }

    /**
     * Returns -1 at end of input without advancing _pos.
     */
    protected fun getChar(): Int {
        if (_unget >= 0) {
            val result = _unget
            _unget = -1
            return result
        }
        val b = _input.read()
        if (b < 0) return -1
        _pos++
        return b
    }

    /**
     * Calls the handleEOF hook at end of input but still returns -1, so callers must check for it.
     */
    protected fun eat(): Int {
        val input = getChar()
        if (input < 0) {
            handleEOF()
        }
        return input
    }

    /**
     * No-op by default; subclasses may throw here to stop at end of input.
     */
    open fun handleEOF() {
    }

    /**
     * There is only one slot: a second back overwrites the first, and back(-1) clears it.
     */
    protected fun back(ch: Int) {
        this._unget = ch
    }

    fun getRawPos(): Long = _input.getPos() - if (_unget < 0) 0 else 1

    /**
     * Moves _pos by the same delta as the underlying seek, taken before seeking, and discards the
     * pushback.
     */
    fun setRawPos(value: Long) {
        _pos += value - _input.getPos()
        _input.seek(value)
        _unget = -1
    }

    open fun allowIndirectObject(): Boolean = true

    /**
     * As a data class with a ByteArray field, equals compares the array reference, not its
     * contents.
     */
    data class TokenInfo(val type: TokenType, val token: ByteArray)

    enum class TokenType {
        SPACE, EOL, INT, FLOAT, ID, NAME, STRING, HEXSTR, DIC, ARRAY, ENDDIC, ENDARRAY, EOF, FUNC, ENDFUNC
    }

    companion object {
        /**
         * Matches the -1 that getChar returns at end of input.
         */
        const val EOF = -1
    }
}
