/*
 * Holds video upload settings: a server name, cellular and photo-album flags, and two booleans
 * that together encode the idle auto-upload mode. The uploadMode getter reads the mode from those
 * flags, setUploadMode writes both flags at once, and checkAutoUpload decides for each item
 * whether it may upload.
 */
package com.zenvitec.media.video

class VfSettingInfo{
    enum class AutoUploadMode{
        NONE,
        ALL,
        ONLY_SHARE
    }

    var serverName:String = ""
    var allowCellularAccess = false         // モバイルデータ通信の許可
    var notUsePhotoAlbum = false

    //アイドルアップロードの設定
    // uploadOnIdleと*IdleShareOnlyの値をあわせて3値で管理
    // | *IdleShareOnly | *IdleOnly | 状態 |
    //  |     false      |   false   | 自動アップロードしない
    //  |     true       |   true    | shareによって登録されたもののみアップ
    //  |     false      |   true    | すべてをアップ
    var uploadOnIdle: Boolean = false   //true時は自動アップロード
    var uploadOnIdleShareOnly: Boolean = false      //trueの時は共有されたもののみアップロード
    var uploadSynchronizeApp: Boolean = false

    /**
     * The mode is derived on each read. With uploadOnIdle false it is NONE whatever the share-only
     * flag holds; with it true, share-only true gives ONLY_SHARE and false gives ALL.
     */
    val uploadMode: AutoUploadMode
        get(){

            if(uploadOnIdle){
                if(uploadOnIdleShareOnly){
                    return AutoUploadMode.ONLY_SHARE
                }

                return AutoUploadMode.ALL
            }

            return AutoUploadMode.NONE
        }

    /**
     * Both flags are written together, so they always match one of the three modes.
     */
    fun setUploadMode(value: AutoUploadMode){
        when(value){
            AutoUploadMode.NONE -> {
                uploadOnIdle = false
                uploadOnIdleShareOnly = true
            }
            AutoUploadMode.ONLY_SHARE -> {
                uploadOnIdle = true
                uploadOnIdleShareOnly = true
            }
            AutoUploadMode.ALL -> {
                uploadOnIdle = true
                uploadOnIdleShareOnly = false
            }
        }
    }

    /**
     * A shared item uploads whenever idle upload is on, and a non-shared item also needs
     * share-only off; for example, ONLY_SHARE accepts a shared item but rejects a non-shared one.
     */
    fun checkAutoUpload(isShare:Boolean):Boolean{
        return when(isShare) {
            true -> uploadOnIdle
            false -> uploadOnIdle && !uploadOnIdleShareOnly
        }
    }
}
