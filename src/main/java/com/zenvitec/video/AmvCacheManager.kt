/*
 * Keeps downloaded videos as files in one folder, each named by the SHA-1 hex of its key plus
 * .mp4, and keeps the folder within a byte limit by deleting the least recently used files.
 * getCache counts users per key in inUse, and sweep skips the files of counted keys and .part
 * downloads. A per-key Mutex lets only one coroutine download a given key at a time. Without
 * initialize, the folder falls back to a work-directory default and the limit stays 0.
 */
package com.zenvitec.video

import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Cache of downloaded videos, one file per key in the cache folder. Entries in use (got with
 * getCache and not released yet) are never swept.
 */
object AmvCacheManager {
    private var folder: File? = null
    private var limit: Long = 0
    /**
     * Maps each key to its number of getCache calls not yet released; a key is removed when its
     * count reaches zero.
     */
    private val inUse = HashMap<String, Int>()
    private val locks = HashMap<String, Mutex>()

    data class CacheStatistics(val count: Int, val totalSize: Long)

    /**
     * One cached video; release() once it is no longer played.
     */
    interface IAmvCache {
        val key: String
        suspend fun getFileAsync(): File?
        fun release()
    }

    @JvmStatic
    fun initialize(cacheFolder: File, maxSize: Long) {
        cacheFolder.mkdirs()
        folder = cacheFolder
        limit = maxSize
    }

    private fun cacheFolder(): File {
        return folder ?: File(AmvSettings.workDirectory, ".amv-cache").also {
            it.mkdirs()
            folder = it
        }
    }

    private fun fileNameOf(key: String): String {
        // Hashing gives a fixed-length, file-safe name for any key, such as a full URI: 20 bytes
        // become 40 hex characters.
        val md = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return md.joinToString("") { String.format("%02x", it) } + ".mp4"
    }

    private fun fileOf(key: String): File = File(cacheFolder(), fileNameOf(key))

    private fun lockOf(key: String): Mutex = synchronized(locks) { locks.getOrPut(key) { Mutex() } }

    private class Entry(override val key: String, val uri: Uri) : IAmvCache {
        private var released = false

        override suspend fun getFileAsync(): File? {
            val file = fileOf(key)
            return lockOf(key).withLock {
                // A non-empty existing file counts as a hit; updating its time marks it as
                // recently used for sweep's oldest-first order.
                if (file.exists() && file.length() > 0) {
                    file.setLastModified(System.currentTimeMillis())
                    return@withLock file
                }
                withContext(Dispatchers.IO) {
                    // Downloading into a .part file and then renaming it keeps a half-written file
                    // from ever looking like a hit.
                    val tmp = File(file.parentFile, file.name + ".part")
                    try {
                        amvDownload(uri.toString(), tmp)
                        if (!tmp.renameTo(file)) {
                            tmp.delete()
                            return@withContext null
                        }
                        // Sweeping after each new file keeps the folder near the limit; with limit
                        // 0, every file not in use is deleted.
                        sweep(limit)
                        file
                    } catch (e: Throwable) {
                        AmvSettings.log("AmvCacheManager: $e")
                        tmp.delete()
                        null
                    }
                }
            }
        }

        override fun release() {
            synchronized(inUse) {
                // The flag makes a second release a no-op, so one Entry lowers the count only
                // once.
                if (released) return
                released = true
                // Example: a count of 2 becomes 1 and the key stays; a count of 1 becomes 0 and
                // the key is removed.
                val n = (inUse[key] ?: 1) - 1
                if (n <= 0) inUse.remove(key) else inUse[key] = n
            }
        }
    }

    /**
     * The cache entry of uri under key (the uri itself when key is null); the file is downloaded
     * on the first getFileAsync.
     */
    @JvmStatic
    fun getCache(uri: Uri, key: String?): IAmvCache {
        val k = key ?: uri.toString()
        // Every call raises the count, even for a key already in use, so each returned Entry needs
        // its own release.
        synchronized(inUse) { inUse[k] = (inUse[k] ?: 0) + 1 }
        return Entry(k, uri)
    }

    /**
     * Puts file into the cache under key: moved when move is true, copied otherwise.
     */
    @JvmStatic
    fun putCache(key: String, file: File, move: Boolean): Boolean {
        if (!file.exists()) return false
        val dst = fileOf(key)
        return try {
            if (dst.exists()) dst.delete()
            // A rename can fail, for example across file systems; in that case the file is copied
            // and, when moving, the source is deleted.
            if (move && file.renameTo(dst)) {
                true
            } else {
                file.copyTo(dst, overwrite = true)
                if (move) file.delete()
                true
            }.also { sweep(limit) }
        } catch (e: Throwable) {
            AmvSettings.log("AmvCacheManager.putCache: $e")
            dst.delete()
            false
        }
    }

    val cacheStatistics: CacheStatistics
        get() {
            val files = cacheFolder().listFiles { f -> f.isFile && f.name.endsWith(".mp4") } ?: emptyArray()
            return CacheStatistics(files.size, files.sumOf { it.length() })
        }

    /**
     * Deletes the least recently used files not in use until the cache holds at most maxSize
     * bytes; 0 empties it.
     */
    @JvmStatic
    fun sweep(maxSize: Long) {
        // Keys are hashed the same way as in fileOf, so they match the listed file names.
        val busy = synchronized(inUse) { inUse.keys.map { fileNameOf(it) }.toSet() }
        val files = (cacheFolder().listFiles { f -> f.isFile } ?: emptyArray()).sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        for (f in files) {
            // Example: three 40 MB files with maxSize 100 MB total 120 MB, and deleting the oldest
            // free file leaves 80 MB and stops. Busy files still count in the total, so the result
            // can stay above maxSize.
            if (total <= maxSize) break
            if (f.name in busy || f.name.endsWith(".part")) continue
            total -= f.length()
            f.delete()
        }
    }

    @JvmStatic
    fun clearAllCache() {
        cacheFolder().listFiles()?.forEach { it.delete() }
    }
}
