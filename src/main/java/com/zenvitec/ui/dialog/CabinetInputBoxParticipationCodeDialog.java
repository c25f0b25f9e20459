/*
 * Shows a six-slot participation-code entry dialog with its own digit keypad and submits the code
 * to the cloud join service once every slot is filled. Digit buttons fill the first empty slot,
 * and the back button clears the last filled one. `_participationCode` and the six TextViews in
 * `_boxs` are kept in step at each index, and the slots are saved across rotation. Filling the
 * sixth slot starts `executeJoinApi` on a background thread, whose result is handled on the UI
 * thread: success stores the drive id and closes the dialog, failure shows a message and clears
 * the slots. After each layout pass, `recalcSize` shrinks the boxes and their text to fit the
 * upper layout's width.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsJoinClassBoxParam;
import com.zenvitec.cs.dc.response.CsJoinClassBoxResponse;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

import java.util.ArrayList;
import java.util.List;

public class CabinetInputBoxParticipationCodeDialog  extends UiDialog{
	
	/**
	 * Six slots, where "-" marks an empty one; index i always matches `_boxs` index i, and every
	 * method walks this list by that rule.
	 */
	ArrayList<String> _participationCode = 	new ArrayList();
	/**
	 * Built in `onCreateDialog` in the order box1 to box6, so list position is the digit position.
	 */
	List<TextView> _boxs = 	null;
	
	ViewGroup _upperLayout = null;
	ViewGroup _lowerLayout = null;
	TextView _errorMessageText = null;
	/**
	 * Kept in a field so that the listener can unregister itself after its first callback; each
	 * registration replaces the previous one.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = null;
	/**
	 * Set in `onCreateDialog` and cleared in `onDismiss`; both layout hooks look up views through
	 * it, so they need the dialog to exist.
	 */
	Dialog _dlg = null;
	/**
	 * Assigned only when the join succeeds, just before `onDone`.
	 */
	String _driveId = null;
	
	public CabinetInputBoxParticipationCodeDialog() {
		for( int i = 0; i < 6; ++i ) {
			_participationCode.add("-");
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads `_dlg`, so this depends on `onCreateDialog` having already run.
        final LinearLayout layout = (LinearLayout)_dlg.findViewById(R.id.control_dialog_body);

        // レイアウト確定後に入力欄のサイズを再計算
        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The resize is handed to CmTaskManager rather than run inside the callback, and
                // the listener then removes itself, so each registration triggers one resize.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
                    @Override
                    public void run() {
                        recalcSize();
                    }
                }, 1);
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
            }
        };
        layout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
    }
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		if (savedInstanceState != null ) {
			// The saved slots replace the dashes from the constructor, so a half-entered code
			// survives rotation and is copied into the boxes below.
			_participationCode = ( ArrayList<String>)savedInstanceState.getStringArrayList("participationCode");
		}
		
		int orientation = getResources().getConfiguration().orientation;
		// 縦向きかの判定
		boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
		// Tablets and any portrait screen use the standard layout; only a phone in landscape gets
		// the phone_land layout.
		if (CmUtils.isTabletSize(getActivity())  || portrait){
			mViewId = R.layout.dialog_input_paticipation_code;
		}else{
			mViewId = R.layout.dialog_input_paticipation_code_phone_land;
		}
		mTitleId = R.string.MMJNT_LSTR_CLASSROOM_INPUT_PARTICIPATION_CODE;
		mDone = false;
		mClose = false;
		mCancel = true;
		mModal = true;
		Dialog dlg = super.onCreateDialog( savedInstanceState );
		_dlg = dlg;
    	Resources r = getResources();
		TextView box1 = ( TextView )dlg.findViewById( R.id.box1 );
		TextView box2 = ( TextView )dlg.findViewById( R.id.box2 );
		TextView box3 = ( TextView )dlg.findViewById( R.id.box3 );
		TextView box4 = ( TextView )dlg.findViewById( R.id.box4 );
		TextView box5 = ( TextView )dlg.findViewById( R.id.box5 );
		TextView box6 = ( TextView )dlg.findViewById( R.id.box6 );
		_boxs = 	new ArrayList();
		_boxs.add( box1 );
		_boxs.add( box2 );
		_boxs.add( box3 );
		_boxs.add( box4 );
		_boxs.add( box5 );
		_boxs.add( box6 );
		
		//BOXに入力
		for( int i = 0; i < _participationCode.size(); ++i ) {
			_boxs.get( i ).setText( _participationCode.get( i ));
		}
		
		_upperLayout = (ViewGroup)dlg.findViewById( R.id.upperLayout );
		_lowerLayout = (ViewGroup)dlg.findViewById( R.id.lowerLayout );
		_errorMessageText = (TextView)dlg.findViewById( R.id.errorMessage );
		// Each digit button passes its own fixed digit string to `buttonTapped`.
		setClickListener( dlg, R.id.button1, "1" );
		setClickListener( dlg, R.id.button2, "2" );
		setClickListener( dlg, R.id.button3, "3" );
		setClickListener( dlg, R.id.button4, "4" );
		setClickListener( dlg, R.id.button5, "5" );
		setClickListener( dlg, R.id.button6, "6" );
		setClickListener( dlg, R.id.button7, "7" );
		setClickListener( dlg, R.id.button8, "8" );
		setClickListener( dlg, R.id.button9, "9" );
		setClickListener( dlg, R.id.button0, "0" );

		Button backButton = ( Button )dlg.findViewById( R.id.button_back );
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				backPassCode();
			}
		} );
		
		// 画面回転時の状態復帰
        restoreInstanceStateIfAvailable( dlg );
		return dlg;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the same one-shot listener as `onActivityCreated`, so the boxes are resized to the
        // new dimensions once the rotated layout has been measured.
        final LinearLayout layout = (LinearLayout)_dlg.findViewById(R.id.control_dialog_body);

        // レイアウト確定後に入力欄のサイズを再計算
        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
                    @Override
                    public void run() {
                        recalcSize();
                    }
                }, 1);
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
            }
        };
        layout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
    }
	
	void setClickListener( Dialog dlg, int id, final String code ) {
		Button button = ( Button )dlg.findViewById( id );
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				buttonTapped( code );
			}
		} );
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) { 
		super.onSaveInstanceState( outState );
		// Stores all six slots, including the "-" of empty ones, under the key that
		// `onCreateDialog` reads back.
		outState.putStringArrayList("participationCode", _participationCode );
		outState.putBoolean(Key_ReconstructDialogFlag, true );
		
	}    	 
	
	@Override
	public void onDismiss( DialogInterface dialog ) {
		_dlg = null;
	    super.onDismiss( dialog );
	}
	
	public String getDriveId() {
		return _driveId;
	}
	
	public String getParticipationCode() {
		StringBuilder code = new StringBuilder();
		// Reads the box texts, not the slot list, so the two must agree; boxes 1 to 6 give
		// "123456", while a partial entry would give "12----".
		for( int i = 0; i < _boxs.size(); ++i ) {
			 String buff = _boxs.get( i ).getText().toString();
			 code.append( buff );
		}
		
		return code.toString();
	}
	
	private void buttonTapped(String code) {
		
		//エラーメッセージをクリア
		_errorMessageText.setText( "" );
		_errorMessageText.setVisibility(View.INVISIBLE);
		
		//パスコード入力
		inputPassCode( code );
		
	}
	
	private void inputPassCode( String code ) {
		// When no slot is empty, further digits are ignored until back is pressed or a failed join
		// resets the slots.
		if ( !_participationCode.contains( "-" ) ) {
			return;
		}
		// Fills the first "-" and returns unless it was the last slot; for example, [1,2,-,-,-,-]
		// plus 7 fills index 2 and stops, and only filling index 5 reaches the join call.
		for ( int i = 0; i < _participationCode.size(); i++ ) {
			if ( !_participationCode.get( i ).equals( "-" ) ) {
				continue;
			}
			
			_participationCode.set(i, code);
			_boxs.get( i ).setText( code );		
			if ( i != 5 ) {
				return;
			}
			break;
		}
		
		// 全桁入力済みなら参加APIを実行
		CmTaskManager taskManager = CmTaskManager.getInstance();
		// The join call returns its result synchronously, so it is run on a background thread
		// rather than the UI thread.
		taskManager.ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				executeJoinApi();
			}
		}, null, null );
	}
	
	private void executeJoinApi() {
		
		//パラメータ設定
		CsJoinClassBoxParam param = new CsJoinClassBoxParam();
		param.joinCode = getParticipationCode();
		
		//Sync処理中のケース
		if ( DmDCSyncManager.getInstance().isProcessing()) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
				    String msg = CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop);
		            CabinetUtils.showCabinetAlertDialog(getActivity(), msg);
				}
			});
			
			return;
		} else {
			// The service call is chosen by its method name string, and the result is cast to the
			// join response type.
			final CsJoinClassBoxResponse result = ( CsJoinClassBoxResponse)CsCloudService.executeWithAutoLoginFor("executeJoinClassBoxWithParams", param);
	
			//Error check 
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
				@Override
				public void run() {
					// Success requires a non-null result with error code 0; any other result goes
					// to the error branch.
					if( result != null && result.errorCode == 0) {
						{
							
							// The drive id is stored before `onDone` so that `getDriveId` returns
							// it once the dialog finishes.
							_driveId = result.driveId;
							onDone( null );;
						}
					} 
					else {
						
						String errorMessage = "";
						Resources r = getResources();
						
						// A null result shows no message and only clears the slots.
						if ( result != null ) {
							switch(result.errorCode) {
							case 303:
								// The resource text uses "%@" placeholders, which are rewritten to
								// "%s" for `String.format`, so "X %@" becomes "X %s" and receives
								// the server's error message.
								errorMessage = String.format( r.getString( R.string.MMJNT_LSTR_CLASSROOM_ALREADY_PARTICIPATED_CLASS_BOX_ERROR_MESSAGE ).replaceAll( "%@", "%s" ),  result.errorMessage );
								showErrorMessage( errorMessage );
								break;
							case 302:
								errorMessage = String.format( r.getString( R.string.MMJNT_LSTR_CLASSROOM_DENY_TO_PARTICIPATION_CODE_ERROR_MESSAGE ).replaceAll( "%@", "%s" ),  result.errorMessage );
								showErrorMessage( errorMessage );
								break;
							case 211:
								// Code 211 shows a fixed message with no server text inserted.
								errorMessage = r.getString( R.string.MMJNT_LSTR_CLASSROOM_PARTICIPATION_CODE_ERROR_MESSAGE );
								showErrorMessage( errorMessage );
								break;
							default:
								// Any other code is passed to CabinetUserUtils, and no message
								// appears in this dialog.
								CabinetUserUtils.analiseCabinetUserError(getActivity(), result );
								break;
							}
						}
						
						//入力をリセット
						resetParticipationCode();
					}
				}
			});
		}
	}
	
	private void showErrorMessage( String message ) {
		_errorMessageText.setText( message );
		_errorMessageText.setVisibility(View.VISIBLE);
	}
	
	private void resetParticipationCode() {
		for ( int i = 0; i < _participationCode.size(); i++ ) {
				_participationCode.set(i, "-");
				_boxs.get( i ).setText( "-" );
		}
	}
	
	
	private void backPassCode() {
		// Scans from the end and clears only the last filled slot; [1,2,3,-,-,-] becomes
		// [1,2,-,-,-,-], and with all slots empty nothing changes.
		for ( int i = _participationCode.size() - 1 ; i >= 0; i-- ) {
			if ( !_participationCode.get( i ).equals( "-" ) ) {
				_participationCode.set(i, "-");
				_boxs.get( i ).setText( "-" );
				break;
			}
		}

	}

	private void recalcSize() {
	
	    final int inputBoxCount = 6;
		final int upperHeight = _upperLayout.getHeight();
		final int upperWidth = _upperLayout.getWidth();
	
		//セル幅を全幅から1ずつ縮めて、マージン込みで収まる幅を求める
	    double cellWidth = upperWidth;
	    // The row needs 6 cells, 6 right margins and 2 extra left margins, which is 6c+8m with
	    // m=c/10, or 6.8c in total; for a width of 600 the loop stops at c=88, m=8.8 and a row of
	    // 598.4.
	    double leftRightMargin = upperWidth / (inputBoxCount + 4.0);
	    double btWidth = cellWidth * inputBoxCount + inputBoxCount * leftRightMargin + leftRightMargin * 2.0;
        
        while( btWidth > upperWidth ) {
            cellWidth -= 1.0;
            leftRightMargin = cellWidth / (inputBoxCount + 4);
            btWidth = cellWidth * inputBoxCount + inputBoxCount * leftRightMargin + leftRightMargin * 2.0;
        }
        
        //位置調整
        setSize( _boxs.get(0), (int)cellWidth, (int)cellWidth, (int)leftRightMargin, (int)leftRightMargin);
        setSize( _boxs.get(1), (int)cellWidth, (int)cellWidth, 0, (int)leftRightMargin );
        setSize( _boxs.get(2), (int)cellWidth, (int)cellWidth, 0, (int)leftRightMargin );
        setSize( _boxs.get(3), (int)cellWidth, (int)cellWidth, (int)leftRightMargin, (int)leftRightMargin );
        setSize( _boxs.get(4), (int)cellWidth, (int)cellWidth, 0, (int)leftRightMargin );
        setSize( _boxs.get(5), (int)cellWidth, (int)cellWidth, 0, (int)leftRightMargin );
        
        //設定値を再設定
        for( int i = 0; i < _participationCode.size(); ++i ) {
            _boxs.get( i ).setText( _participationCode.get( i ) );
        }
		//サイズ計算
		float txtSize = 550.0f;
        _boxs.get( 0 ).setTextSize( txtSize );
        StaticLayout sl = measure( _boxs.get( 0 ).getPaint(), "9", null );
        double maxLineWidth = getMaxLineWidth( sl );
        double maxLineHeight = sl.getHeight();
        boolean sizeDown = (cellWidth < maxLineWidth || (                    cellWidth < maxLineHeight ) );
        while( sizeDown ) {		    
            txtSize -= 1.0f;
            _boxs.get( 0 ).setTextSize( txtSize );
            sl = measure( _boxs.get( 0 ).getPaint(), "9", null );
            maxLineWidth = getMaxLineWidth( sl );
            maxLineHeight = -sl.getLineAscent(0) + sl.getLineDescent(0);
            sizeDown = (cellWidth < maxLineWidth) || (cellWidth < maxLineHeight );
        }
 
        for( int i = 0; i < _boxs.size(); ++i ) {
            _boxs.get( i ).setTextSize( txtSize );
            _boxs.get( i ).setVisibility(View.VISIBLE);
        }
        
        //メッセージ長さ設定
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)_errorMessageText.getLayoutParams();
        // The error message is set to the computed row width (598 in the example above) so that it
        // lines up with the boxes.
        params.width = (int)btWidth;
        _errorMessageText.setLayoutParams(params);
 
        //keypad
        final int lowerHeight = _lowerLayout.getHeight();
        
        final int paddingTop = _lowerLayout.getPaddingTop();
        final int paddingBottom = _lowerLayout.getPaddingBottom();
        
        final int lowerWidth = _lowerLayout.getWidth();
        
        final int paddingLeft = _lowerLayout.getPaddingLeft();
        final int paddingRight = _lowerLayout.getPaddingRight();
        
    }
	
	    private void setSize( View v, int width, int height, int lm, int rm) {
	        // The cast requires every box to be a direct child of a GridLayout.
	        GridLayout.LayoutParams params = (GridLayout.LayoutParams)v.getLayoutParams();
	        params.width = width;
	        params.height = height;
	        params.leftMargin = lm;
	        params.rightMargin = rm;
	        v.setLayoutParams(params);
	    }
	    
         private StaticLayout measure( TextPaint paint, String text, Integer constraintWidth) {
             // A null or non-positive width means no wrapping limit, so short text stays on one
             // line.
             int width = Integer.MAX_VALUE;
             if(constraintWidth != null && constraintWidth > 0) {
                 width = constraintWidth;
             }

             return new StaticLayout( text, paint,
                     width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
         }
         
         /**
          * Returns the widest line of the layout, or 0 when it has no lines.
          */
         private float getMaxLineWidth( StaticLayout sl ) {
             int lineCount = sl.getLineCount();
             float maxLine = 0f;
             for( int i = 0; i < lineCount; ++i ) {
                 if( sl.getLineWidth( i ) > maxLine ) {
                     maxLine = sl.getLineWidth( i );
                 }
             }
             
             return maxLine;
         }
}
