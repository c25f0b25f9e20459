/*
 * Tracks the move of local data to the V3 library with static state. The status goes from not
 * started to V2 download (startMigration). It then goes to V3 upload (migration, reached through
 * endV2LocalDataDL). It returns to not started when endMigration finds no V2 documents left and
 * stores version 4 to the server. init should run first and setDocumentManagerVersion should run
 * before startMigration, because both the done check and migration compare against the stored
 * version. cancelMigration returns to not started from any state.
 */
package com.zenvitec.dvm;

import com.zenvitec.Config;
import com.zenvitec.lb.LbPartsUtils;
import com.zenvitec.nt.NtClientSettingsStore;

/**
 * DM3 に移行時に必要な情報とインターフェースを定義する。
 */
public class DvmDocumentManagerInitializer{
    
    /**
     * 未定義バージョン
     */
    public static final int DEFAULT_VER = 0;
    
    /**
     * V3バージョン
     */
    public static final int DMV3_VER = 3;

    /**
     * V3ライブラリバージョン
     */
    public static final int DMV3_LIB_VER = 4;

    /**
     * マイグレーション状態：未実施
     */
    private static final int DMV3MGR_NOT = 0;
    
    /**
     * マイグレーション状態：V2->DL中
     */
    private static final int DMV3MGR_DLV2 = 1;

    /**
     * マイグレーション状態：V3アップロード中
     */
    private static final int DMV3MGR_UPV3 = 2;
    
    /**
     * マイグレーションステータス
     */
    private static int m_status;

    /**
     * 保存しているサーバの DocManager Version
     */
    private static int _DocumentManagerVersion;

    /**
     * The stored version is compared with 4 in both isMigrationDone and migration.
     */
    public static void setDocumentManagerVersion(int version){
        _DocumentManagerVersion = version;
    }
    
    /**
     * マイグレーショに必要な情報の初期化。
     */
    public static void init(){
        // This resets the status and sets the version to 0, so isMigrationDone is false after init
        // whenever the library is enabled.
        m_status =  DMV3MGR_NOT;
        _DocumentManagerVersion	= DEFAULT_VER;
    }

    /**
     * マイグレーションを開始する
     * @return
     */
    public static boolean startMigration(){
        // With the library enabled, version 3 starts the migration and returns true, while version
        // 4 returns false. With the library disabled, it always returns false.
        if( !isMigrationDone() ){
            m_status = DMV3MGR_DLV2;
            return true;
        }
        return false;
    }
    
    /**
     * V2 データをダウンロードすべきかどうか
     * @return
     */
    public static boolean onV2LocalDataDL(){
        return m_status == DMV3MGR_DLV2;
    }
    
    /**
     * V2 データダウンロード終了時
     * @return
     */
    public static boolean endV2LocalDataDL(){
        // The && stops early, so migration runs only in the V2 download state. Because migration
        // returns true, the result equals whether that state was active.
        return m_status == DMV3MGR_DLV2 && migration();
    }
    
    /**
     * migration を終了する
     */
    public static void endMigration(){
        if(m_status == DMV3MGR_UPV3){
            // If V2 documents remain, the status stays at upload, so a later endMigration call can
            // finish the job.
            if( !existMigrationData() ){
                m_status = DMV3MGR_NOT;
                // The version is stored only once the data is gone, so a failed upload leaves
                // migration pending.
                _DocumentManagerVersion = currentVer();
                NtClientSettingsStore.storeDocumentManagerVersionToServer( _DocumentManagerVersion );
            }
        }
    }

    /**
     * migrationをキャンセルする
     */
    public static void cancelMigration(){
        m_status = DMV3MGR_NOT;
    }
    
    /**
     * Migration状態を返す
     * @return
     */
    public static boolean onMigration(){
        // This is true in both the V2 download state and the V3 upload state.
        return m_status != DMV3MGR_NOT;
    }

    /**
     * マイグレーションが完了しているかどうか
     * @return true:完了　false:未完了
     */
    public static boolean isMigrationDone(){
        // マイグレーション済みか、ライブラリを使わないならtrue
        return (!Config.isLibraryDm3Enabled()) || _DocumentManagerVersion == currentVer();
    }
    
    /**
     * 必要なマイグレーションを行う。
     * migration が必要無い場合も呼ぶこと
     * @return true
     */
    public static boolean migration() {
        // This does not check the status itself. For example, version 3 with the library enabled
        // runs the V2 library migration and moves to the upload state, while version 4 does
        // nothing.
        if( _DocumentManagerVersion < DMV3_LIB_VER && Config.isLibraryDm3Enabled() ){
            LbPartsUtils.migrationV2Library();
            //アップロードの為にステータス変更
            m_status = DMV3MGR_UPV3;
        }
        
        // It always returns true, even when nothing needed migrating.
        return true;
    }

    /**
     *  Local に Manager 移行に必要なエンティティが含まれているか
     * @return
     */
    public static boolean existMigrationData(){
        return DvmUtil.sdDocumentManager(null).hasFromV2Documents();
    }

    /**
     * デフォルトのDocumentManagerのバージョンを返す
     * @return
     */
    private static int currentVer(){
        // This returns the library version 4, not DMV3_VER 3, so a server that stored 3 still
        // counts as not migrated.
        return DvmDocumentManagerInitializer.DMV3_LIB_VER;
    }
}
