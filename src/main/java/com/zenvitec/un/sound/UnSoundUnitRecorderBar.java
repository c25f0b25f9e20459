/*
 * Shows the recorder bar: a record/stop button, a running time label and a red 'recording' label.
 * updateFrame positions the bar under a given rectangle inside its RelativeLayout parent. A tap on
 * the button is forwarded to a listener held by weak reference. The owner drives the display
 * through syncRecordingButton and syncTimeLabel, and the button's selected state decides whether
 * the stop image and the recording label are shown.
 */
package com.zenvitec.un.sound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.HoverCm;

import java.lang.ref.WeakReference;

public class UnSoundUnitRecorderBar extends LinearLayout {

//	メンバ変数
	WeakReference<IUnSoundUnitRecorderBarListener> _listener = null;
    ImageView _recordButton;
    TextView _timeLabel, _recordingLabel;


    public  UnSoundUnitRecorderBar(Context context) {
        super(context);
    }

    public UnSoundUnitRecorderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


//  メソッド
	public void setListener( IUnSoundUnitRecorderBarListener listener ){
		// The weak reference keeps the bar from holding its listener alive. Passing null clears
		// it, and getListener also returns null once the listener has been collected.
		if (listener != null){
	        _listener = new WeakReference<IUnSoundUnitRecorderBarListener>(listener);
	    }else{
	    	_listener = null;
	    }
	}

    private IUnSoundUnitRecorderBarListener getListener() {
        return (_listener != null) ? _listener.get() : null;
    }

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();

        // Child views are looked up here, so the bar must be inflated from a layout that contains
        // record_button, record_time_label and recording_label before any other method uses them.
        _recordButton = (ImageView)findViewById(R.id.record_button);

        _timeLabel = (TextView)findViewById(R.id.record_time_label);
        _timeLabel.setTextColor( Color.argb(255, 69, 75, 84));

        _recordingLabel = (TextView)findViewById(R.id.recording_label);
        _recordingLabel.setTextColor( Color.argb(255, 255, 59, 48));
        _recordingLabel.setText( R.string.SCHOOL_SOUND_UNIT_RECORDING );

        //ボタン画像の設定
        int iconSize = (int)CmUtils.dipToPx( 40 );
        Bitmap imageBitmap = HoverCm.createHighlightImageWithImage(R.drawable.rec,Color.argb(255, 255, 59, 48), new Size(iconSize,iconSize));
        _recordButton.setImageBitmap(imageBitmap);

        //ボタンイベントの設置
        _recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (getListener() != null) {
                    getListener().tappedRecordButton();
                }
			}
		});

        updateRecordingButton();
    }

    public SizeF getBarSize()
    {
        return new SizeF(getWidth(), getHeight());
    }

    /**
     * Places the bar at location's bottom-left and keeps it within the parent's left and right
     * edges. If it would overflow the parent's bottom, it moves above location.top. If it then
     * starts above or left of 0, it is centred in the parent. For example, with a parent right
     * edge of 500, a bar 200 wide and location.left 400, barX becomes 300.
     */
    public void updateFrame(RectF location)
    {
        SizeF barSize = getBarSize();

        float barX = location.left;
        float barY = location.bottom;

        RelativeLayout parent = (RelativeLayout)this.getParent();
        // 親 RelativeLayout のFrame
        RectF parentFrame = new RectF(parent.getX(), parent.getY(), parent.getX()+ parent.getWidth(),
                parent.getY() + parent.getHeight());

        // 親の左端を越えないようにする
        if (barX < 0)
        {
            barX = 0;
        }

        // 親の右端を越えないようにする
        if (parentFrame.right < (barX + barSize.width)){
            barX = parentFrame.right - barSize.width;
        }

        // 位置の決定
        if(parentFrame.bottom < (barY + barSize.height)){ // 下にマージンがないとき
            //バーを上に移動する
            barY = location.top - barSize.height;
        }

        // 親の上を越えるか、サイズが大きくて、すべてが親の領域内に収まらない場合は中央に表示
        if (barY < 0 || barX < 0)
        {
            // 親の中央に表示する
            barX = (parentFrame.width() - barSize.width) / 2;
            barY = (parentFrame.height() - barSize.height) / 2;
        }
        // 位置の代入
        setTranslationX(barX);
        setTranslationY(barY);

    }

    /**
     * The text is formatted on the calling thread and set on the UI thread, so this may be called
     * off the UI thread.
     */
    public void syncTimeLabel( double time ){
        final String text = timeToString(time);
        CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
            @Override
            public void run() {
                _timeLabel.setText(text);
            }
        });
    }

    /**
     * Truncates to whole seconds and formats as minutes:two-digit seconds; for example, 125.9
     * gives '2:05'. Minutes are not capped, so 3700 gives '61:40'.
     */
    String timeToString(double _time) {
        int time = (int)_time;
        int minute = time / 60;
        int second = time % 60;
        return String.format("%d:%02d", minute, second);
    }

    /**
     * Refreshes the image and label from the button's current selected state without changing it.
     * syncRecordingButton sets the state and refreshes in one step.
     */
    void updateRecordingButton() {

        int imageId;
        if (_recordButton.isSelected()) {
            imageId = R.drawable.rec_stop;
            _recordingLabel.setVisibility(VISIBLE);

        } else {
            imageId = R.drawable.rec;
            _recordingLabel.setVisibility(INVISIBLE);
        }

        //ボタン画像の設定
        int iconSize = (int)CmUtils.dipToPx( 40 );
        Bitmap imageBitmap = HoverCm.createHighlightImageWithImage(imageId,Color.argb(255, 255, 59, 48), new Size(iconSize,iconSize));
        _recordButton.setImageBitmap(imageBitmap);
    }

    /**
     * Sets the selected state together with the image and label. With true it shows the stop image
     * and the recording label; with false it shows the record image and hides the label while
     * keeping its space.
     */
    public void syncRecordingButton(boolean selected) {
        int imageId;

        if (selected) {
            imageId = R.drawable.rec_stop;
            _recordingLabel.setVisibility(VISIBLE);
            _recordButton.setSelected(true);
        } else {
            imageId = R.drawable.rec;
            _recordingLabel.setVisibility(INVISIBLE);
            _recordButton.setSelected(false);
        }

        //ボタン画像の設定
        int iconSize = (int)CmUtils.dipToPx( 40 );
        Bitmap imageBitmap = HoverCm.createHighlightImageWithImage(imageId,Color.argb(255, 255, 59, 48), new Size(iconSize,iconSize));
        _recordButton.setImageBitmap(imageBitmap);
    }
    public interface IUnSoundUnitRecorderBarListener{
    	public void tappedRecordButton();
    }
}
