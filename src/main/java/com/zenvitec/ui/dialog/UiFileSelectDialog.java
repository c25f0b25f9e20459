/*
 * Runs a file or folder picker on top of UiDialog. One of three static entry points fills a fresh
 * instance with the mode and options, setup packs the layout, title and button flags into the
 * fragment arguments, and the dialog is shown. onCreateDialog binds the views and lists the start
 * folder; every folder change goes through changeDir, which refreshes the path, up button and list
 * together. The chosen file reaches the caller only through finish, which clears mResult before
 * closing so the callback runs at most once.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiEditText;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * ローカルのファイル・フォルダを選ぶダイアログ。
 * selectFile (既存ファイルを開く)、selectFileForWrite (保存先ファイル名)、selectDirectory (フォルダ) の3通り。
 * 決定したときだけ IFileSelectionResult に通知する (キャンセルでは通知しない)。
 */
public class UiFileSelectDialog extends UiDialog {

	/**
	 * 選択結果
	 */
	public interface IFileSelectionResult {
		/**
		 * @param file 選ばれたファイル (フォルダ選択ではフォルダ)
		 * @param selectedPath 選ばれたときに表示していたフォルダ (次回の初期フォルダ)
		 */
		public void fileSelected(File file, File selectedPath);
	}

	/**
	 * OPEN_FILE picks by tapping a file, WRITE_FILE by typing a name and pressing done, DIRECTORY
	 * by pressing done inside the folder to pick.
	 */
	private enum Mode {
		OPEN_FILE,
		WRITE_FILE,
		DIRECTORY,
	}

	private static final String TAG = "UiFileSelectDialog";

	private Mode mMode = Mode.OPEN_FILE;
	/**
	 * The folder on show; the list, the up button and outputFile all read it, and it is what
	 * fileSelected gets as selectedPath.
	 */
	private File mCurrentDir;
	private String[] mExtensions;
	private String mFileName;
	private String mDefaultExtension;
	/**
	 * When false, folders are filtered out of the list and the up button stays disabled, so the
	 * user stays in the start folder.
	 */
	private boolean mBrowseFolders = true;
	private boolean mShowFiles = true;
	private boolean mCanCreateFolder = false;
	private IFileSelectionResult mResult;

	private TextView mPathView;
	private View mUpButton;
	private UiEditText mFileNameEdit;
	/**
	 * Created in onCreateDialog; changeDir skips the list refresh while it is null.
	 */
	private ArrayAdapter<Entry> mAdapter;

	public UiFileSelectDialog() {
		super();
	}

	// -----------------------------------------------------------------------------------------
	// 呼び出し

	/**
	 * 既存のファイルを選ぶ。
	 * @param initialDir 初期フォルダ (null なら外部ストレージ)
	 * @param extensions 表示する拡張子 (".pdf" など。null ならすべて)
	 * @param browseFolders サブフォルダへの移動を許す
	 * @param titleId タイトル (0 なら既定)
	 * @param fm 表示に使う FragmentManager (null なら現在のアクティビティ)
	 * @param result 結果
	 */
	public static void selectFile(String initialDir, String[] extensions, boolean browseFolders,
			int titleId, FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.mMode = Mode.OPEN_FILE;
		dlg.mBrowseFolders = browseFolders;
		dlg.setup(initialDir, extensions, titleId, result);
		dlg.showDialog(fm);
	}

	/**
	 * 保存先のファイルを決める。
	 * @param initialDir 初期フォルダ
	 * @param fileName 初期ファイル名 (拡張子なし)
	 * @param extensions 表示する拡張子
	 * @param defaultExtension 入力された名前に拡張子が無いときに付ける拡張子 (null なら付けない)
	 * @param titleId タイトル (0 なら既定)
	 * @param fm 表示に使う FragmentManager (null なら現在のアクティビティ)
	 * @param result 結果
	 */
	public static void selectFileForWrite(String initialDir, String fileName, String[] extensions,
			String defaultExtension, int titleId, FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.mMode = Mode.WRITE_FILE;
		dlg.mFileName = fileName;
		dlg.mDefaultExtension = defaultExtension;
		dlg.mCanCreateFolder = true;
		dlg.setup(initialDir, extensions, titleId, result);
		dlg.showDialog(fm);
	}

