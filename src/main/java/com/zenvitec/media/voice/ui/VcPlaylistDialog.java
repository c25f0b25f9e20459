/*
 * Dialog version of the playlist. It uses the dialog_voice_playlist layout and attaches the bar's
 * shared ListView to its layer. Its right header button toggles editing, its delete button removes
 * the checked tracks, and it serves its own CustomMenuView. On destroy it detaches its listener
 * and the ListView and ends any edit in progress.
 */
package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

public class VcPlaylistDialog extends UiDialog implements VcPlayerBar.EventListener
{
	VcPlayerBar m_playerBar;
	CustomMenuView m_custumMenuView;
	UiButtonHeader m_rightButton;
	UiButton m_deleteButton;
	ListView m_listView;
	FrameLayout m_listViewLayer;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_voice_playlist;
		mTitleId = R.string.Voice_PlayList_Title;

		// Done/Cancelボタンは使わない
		mDone = false;
		mCancel = false;
		mCloseLeft = true;
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		restoreInstanceStateIfAvailable(dialog);

		// View周り初期化
		NtEditorWindowController ntEditorWindowController = NtEditorWindowController.getInstance();
		m_playerBar = ntEditorWindowController.getPlayerBar();
		m_playerBar.setListener( this );

		m_listViewLayer = (FrameLayout)dialog.findViewById( R.id.vc_playlist_listview_layer );
		m_listView = m_playerBar.getListView();	// プレイリスト本体のListViewは共有するので取得
		// 他の親にセットされていない場合のみ追加する
		ViewParent parent = m_listView.getParent();
		// Unlike VcPlaylist, which takes the ListView from any parent, the dialog adds it only
		// when it is free; while the fragment holds it, the dialog's layer stays empty.
		if ( parent == null && -1 == m_listViewLayer.indexOfChild(m_listView)) {
			m_listViewLayer.addView(m_listView);
		}

		m_rightButton = (UiButtonHeader)dialog.findViewById(R.id.dlg_right_button);
		m_rightButton.setVisibility( View.VISIBLE );
		m_rightButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_playerBar.handleEditTrackButtonTouchUp();
			}
		} );

		m_deleteButton = (UiButton)dialog.findViewById(R.id.vc_playlist_delete);
		m_deleteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_playerBar.handleDeleteTrackButtonTouchUp();
			}
		} );

		// CustomMenuViewは本ダイアログのものを使う
		m_custumMenuView = (CustomMenuView)dialog.findViewById( R.id.vc_playlist_CustomMenuView );

		// Applies the bar's current editable, editing and checked state as soon as the dialog is
		// built.
		onChangedEditable( m_playerBar.canEdit(), m_playerBar.isEditing() );

		return dialog;
	}

	@Override
	public void onDestroy() {
		// The listener is cleared first so later bar events no longer reach this dialog's views.
		m_playerBar.setListener( null );

		// 共有のリストViewを外しておく
		m_listViewLayer.removeView(m_listView);

		if ( m_playerBar.isEditing() ) {
			m_playerBar.handleEditTrackButtonTouchUp();
		}

		super.onDestroy();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 復旧時にダイアログを再構築させる
		outState.putBoolean( Key_ReconstructDialogFlag, true );
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if ( m_playerBar != null ) {
			if ( m_playerBar.isEditing() ) {
				m_playerBar.handleEditTrackButtonTouchUp();
			}
		}
	}

	// editable/editingの両方が変化した可能性があるので、両方とも設定
	public void onChangedEditable( boolean editable, boolean editing )
	{
		// Editing and checked state are reapplied only while editable; otherwise both buttons are
		// hidden whatever the bar reports.
		if ( editable ) {
			m_rightButton.setVisibility( View.VISIBLE );
			onChangedEditing( editing );
			onChangedChecked(m_playerBar.isEditingAndChecked());
		}
		else {
			m_rightButton.setVisibility( View.GONE );
			m_deleteButton.setVisibility( View.GONE );
		}
	}

	public void onChangedEditing( boolean editing )
	{
		m_deleteButton.setVisibility( editing ? View.VISIBLE : View.GONE );
		// Editing mode shows Done on a purple header background, and normal mode shows Edit on
		// blue.
		m_rightButton.setTitle( editing ? R.string.Button_Done_J : R.string.Button_Edit );

		int resId = editing ? R.drawable.control_button_header_purple : R.drawable.control_button_header_blue;
		m_rightButton.setImageResource( resId );
	}

	public void onChangedChecked( boolean checked )
	{
		m_deleteButton.setEnabled( checked );
	}

	@Override
	public CustomMenuView getCustumMenuView()
	{
		return m_custumMenuView;
	}


} // class VcPlaylistDialog
