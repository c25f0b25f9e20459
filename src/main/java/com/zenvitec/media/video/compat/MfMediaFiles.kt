/*
 * Holds the property keys, model type and version numbers of the media file record container, with
 * no state or behaviour of its own.
 */
package com.zenvitec.media.video.compat

class MfMediaFiles {

    object ModelDef {

        /**
         * 所有者
         */
        const val OWNER = "mediafiles"

        /**
         * サーバーID ( mediafiles )
         */
        const val SERVERID = "serverID"

        /**
         * サーバー名 ( mediafiles )
         */
        const val SERVERNAME = "serverName"

        /**
         * 添付ローカルID ( mediafiles )
         */
        const val LOCALID = "localID"
    }

    companion object {
        /**
         * モデルタイプ
         */
        const val MODELTYPE = "mediafiles"

        /**
         * バージョン ( System )
         */
        private const val VERSION_1 = 1

        /**
         * 最新のバージョン ( System )
         */
        const val VERSION_LATEST = VERSION_1
    }


}
