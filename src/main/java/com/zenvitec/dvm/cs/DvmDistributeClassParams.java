package com.zenvitec.dvm.cs;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ドリルサービス 文書配信のパラメータ
 *
 */
public class DvmDistributeClassParams {
    /**
     * 必須
     */
    public String driveId;

    /**
     * 必須
     */
    public String docId;

    /**
     * 必須
     */
    public String title;

    /**
     * 指定なし
     */
    public String secureRoom;

    /**
     * 指定なし
     */
    public String secureRoomPassword;

    /**
     * 必須
     */
    public int validFlag;

    /**
     * 指定なし
     */
    public Date startTime;

    /**
     * 指定なし
     */
    public Date endTime;

    /**
     * 必須
     */
    public int beforeMode2;

    /**
     * 必須
     */
    public int testingMode2;

    /**
     * 必須
     */
    public int afterMode2;

    /**
     * 必須
     */
    public int reportMode2;

    /**
     * 必須
     */
    public int endReportMode2;

    /**
     * 必須
     */
    public int remandMode2;

    /**
     * 必須
     */
    public int lockMode2;

    /**
     * 指定なし
     */
    public List<Object> settingList;

    /**
     * 指定なし
     */
    public List<Map<String, Object>> driveInfoList;
}
