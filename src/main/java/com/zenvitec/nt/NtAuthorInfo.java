/*
 * Holds who acted on a note and when: a room id, user id, company id, DC user id and name, and an
 * action time. It converts to and from a map with short keys through the dictionary constructor
 * and toDictionary, which store the time as a Unix timestamp number. newAuthorInfoOfNow builds an
 * instance from the live collabo manager, the open document's collabo settings, the system user
 * info and the recorder state, and returns null when none of them supplies anything.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NtAuthorInfo implements Cloneable {
    // roomId : 共有ID
    public static final String KEY_ROOMID = "r";
    // actioniDate : 現在時刻
    public static final String KEY_TIMESTAMP = "t";
    // userId : 作成者ID
    public static final String KEY_USERID = "u";
    // companyId : 作成者CompanyID
    public static final String KEY_COMPANYID = "c";

    /**
     * Keys for the DC user id and name; like the keys above they are single letters, so each must
     * stay unique within the map.
     */
    public static final String KEY_DCUSERID = "d";
    public static final String KEY_DCUSERNAME = "n";

    private String mRoomId = null;
    private String mUserId = null;
    private String mCompanyId = null;

    private String mDcUserId = null;
    private String mDcUserName = null;

    /**
     * Kept as a Date; setActionTime(double) and getActionTimeInUnixTimestamp convert it through
     * TimeUtils.
     */
    private Date mActionTime = null;

    public String getRoomId() {
        return mRoomId;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    /**
     * UserのIDを返す
     *
     * @return userId
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * UserのIDを設定する
     *
     * @param userId
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
    }


    /**
     * CompanyのIDを返す
     *
     * @return companyId
     */
    public String getCompanyId() {
        return mCompanyId;
    }

    /**
     * CompanyのIDを設定する
     *
     * @param companyId
     */
    public void setCompanyId(String companyId) {
        this.mCompanyId = companyId;
    }

    /**
     * DCユーザIDを返す
     *
     * @return dcUserId
     */
    public String getDcUserId() {
        return mDcUserId;
    }

    /**
     * DCユーザIDを設定する
     *
     * @param dcUserId
     */
    public void setDcUserId(String dcUserId) {
        this.mDcUserId = dcUserId;
    }

    /**
     * DCユーザ名を返す
     *
     * @return dcUserName
     */
    public String getDcUserName() {
        return mDcUserName;
    }

    /**
     * DCユーザ名を設定する
     *
     * @param dcUserName
     */
    public void setDcUserName(String dcUserName) {
        this.mDcUserName = dcUserName;
    }

    /**
     * メモ作成者がメモ上で行動を行った瞬間のタイムスタンプ
     *
     * @return タイムスタンプ
     */
    public Date getActionTime() {
        return mActionTime;
    }


    /**
     * @param actionTime タイムスタンプの設定
     */
    public void setActionTime(Date actionTime) {
        this.mActionTime = actionTime;
    }

    /**
     * メモ作成者がメモ上で行動を行った瞬間をUnixTimestampで返す
     *
     * @return タイムスタンプ
     */
    public double getActionTimeInUnixTimestamp() {
        return TimeUtils.date2unixtime(mActionTime);
    }


    /**
     * UnixTimestampの設定
     *
     * @param actionTimeInUnixTimestamp タイムスタンプの設定
     */
    public void setActionTime(double actionTimeInUnixTimestamp) {
        mActionTime = TimeUtils.unixtime2datetime(actionTimeInUnixTimestamp);
    }

    /**
     * デフォルトコンストラクタ
     */
    public NtAuthorInfo() {
        super();
    }

    /**
     * 辞書からのコンストラクタ
     *
     * @param dict 辞書
     */
    public NtAuthorInfo(Map<String, Object> dict) {
        // A null map leaves every field null. Values are cast directly, so each must be a String,
        // and the timestamp a Double, or a ClassCastException is thrown.
        this();
        if (dict != null) {
            this.mRoomId = (String) dict.get(KEY_ROOMID);
            this.mUserId = (String) dict.get(KEY_USERID);
            this.mCompanyId = (String) dict.get(KEY_COMPANYID);

            this.mDcUserId = (String) dict.get(KEY_DCUSERID);
            this.mDcUserName = (String) dict.get(KEY_DCUSERNAME);
            this.mActionTime = TimeUtils.unixtime2datetime((Double) (dict.get(KEY_TIMESTAMP)));
        }

    }

    /**
     * 辞書化
     * <p>
     * 空の場合は生成しない {@code null} を返す
     *
     * @return 辞書 あるいは {@code null}
     */
    public Map<String, Object> toDictionary() {
        // Only non-null fields are written, so an info holding just a user id yields a one-entry
        // map under "u". The time is stored as the double from date2unixtime, which autoboxes to
        // the Double that the constructor casts back.
        Map<String, Object> dict = new HashMap<String, Object>();
        if (mRoomId != null) {
            dict.put(KEY_ROOMID, mRoomId);
        }

        if (mUserId != null) {
            dict.put(KEY_USERID, mUserId);
        }

        if (mCompanyId != null) {
            dict.put(KEY_COMPANYID, mCompanyId);
        }

        if (mDcUserId != null) {
            dict.put(KEY_DCUSERID, mDcUserId);
        }

        if (mDcUserName != null) {
            dict.put(KEY_DCUSERNAME, mDcUserName);
        }


        if (mActionTime != null) {
            dict.put(KEY_TIMESTAMP, TimeUtils.date2unixtime(mActionTime));
        }

        // With no field set the result is null rather than an empty map, so callers must handle
        // null.
        if (dict.size() == 0) return null;

        return dict;
    }

    /**
     * 現在の作成者情報を生成する
     *
     * @return 作成者情報、該当する情報がない場合は {@code null}
     */
    public static NtAuthorInfo newAuthorInfoOfNow() {
        NtAuthorInfo authorInfo = new NtAuthorInfo();
        // isOn becomes true as soon as any source below contributes; if none does, the method
        // returns null and no action time is stamped.
        boolean isOn = false;

        //collaboManager
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        String mroomId = collaboManager != null ? collaboManager.roomId() : null;
        String muserId = collaboManager != null ? collaboManager.userId() : null;

        // Room and user are taken only as a pair, so a manager that reports a room id but no user
        // id contributes nothing here.
        if (mroomId != null && muserId != null) {
            authorInfo.setRoomId(mroomId);
            authorInfo.setUserId(muserId);
            isOn = true;
        }

        //ドキュメントから取得
        NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
        if (editorWindowController != null) {
            NtDocument document = editorWindowController.getDocument();
            // The document's collabo settings fill only the room id, and only when the collabo
            // manager gave none; the user id is left as it was.
            if (document != null && document.isCollabo() && authorInfo.getRoomId() == null) {
                final NsCollaboSettings collaboSettings = (NsCollaboSettings) document.getDocumentSettingsForType("MMJNsShareSettings");
                if (collaboSettings != null) {
                    authorInfo.setRoomId(collaboSettings.getRoomId());
                    isOn = true;
                }
            }
        }


        //システム設定のユーザ情報から取得
        CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        // A system user with an id sets the DC user id and the company id, even when the company
        // id is null; the nickname is used only while no DC user name is set.
        if (userInfo != null && userInfo.userId != null) {
            isOn = true;
            authorInfo.setDcUserId(userInfo.userId);
            authorInfo.setCompanyId(userInfo.companyId);
            if (authorInfo.getDcUserName() == null) {//未設定の場合のみ設定
                authorInfo.setDcUserName(userInfo.nickname);
            }
        }

        // Checked last, and only if nothing else matched: an active recording on its own still
        // yields an info that holds only the action time.
        if (!isOn) {
            VcRecorder voicePlayerService = VcRecorder.getSharedInstance(false);
            if (voicePlayerService != null && voicePlayerService.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
                isOn = true;
            }
        }
        if (isOn) {
            // The current moment is stamped only when the info is returned.
            authorInfo.setActionTime(new Date());
            return authorInfo;
        }

        return null;
    }

    @Override
    public Object clone() {
        // super.clone already copies every field, and the assignments below set the same values
        // again. The Date is shared, not copied, so changing it through one object shows in the
        // other. Because the class implements Cloneable, the null return is not reached.
        NtAuthorInfo cloneOne = null;
        try {
            cloneOne = (NtAuthorInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        cloneOne.mUserId = this.mUserId;
        cloneOne.mRoomId = this.mRoomId;
        cloneOne.mCompanyId = this.mCompanyId;

        cloneOne.mDcUserId = this.mDcUserId;
        cloneOne.mDcUserName = this.mDcUserName;

        cloneOne.mActionTime = this.mActionTime;
        return cloneOne;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NtAuthorInfo))
            return false;
        NtAuthorInfo other = (NtAuthorInfo) obj;
        // The action time is compared by reference, so equal dates held in two distinct Date
        // objects make two infos unequal; the DC user name is not compared.
        return (mUserId == null ? other.mUserId == null : mUserId.equals(other.mUserId))
                && (mRoomId == null ? other.mRoomId == null : mRoomId.equals(other.mRoomId))
                && (mActionTime == other.mActionTime)
                && (mDcUserId == null ? other.mDcUserId == null : mDcUserId.equals(other.mDcUserId))
                && (mCompanyId == null ? other.mCompanyId == null : mCompanyId.equals(other.mCompanyId));

    }


}
