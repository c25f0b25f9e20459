/*
 * Resolves display names for the creator and updater ids of a drive item and writes them into two
 * TextViews. Each request runs as a task on one background thread, in submission order. Names are
 * looked up first in the member name cache, which is rebuilt if missing, then in the non-member
 * cache, and ids still unknown trigger one refresh of the non-member cache. The results are posted
 * back through CmTaskManager's UI-thread runner.
 */
package com.zenvitec.sd;

import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.ui.cabinet.CabinetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SdNicknameLoader {

    private static SdNicknameLoader _instance = new SdNicknameLoader();
    /**
     * A single thread runs the tasks one after another.
     */
    private ExecutorService _executor = Executors.newSingleThreadExecutor();

    private SdNicknameLoader() {
    }

    public static SdNicknameLoader getInstance() {
        return _instance;
    }

    public Future<?> addTask(String driveId, String createUserId, String updateUserId, TextView createUserView, TextView updateUserView) {
        return _executor.submit(new Task(driveId, createUserId, updateUserId, createUserView, updateUserView));
    }

    private class Task implements Runnable {

        private String _driveId = null;
        private String _createUserId = null;
        private String _updateUserId = null;
        private TextView _createUserView = null;
        private TextView _updateUserView = null;

        /**
         * Names that stay unresolved leave these empty, so the views are set to empty text.
         */
        private String _createUser = "";
        private String _updateUser = "";

        Task(String driveId, String createUserId, String updateUserId, TextView createUserView, TextView updateUserView) {
            _driveId = driveId;
            _createUserId = createUserId;
            _updateUserId = updateUserId;
            _createUserView = createUserView;
            _updateUserView = updateUserView;
        }

        @Override
        public void run() {
            // With no drive id, no document manager or no member map, the task returns and the
            // views are left unchanged.
            if (_driveId == null) {
                return;
            }

            DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(_driveId);
            if (dvmDocumentManager == null) {
                return;
            }

            // キャッシュがない場合、更新する。

            Map<String, Object> nameMap = dvmDocumentManager.normalizedMemberNameMapCache();
            // The member map is rebuilt only when no cached map exists.
            if (nameMap == null) {
                nameMap = dvmDocumentManager.updateNormalizedMemberNameMapCache();
            }

            if (nameMap == null) {
                return;
            }

            Map<String, Object> nonMemberNameMap = dvmDocumentManager.nonMemberNameMapCache();

            // Collects ids that neither cache resolved; e.g. a creator found in the member map and
            // an unknown updater give [updater]. The same id can be added twice when creator and
            // updater match.
            List<String> userIds = new ArrayList<String>();
            if (CabinetUtils.canResolveNickNameFrom(nameMap, _createUserId)) {
                _createUser = CabinetUtils.nickNameFrom(nameMap, _createUserId);
            } else if (CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, _createUserId)) {
                _createUser = CabinetUtils.nickNameFrom(nonMemberNameMap, _createUserId);
            } else {
                userIds.add(_createUserId);
            }

            if (CabinetUtils.canResolveNickNameFrom(nameMap, _updateUserId)) {
                _updateUser = CabinetUtils.nickNameFrom(nameMap, _updateUserId);
            } else if (CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, _updateUserId)) {
                _updateUser =CabinetUtils.nickNameFrom(nonMemberNameMap, _updateUserId);
            } else {
                userIds.add(_updateUserId);
            }

            if (userIds.size() > 0) {
                // Both ids are checked again against the refreshed map, so a name found here
                // replaces one found earlier.
                nonMemberNameMap = dvmDocumentManager.updateNonMemberNameMapCache(userIds);
                if (CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, _createUserId)) {
                    _createUser = CabinetUtils.nickNameFrom(nonMemberNameMap, _createUserId);
                }
                if (CabinetUtils.canResolveNickNameFrom(nonMemberNameMap, _updateUserId)) {
                    _updateUser = CabinetUtils.nickNameFrom(nonMemberNameMap, _updateUserId);
                }
            }

            // TextView updates are posted to the UI thread; null views are skipped.
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (_createUserView != null) {
                        _createUserView.setText(_createUser);
                    }
                    if (_updateUserView != null) {
                        _updateUserView.setText(_updateUser);
                    }
                }
            });
        }
    }
}