	/**
	 * フォルダを選ぶ。
	 * @param initialDir 初期フォルダ
	 * @param showFiles フォルダの中の extensions のファイルも (選べない項目として) 表示する
	 * @param extensions 表示する拡張子
	 * @param canCreateFolder フォルダの作成を許す
	 * @param titleId タイトル (0 なら既定)
	 * @param fm 表示に使う FragmentManager (null なら現在のアクティビティ)
	 * @param result 結果
	 */
	public static void selectDirectory(String initialDir, boolean showFiles, String[] extensions,
			boolean canCreateFolder, int titleId, FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.mMode = Mode.DIRECTORY;
		dlg.mShowFiles = showFiles;
		dlg.mCanCreateFolder = canCreateFolder;
		dlg.setup(initialDir, extensions, titleId, result);
		dlg.showDialog(fm);
	}

	/**
	 * Must run before showDialog, because fragment arguments have to be set before the fragment is
	 * added.
	 */
	private void setup(String initialDir, String[] extensions, int titleId, IFileSelectionResult result) {
		mExtensions = extensions;
		mResult = result;
		// Resolved here, so onCreateDialog always has a folder to list.
		mCurrentDir = resolveInitialDir(initialDir);

		Bundle args = new Bundle();
		args.putInt("view_id", R.layout.dialog_file_selection);
		// Zero or a negative id picks the default title for the mode.
		if (titleId > 0) {
			args.putInt("title_id", titleId);
		} else {
			args.putInt("title_id", mMode == Mode.DIRECTORY ? R.string.ed_FileSelect_Title_Folder : R.string.ed_FileSelect_Title_File);
		}
		// 既存ファイルはリストのタップで決まるので、完了ボタンは保存先とフォルダの選択だけ
		args.putBoolean("done_button", mMode != Mode.OPEN_FILE);
		args.putBoolean("cancel_button", true);
		setArguments(args);
	}

	private void showDialog(FragmentManager fm) {
		if (fm != null) {
			show(fm, TAG);
		} else {
			safeShow(TAG);
		}
	}

	/**
	 * Falls back in order: the given path if it is a folder, then external storage, then the app's
	 * private files folder. Example: a path naming a file rather than a folder falls through to
	 * external storage.
	 */
	static File resolveInitialDir(String initialDir) {
		if (initialDir != null) {
			File dir = new File(initialDir);
			if (dir.isDirectory()) {
				return dir;
			}
		}
		File ext = Environment.getExternalStorageDirectory();
		if (ext != null && ext.isDirectory()) {
			return ext;
		}
		return CmUtils.getApplicationContext().getFilesDir();
	}

	// -----------------------------------------------------------------------------------------
	// ダイアログ

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		mPathView = (TextView)dialog.findViewById(R.id.file_select_path);
		mUpButton = dialog.findViewById(R.id.file_select_up);
		View newFolder = dialog.findViewById(R.id.file_select_new_folder);
		mFileNameEdit = (UiEditText)dialog.findViewById(R.id.file_select_filename);
		ListView list = (ListView)dialog.findViewById(R.id.file_select_list);

