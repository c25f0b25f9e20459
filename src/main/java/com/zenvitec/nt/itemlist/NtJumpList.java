/*
 * Shows a note's stored jump locations as a list of thumbnails with position and page labels, and
 * turns taps and context-menu choices into editor commands. initializeList must run after the view
 * exists, because it looks up the memory and back buttons with getView(). It also selects the
 * initial item and subscribes to thumbnail and document-settings events; destroy unsubscribes
 * using the same handler instances. Menu choices arrive through onSelect and go to handleCommand.
 * Each command is first executed on the note through the editor's command manager, and the local
 * adapter is then updated to match at the same indexes. Most selection changes are deferred
 * through selectLinkJumpAsync, so they run on the UI thread after the calling code has finished.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtJumpLocation;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 *  アイテムリストビュークラス（ジャンプリスト）
 */
public class NtJumpList<T extends FrameLayout&NtItemListScrollView> extends NtItemList<T,NtJumpLocation> {

    /**
     * Set in initializeList and cleared in destroy; onThumbnailChanged reads it to reach the
     * link-jump manager.
     */
    private NtNoteController _note;
    private ImageButton m_add;
    private ImageButton m_back;
    /**
     * Kept so destroy can remove exactly the instance that initializeList added to the settings'
     * property-changed event.
     */
    private ICmEventHandler<String> m_onDocumentSettingsChangedListener;
    /**
     * Kept so destroy can remove exactly the instance that initializeList added to the note's
     * thumbnail-changed event.
     */
    private ICmEventHandler<NtPageController> m_onThumbnailChangedEventListener;
    /**
     * Held weakly so the list does not keep the settings object alive; it is only read in destroy,
     * to unsubscribe. It stays null when the document has no NtDocumentSettings.
     */
    private WeakReference<NtDocumentSettings> m_docSettings;

