/*
 * Lists documents as their note paths and opens the tapped one in the editor. Entries added with
 * addPathInfoWithDriveId before the dialog is built are cached in m_cashListData and moved into
 * the adapter in onCreateDialog. Entries added later go straight into the adapter. After the list
 * is set up, a task posted through CmTaskManager looks up each entry's path, drops entries with no
 * path and stores the rest under DICKEY_PATH for ListAdapter to show. A tapped row goes to
 * handleItemClick, which closes the dialog before opening the note.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.NoteListViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ドキュメントの一覧表示ダイアログ
 *
 */
public class DocumentListDialog extends UiDialog {
	
	/**
	 * Used only when m_message is null.
	 */
	int m_messageId;
	String m_message = null;
	ArrayAdapter<Map<String, Object>> m_listAdapter;
	
	/**
	 * Pending entries collected before the adapter exists; set to null once they are moved into
	 * it.
	 */
	ArrayList<HashMap<String, Object>> m_cashListData;
	
	public static final String DICKEY_DRIVE_ID = "driveId";
	public static final String DICKEY_DOC_ID = "docId";
	public static final String DICKEY_PATH = "path";
	
	/**
	 * Public options that must be set before the dialog is created, because onCreateDialog copies
	 * them into the base class flags.
	 */
	public boolean isShowCloseButton = false;
	public boolean isShowCancelButton = true;
	public boolean displayNoteNameOnly = false;
	public boolean openNoteIfTapped = true;

	/**
	 * ダイアログの`title`を設定
	 * @param resId ダイアログのタイトルに表示する文字列のリソースID
	 */
	public void setDlgTitleResourceId(int resId){
		mTitleId = resId;
	}
	
	/**
	 * ダイアログの`message`を設定
	 * @param resId ダイアログに表示するメッセージのリソースID
	 */
	public void setMessage(int resId){
		m_messageId = resId;
	}
	
	/**
	 * ダイアログの`message`を設定
	 * @param message ダイアログに表示するメッセージ
	 */
	public void setMessage(String message){
		m_message = message;
	}
	
	/**
	 * ダイアログインスタンス生成.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The button flags are set before the base dialog is built: no done or back button, and
		// close and cancel follow the public options.
		mViewId = R.layout.dialog_doc_list;
		mDone = false;
		mClose = isShowCloseButton;
		mCancel = isShowCancelButton;
		mBack = false;		
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		// On recreation the message and list are not set up again.
		if(savedInstanceState != null) {
			return dlg;
		}
		
		TextView _messageView   = (TextView)dlg.findViewById(R.id.messageTextView);
		if(m_message==null){
			_messageView.setText(m_messageId);
		}
		else{
			_messageView.setText(m_message);
		}
		ListView _listView   = (ListView)dlg.findViewById(R.id.listView);
		// The adapter is built only once per instance, and the cached entries are moved in exactly
		// once, keeping their add order.
		if (null == m_listAdapter) {
			m_listAdapter = new ListAdapter(this.getActivity());
			if (null != m_cashListData) {
				for (HashMap<String, Object> hashMap : m_cashListData) {
					m_listAdapter.add(hashMap);
				}
				m_cashListData.clear();
				m_cashListData = null;
			}
		}
		_listView.setAdapter(m_listAdapter);
		
		// リストに登録されているデータのパスを取得.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			public void run() {
				boolean isNeedNotify = false;
				final ArrayList<Map<String, Object>> delDicArray = new ArrayList<Map<String, Object>>();;
				for (int i = 0; i < m_listAdapter.getCount(); i++) {
					final Map<String, Object> itemData = m_listAdapter.getItem(i);
					final String driveId = (String)itemData.get(DICKEY_DRIVE_ID); 
					String docId = (String)itemData.get(DICKEY_DOC_ID);
					// An empty drive id stands for null, the form addPathInfoWithDriveId stores as
					// "".
					String path = CabinetUtils.getNotePath(driveId.length() == 0 ? null : driveId, docId);
					if (null == path) {
						// 無いものについては、リストから消す。
						delDicArray.add(itemData);
					} else {
						if (displayNoteNameOnly) {
							// Keeps the text after the last slash, so "a/b/Memo" shows "Memo"; a
							// path with no slash is shown whole.
							int base = path.lastIndexOf('/');
							if (0 <= base) {
								path = path.substring(base+1);
							}
						}
						// ノートパスを、リストデータに追加
						itemData.put(DICKEY_PATH, path);
						isNeedNotify = true;
					}
				}
		
				// Entries are collected first and removed in a later task, so the loop above never
				// changes the adapter while it is indexing it.
				if (0 < delDicArray.size()) {
					// リストから、不必要データ削除処理
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						public void run() {
							for (Map<String, Object> delItem : delDicArray) {
								m_listAdapter.remove(delItem);
							}
						}
					});
					
					// 削除時はremoveで通知されるので、別途の通知はしない.
					isNeedNotify = false;
				}
				
				if (isNeedNotify) {
					// UIスレッドで通知.
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						public void run() {
							m_listAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

		return dlg;
	}

	/**
	 * リストに表示する文字列情報を登録（ダイアログ表示前では、キャッシュする）.
	 * @param driveId ドライブID（nullも可）
	 * @param docId ドキュメントID
	 */
	public void addPathInfoWithDriveId(final String driveId, final String docId) {
		if (null == docId) {
			return;
		}
		
		Map<String,Object> itemData = new HashMap<String, Object>() {
			{
				// A null drive id is stored as "" so later reads can call length() on it.
				this.put(DICKEY_DRIVE_ID, (null == driveId) ? "" : driveId);
				this.put(DICKEY_DOC_ID, docId);
			}
		};

		if (null == m_listAdapter) {
			// ダイアログ表示前は、キャッシュ
			if (null == m_cashListData) {
				m_cashListData = new ArrayList<HashMap<String, Object>>();
			}
			// The cast holds because itemData is an anonymous HashMap subclass.
			m_cashListData.add((HashMap<String, Object>)itemData);
		} else {
			// アダプタに追加
			m_listAdapter.add(itemData);
		}
	}

