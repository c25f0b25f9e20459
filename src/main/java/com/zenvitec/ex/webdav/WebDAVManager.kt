/*
 * Stores WebDAV server settings in user defaults as one map keyed by root URL, and sends WebDAV
 * requests to those servers. Each settings accessor reads and then rewrites that whole map, and
 * each entry holds a user name, password and display name. Every network method builds a new
 * request through createWebDAVRequestWithInfo, which carries the stored credentials, and judges
 * success by the status code. Before writing, upload lists the target folder with a PROPFIND so
 * that the new name does not clash with an existing one.
 */
package com.zenvitec.ex.webdav

import com.zenvitec.cm.CmUtils
import com.zenvitec.network.NwWebDAVRequest
import com.zenvitec.nt.NtUserDefaults
import java.io.File
import kotlin.jvm.JvmStatic

object WebDAVManager {
    private val WEBDAVINFO_KEY_USERNAME = "userName"
    private val WEBDAVINFO_KEY_PASSWORD = "password"
    private val WEBDAVINFO_KEY_DISPLAYNAME = "displayName"

    private const val WEBDAV_TIMEOUT_INTERVAL : Long = 60
    private const val WEBDAV_SHORT_TIMEOUT_INTERVAL : Long = 5

    /**
     * Builds a new list on every read. Keys that are not strings and values that are not maps are
     * skipped, and a non-string field value makes the cast throw.
     */
    @JvmStatic
    val webDAVInfos : MutableList<WebDAVInfo>
        get() {
            val infos = mutableListOf<WebDAVInfo>()
            val userDefaults = NtUserDefaults.getInstance()
            val dic = userDefaults.getMapValue("MMJNtWebDAVSettings") ?: return infos
            for (root in dic.keys) {
                if (root is String) {
                    val info = dic[root]
                    if (info !is Map<*, *>) continue
                    val webDAVInfo = WebDAVInfo(root, info[WEBDAVINFO_KEY_USERNAME] as String?, info[WEBDAVINFO_KEY_PASSWORD] as String?, info[WEBDAVINFO_KEY_DISPLAYNAME] as String?)
                    infos.add(webDAVInfo)
                }
            }
            return infos
        }

    /**
     * Returns the first entry of webDAVInfos, whose order follows the stored map's key iteration,
     * or null when nothing is saved.
     */
    @JvmStatic
    val webDAVInfo : WebDAVInfo?
        get() {
            val infos = webDAVInfos
            return if (infos.size > 0) {
                infos[0]
            } else {
                null
            }
        }

    @JvmStatic
    fun addWebDAVInfo(info : WebDAVInfo) {
        // Null fields are left out of the entry, so they read back as null from webDAVInfos.
        val dic = mutableMapOf<String, String>()
        info.userName?.let {
            dic[WEBDAVINFO_KEY_USERNAME] = it
        }
        info.password?.let {
            dic[WEBDAVINFO_KEY_PASSWORD] = it
        }
        info.displayName?.let {
            dic[WEBDAVINFO_KEY_DISPLAYNAME] = it
        }

        val userDefaults = NtUserDefaults.getInstance()
        val webdavs = userDefaults.getMapValue("MMJNtWebDAVSettings")?.toMutableMap() ?: mutableMapOf()
        // An existing entry with the same root is replaced, not merged.
        webdavs[info.root] = dic
        userDefaults.setValue("MMJNtWebDAVSettings", webdavs)
    }

    @JvmStatic
    fun removeWebDAVInfo(root : String) {
        val userDefaults = NtUserDefaults.getInstance()
        // Nothing is written when no settings map has been saved yet.
        val dic = userDefaults.getMapValue("MMJNtWebDAVSettings")?.toMutableMap() ?: return
        dic.remove(root)
        userDefaults.setValue("MMJNtWebDAVSettings", dic)
    }


    @JvmStatic
    @JvmOverloads
    fun createWebDAVRequestWithInfo(info : WebDAVInfo, timeout : Long = WEBDAV_TIMEOUT_INTERVAL) : NwWebDAVRequest {
        val request = NwWebDAVRequest(timeout)
        request.username = info.userName
        request.password = info.password
        return request
    }

    /**
     * Returns uri joined to a free file name, or null when the folder listing does not answer 207.
     */
    private fun getConflictResolvedURL(info : WebDAVInfo, uri : String, candidateFileName : String) : String? {
        val request = createWebDAVRequestWithInfo(info)
        val response = request.propfind(uri, NwWebDAVRequest.Depth.Children)
        if (response.responseStatusCode != 207) {
            return null
        }
        // Names are compared with the display names of the folder's direct children.
        val fileNames = response.getItemTree().children.map { it.displayName }
        val decoded = CmUtils.safeURLDecode(candidateFileName)
        val stripped = CmUtils.stripExtension(decoded)
        val ext = CmUtils.getExtension(decoded)

        // Append "-<serial>" before the extension until the name is unused
        var candidate = decoded
        var serial = 0
        // Serials count up from 1, so if both the decoded name and its "-1" form are listed, the
        // loop settles on "-2".
        while (fileNames.contains(candidate)) {
            candidate = stripped + "-" + (++serial) + ext
        }
        // uri is joined as given, so it must already end with a separator, and the candidate stays
        // in its decoded form.
        return uri + candidate
    }


    @JvmStatic
    fun tryConnect(info : WebDAVInfo) : Boolean {
        // Uses the short timeout and probes only the root itself, accepting either 200 or 207.
        val request = createWebDAVRequestWithInfo(info, WEBDAV_SHORT_TIMEOUT_INTERVAL)
        val uri = info.root
        val response = request.propfind(uri, NwWebDAVRequest.Depth.Single)
        return response.responseStatusCode == 200 || response.responseStatusCode == 207
    }

    @JvmStatic
    fun download(info : WebDAVInfo, path: String) : File? {
        val request = createWebDAVRequestWithInfo(info)
        val fileName = File(path).name
        val response = request.get(path)
        if (response.responseStatusCode == 200) {
            if (response.responseFile != null) {
                var tempDirectory = CmUtils.getTemporaryDataDirectory().path
                var dest = File(tempDirectory, "webdav")
                // The webdav temporary folder is emptied on every download, so a file returned by
                // an earlier call is gone after the next one.
                CmUtils.deleteDirOrFile(dest)
                dest.mkdirs()
                var destFile = File(dest.path, fileName)
                // A failed move returns null, as does any status other than 200.
                if (response.responseFile!!.renameTo(destFile)) {
                    return destFile
                }
            }
        }
        return null
    }

    @JvmStatic
    fun upload(info: WebDAVInfo, path: String, fileName: String, file: File) : Boolean {
        // webdav上に重複ファイルがあった場合の対応
        var destURI = getConflictResolvedURL(info,path,fileName)
        if (destURI != null) {
            val request = createWebDAVRequestWithInfo(info)
            val response = request.put(destURI, file)
            // False when the listing failed or when the PUT answered anything but 200 or 201.
            if ((response.responseStatusCode == 200) || (response.responseStatusCode == 201)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun CreateDirectory(info: WebDAVInfo, url: String) : Int {
        val request = createWebDAVRequestWithInfo(info)
        val response = request.createDirectory(url)
        // The raw status code is returned for the caller to interpret.
        return response.responseStatusCode
    }

}
