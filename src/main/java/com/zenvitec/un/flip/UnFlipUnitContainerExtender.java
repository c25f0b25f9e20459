/*
 * Adds flip-unit behaviour to the note editor's unit container: it offers per-unit commands, runs
 * them, and creates new flip units. commandsForChildUnit builds the command list shown for a flip
 * unit, and performCommand sends the chosen command to a handler that finds its target flip unit
 * through getFlipUnit. Handlers post their work to the UI thread through CmTaskManager. Both the
 * colour change and creation open UnFlipCreateUnitDialog and act only when it closes with OK.
 * Creation runs handleAddFlipUnit, then addFlipUnit, which builds the model in createFlipUnitModel
 * and places it at the centre of the visible editor area on the current page.
 */
package com.zenvitec.un.flip;

import android.graphics.PointF;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.flip.ui.UnFlipCreateUnitDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The class has no fields, so an instance carries no state from one command to the next.
 */
public class UnFlipUnitContainerExtender implements INtUnitContainerExtender
{
	/**
	 * Returns null for any unit whose model type is not "$flipunit", so only flip units get extra
	 * commands. For a flip unit it returns a list of at most two entries: one flip command chosen
	 * by the current flip state, plus the background-colour command.
	 */
	@Override
	public List<NtUnitCommandInfo> commandsForChildUnit( NtUnitController targetUnitCont )
	{
		// NtUnitCommandInfoを追加
		if( "$flipunit".equals( targetUnitCont.getModel().getModelType() ) == false )
		{
			return null;
		}		
		
		// The cast relies on the model-type check above: a unit whose model type is "$flipunit" is
		// treated as an UnFlipUnit.
		UnFlipUnit unit = (UnFlipUnit)targetUnitCont;
		List<NtUnitCommandInfo> cmdInfoList = new ArrayList<NtUnitCommandInfo>();

		NtUnitCommandInfo cmdInfo = null;

		// Flip state 1 offers flip-back. Any other value, including the initial 0 set by
		// createFlipUnitModel, offers flip-over, so only one of the two flip commands is
		// considered.
		if( unit.getFlipState() == 1 )
		{
			// ぱたん一括実行コマンド：ぱたん裏返す
			cmdInfo = new NtUnitCommandInfo( NtCommand.CMD_FLIP_UNIT_FLIP_BACK,
					CmUtils.loadString(R.string.MMJNT_LSTR_SCHOOL_FLIP_UNIT_FLIP_BACK), null, true);

			// A command is listed only when the unit's command manager reports it surely enabled.
			// If none is, the result is an empty list rather than null.
			if( targetUnitCont.getCommandManager().isCommandSurelyEnabled(cmdInfo.getCommand()) == true )
			{
				cmdInfoList.add(cmdInfo);
			}
		}
		else
		{
			// ぱたん一括実行コマンド：ぱたんめくる
			cmdInfo = new NtUnitCommandInfo( NtCommand.CMD_FLIP_UNIT_FLIP_OVER,
					CmUtils.loadString(R.string.MMJNT_LSTR_SCHOOL_FLIP_UNIT_FLIP_OVER), null, true);

			if( targetUnitCont.getCommandManager().isCommandSurelyEnabled(cmdInfo.getCommand()) == true )
			{
				cmdInfoList.add(cmdInfo);
			}
		}

		// ぱたん一括実行コマンド：設定 ぱたん背景色設定
		cmdInfo = new NtUnitCommandInfo( NtCommand.CMD_FLIP_UNIT_SET_BACKGROUND_COLOR,
				CmUtils.loadString(R.string.MMJNT_LSTR_SCHOOL_FLIP_UNIT_SET_BACKGROUND_COLOR), null, true);

		if( targetUnitCont.getCommandManager().isCommandSurelyEnabled(cmdInfo.getCommand()) == true )
		{
			cmdInfoList.add(cmdInfo);
		}
		return cmdInfoList;
	}

	/**
	 * Returns true for the three flip commands and false for any other command, so the caller can
	 * tell whether this extender took it. True is returned even when no flip unit is resolved and
	 * nothing changes.
	 */
	@Override
	public boolean performCommand( final NtCommand command, final CmContext options, final NtUnitController unitCont )
	{
		//このExtenderが処理したかどうかを返す(同じものが無い場合falseが返る)
		boolean res = true;

		switch( command )
		{
		//ぱたん：背景色設定
		case CMD_FLIP_UNIT_SET_BACKGROUND_COLOR:
			handleFlipUnitSetBackgroundColor( options, unitCont );
			break;

		//ぱたん：ぱたんめくる
		case CMD_FLIP_UNIT_FLIP_OVER:
			// Flip-over and flip-back run the same toggle. The direction comes from which command
			// commandsForChildUnit offered for the current state, not from the handler.
			handleFlipUnitFlipOver( options, unitCont );
			break;

		//ぱたん：ぱたん裏返す
		case CMD_FLIP_UNIT_FLIP_BACK:
			handleFlipUnitFlipBack( options, unitCont );
			break;

		default:
			res = false;
			break;
		}

		return res;
	}


