/*
 * Shows a modal list of one folder's entries in an AlertDialog so the user can walk the folder
 * tree and pick a file. show() lists the folder through ExtFilter, wraps each entry in FileInfo,
 * sorts them, pins a '..' row on top when directories are enabled, and hands the list to
 * FileInfoArrayAdapter. The object is also the list's click listener. A click dismisses the
 * current dialog, then either calls show() again for a directory or reports a file to
 * IOnFileSelectListener. _dialog and _fileInfoArrayAdapter are replaced on each show() call.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class __UiFileSelectDialog implements AdapterView.OnItemClickListener{

	/**
	 * Receives the chosen file; it is called only for entries that are not directories, after the
	 * dialog has been dismissed.
	 */
	public interface IOnFileSelectListener{
		public abstract void onFileSelect(File selectedFile);
	}

	private Context _parent;
	private IOnFileSelectListener _listener;
	private FileInfoArrayAdapter _fileInfoArrayAdapter;
	private ExtFilter _filter;
	private AlertDialog _dialog;

	/**
	 * extentions may be null to accept every file; directoryEnabled decides both whether
	 * subfolders are listed and whether the '..' row appears.
	 */
	public __UiFileSelectDialog(Context parent, IOnFileSelectListener listener, String[] extentions, boolean directoryEnabled) {
		_parent = parent;
		_listener = listener;
		_filter = new ExtFilter(extentions, directoryEnabled);
	}

	public void show(File current){
		String title = current.getAbsolutePath();
		ListView list = new ListView(_parent);
		list.setScrollingCacheEnabled(false);
		list.setOnItemClickListener(this);
		list.setItemsCanFocus(true);

		// listFiles returns null when current is not a readable directory; the list then stays
		// empty, though a '..' row may still be added below.
		File[] files = current.listFiles(_filter);
		List<FileInfo> listFileInfo = new ArrayList<FileInfo>();
		if(files!=null){
			for(File file : files){
				listFileInfo.add(new FileInfo(file));
			}
			// Sorting happens before '..' is inserted, so compareTo never moves the parent row.
			Collections.sort(listFileInfo);
		}
		if(_filter.isDirectoryEnabled()==true && current.getParent()!=null){	// / のときは .. を出さない
			listFileInfo.add(0, new FileInfo(new File(current.getParent()),true));	// add to top
		}

		_fileInfoArrayAdapter =  new FileInfoArrayAdapter(_parent, listFileInfo);
		list.setAdapter(_fileInfoArrayAdapter);

		if (CmUtils.checkOsVersion(Build.VERSION_CODES.LOLLIPOP)) {
			_dialog = new AlertDialog.Builder(_parent).setTitle(title).setPositiveButton("Cancel", null).setView(list).show();
		} else {
			_dialog = new AlertDialog.Builder(_parent, R.style.UiAlertDialogTheme).setTitle(title).setPositiveButton("Cancel", null).setView(list).show();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismiss first, because opening a subfolder builds a new dialog through show(), and the
		// old one would otherwise stay on screen underneath.
		if(_dialog!=null){
			_dialog.dismiss();
			_dialog = null;
		}
		FileInfo info = _fileInfoArrayAdapter.getItem(position);
		// The '..' row holds the parent folder, which is a directory, so it takes this branch and
		// reopens the dialog one level up.
		if(info.getFile().isDirectory()){
			show(info.getFile());
		}else{
			_listener.onFileSelect(info.getFile());
		}
	}

	private class FileInfoArrayAdapter extends ArrayAdapter<FileInfo>{

		List<FileInfo> _listFileInfo;
		public FileInfoArrayAdapter(Context context, List<FileInfo> objects) {
			// Resource id -1 is never inflated because getView builds its rows itself.
			super(context, -1, objects);
			_listFileInfo = objects;
		}

		@Override
		public FileInfo getItem(int position) {
			return _listFileInfo.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are built here; a recycled row finds its TextView again through the
			// 'text' tag and is just relabelled.
			if(convertView==null){
				Context context = getContext();
				LinearLayout layout = new LinearLayout(context);
				layout.setPadding(10, 10, 10, 10);
				TextView txtView = new TextView(context);
				txtView.setTag("text");
				txtView.setPadding(10, 10, 10, 10);
				layout.addView(txtView);
				convertView = layout;
			}
			FileInfo info = _listFileInfo.get(position);
			TextView textView = (TextView)convertView.findViewWithTag("text");
			textView.setText(info.getName());
			return convertView;
		}
	}

	private class FileInfo implements Comparable<FileInfo>{
		private File _file;
		boolean _parentDirectory;
		public FileInfo(File file, boolean parent) {
			_parentDirectory = parent;
			_file = file;
		}
		public FileInfo(File file) {
			this(file, false);
		}

		public String getName(){
			if(_parentDirectory==true){
				return "..";
			}else{
				if(_file.isDirectory()){
					return _file.getName()+"/";
				}else{
					return _file.getName();
				}
			}
		}
		public File getFile(){
			return _file;
		}

		@Override
		public int compareTo(FileInfo another) {
			if(this._file.isDirectory() && !another._file.isDirectory()){
				return -1;
			}
			if(!this._file.isDirectory() && another._file.isDirectory()){
				return 1;
			}
			int result = this._file.getName().compareToIgnoreCase(another._file.getName());
			if(result==0){
				result = this._file.getName().compareTo(another._file.getName());
			}
			return result;
		}
	}

	private class ExtFilter implements FileFilter{
		String[] _extensions;
		boolean _directory;

		ExtFilter(String[] extentions, boolean directorysEnabled){
			_extensions = extentions;
			_directory = directorysEnabled;
		}

		@Override
		public boolean accept(File pathname) {

			// Directories skip the extension check. With null extensions every file passes;
			// otherwise the name must end with one of the listed strings, matched
			// case-sensitively.
			if(pathname.isDirectory()==true){
				return _directory;
			}
			if(_extensions==null){
				return true;
			}
			for(String ext : _extensions){
				if(pathname.getName().endsWith(ext)){
					return true;
				}
			}
			return false;
		}

		public boolean isDirectoryEnabled(){
			return _directory;
		}
	}

}
