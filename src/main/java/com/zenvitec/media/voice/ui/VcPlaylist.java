/*
 * Fragment that shows the playlist held by the editor's shared VcPlayerBar. When its view is
 * created it registers as the bar's listener, moves the bar's single ListView into its own layer,
 * and connects the edit and delete buttons to the bar's handlers. The bar reports changes back
 * through onChangedEditable, onChangedEditing and onChangedChecked, which update the buttons and
 * title. The hidden state is saved and reapplied on restore, and any change of visibility ends
 * editing.
 */
package com.zenvitec.media.voice.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;

public class VcPlaylist extends Fragment implements VcPlayerBar.EventListener
{
	private static final String KEY_HIDDEN = "hidden";
	VcPlayerBar m_playerBar;
	NtEditorWindowController m_editorViewController;
	UiTextView m_playlistLabel;

	UiButton m_editButton;
	UiButton m_deleteButton;


	public VcPlaylist() {
		// With the instance retained, its fields survive activity recreation while onCreateView
		// and onViewCreated rebuild the views.
		setRetainInstance( true );
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onViewCreated so a restored playlist returns hidden.
		outState.putBoolean(KEY_HIDDEN, isHidden());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate( R.layout.vc_playlist, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		m_editorViewController = NtEditorWindowController.getInstance();
		m_playerBar = m_editorViewController.getPlayerBar();
		m_playerBar.setListener( this );

		// 共有のListViewを元の親から外して、このレイヤーへ移す
		CmTaskManager.getInstance().getHandler().post( new Runnable() {
			@Override
			public void run() {
				FrameLayout listViewLayer = (FrameLayout)view.findViewById( R.id.vc_playlist_listview_layer );
				ListView listView = m_playerBar.getListView();
				ViewParent parent = listView.getParent();
				if ( parent != null ) {
					((ViewGroup)parent).removeView( listView );
				}

				listViewLayer.addView(listView);
			}
		} );

		m_playlistLabel = (UiTextView)view.findViewById(R.id.vc_playlist_title);

		m_editButton = (UiButton)view.findViewById(R.id.vc_playlist_edit);
		m_editButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_playerBar.handleEditTrackButtonTouchUp();
			}
		} );

		m_deleteButton = (UiButton)view.findViewById(R.id.vc_playlist_delete);
		m_deleteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_playerBar.handleDeleteTrackButtonTouchUp();
			}
		} );

		// Brings the buttons into line with a bar that is already in editing mode when this view
		// is built.
		if ( m_playerBar.isEditing() ) {
			onChangedEditing( true );
		}

		// Fragmentが復旧された時、非表示状態にしていた場合は非表示に戻す
		if ( savedInstanceState != null && savedInstanceState.getBoolean(KEY_HIDDEN) ) {
			m_editorViewController.hidePlaylist();
		}

		// シナリオ選択へ追加するボタンを有効にする
		m_editorViewController.getCommandManager().enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if ( m_playerBar != null ) {
			if ( m_playerBar.isEditing() ) {
				m_playerBar.handleEditTrackButtonTouchUp();
			}
		}
	}

	/**
	 * Only the edit button's enabled state depends on editable; editing is not read here because
	 * editing changes arrive through onChangedEditing.
	 */
	public void onChangedEditable( boolean editable, boolean editing )
	{
		// 編集ボタンのみ、編集可能の場合に有効にする
		if ( m_editButton != null ) {
			m_editButton.setEnabled( editable );
		}
	}

	/**
	 * Assumes onViewCreated has run, since the buttons and label would otherwise be null.
	 */
	public void onChangedEditing( boolean editing )
	{
		if ( editing ) {
			m_deleteButton.setVisibility(View.VISIBLE);
			m_deleteButton.setEnabled(false);	// 実際の選択状態については、onChangedChecked時、上書きされる
			m_playlistLabel.setVisibility(View.INVISIBLE);
			m_editButton.setMainTitle(CmUtils.loadString(R.string.Button_Done_J));
		}
		else {
			m_deleteButton.setVisibility(View.GONE);
			m_playlistLabel.setVisibility(View.VISIBLE);
			m_editButton.setMainTitle(CmUtils.loadString(R.string.Button_Edit));
		}

		// 編集ボタンのサイズを内容に合わせる
		ViewGroup.LayoutParams deleteLayoutParams = m_editButton.getLayoutParams();
		// The title just changed between Done and Edit, so the button is resized to fit the new
		// text.
		deleteLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		deleteLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		m_editButton.setLayoutParams(deleteLayoutParams);
	}

	public void onChangedChecked( boolean checked )
	{
		m_deleteButton.setEnabled( checked );
	}

	@Override
	public CustomMenuView getCustumMenuView()
	{
		return m_editorViewController.getMenu();
	}

	/**
	 * Does nothing on non-tablet sizes or before the view exists, and calls setPadding only when
	 * the top padding actually differs.
	 */
	public void setTopPadding( int paddingTop )
	{
		// タブレット時だけ
		if ( !CmUtils.isTabletSize(this.getActivity()) ) {
			return;
		}

		View view = getView();
		if ( view != null && view.getPaddingTop() != paddingTop ) {
			view.setPadding( view.getPaddingLeft(),
							 paddingTop,
							 view.getPaddingRight(),
							 view.getPaddingBottom() );
		}
	}
} // class VcPlaylist
