/*
 * Builds the standard security handler for an RC4 encrypted PDF. The constructor turns the
 * prohibited operations into the /P permission word and then derives three values from the
 * passwords and file ID: the owner value /O, the file key and the user value /U. Each of these
 * values depends on the one before, so they are computed once, in that order. After that, getKey
 * and filter mix the file key with an object and generation number to give per-object keys, and
 * save writes the /Encrypt dictionary.
 */
package com.zenvitec.nt.pdfsave

import com.zenvitec.pdf.PDFDocument
import com.zenvitec.pdf.core.MD5
import com.zenvitec.pdf.core.RC4
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.EnumSet

//標準セキュリティハンドラを使用します
class PdfEncrypt private constructor(fileid: ByteArray, prohibit: EnumSet<Prohibit>, userPassword: ByteArray?, ownerPassword: ByteArray?) {

    //禁止するフラグ
    enum class Prohibit(val flag: Int) {
        NONE(0),
        PRINT(1 shl 2),
        MODIFY(1 shl 3),
        COPY(1 shl 4),
        ANNOTATION(1 shl 5),
        FILL_FORM(1 shl 8),
        COPY_FOR_ACCESIBILITY(1 shl 9),
    }
    /**
     * Permission word that is written as /P; a zero bit marks a prohibited operation.
     */
    private var _permission = 0.inv()
    private val _o: ByteArray
    private val _key: ByteArray
    private val _u: ByteArray

    init {
        //下位2ビットを立てておき、反転後に0になるようにする
        var p = 3
        // Example: PRINT and COPY give p = 3 or 4 or 16 = 23, so _permission = 23.inv() = -24,
        // which clears bits 2 and 4 along with the low two bits.
        for (e in prohibit) {
            p = p or e.flag
        }
        _permission = p.inv()
        // _o must exist before the key, which hashes it, and the key must exist before _u, which
        // is encrypted with it.
        _o = createO(userPassword, ownerPassword)
        _key = createKey(userPassword, _o, fileid, _permission)
        _u = createU(fileid, _key)
    }

    //Owner Key Valueを作成します
    private fun createO(userPassword: ByteArray?, ownerPassword: ByteArray?): ByteArray {
        val md5 = MD5()
        md5.update(PDFDocument.defaultKey(ownerPassword))
        var digest = md5.finalize()
        //結果のMD5ダイジェストの最初n バイトを,上記のステップと50 回反復する.
        for (i in 0..50 - 1) {
            md5.update(digest)
            digest = md5.finalize()
        }
        var data = PDFDocument.defaultKey(userPassword)
        //前の結果を暗号鍵として、オリジナルのデータをn バイトのRC4 暗号化を行う
        //得られた結果をデータとして,1~19のキーを使用して19回n バイトの暗号化を繰り返す
        //NOTE! 5で暗号化した後の値を6での暗号化で使用するため、繰り返し処理の内側でRC4.encryptする
        for (i in 0..19) {
            // Round i uses the 16 digest bytes each xored with i, so round 0 uses the digest
            // unchanged and each round encrypts the output of the previous one.
            var key = ByteArray(16, { j -> ((digest[j]).toInt() xor i).toByte() } )
            data = RC4.encrypt(data, key)
        }
        return data
    }

    //File Encryption Keyを作成します
    private fun createKey(userPassword: ByteArray?, o: ByteArray, fileid: ByteArray, permission_: Int): ByteArray {
        //Pを4byteのリトルエンディアンバイナリデータに変換します
        val p = ByteArray(4, { i -> ((permission_ ushr (8 * i)) and 0xff).toByte() } )
        val md5 = MD5()
        md5.update(PDFDocument.defaultKey(userPassword))
        md5.update(o)
        // p holds the permission low byte first, so -24 becomes E8 FF FF FF.
        md5.update(p)
        md5.update(fileid)
        // BIT_LENGTH / 8 gives 16 bytes, which matches the /Length 128 written by save; the digest
        // is then rehashed 50 more times.
        var key = resize(md5.finalize(), BIT_LENGTH / 8)
        for (i in 0..50 - 1) {
            md5.update(key)
            key = resize(md5.finalize(), BIT_LENGTH / 8)
        }
        return key
    }