	/**
	 * Asks for a new colour through the creation dialog and writes it to the resolved flip unit.
	 * Nothing changes if no single flip unit is targeted or the dialog is cancelled.
	 */
	private void handleFlipUnitSetBackgroundColor( final CmContext options, final NtUnitController unitCont )
	{
		//コマンドを実行できるユニットが対象かどうか調べる
		final UnFlipUnit flipUnit = getFlipUnit( unitCont );
		if( flipUnit == null )
		{
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable( )
		{
			@Override
			public void run( )
			{
				//詳細ウィンドウを閉じる
				INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
				// The detail window is closed before the dialog opens. When there is no editor
				// delegate this step is skipped and the dialog still opens.
				if( editor != null )
				{
					editor.closeDetailWindow();
				}

				final FragmentActivity currentActivity = NtEditorWindowController.getCurrentActivity( );

				final UnFlipCreateUnitDialog dlg = new UnFlipCreateUnitDialog( currentActivity );

				dlg.setOnClosedListener(new UiDialog.OnClosedListener()
				{
					@Override
					public void onDialogClosed( String tag, Bundle optionalData, boolean fromOk )
					{
						if( fromOk != true )
						{
							return;
						}

						int newColor = dlg.getResultColor( );
						// The colour is stored as the string from UnFlipUnitUtil.stringFromColor,
						// inside a beginEdit/endEdit pair. The finally block ends the edit even if
						// the setter throws, so the edit is not left open.
						EditContext editCtx = flipUnit.beginEdit( null );
						try
						{
							flipUnit.setBackgroundColor( UnFlipUnitUtil.stringFromColor( newColor ), editCtx );
						}
						finally
						{
							flipUnit.endEdit( editCtx );
						}

					}
				});

				dlg.show( currentActivity.getSupportFragmentManager( ), "UnFlipCreateUnitDialog");

			}
		});
	}

	private void handleFlipUnitFlipOver( final CmContext options, final NtUnitController unitCont )
	{
		//toggleFlipStateを呼び出すだけ
		toggleFlipState( unitCont );
	}

	private void handleFlipUnitFlipBack( final CmContext options, final NtUnitController unitCont )
	{
		//toggleFlipStateを呼び出すだけ
		toggleFlipState( unitCont );
	}

	/**
	 * Both flip commands end here. The toggle and the sprite refresh run together on the UI
	 * thread, and updateSprite comes second so the redraw uses the new flip state.
	 */
	private void toggleFlipState( final NtUnitController unitCont )
	{
		//コマンドを実行できるユニットが対象かどうか調べる
		final UnFlipUnit flipUnit = getFlipUnit( unitCont );
		if( flipUnit == null )
		{
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable( )
		{
			@Override
			public void run( )
			{
				//フリップ状態を切り替えて表示を更新する
				flipUnit.toggleFlipState( );
				flipUnit.updateSprite( );
			}
		});
	}

	/**
	 * Finds the target: the controller itself when it is a flip unit, otherwise the single
	 * selected controller, but only when exactly one is selected and it is a flip unit. For
	 * example, zero or two selected units, or one selected non-flip unit, all give null, which
	 * callers treat as nothing to do.
	 */
	private UnFlipUnit getFlipUnit( NtUnitController unitCont )
	{
		UnFlipUnit flipUnit = null;
		if( unitCont instanceof UnFlipUnit )
		{
			//FlipUnit自身が対象の場合
			flipUnit = (UnFlipUnit)unitCont;
		}
		else
		{
			List<NtUnitController> selectedList = unitCont.getSelectedUnitControllers( );
			if( selectedList.size( ) != 1 )
			{
				//1つだけ選択されていない場合
				return null;
			}

			NtUnitController selectedUnit = selectedList.get( 0 );
			if(( selectedUnit instanceof UnFlipUnit ) == false )
			{
				//FlipUnit以外が選択されている場合
				return null;
			}

			flipUnit = (UnFlipUnit)selectedUnit;
		}
		return flipUnit;
	}