    // override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        // レイアウトファイルから取り込む
        return inflater.inflate( R.layout.nt_jumplist, container, false );
    }

    /*
     * ジャンプリストの初期化
     *
     * @param nc NtNoteController
     * @param initPosition　初期選択アイテムindex
     */
    public void initializeList( final NtNoteController nc, final int initPosition ) {
       // The base initialization runs before anything else here, because the selection calls below
       // read getCount().
       super.initializeList(nc);
       _note = nc;

        // 初期選択位置のリンクジャンプを選択状態にする.
        if( initPosition < 0  &&  getCount() >= 0 ) {
            // A negative initial position falls back to the first item. needNotifyToNote is false,
            // so no jump is performed; only the highlight and the editor's jump label change.
            selectLinkJump( 0, true, false );
        }
        else {
            // Clamps to the valid range: initPosition 7 with 5 items gives 4. With 0 items, min(7,
            // -1) is -1 and max gives 0, which selectLinkJump then ignores because 0 is not below
            // getCount().
            selectLinkJump( Math.max( 0, Math.min( initPosition, (getCount() - 1) ) ), true, false );
        }

        // [メモリー]ボタン
        m_add = (ImageButton)getView().findViewById( R.id.nt_jumplist_add );
        if( m_add != null ) {
            // On a read-only document the button is disabled, but the click listener below is
            // still attached.
            final boolean readonly = nc.getDocument().isReadOnly();
            if( readonly ) {
                setViewEnabled( m_add, false );
            }

            m_add.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick( View view ) {
                    // The click is deferred to the UI thread asynchronously, so the command runs
                    // after the click dispatch returns.
                    CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable(){
                        @Override
                        public void run() {
                            CommandOptions options = new CommandOptions();
                            options.position = getSelectedIndex(); // [メモリー]ボタンを押したときは選択している位置にノートの状態を戻すため
                            // 有効範囲内に丸め込み処理
                            options.position = Math.max( 0, Math.min( options.position, getCount() - 1 )) ;
                            // CMD_MEMORY_LOCATION puts the note into JUMP_SETTING mode and then
                            // leaves multi-select mode, clearing the check marks.
                            handleCommand( NtCommand.CMD_MEMORY_LOCATION, options );
                        }
                    });
                }
            });
        }

        // [戻る]ボタン
        m_back = (ImageButton)getView().findViewById( R.id.nt_jumplist_back );
        if( m_back != null ) {
            m_back.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick( View view ) {
                    CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
                        @Override
                        public void run() {
                            handleBackButtonTap();
                        }
                    });
                }
            });
            // The back button is enabled only while the note holds a non-empty jump-back link;
            // selectLinkJump refreshes this state after every jump.
            boolean is_enabled = true;
            final String backLink = nc.getJumpBackLink();
            if( backLink == null  ||  backLink.isEmpty() ) {
                is_enabled = false;
            }
            setViewEnabled( m_back, is_enabled );
        }

        // サムネイル更新イベントの登録
        m_onThumbnailChangedEventListener = new ICmEventHandler<NtPageController>() {
            @Override
            public void invoke( final NtPageController arg ) {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
                    @Override
                    public void run() {
                        onThumbnailChanged( arg );
                    }
                });
            }
        };
        _note.onThumbnailChangedEventListener.add( m_onThumbnailChangedEventListener );

        // ドキュメント設定変更イベントの登録
        m_onDocumentSettingsChangedListener = new ICmEventHandler<String>() {
            @Override
            public void invoke( final String arg ) {
                final String fieldName = arg;
                // Only the HasFrontCover property matters. The base index becomes 0 with a front
                // cover and 1 without, the editor's page label is refreshed, and then the item
                // labels are redrawn on the UI thread.
                if( fieldName.equals("HasFrontCover") ) {
                    _adapter.initBaseIndex( _adapter.getBaseIndex(nc) );
                    final INtEditor eiter = NtEditorWindowController.editorDelegate();
                    if( eiter != null ) {
                        eiter.updatePageLabel();
                    }
                    CmTaskManager.getInstance().safeRunOnUIThread( new Runnable(){
                        @Override
                        public void run() {
                            updateLabel( 0, -1 );
                        }
                    });
                }
            }
        };
        // Settings are looked up by the type key string. The subscription and the weak reference
        // are made only when the result really is an NtDocumentSettings.
        final ISettings settings = nc.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
        if( settings != null  &&  settings instanceof NtDocumentSettings ) {
            ((NtDocumentSettings)settings).onPropertyChangedEvent.add(m_onDocumentSettingsChangedListener);
            m_docSettings = new WeakReference<>((NtDocumentSettings)settings);
        }
    }

    @Override
    public void destroy() {
        // Base cleanup runs first. Then each handler registered in initializeList is removed using
        // the stored instance.
        super.destroy();

        if( null != _note ) {
            _note.onThumbnailChangedEventListener.remove( m_onThumbnailChangedEventListener );
            _note = null;
        }
        if( null !=  m_docSettings ) {
            final NtDocumentSettings settings = m_docSettings.get();
            if( null != settings ) {
                settings.onPropertyChangedEvent.remove(m_onDocumentSettingsChangedListener);
            }
        }
        if( m_add != null ) {
            // Clearing the listeners drops the anonymous classes, which hold a reference to this
            // list.
            m_add.setOnClickListener( null );
            m_add = null;
        }
        if( m_back != null ) {
            m_back.setOnClickListener( null );
            m_back = null;
        }
    }

    /**
     * サムネイル更新イベント
     *
     * @param arg PageController
     */
    void onThumbnailChanged( final NtPageController arg ) {
        // Returns early when no adapter exists, for example before initialization.
        if( _adapter == null ) {
            return;
        }

        // A page without a parent is not regenerated.
        if( arg.getParent() == null ) {
            return;
        }

        final NtLinkJumpManager lm = _note.getLinkJumpManager();
        // Every item on the changed page gets a new thumbnail. The same object is stored back into
        // the link-jump manager at the same index, which keeps the manager and the list in step.
        for( int i = 0; i < getCount(); i++ ) {
            final NtJumpLocation j = getItemAt( i );
            if( j == null  ||  !arg.getPageId().equals(j.getPageId()) ) {
                continue;
            }

            // Create Image Blob
            final Blob image = updateThumbnail( _note, j );

            if( image != null ) {
                j.setThumbnail( image );
                lm.replaceLink( j, i );

                final NtItemListItemContainer view = getViewAt( i );
                // When item i has no view, the loop ends here, so later items on the same page
                // keep their old thumbnails.
                if( view == null ) {
                    break;
                }
                _adapter.setThumbnail( view );
            }
        }
    }

    /**
     * リンクジャンプの記憶位置・表示場所を基にサムネイルを生成する
     *
     * @param nc 記憶場所を持つノート
     * @param lj リンクジャンプ
     * @return サムネイル画像の Blob オブジェクト
     */
    Blob updateThumbnail( final NtNoteController nc, final NtJumpLocation lj ) {

        // The stored scale is read here but always replaced below. Only Location and
        // ActiveLocation items with a non-zero size produce an image; every other case returns
        // null.
        float x = lj.getOffset().x;
        float y = lj.getOffset().y;
        float scale = lj.getScale();
        final float width = lj.getSize().width;
        final float height = lj.getSize().height;

        final int THUMBWIDTH_BASE = 80;
        boolean ok = false;

        if( lj.getLinkJumpType() == NtLinkJump.Type.ActiveLocation
                || lj.getLinkJumpType() == NtLinkJump.Type.Location ) {
            // 記憶位置～縮小率算出
            scale = width / THUMBWIDTH_BASE;

            if(  width != 0f && height != 0f ) {
                ok = true;

                // 縦横比に応じてサムネイルの幅を決める
                float thumbWidth = THUMBWIDTH_BASE;
                // The ratio picks a thumbnail width. Ratios in 1.23–1.43 or 1.68–1.88 keep 80,
                // 0.65–0.85 gives 60, and 0.46–0.66 gives 45; a ratio of 0.65–0.66 matches the 60
                // band first. Any other ratio keeps 80.
                double aspect = width / height;
                if( (aspect >= 1.23) && (aspect <= 1.43) )
                {
                    // 基準幅のまま
                }
                else if( (aspect >= 0.65) && (aspect <= 0.85) )
                {
                    thumbWidth = 60f;
                }
                else if( (aspect >= 1.68) && (aspect <= 1.88) )
                {
                    // 基準幅のまま
                }
                else if( (aspect >= 0.46) && (aspect <= 0.66) )
                {
                    thumbWidth = 45f;
                }

                // Example: a 600×800 area has aspect 0.75, so thumbWidth is 60 and scale is 60/600
                // = 0.1.
                scale = thumbWidth / width;
            }
        }
        Blob image = null;

        if( ok ) {
            image = nc.makeThumbnail( lj.getPageId(), x, y, width, height, scale );
        }

        return image;
    }

    // override
    protected NtItemListAdapter<NtJumpLocation> getAdapter( final NtNoteController nc ) {
        // An existing adapter is reused; otherwise a new one is built and filled from the note's
        // link-jump manager.
        final NtItemListAdapter<NtJumpLocation> adapter;
        if( _adapter != null ) {
            adapter = _adapter;
        }
        else {
            adapter = new JumpListAdapter( getActivity(), nc );
        }
        return adapter;
    }

    /**
     * (override)
     * タブのラベルを更新するユーティリティメソッド
     */
    public void updateTabLabel( final NtNoteController nc, final TextView label ) {
        // The label is 1-based: selection 2 of 5 items shows "3/5". With no selection (-1) and 5
        // items it shows "0/5", and an empty list shows "0/0".
        int position = getSelectedIndex() + 1;
        if( getCount() == 0 ) {
            label.setText("0/0");
        }
        else {
            label.setText(position + "/" + getCount());
        }
    }

    /**
     * onlySelection is inverted into needNotifyToNote, so a plain select only highlights and any
     * other select performs the jump. Both are deferred.
     */
    public void selectItem( final int position, final boolean needScroll, boolean onlySelection ) {
        selectLinkJumpAsync( position, needScroll, !onlySelection );
    }

    private boolean selectLinkJump( final int position, final boolean needScroll, final boolean needNotifyToNote ) {
        final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
        // While jumping is disabled, nothing is selected or relabeled and true is returned. The
        // callers shown here ignore the result.
        if( !editorWindowController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_JUMP_JUMP) ) {
            return true;
        }

        // With notification, the jump is performed on the editor's main sheet, not on _note,
        // before the highlight moves. Any failure returns false and leaves the selection
        // unchanged.
        if( needNotifyToNote ) {
            // 記憶位置無し判定
            if( getCount() <= position ) {
                return false;
            }
            final NtLinkJump link = (NtLinkJump)getItemAt( position );
            if( null == link ) {
                return false;
            }
            final NtNoteController nc = editorWindowController.getMainSheet();
            // A link with no stored location shows the jump error dialog instead of jumping.
            if( !link.hasMemoryLocation(nc) ) {
                link.showJumpErrorDialog();
                return false;
            }

            final boolean isOK = link.performJump( nc, editorWindowController.getCommandManager() );
            if( !isOK ) {
                return false;
            }
            // A successful jump can set a back link, so the back button's state is recomputed
            // here.
            final String backLink = nc.getJumpBackLink();
            boolean isEnable = false;
            if( null != backLink  &&  !backLink.isEmpty() ) {
                isEnable = true;
            }
            setViewEnabled(m_back, isEnable);
        }

        // The highlight moves only for an index inside the list. The base class is told to select
        // only when the note was not notified.
        if( position >= 0  &&  position < getCount() ) {
            super.selectItem(position, needScroll, !needNotifyToNote);
        }

        // The jump label is refreshed even when the index was out of range and no item was
        // highlighted.
        final INtEditor editor = editorWindowController.getEditorDelegate();
        if( editor != null ) {
            editor.updateJumpLabel();
        }
        return true;
    }

    private void selectLinkJumpAsync( final int position, final boolean needScroll, final boolean needNotifyToNote ) {
        // Negative indexes are dropped. For example, deleting item 0 gives newIndex -1, which
        // leaves nothing selected.
        if( position < 0 ) return;

        final CmTaskManager cm = CmTaskManager.getInstance();
        // A background task posts the selection back to the UI thread, so it runs after the caller
        // returns, for example after handleRemoveMenuTap has removed its adapter items.
        cm.requestRunOnBackground( new Runnable() {
            @Override
            public void run() {
                cm.safeRunOnUIThreadAsync( new Runnable() {
                    @Override
                    public void run() {
                        selectLinkJump(position, needScroll, needNotifyToNote);
                    }
                });
            }
        });
    }

    /**
     * When the moved item was selected, it is reselected at `to` right here, and handleMove also
     * queues the same selection asynchronously.
     */
    protected void move( final int from, final int to ) {

        final int selected = getSelectedIndex();
        final boolean selectedRemove = (from == selected);

        final CommandOptions options = new CommandOptions();
        options.from = from;
        options.to = to;
        handleCommand( NtCommand.CMD_MOVE_JUMP, options );

        if( selectedRemove ) {
            selectLinkJump( to, false, false ); // need not scroll and not notified
        }
    }

    /**
     * key is the NtCommand and options the CommandOptions that getContextMenus attached to the
     * chosen menu item.
     */
    public void onSelect( View view, Object key, Object options ) {
        handleCommand( (NtCommand)key, (CommandOptions)options );
    }

    private void handleCommand( final NtCommand command, final CommandOptions options)
    {
        final NtEditorWindowController editor = NtEditorWindowController.getInstance();

        // Delete, move and memory end by leaving multi-select mode with the checks cleared,
        // because the checks still refer to the indexes from before the change. Changing the
        // attribute leaves the mode without clearing. pos 0 means normal (ActiveLocation) and 1
        // means skip (Location).
        switch( command ) {
            case CMD_MEMORY_LOCATION:
                final CmContext cmdContext = new CmContext();
                cmdContext.setExtData( "index", NtNoteController.NoteMode.JUMP_SETTING );
                editor.getCommandManager().execCommand( NtCommand.CMD_SET_NOTEMODE, cmdContext );
                handleUnselectModeMenuTap( editor, options, true );
                break;
            case CMD_DELETE_JUMP:
                handleRemoveMenuTap( editor, options );
                handleUnselectModeMenuTap( editor, options, true ); // Check前のデータが残っているのでクリアする
                break;
            case CMD_MOVE_JUMP:
                handleMove( editor, options );
                handleUnselectModeMenuTap( editor, options, true ); // Check前のデータが残っているのでクリアする
                break;
            case CMD_LINKJUMP_MULTISELECT_START:
                handleSelectModeMenuTap( editor, options );
                break;
            case CMD_LINKJUMP_MULTISELECT_END:
                handleUnselectModeMenuTap( editor, options, false );
                break;
            case CMD_JUMP_ATTR_SET_NORMAL:
                chgJumpAttr( editor, options, 0 );
                break;
            case CMD_JUMP_ATTR_SET_SKIP:
                chgJumpAttr( editor, options, 1 );
                break;
            default:
                break;
        }
    }

    private void handleRemoveMenuTap( final NtEditorWindowController editor, final CommandOptions options ) {
        int newIndex = -1;
        ArrayList<Integer> linkjumps = new ArrayList<Integer>();

        // 多重選択判定
        if( isMultiSelectMode() ) {
            // In multi-select mode the first selected index is read with get(0); the context menu
            // offers Remove in this mode only when at least one item is checked. Single mode
            // removes options.position, so removing item 3 selects item 2 afterwards.
            linkjumps = getSelectedItemIndexes();
            newIndex = linkjumps.get(0) - 1;
        }
        else {
            final Integer position = options.position;
            linkjumps.add( position );
            newIndex = position.intValue() - 1;
        }

        // 記憶位置を削除する
        final CmContext cmContext = new CmContext();
        cmContext.setExtData( "linkjumps", linkjumps );
        // The note's data is changed first; the adapter is then trimmed below using the same
        // indexes.
        editor.getCommandManager().execCommand( NtCommand.CMD_DELETE_JUMP, cmContext );

        // 後ろから順にアダプタから削除していく.
        final ListIterator listIter = linkjumps.listIterator( linkjumps.size() );
        while( listIter.hasPrevious() ) {
            final NtJumpLocation lj = getItemAt( (Integer)listIter.previous() );
            if( null != lj ) {
                _adapter.remove( lj, true );
            }
        }

        selectLinkJumpAsync( newIndex, true, false ); // need scrolling, but not notified
        editor.getEditorDelegate().updateJumpLabel();
    }

    //------------------------
    // ジャンプ属性の変更
    private void chgJumpAttr( final NtEditorWindowController editor, final CommandOptions options, final int pos ) {
        // Items to change are either all checked items or the single tapped position.
        ArrayList<Integer> linkjumps = new ArrayList<Integer>();
        // 多重選択判定
        if( isMultiSelectMode() ) {
            linkjumps = getSelectedItemIndexes();
        }
        else {
            final Integer position = options.position;
            linkjumps.add( position );
        }
        //------------------------
        // set data from base jumpItems.
        final NtNoteController nc = editor.getMainSheet();
        final NtLinkJumpManager lm = nc.getLinkJumpManager();
        for( final int index : linkjumps ){
            // ジャンプリストアイテムを取得する
            final NtJumpLocation j = getItemAt( index );
            final float offx = j.getOffset().x;
            final float offy = j.getOffset().y;
            final float scale = j.getScale();
            final float usageWidth = j.getSize().width;
            final float usageHeight = j.getSize().height;
            NtLinkJump.Type jumpType = NtLinkJump.Type.ActiveLocation;
            // pos 1 selects Location, the skip type; any other value gives ActiveLocation.
            if( pos == 1 ) {
                jumpType = NtLinkJump.Type.Location;
            }
            // The replacement copies document id, page id, scale, offset, size and thumbnail, so
            // only the jump type changes.
            final NtJumpLocation link = new NtJumpLocation( j.getDocumentId(), j.getPageId(), jumpType,
                    scale, offx, offy, usageWidth, usageHeight );
            link.setThumbnail( j.getThumbnail() );
            // The same object is placed at the same index in both the manager and the list,
            // keeping the two in step.
            lm.replaceLink( link, index );
            replaceLink( link, index );
        }
        handleUnselectModeMenuTap( editor, options, false );
    }


    /**
     * 指定 index の要素をリプレースする
     *
     * @param link ジャンプリンク
     * @param index リンクジャンプの index
     */
    private void replaceLink( final NtJumpLocation link, final int index ) {
        // When nothing exists at index the adapter is left as it is, although the caller has
        // already replaced the link in the manager.
        final NtJumpLocation old = getItemAt( index );
        if( null != old ) {
            _adapter.remove( old, true );
            _adapter.insert( link, index, true );
        }
    }

    private void handleMove( final NtEditorWindowController editor, final CommandOptions options ) {
        final int oldSelected = getSelectedIndex();
        final int from = options.from;
        final int to = options.to;
        // This is recorded before the adapter reorders, because afterwards the selected index no
        // longer points at the moved item.
        final boolean selectedMove = (oldSelected == from) ? true : false;

        final CmContext moveContext = new CmContext();

        // Items are fetched before the move and passed as objects; the note's data moves first,
        // then the adapter.
        final NtLinkJump fromLinkJump = (NtLinkJump)getItemAt( from );
        final NtLinkJump toLinkJump = (NtLinkJump)getItemAt( to );

        moveContext.setExtData( "fromLinkJumpIndex", fromLinkJump );
        moveContext.setExtData( "toLinkJumpIndex", toLinkJump );
        editor.getCommandManager().execCommand( NtCommand.CMD_MOVE_JUMP, moveContext );

        // アダプタの更新
        _adapter.move( from, to, true );

        if( selectedMove ) {
            selectLinkJumpAsync( to, false, false ); // need not scroll and not notified
        }
    }

    private void handleSelectModeMenuTap( final NtEditorWindowController editor, final CommandOptions options ) {
        // The options argument is not read.
        setMultiselectMode( true, false );
    }

    /**
     * Leaves multi-select mode; uncheck decides whether the check marks are cleared as well.
     */
    private void handleUnselectModeMenuTap( final NtEditorWindowController editor, final CommandOptions options, final boolean uncheck ) {
        // check off
        setMultiselectMode( false, uncheck );
    }

    /**
     * 戻るボタンタップハンドラ
     */
    private void handleBackButtonTap() {
        // The back jump is run through the command manager with an empty context.
        final NtEditorWindowController editor = NtEditorWindowController.getInstance();
        final CmContext cmdContext = new CmContext();
        editor.getCommandManager().execCommand( NtCommand.CMD_JUMP_BACK, cmdContext );
    }

    /**
     * ジャンプリストにアイテムを追加する
     *
     * @param pageIndex
     * @param offset
     * @param linkJumpType
     */
    public void addJump( int pageIndex, RectF offset, NtLinkJump.Type linkJumpType ) {
        // Clamps the selection: -1 with 5 items becomes 0; with an empty list, max(0, min(-1, -1))
        // is 0.
        final int selected = Math.max(0, Math.min(getSelectedIndex(), (getCount()-1)));
        final NtNoteController note = NtEditorWindowController.getInstance().getMainSheet();
        final NtJumpLocation link = note.getLocation( selected, pageIndex,
                offset, linkJumpType );
        // The new item goes right after the selected one: selection 2 of 5 inserts at 3, and an
        // empty list inserts at 0.
        int position = ( getCount() == 0 ? 0 : selected + 1 );

        // アダプタを更新する
        _adapter.insert( link, position, true );
        // 追加したアイテムを選択する
        selectLinkJumpAsync( position, true, false ); // need scroll and not notified
    }

    //------------------------
    // 全選択
    private void handleAllSelect( final CommandOptions options ) {
        // Checks every item in the list.
        checkAllItem();
    }

    // override
    // 選択中アイテムの短いタップで操作メニューを表示するのを禁止する.
    protected boolean isShowContextMenuOnSelectedItemShortTap() {
        return false;
    }

    @Override
    protected ArrayList<UiMenuItem> getContextMenus( final View view, final int position ) {
        // コンテキストメニューが表示可能か判定
        if( !NtEditorWindowController.getInstance().getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_DELETE_JUMP) ) {
            return null;
        }

        final ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        final CommandOptions options = new CommandOptions();
        options.position = position;

        // Remove and the jump-type submenu are offered outside multi-select mode, or inside it
        // once at least one item is checked.
        if( !isMultiSelectMode() || getSelectionCount() > 0 ) { // is not multi select mode or some are selected.
            menus.add(new UiMenuItem(NtCommand.CMD_DELETE_JUMP, options, R.string.ContextMenu_Remove));

            // Jump属性のステータスを作る
            NtLinkJump.Type type = NtLinkJump.Type.ActiveLocation;
            boolean isSameType = true;

            // The first checked item's type is the reference, and any different type clears
            // isSameType, leaving both Normal and Skip unchecked. Example: [Location, Page]
            // becomes [Location, ActiveLocation], so the types differ.
            if( isMultiSelectMode() && getSelectionCount() > 0 ) {
                // 全てが一致したときのみONにする(同じ状態だったら、その先頭だけを見ればよい)
                int count = 0;
                ArrayList<Integer> linkjumps = getSelectedItemIndexes();
                for( int index : linkjumps ) {
                    final NtJumpLocation j = getItemAt( index );
                    NtLinkJump.Type t = j.getLinkJumpType();
                    if( t == NtLinkJump.Type.Generic  ||  t == NtLinkJump.Type.Page ) {
                        t = NtLinkJump.Type.ActiveLocation; // 通常のタイプは Normal (Location 以外)とみなす
                    }
                    if( count == 0 ) {
                        type = t;
                    }
                    else {
                        // typeとこれが一致しているか？
                        if( type != t ) {
                            isSameType = false;
                        }
                    }
                    count++;
                }
            }
            else {
                // 選択アイテムを取得する
                final NtJumpLocation j = getItemAt( position );
                type = j.getLinkJumpType();
                if( type == NtLinkJump.Type.Generic  ||  type == NtLinkJump.Type.Page ) {
                    type = NtLinkJump.Type.ActiveLocation; // 通常のタイプは Normal (Location 以外)とみなす
                }
            }

            // 子アイテムを作成する
            ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();

            // 表示属性/通常
            UiMenuItem item = new UiMenuItem();
            item.set_captionid( R.string.Menu_JumpType_Normal );
            if( isSameType && type == NtLinkJump.Type.ActiveLocation ) {
                item.set_checkState( UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON );
            }
            else {
                item.set_checkState( UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF );
            }
            item.set_command( NtCommand.CMD_JUMP_ATTR_SET_NORMAL );
            item.set_options( options );
            items.add(item);

            // 表示属性/スキップ
            item = new UiMenuItem();
            item.set_captionid( R.string.Menu_JumpType_Skip );
            if( isSameType && type == NtLinkJump.Type.Location ) {
                item.set_checkState( UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON );
            }
            else {
                item.set_checkState( UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF );
            }
            item.set_command( NtCommand.CMD_JUMP_ATTR_SET_SKIP );
            item.set_options( options );
            items.add(item);

            // After this submenu comes the mode toggle: End while in multi-select mode, and Start
            // only when the list has at least two items.
            menus.add(new UiMenuItem(items, R.string.Menu_JumpType, 0, 0));
        }

        // 選択モード切替/複数選択
        if( isMultiSelectMode() ) {
            // マルチ選択モード解除
            menus.add(new UiMenuItem(NtCommand.CMD_LINKJUMP_MULTISELECT_END, options, R.string.ContextMenu_Unselected_Mode));
        }
        else if( getCount() > 1 ) {
            // アイテムが２つ以上あるときだけ表示する
            // マルチ選択モード
            menus.add(new UiMenuItem(NtCommand.CMD_LINKJUMP_MULTISELECT_START, options, R.string.ContextMenu_Selected_Mode));
        }

        return menus;
    }

    /**
     * Loads the note's links in manager order, so adapter index i matches manager index i, which
     * is the pairing that replaceLink relies on.
     */
    static class JumpListAdapter extends NtItemListAdapter<NtJumpLocation> {

        public JumpListAdapter( final Context context, final NtNoteController nc ) {
            super( context );

            final List<? extends NtLinkJump> links = nc.getLinkJumpManager().getLinks();

            for( int index = 0, size = links.size(); index < size; index++ ) {
                if( links.size() > index ) {
                    this.add( (NtJumpLocation)links.get(index), true);
                }
            }

            initBaseIndex( getBaseIndex(nc) );
        }

        @Override
        protected int getBaseIndex( final NtNoteController note ) {
            // Also yields 1 when the settings are missing or of another type.
            int baseIndex = 1;  // 本表紙なしなら 1 ページ、本表紙ありなら 0 ページ

            final ISettings settings = note.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
            if( settings != null  &&  settings instanceof NtDocumentSettings ) {
                final boolean hasFrontCover = ((NtDocumentSettings)settings).hasFrontCover();
                if( !hasFrontCover ) {
                    baseIndex = 1;
                }
                else {
                    baseIndex = 0;
                }
            }
            return baseIndex;
        }

        @Override
        protected void _setThumbnail( final NtItemListItemContainer.Holder<NtJumpLocation> holder, final Blob image ) {
            // The longer side of the page area fills the 120 dp box and the other side scales with
            // it. For 800×600, the height becomes 0.75 of the box. A square area, or a zero size,
            // goes to the else branch; 0/0 is NaN, and the int cast makes it 0.
            int thumbWidth = dpToPx(120);
            int thumbHeight = thumbWidth;
            NtLinkJump.Type linkJumpType = NtLinkJump.Type.ActiveLocation;

            if( holder.item instanceof NtJumpLocation ) {
                final NtJumpLocation jumpLoc = holder.item;
                final SizeF size = jumpLoc.getSize();
                if( size.width > size.height ) {
                    thumbHeight = (int)((size.height / size.width) * thumbWidth);
                }
                else {
                    thumbWidth = (int)((size.width / size.height) * thumbHeight);
                }
                linkJumpType = jumpLoc.getLinkJumpType();
            }

            final ImageView thumbnail = holder.thumbnail;
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            if( layoutParams != null ) {
                layoutParams.width = thumbWidth;
                layoutParams.height = thumbHeight;
            }
            else {
                layoutParams = new ViewGroup.LayoutParams( thumbWidth, thumbHeight );
            }
            // The view is resized even if decoding fails. A null bitmap leaves the previous image
            // in place.
            thumbnail.setLayoutParams(layoutParams);

            final Bitmap bitmap = ImageUtils.createBitmapFromBlob( image, thumbWidth, thumbHeight, null );
            if( bitmap != null ) {
                thumbnail.setImageBitmap(bitmap);
            }

            // ジャンプマーカー
            int resId = R.drawable.itemlist_jump_skip;
            // ActiveLocation shows the normal jump marker and every other type shows the skip
            // marker. An item that fails the instanceof check, including null, keeps the
            // ActiveLocation default.
            if( linkJumpType == NtLinkJump.Type.ActiveLocation ) {
                resId = R.drawable.itemlist_jump;
            }
            final Bitmap thumbnail_base = HoverCm.getRealSizeImage( resId );
            holder.jump.setImageBitmap(thumbnail_base);
        }

        // override
        public void holderInitialize( final NtItemListItemContainer.Holder<NtJumpLocation> holder ) {
            // Makes the jump marker and the label visible for every holder.
            if( null != holder ) {
                holder.jump.setVisibility( View.VISIBLE );
                holder.label.setVisibility( View.VISIBLE );
            }
        }

        // override
        public void updateLabel( final NtItemListItemContainer view ) {
            // 非表示・破棄状態ならば処理を中断する.
            if( view.isPurged() ) {
                return;
            }
            // label
            final NtItemListItemContainer.Holder<NtJumpLocation> holder = view.getHolder();
            if( holder == null  ||  holder.label == null ) {
                return;
            }

            // The page number comes from the editor's main sheet plus m_baseIndex. Example:
            // position 0 of 4, page index 2, no front cover (base 1) gives "1/4(3P)".
            final NtNoteController nc = NtEditorWindowController.getInstance().getMainSheet();
            final NtJumpLocation jumpLocation = holder.item;
            final int number = jumpLocation.getPageIndexByPageId( jumpLocation.getPageId(), nc ) + m_baseIndex;
            holder.label.setText( Integer.toString(view.getPosition() + 1) + "/" + Integer.toString(getCount()) + "(" + Integer.toString(number) + "P)" );
            holder.label.invalidate();

        }

        // override
        protected Blob getThumbnail( final NtJumpLocation t ) {
            // A null item has no thumbnail.
            if( t == null ) {
                return null;
            }
            return t.getThumbnail();
        }

        // override
        protected void _updateThumbnail( final NtJumpLocation t ) {
        }

    }   // JumpListAdapter

    /**
     * コマンドハンドリング用のオプション
     *
     */
    private static class CommandOptions {
        /**
         * -1 marks an unset value: position is read by single-item commands, and from and to by
         * moves.
         */
        public int position = -1;
        public int from = -1;
        public int to = -1;
        public int n = -1;
    }
    //------------------------
    // ジャンプリストで選択可能か判定
    public boolean haveNext() {
        // True when some non-Location item lies after the selection; havePrev below checks the
        // same backwards.
        return (searchItem(getSelectedIndex(), +1) != getSelectedIndex() );
    }

    public boolean havePrev() {
        return (searchItem(getSelectedIndex(), -1) != getSelectedIndex() );
    }

    //------------------------
    // selected index move by direction.
    private int searchItem( final int index, final int dir ) {
        final int count = getCount();
        int current = index;
        int delta= dir;
        // Steps from index+dir, skipping Location (skip) items. Types [Active, Location, Location,
        // Page] with index 0 and dir +1 return 3. With no such item, index itself is returned.
        for( current = index + delta; current >= 0 && count > current; current += delta ) {
            final NtJumpLocation jump = getItemAt( current );
            if( jump.getLinkJumpType() != NtLinkJump.Type.Location ) {
                return current;
            }
        }
        // can not select item
        return index;
    }

    /**
     * 次のリンクジャンプインデックスを返す.
     *
     * @return int 次のリンクジャンプインデックス、何も選択されていない時に -1 を返す.
     */
    public int getNextLinkJump() {
        final int currentIndex = getSelectedIndex();
        if( currentIndex == -1 ) {
            // no item and cursor control mode, return -1
            return -1;
        }

        // searchItem returns the same index when nothing qualifies, and that case is reported as
        // -1.
        int newindex = searchItem( getSelectedIndex(), +1 );
        if( newindex == currentIndex ) {
            newindex = -1;
        }
        return newindex;
    }

    /**
     * 前のリンクジャンプインデックスを返す.
     *
     * @return int 前のリンクジャンプインデックス、何も選択されていない時に -1 を返す.
     */
    public int getPrevLinkJump() {
        final int currentIndex = getSelectedIndex();
        if( currentIndex == -1 ) {
            // no item and cursor control mode, return -1
            return -1;
        }

        // Mirrors getNextLinkJump, searching towards the start of the list.
        int newindex = searchItem( getSelectedIndex(), -1 );
        if( newindex == currentIndex ) {
            newindex = -1;
        }
        return newindex;
    }

    void onPageChanged( final PageEventContext args ) {
    }

    /** ページID に一致するすべてのリンクジャンプを返す
     * @param pageId
     * @return リンクジャンプのリスト
     */
    public ArrayList<NtJumpLocation> GetJumpItems( final String pageId ){
        // Returns matches in list order, skipping null items; an empty result means no jump on
        // that page.
        final ArrayList<NtJumpLocation> items = new ArrayList<>();
        for( int index = 0; index < getCount(); index++ ) {
            final NtJumpLocation item = getItemAt( index );
            if( null == item ) continue;

            if( item.getPageId().equals(pageId) ) {
                items.add( item );
            }
        }
        return items;
    }

    /**
     * [戻る]ボタンを押下可能にする
     */
    public void EnableJumpBackButton() {
        // Enables the button without checking the note's back link.
        setViewEnabled( m_back, true );
    }

    public void setAddButtonEnabled( final boolean is_enable){
        // Lets the editor switch the memory button independently of initializeList's read-only
        // check.
        setViewEnabled(m_add, is_enable);
    }
}

//[EOF]