    //User Key Valueを作成します
    private fun createU(fileid: ByteArray, key: ByteArray): ByteArray {
        val md5 = MD5()
        // Hashes defaultKey(null) followed by the file ID, then encrypts that digest in 20 rounds
        // whose keys are the file key bytes xored with the round number.
        md5.update(PDFDocument.defaultKey(null))
        md5.update(fileid)
        var data = md5.finalize()
        for (i in 0..19) {
            //鍵の各バイトと反復回数のXORを鍵にする
            val xorKey = ByteArray(key.size, { j -> (key[j].toInt() xor i).toByte() })
            data = RC4.encrypt(data, xorKey)
        }
        return resize(data, 32)
    }

    private fun _getKey(id: Int, gen: Int, stream: Boolean): ByteArray {
        val baos = ByteArrayOutputStream()
        baos.write(_key, 0, _key.size)
        //注意: 現在処理中の間接オブジェクトのオブジェクト番号と世代番号がこのバイト列から決定できるようにすること
        //      つまり鍵に続く3バイトはオブジェクト番号のリトルエンディアンバイナリ, 続く2バイトは世代番号のリトルエンディアンバイナリ
        var objId = id
        // Example: id 0x012345 appends 45 23 01; only the low 24 bits of id and the low 16 bits of
        // gen enter the hash.
        for (i in 0..2) {
            baos.write(objId and 0xff)
            objId = objId shr 8
        }
        var genNo = gen
        for (i in 0..1) {
            baos.write(genNo and 0xff)
            genNo = genNo shr 8
        }
        // For a 16 byte file key the input is 21 bytes, so the 16 byte MD5 digest is returned
        // whole.
        val result_size = baos.size()
        val md5 = MD5()
        md5.update(baos.toByteArray())
        val key = md5.finalize()
        //ダイジェストを入力の長さまでに切り詰める
        return if (key.size <= result_size) key else resize(key, result_size)
    }

    /**
     * getKey and filter derive the same key for the same id and gen; filter passes the stream to
     * RC4.getWriter with that key.
     */
    fun getKey(id: Int, gen: Int): PdfEncryptKey = PdfEncryptKey(_getKey(id, gen, false))
    fun filter(stream: OutputStream, id: Int, gen: Int): OutputStream = RC4.getWriter(stream, _getKey(id, gen, true))

    /**
     * Writes the encryption dictionary as a new indirect object, with V 2, R 3, a 128 bit length,
     * /P, and /O and /U in hex, and returns its object number for the trailer's /Encrypt.
     */
    fun save(writer: PdfWriter): Int {
        val objid = writer.beginObject()
        writer.beginDictionary()
        writer.write("/Filter/Standard")
        writer.write("/V 2")
        writer.write("/Length 128")
        writer.write("/R 3")
        writer.write("/P $_permission")
        writer.write("/O ${HEX(_o)}")
        writer.write("/U ${HEX(_u)}")
        writer.endDictionary()
        writer.endObject()
        return objid
    }

    companion object {
        private val BIT_LENGTH = 128

        /**
         * Returns null when both passwords are null, meaning no encryption; when only a user
         * password is given, the owner password equals it.
         */
        fun create(fileid: ByteArray, prohibit: EnumSet<Prohibit>, userPassword: String? = null, ownerPassword_: String? = null): PdfEncrypt? {
            //Owner Passwordが無い場合はUser Passwordを使う
            val owner = ownerPassword_ ?: userPassword ?: return null
            return PdfEncrypt(fileid, prohibit, strToBytes(userPassword), strToBytes(owner))
        }
        /**
         * Each char keeps only its low 8 bits through toByte, so 'é' (U+00E9) becomes 0xE9, and
         * characters above U+00FF lose their high byte.
         */
        private fun strToBytes(str: String?): ByteArray? = str?.let { ByteArray(it.length, { i -> it[i].toByte() }) }
    }
}
