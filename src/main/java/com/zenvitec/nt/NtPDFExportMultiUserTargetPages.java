/*
 * Exports PDF pages once for each user in a list by reusing the single-range export with one
 * shared context that is changed before each pass. Each pass sets the user id, nickname and
 * school-layer info in the context. Only the pass for the last entry that has a user id is marked
 * to write the file.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.forSchool.ScSchoolUtils;

import java.util.List;
import java.util.Map;

public class NtPDFExportMultiUserTargetPages extends NtPDFExportRangeTargetPages {

    /**
     * ユーザ情報が入っている配列
     */
    private List<Map<String, Object>> _userInfos;
    
    public NtPDFExportMultiUserTargetPages(List<Map<String, Object>> userInfos, int[] pages, NtPDFExportTargetContext context) {
        super(pages, context);
        _userInfos = userInfos;
    }

    @Override
    public void exportEachPageInDocument(NtDocument doc, INtPDFExportPageProc exportPageProc) {

        // ループ回数を定義しておく（値が変わらないので）
        final int USERS_COUNT = _userInfos.size();

        // user-idを持つ最後のユーザの位置を求めておく
        int lastValidIndex = USERS_COUNT - 1;
        // Scans backwards past trailing entries without a userId. For example, with users A, B and
        // then one without an id, the scan stops at index 1. If no entry has an id, the index is
        // -1 and no pass writes.
        while (lastValidIndex >= 0 && _userInfos.get(lastValidIndex).get("userId") == null) {
            lastValidIndex--;
        }

        // ユーザの数だけループ
        for (int index = 0; index < USERS_COUNT; index++) {
            // ユーザ情報を入れる
            Map<String, Object> userInfo = _userInfos.get(index);

            // 自分自身（user-id）を取得
            String userId = (String)userInfo.get("userId");
            if (userId == null) {
                CmLog.warn("user id is not specified.");
                // Entries without a userId get no pass at all, which is why lastValidIndex skips
                // them.
                continue;
            }

            _context.userId = userId;

            // userNameにはnicknameを入れる
            _context.userName = (String)userInfo.get("nickname");

            // 出力先で必要な情報
            _context.outputTargetSchoolLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo(userId);

            // ファイルへの書き込みフラグの設定
            _context.doWrite = false;
            if (index == lastValidIndex) {
                // 最後の1回のみ出力を行う
                _context.doWrite = true;
            }

            // 現状、NtPDFExportRangeTargetPagesのみ対応
            new NtPDFExportRangeTargetPages(_pages, _context).exportEachPageInDocument(doc, exportPageProc); 
        }
    }

}
