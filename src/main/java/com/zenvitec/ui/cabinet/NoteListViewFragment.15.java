package com.zenvitec.ui.cabinet;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.Map;

public class NoteListViewFragment extends CabinetNodeViewFragment
							      implements AdapterView.OnItemClickListener,
                                             AdapterView.OnItemLongClickListener,
                                             View.OnTouchListener,
                                             MenuEventListener,
                                             ICommandProcessor {
    private CabinetTreeItem _currentDisplayedFolder;

    // ////////////////////////////////////////////////////////////////////////
    // Constants

	class Item {
		public static final int NEW_DOCUMENT_TYPE = 0;
		public static final int DOCUMENT_TYPE     = 1;
		public static final int FOLDER_TYPE       = 2;
		public static final int HEADER_TYPE       = 3;
        public static final int NEW_DRIVE_TYPE    = 4;

		// Member variables.
		private int _type;
		private Object _content;
        private Object _metadata;
        private String _thumbnailPath;
        private int _noteCount;
        private boolean _isWaitingSync;

        private String _userName;
        private String _updateUser;
        private String _updateUserId;
        private String _createUser;
        private String _createUserId;

        public Item(int type, Object content, Object metadata, String thumbnailPath, int noteCount, boolean isWaitingSync) {
			_type = type;

			_content = content;

            // Goes through SetMetaData so the cached user ids are filled from the metadata as
            // well.
            SetMetaData(metadata);
			_thumbnailPath = thumbnailPath;

            _noteCount = noteCount;
            _isWaitingSync = isWaitingSync;
		}
		public Item(int type, Object content, Object metadata, String thumbnailPath, boolean isWaitingSync) {
			this(type, content, metadata, thumbnailPath, 0, isWaitingSync);
		}

		public Item(int type, Object content) {
			this(type, content, null, null, 0, false);
		}

		public String getDocId() {
			if (_type == DOCUMENT_TYPE) {
				@SuppressWarnings("unchecked")
                Pair<String, String> docKey = (Pair<String, String>) _content;
				return docKey.first;
			} else {
				return null;
			}
		}

		/**
		 * Document items keep a (doc id, drive id) pair and folder items keep a CabinetTreeItem,
		 * so the cast depends on the type. Header, new-document and new-drive items have no drive
		 * and return null.
		 */
		public String getDriveId() {
			if (_type == NEW_DRIVE_TYPE) {
				return null;
			} else if (_type == DOCUMENT_TYPE) {
				@SuppressWarnings("unchecked")
				Pair<String, String> docKey = (Pair<String, String>) _content;
				return docKey.second;
			} else if (_type == FOLDER_TYPE) {
				CabinetTreeItem folder = (CabinetTreeItem)_content;
				return folder.getDriveId();
			}
            return null;
		}

		public String getGroupId() {
            if (_type == FOLDER_TYPE) {
                CabinetTreeItem folder = (CabinetTreeItem)_content;
                return folder.getGroupId();
            }
            return null;
        }

		public int getType() {
			return _type;
		}

        /**
         * A null or empty drive id counts as not shared.
         */
        public boolean isSharedDrive() {
            String driveId = getDriveId();
            if(driveId == null || driveId.isEmpty()){
                return false;
            }
            return true;
        }

        /**
         * Only DvmDocumentMetaDataBean metadata updates the cached user ids; other values leave
         * the previous ids in place.
         */
        public void SetMetaData(Object metadata) {
            _metadata = metadata;

            //update cache
            if(_metadata instanceof DvmDocumentMetaDataBean){
                _createUserId = ((DvmDocumentMetaDataBean)_metadata).normalizedContentsCreateUserId();
                _updateUserId = ((DvmDocumentMetaDataBean)_metadata).normalizedContentsUpdateUserId();

                // Names are cleared whenever new metadata arrives so the next getter resolves them
                // again from the new user ids.
                _createUser = null;
                _updateUser = null;
            }
        }

        public String getSimpleUserString() {

            // Items without a drive, such as headers and placeholders, show no user name.
            String driveId = getDriveId();
            if (driveId == null){
                return "";
            }

            // Once resolved the simple string is reused, so a later change of sort key or metadata
            // does not refresh it until setSimpleUserString is called.
            if (_userName != null){
                return _userName;
            }

            String sortKey = MainActivity.getNoteListSortKey();
            // Compares references, not contents, so only the same string instance as the literal
            // "create" picks the create user; any other string resolves the update user.
            if(sortKey == "create"){
                resolveCreateUserString(true);
            }else{
                resolveUpdateUserString(true);
            }

            return (_userName != null) ? _userName : "";
        }

        public void setSimpleUserString(String userString) {
            _userName = userString;
        }

        public String getUpdateUserString() {
            String driveId = getDriveId();
            if(driveId == null){
                return "";
            }
            // A resolved empty string is not null, so it is cached and the lookup is not repeated.
            if (_updateUser == null){
                resolveUpdateUserString();

                if (_updateUser != null){
                    return _updateUser;
                }else{
                    return "";
                }
            }
            return _updateUser;
        }

        public void setUpdateUserString(String userString) {
            _updateUser = userString;
        }

        private void resolveUpdateUserString () {
            resolveUpdateUserString(false);
        }
        private void resolveUpdateUserString (boolean isSimpleString) {
            // The drive used for the name lookup comes from the folder the fragment is showing,
            // not from this item's own drive id.
            String driveId = (_currentDisplayedFolder != null )? _currentDisplayedFolder.getDriveId() : null;

            String str = UserName(driveId, _updateUserId);

            if (isSimpleString) {
                setSimpleUserString(str);
            } else {
                setUpdateUserString(str);
            }
        }

        public String getCreateUserString() {
            String driveId = getDriveId();
            if(driveId == null){
                return "";
            }
            if (_createUser == null){
                resolveCreateUserString();

                if (_createUser != null){
                    return _createUser;
                }else{
                    return "";
                }
            }
            return _createUser;
        }

        public void setCreateUserString(String userString) {
            _createUser = userString;
        }

        private void resolveCreateUserString() {
            resolveCreateUserString(false);
        }

        private void resolveCreateUserString(boolean isSimpleString) {
            String driveId = (_currentDisplayedFolder != null )? _currentDisplayedFolder.getDriveId() : null;

            String str = UserName(driveId, _createUserId);

            if (isSimpleString) {
                setSimpleUserString(str);
            } else {
                setCreateUserString(str);
            }
        }

        /**
         * Returns "" when the id is null, the drive has no document manager, or no cache knows the
         * id, so callers get an empty name rather than null. Member names are tried first, then
         * cached non-member names, and finally the non-member cache is refreshed for this one id.
         */
        private String UserName(String driveId, String UserId) {
            String userName = "";
            if(UserId == null){ return userName; }

            DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
            if (dm != null) {
                Map<String, Object> memberCache = dm.normalizedMemberNameMapCache();
                Map<String, Object> nonMemberCache = dm.nonMemberNameMapCache();
                if (CabinetUtils.canResolveNickNameFrom(memberCache, UserId)) {
                    userName = CabinetUtils.nickNameFrom(memberCache, UserId);

                } else if (CabinetUtils.canResolveNickNameFrom(nonMemberCache, UserId)) {
                    userName = CabinetUtils.nickNameFrom(nonMemberCache, UserId);

                } else{
                    // The refresh takes a list, so the single unknown id is wrapped in one.
                    ArrayList<String> tmp = new ArrayList<String>();
                    tmp.add(UserId);
                    Map<String, Object> tmpCache = dm.updateNonMemberNameMapCache(tmp);

                    if (CabinetUtils.canResolveNickNameFrom(tmpCache, UserId)) {
                        userName = CabinetUtils.nickNameFrom(tmpCache, UserId);
                    }
                }
            }
            return userName;
        }
	}
    /**
     * Implemented by whoever opens the editor for a chosen document; isNewDocument marks a
     * document that is being created rather than opened.
     */
    public interface IDriveDocumentEditorOpener {
        public void openDriveDocumentEditor(String docId, String driveId, String groupId, boolean isNewDocument);
        public void onCancel();
    }
}