		if (mFileNameEdit != null) {
			if (mMode == Mode.WRITE_FILE) {
				mFileNameEdit.setVisibility(View.VISIBLE);
				// Fills the name only into an empty box, so text already in it is not overwritten.
				if (mFileName != null && mFileNameEdit.getText().length() == 0) {
					mFileNameEdit.setText(mFileName);
				}
			} else {
				mFileNameEdit.setVisibility(View.GONE);
			}
		}
		if (newFolder != null) {
			newFolder.setVisibility(mCanCreateFolder ? View.VISIBLE : View.GONE);
			newFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCreateFolder();
				}
			});
		}
		if (mUpButton != null) {
			mUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves up only to a readable parent; at the filesystem root getParentFile is
					// null and the tap does nothing.
					File parent = mCurrentDir.getParentFile();
					if (parent != null && parent.canRead()) {
						changeDir(parent);
					}
				}
			});
		}

		mAdapter = new EntryAdapter(getActivity());
		if (list != null) {
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onEntryTapped(mAdapter.getItem(position));
				}
			});
		}
		// Runs after every view is bound, since changeDir writes the path, the up button and the
		// list.
		changeDir(mCurrentDir);
		return dialog;
	}

	private void onEntryTapped(Entry entry) {
		if (entry == null) {
			return;
		}
		// Folders open on tap in every mode, DIRECTORY too, where done is what picks the folder.
		if (entry.file.isDirectory()) {
			changeDir(entry.file);
			return;
		}
		switch (mMode) {
		case OPEN_FILE:
			// A single tap completes OPEN_FILE; the folder on show goes back as the next start
			// folder.
			finish(entry.file, mCurrentDir);
			break;
		case WRITE_FILE:
			// 既存ファイルの名前を入力欄に写す
			if (mFileNameEdit != null) {
				mFileNameEdit.setText(entry.file.getName());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The one place that switches folder: path text, up button state and list contents change
	 * together, each guarded because the layout may lack that view.
	 */
	private void changeDir(File dir) {
		mCurrentDir = dir;
		if (mPathView != null) {
			mPathView.setText(dir.getAbsolutePath());
		}
		if (mUpButton != null) {
			// Disabled at the root, where there is no parent, and whenever folder browsing is off.
			mUpButton.setEnabled(mBrowseFolders && dir.getParentFile() != null);
		}
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.addAll(listEntries(dir));
			mAdapter.notifyDataSetChanged();
		}
	}

	/** フォルダを先に、それぞれ名前順で */
	List<Entry> listEntries(File dir) {
		List<Entry> result = new ArrayList<Entry>();
		// Hidden entries are always dropped, folders appear only when browsing is allowed, and
		// files must pass the extension check, except in DIRECTORY mode with showFiles off, where
		// no files appear.
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isHidden()) {
					return false;
				}
				if (f.isDirectory()) {
					return mBrowseFolders;
				}
				if (mMode == Mode.DIRECTORY && !mShowFiles) {
					return false;
				}
				return matchesExtension(f.getName());
			}
		});
		// listFiles gives null when dir is not a readable folder; the list is then simply empty.
		if (files == null) {
			return result;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				// Case is ignored: [b.pdf, A/, a.pdf] sorts to [A/, a.pdf, b.pdf].
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			result.add(new Entry(f));
		}
		return result;
	}

	boolean matchesExtension(String name) {
		// A null or empty filter accepts every file name.
		if (mExtensions == null || mExtensions.length == 0) {
			return true;
		}
		String lower = name.toLowerCase(Locale.US);
		for (String ext : mExtensions) {
			if (ext == null) {
				continue;
			}
			String e = ext.toLowerCase(Locale.US);
			// Filters may be given with or without the dot: "pdf" and ".PDF" both match
			// "Note.pdf"; null filters are skipped.
			if (!e.startsWith(".")) {
				e = "." + e;
			}
			if (lower.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	/** 保存先のファイル。名前が空なら null */
	File outputFile() {
		// Without the name box, the preset mFileName is used as it is.
		String name = mFileNameEdit != null ? mFileNameEdit.getText().toString().trim() : mFileName;
		if (name == null || name.length() == 0) {
			return null;
		}
		// Example with default "pdf" and filters {".pdf"}: "memo" becomes "memo.pdf", while
		// "memo.PDF" already matches and stays unchanged.
		if (mDefaultExtension != null && !matchesExtension(name)) {
			String ext = mDefaultExtension.startsWith(".") ? mDefaultExtension : "." + mDefaultExtension;
			if (!name.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) {
				name = name + ext;
			}
		}
		// The file goes into the folder on show at the moment done is pressed.
		return new File(mCurrentDir, name);
	}

	@Override
	public void onDone(View view) {
		switch (mMode) {
		case WRITE_FILE: {
			final File out = outputFile();
			if (out == null) {
				return;	// 名前が無い間は閉じない
			}
			// An existing file needs a yes/no confirmation; the folder is captured now so the
			// answer reports the folder the name was chosen in.
			if (out.exists()) {
				final File dir = mCurrentDir;
				CmUtils.yesNoDialog(getActivity(), getString(R.string.ed_FileSelect_Msg_Overwrite, out.getName()), null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									finish(out, dir);
								}
							}
						}, false);
				// Returns without finishing: only the positive answer calls finish, any other
				// answer leaves the picker open.
				return;
			}
			finish(out, mCurrentDir);
			break;
		}
		case DIRECTORY:
			// The folder on show is both the result and the next start folder.
			finish(mCurrentDir, mCurrentDir);
			break;
		// OPEN_FILE is finished by a list tap, so done does nothing in that mode.
		default:
			break;
		}
	}

	private void finish(File file, File dir) {
		IFileSelectionResult result = mResult;
		// Cleared before closing, so a second finish, such as a confirmation answered after
		// another done, reports nothing.
		mResult = null;
		// UiDialog.onDone closes the dialog through onDismiss
		super.onDone(getView());
		if (result != null) {
			// A failing callback is logged rather than thrown, as the dialog is already closing.
			try {
				result.fileSelected(file, dir);
			} catch (Exception e) {
				CmLog.error(e, "UiFileSelectDialog.fileSelected");
			}
		}
	}

	/**
	 * Asks for a name in a child dialog; when it closes with done and a non-empty name, the folder
	 * is created under the one on show, or reused if it already exists, and then opened.
	 */
	private void openCreateFolder() {
		final UiFileSelectionCreateFolder dlg = new UiFileSelectionCreateFolder();
		dlg.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if (!done) {
					return;
				}
				String name = dlg.getFolderName();
				if (name == null || name.length() == 0) {
					return;
				}
				File dir = new File(mCurrentDir, name);
				// mkdirs also creates missing parents, so a name containing separators makes
				// nested folders.
				if (dir.isDirectory() || dir.mkdirs()) {
					changeDir(dir);
				} else {
					CmLog.warn("UiFileSelectDialog: cannot create folder " + dir.getPath());
				}
			}
		});
		FragmentActivity activity = getActivity();
		// Without an activity the child dialog cannot be shown, and the request is dropped.
		if (activity != null) {
			dlg.show(activity.getSupportFragmentManager(), "UiFileSelectionCreateFolder");
		}
	}

	// -----------------------------------------------------------------------------------------
	// リスト

	static class Entry {
		final File file;

		Entry(File file) {
			this.file = file;
		}

		/**
		 * This is the text simple_list_item_1 shows; a trailing slash marks folders.
		 */
		@Override
		public String toString() {
			return file.isDirectory() ? file.getName() + "/" : file.getName();
		}
	}

	/**
	 * Uses the stock one-line row layout, which displays each Entry's toString.
	 */
	private class EntryAdapter extends ArrayAdapter<Entry> {
		EntryAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, new ArrayList<Entry>());
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled rows ignore taps: in DIRECTORY mode files are listed for reference only.
			Entry e = getItem(position);
			// フォルダ選択では、ファイルは見せるだけ
			return e != null && (e.file.isDirectory() || mMode != Mode.DIRECTORY);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// Set on every call because a recycled row may still carry the previous row's alpha;
			// disabled rows show at half opacity.
			v.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
			return v;
		}
	}
}