	void handleItemClick(Map<String, Object> itemData) {
		if (null == itemData) {
			return;
		}

		if (!openNoteIfTapped) {
			return;
		}

		// Closes this dialog first, then asks NoteListViewFragment to open the note; when
		// openNoteIfTapped is false a tap does nothing.
		onDone(null);

		String driveId = (((String)itemData.get(DocumentListDialog.DICKEY_DRIVE_ID)).length() == 0) ?
				null : (String)itemData.get(DocumentListDialog.DICKEY_DRIVE_ID);
		String docId  = (String)itemData.get(DocumentListDialog.DICKEY_DOC_ID);
		FragmentActivity activity = getActivity();
		final NoteListViewFragment noteListViewFragment = MainActivity.getNoteListViewFragment(activity);
		NoteListViewFragment.editNoteInDrive(activity, driveId, docId, false, new NoteListViewFragment.IDriveDocumentEditorOpener() {

			@Override
			public void openDriveDocumentEditor(
					String copiedDocID,
					String docID,
					String driveID,
					boolean isReadOnly ) {

				// The note is opened by starting the editor through the main screen's fragment,
				// fetched before the dialog closed.
				noteListViewFragment.startEditorActivity(copiedDocID, docID, driveID, null, isReadOnly, "editNote");
			}

			@Override
			public void onCancel() {
			}
		} , false);
	}

	class ListAdapter extends ArrayAdapter<Map<String, Object>> {
		private LayoutInflater m_layoutInflater;

		/**
		 * コンストラクタ.
		 */
		public ListAdapter(Context context) {
			// Resource 0 is never inflated because getView builds each row from its own layout.
			super(context, 0);
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * データ表示
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// viewが無い場合
			if (convertView == null) {
				convertView = m_layoutInflater.inflate(R.layout.dialog_doc_path_list_listitem, null);
			}
			final Map<String, Object> itemData = getItem(position);
			
			TextView _labelText = (TextView)convertView.findViewById(R.id.labelText);
			String path = (String)itemData.get(DICKEY_PATH);
			// Rows whose path lookup has not finished show an empty label.
			if (null == path) {
				path = "";
			}
			_labelText.setText(path);
			// The label takes no clicks, so the row's own listener handles the tap.
			_labelText.setClickable(false);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleItemClick(itemData);
				}
			});

			return convertView;
		}
	}
}