	/**
	 * Starts creating a flip unit: closes the detail window, shows the creation dialog, and on OK
	 * passes the chosen colour and the caller's options to addFlipUnit. Cancelling adds nothing.
	 */
	public static void handleAddFlipUnit( final CmContext options )
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable( )
		{
			@Override
			public void run( )
			{
				//詳細ウィンドウを閉じる
				INtEditor editor = NtEditorWindowController.getInstance().getEditorDelegate();
				if( editor != null )
				{
					editor.closeDetailWindow();
				}

				final FragmentActivity currentActivity = NtEditorWindowController.getCurrentActivity( );

				//ユニットを実際に作成する、追加する
				final UnFlipCreateUnitDialog dlg = new UnFlipCreateUnitDialog( currentActivity );

				dlg.setOnClosedListener(new UiDialog.OnClosedListener()
				{
					@Override
					public void onDialogClosed( String tag, Bundle optionalData, boolean fromOk )
					{
						if( fromOk != true )
						{
							return;
						}

						int backgroundColor = dlg.getResultColor( );

						addFlipUnit( options, backgroundColor );

					}
				});

				dlg.show( currentActivity.getSupportFragmentManager( ), "UnFlipCreateUnitDialog");

			}
		});
	}


	/**
	 * Inserts a new flip unit into the current root unit of the main sheet's current page, then
	 * marks the document to save on end. The root controller is cast to DrUnUnitController, so the
	 * current page is expected to provide one.
	 */
	static void addFlipUnit( CmContext options, int backgroundColor )
	{
		NtEditorWindowController ewc = NtEditorWindowController.getInstance( );
		ewc.changeToSelectModeIfNoteSelectMode( );

		NtNoteController mainSheet = ewc.getMainSheet( );

		NtDocument doc = mainSheet.getDocument( );

		NtPageController targetPageCtrl = mainSheet.getCurrentPage( );
		DrUnUnitController rootUnitContrroller =
				(DrUnUnitController)targetPageCtrl.getCurrentRootUnitController( );

		IModel unitModel = createFlipUnitModel( doc, targetPageCtrl, backgroundColor );

		// ユニットの追加
		// Insert unit
		PointF sheetOffsetPos = new PointF( targetPageCtrl.getViewportOffsetX( ), targetPageCtrl
				.getViewportOffsetY( ) );
		float sheetZoom = targetPageCtrl.getZoom( );
		INtEditor editorDelegate = ewc.getEditorDelegate( );
		// The viewport centre is shifted by the scroll offset scaled by zoom to give a stage
		// position. For example, an 800 x 600 viewport with offset (100, 50) at zoom 2 gives (400,
		// 300) + (200, 100) = (600, 400).
		PointF editorCenterPos = new PointF( editorDelegate.getViewport( ).getWidth( ) / 2,
				editorDelegate.getViewport( ).getHeight( ) / 2 );
		// エディタビューの中央にスクロール位置を加える
		editorCenterPos.x += sheetOffsetPos.x * sheetZoom;
		editorCenterPos.y += sheetOffsetPos.y * sheetZoom;

		// The stage point is converted to a sprite point, then to the paper sprite's local
		// coordinates, which are used as the unit's location.
		PointF stagePoint = targetPageCtrl.getStage( ).stageToSprite( editorCenterPos );

		// StagePoint(編集ビューの中央座標)を、紙のスプライトでのローカル座標に変換。
		PointF insertLoc = targetPageCtrl.getPaperSprite( ).globalToLocal( stagePoint );

		// Each coordinate is raised to at least 20, so the unit sits at least 20 in from the
		// paper's top and left. For example, a centre at (-15, 40) becomes (20, 40).
		if( insertLoc.x < 20 )
		{
			insertLoc.x = 20;
		}
		if( insertLoc.y < 20 )
		{
			insertLoc.y = 20;
		}

		// A null options is replaced by a new CmContext. A non-null one is changed in place, so
		// the caller's context gains the location, toFocus and toSelect entries.
		if( options == null )
		{
			options = new CmContext( );
		}
		options.setExtData( "location", insertLoc );
		options.setExtData( "toFocus", false );
		options.setExtData( "toSelect", true );

		// The unit is added at the clamped location, selected but not focused, as the three
		// entries above request.
		rootUnitContrroller.addUnit( unitModel, options );

		doc.setSaveOnEnd( true );

	}

	/**
	 * Builds the model through the document's model manager, then sets its starting properties.
	 * Flip state 0 means commandsForChildUnit first offers flip-over for a new unit.
	 */
	static IModel createFlipUnitModel( NtDocument doc, NtPageController page, int backgroundColor )
	{
		IModel unitModel = UnFlipUnit.createFlipUnitModel( doc.getModelManager( ) );


		//サイズは 100 x 35 にする
		unitModel.setProperty( "width", 100 );
		unitModel.setProperty( "height", 35 );

		//背景色を指定の色にする
		unitModel.setProperty( "backgroundColor", UnFlipUnitUtil.stringFromColor( backgroundColor ) );

		//フリップ状態を初期状態(0)にする
		unitModel.setProperty( "flipState", 0 );

		return unitModel;
	}



}
