/*
 * A floating mode selector drawn on an overlay view. A central hub shows the current note mode.
 * When the selector is open, the hub is ringed by buttons for the other modes and by a band of
 * option buttons for the current mode: pens, erasers, lasso kinds or text actions.
 * recalcCommandPosition chooses a curved layout or a vertical column from how close the hub is to
 * the parent's side edges, then computes button positions and the view size, and setposition moves
 * the view by translation or by relayout. onTouch uses HitTest and a small state machine to tell
 * taps, hub drags and button presses apart. It sends NtCommand requests to the editor's command
 * manager, and the editor reports results back through notifySelectCommand. The hub position is
 * kept as percentages of the parent size, both in user settings and in the restore array.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtShapePenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.List;

/**
 * Registers itself as its own touch listener in the constructor and paints everything in onDraw.
 * The view's size follows HOVER_WIDTH and HOVER_HEIGHT rather than the parent's measure specs.
 */
public class HoverSelectorView extends View implements View.OnTouchListener{
    /**
     * Scale factor relative to xhigh density (320 dpi), so the constants below are pixel sizes at
     * 320 dpi; for example, a 480 dpi screen gives 1.5.
     */
    private float _density;
    private Context _context ;
    /**
     * Set while a relayout to a new size is pending; onDraw paints nothing until onLayout clears
     * it, so no frame mixes the old size with the new hub offset.
     */
    private boolean _wait_layout = false;
    /**
     * Cleared by notifyEnableCommand when note-mode switching is disabled; OnTappedCenter then
     * ignores hub taps.
     */
    private boolean _enable = true;

    /**
     * Base sizes at xhigh density: band radius, button radius, button bitmap side,
     * hub-to-mode-button distance, focus ring side and the gap between stacked buttons. The
     * constructor multiplies each by _density.
     */
    private static int BAND_R = 100;    
    private static int BUTTON_R = 38;
    private static int BUTTON_W = 80;
    private static int MODE_R = 104;
    private static int FOCUS_W = 80;
    private static int TATE_DISTANCE = 6;
    private float _band_r;
    /**
     * Scaled copies; _tate_distance is the center-to-center step between stacked buttons, that is
     * the gap plus one button diameter.
     */
    private float _button_w,_mode_r,_focus_w,_tate_distance;

    /**
     * _dummyImage is drawn in place of any button bitmap that is null; _focusImage is the ring
     * drawn over the selected band entry.
     */
    private Bitmap _dummyImage,_focusImage;
    /**
     * Current view size, returned by onMeasure and recomputed by recalcCommandPosition whenever
     * the layout changes.
     */
    private int HOVER_WIDTH = 200;
    private int HOVER_HEIGHT = 200;

    private float _buttonRadius = 18.f;
    /**
     * Area the hub center may move in; preLayout fills it in, with the right edge pulled in by
     * _paddingRight.
     */
    private Rect _parentRect = new Rect();
    /**
     * At ACTION_DOWN these hold the touch point; once a hub drag starts they are turned into the
     * touch's offset from the hub center.
     */
    private float _touch_x = 0;
    private float _touch_y = 0;
    /**
     * Minimum distances kept between the hub center and each parent edge, enforced by
     * positionAdjust: one button radius at the sides, the mode ring radius at the top and the band
     * radius at the bottom.
     */
    private Rect _limitBoundary = new Rect();
    private int _paddingTop = 0;
    private int _paddingRight = 0;

    /**
     * Offset of the band's origin from the hub center; it stays zero in the curved layout, and
     * recalcCommandPosition sets it for the vertical layout.
     */
    private int _band_x,_band_y;
    /**
     * Room left around the buttons for the blurred shadow; the bottom gets two radii because
     * hoverDraw draws the shadow shifted downward.
     */
    private Rect _shadowMargin = new Rect();
    
    
    /**
     * Set to 1 by LayoutModeButton when at least one mode button sits below the hub, so the
     * vertical band is started below those buttons.
     */
    private int _layout_state = 0;
    
    private Bitmap _hoverimage = null;
    /**
     * Pen icon tinted with the current pen's colors; modeImage lays it over the hub base in PEN
     * mode.
     */
    private Bitmap m_modePenImage;

    /**
     * Layout style picked by recalcCommandPosition; LayoutBand reads it to decide which side of
     * the band's centers the connecting bar is drawn on.
     */
    HoverSelectorUnitViewStyle m_updateUnitViewStyle = HoverSelectorUnitViewStyle.CURVE_BAR;
    
    /**
     * Parallel to MODE_TYPE: icon i belongs to mode i. Both layout routines start their loops at
     * length-2, so the last entry (VIEW) keeps the enable=false set in the constructor and only
     * ever serves as the hub picture.
     */
    static int [] MODE_IMAGE = {
            R.drawable.bar_hover_text,
            R.drawable.bar_hover_select,
            R.drawable.bar_hover_eraser,
            R.drawable.bar_hover_pen_std1,
            R.drawable.bar_hover_view,
    };
    
    static NtNoteController.NoteMode [] MODE_TYPE = {
        NtNoteController.NoteMode.TEXT,
        NtNoteController.NoteMode.SELECT,
        NtNoteController.NoteMode.ERASER,
        NtNoteController.NoteMode.PEN,
        NtNoteController.NoteMode.VIEW,
    };
 
    /**
     * One entry per MODE_TYPE element, created in the constructor; the positions are set by
     * LayoutModeButton or LayoutModeButton2.
     */
    private modeButton       [] modebuttons   = null;
    
    /**
     * x and y are offsets from the hub center. image is the normal picture and image_p the pressed
     * or open one. enable says whether the button is drawn and can be hit.
     */
    private class modeButton{
        public float x,y;
        public Bitmap image;
        public Bitmap image_p;
        public NtNoteController.NoteMode      mode;
        public boolean enable;
    };

    /**
     * Number of band entries currently laid out; it is 0 while the selector is closed and can be
     * lower than _bandButtons.length.
     */
    private int    _bandcount = 0;
    private BandButton       [] _bandButtons;
    /**
     * x and y are relative to the band origin, which sits at (_band_x, _band_y) from the hub
     * center.
     */
    private class BandButton{
        public float x,y;
        public Bitmap bitmap;
    };


    /**
     * Mode the selector currently shows; it stays NONE until SetMode or a restore changes it.
     */
    NtNoteController.NoteMode  _mode = NtNoteController.NoteMode.NONE;
    private boolean _open = false;
    /**
     * True when the hub is close to a side edge and the buttons are stacked in columns instead of
     * arcs.
     */
    private boolean _layoutVertical = false;
    
    /**
     * Index of the band entry that gets the focus ring; -1, or any index outside the laid-out
     * entries, shows no ring.
     */
    int    _bandSelection = -1;
    /**
     * While false, the next onLayout runs recalcCommandPosition first; resume_restorData resets
     * it.
     */
    private boolean  _initialize = false;
    /**
     * Hub center, in the same coordinates as _parentRect.
     */
    private int _box_x=0;
    private int _box_y=0;
    /**
     * Usable parent size recorded by preLayout. Zero means the selector has not been placed yet,
     * and preLayout then computes the position from the ratios.
     */
    private int _parent_w = 0;
    private int _parent_h = 0;
    /**
     * Hub position as whole percentages of the parent width and height.
     */
    private int _ratio_x = 0;
    private int _ratio_y = 0;
    
    /**
     * Touch state: 0 idle, 1 finger down and still on the button it pressed, 2 finger moved off
     * that button or dragging the hub.
     */
    private int touchstate;
    int    _touchButton = 0;
    /**
     * HitTest code of the button currently drawn highlighted; 0 means none.
     */
    int    _hitres = 0;
    
    /**
     * Last selection remembered for each mode, so switching back to a mode restores its focus
     * ring.
     */
    int    _penSelection,_eraserSelection, _lassoSelection;
    /**
     * Hub pictures for PEN, LASER and ARRANGE, built by UpdateCenterButton; the HLight version is
     * used while the selector is open.
     */
    private Bitmap _centerImage,_centerImageHLight;
    
    Paint   _paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );;
    Paint   shadow = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
    /**
     * _shadow outlines the hub and the visible mode buttons and is drawn blurred; palette is the
     * band background, made of the button circles and a connecting shape.
     */
    Path    _shadow;
    Path    palette;  
    /**
     * Whether an editor popup was visible when the current touch went down; read at ACTION_UP for
     * text band entry 3.
     */
    boolean _contextopen;
    /**
     * HitTest result codes: BAND_BASE+i for band entry i, CENTER_BUTTON for the hub, MODE_BASE+i
     * for mode button i. With at most five entries each, the ranges 100–104, 200 and 300–304 stay
     * apart, which the >= MODE_BASE test in onTouch relies on.
     */
    static int BAND_BASE = 100;
    static int CENTER_BUTTON = 200;
    static int MODE_BASE = 300; 
    
    public HoverSelectorView(Context context)
    {
        super(context);
        // The shadow uses BlurMaskFilter, which hardware-accelerated canvases do not support on
        // older Android versions; software rendering keeps the blur visible.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        _context =context;
        
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        // Example: densityDpi 480 gives 1.5, so the band radius becomes 150, the button radius 57
        // and the button step 9 + 114 = 123 pixels.
        _density = (float)metrics.densityDpi / (float)DisplayMetrics.DENSITY_XHIGH;        
        
        _band_r = BAND_R * _density;
        _button_w = BUTTON_W * _density;
        _mode_r  = MODE_R * _density;
        _focus_w = FOCUS_W * _density;
        _buttonRadius = BUTTON_R * _density;
        _tate_distance = TATE_DISTANCE * _density + (_buttonRadius * 2);
        
        // The hub may come within one button radius of the sides, within the mode ring radius of
        // the top and within the band radius of the bottom.
        _limitBoundary.left = _limitBoundary.right = (int)_buttonRadius;
        _limitBoundary.bottom = (int)_band_r;
        _limitBoundary.top = (int)_mode_r;
        
        _shadowMargin.left = (int)_buttonRadius;
        _shadowMargin.top = (int)_buttonRadius;
        _shadowMargin.right = (int)_buttonRadius;
        // The radius is cast to int before it is doubled, so a radius of 57.6 gives 114, not 115.
        _shadowMargin.bottom = (int)_buttonRadius * 2;
        
        // Initial size only; recalcCommandPosition replaces it before the view is used.
        HOVER_WIDTH = HOVER_HEIGHT = (int)(2.0f * _band_r + _button_w + _band_r);

        _dummyImage = BitmapFactory.decodeResource(_context.getResources(), R.drawable.hover_mode_base_off);
        
        // Falls back to the unscaled base bitmap if scaling yields nothing.
        _focusImage = makeScaleBitmap(R.drawable.hover_selection,(int)_focus_w,(int)_focus_w);
        if( _focusImage == null )
            _focusImage = _dummyImage;
        
        Bitmap on = HoverCm.getRealSizeImage(R.drawable.hover_mode_base_on);
        Bitmap off = HoverCm.getRealSizeImage(R.drawable.hover_mode_base_off);

        // Each mode button gets two pictures: its icon over the off base and over the on base,
        // both button_w square.
        modebuttons = new modeButton[MODE_TYPE.length];
        for( int i = 0 ; i < modebuttons.length ; i ++ )
        {
            Bitmap img = HoverCm.getRealSizeImage(MODE_IMAGE[i]);
            modebuttons[i] = new modeButton();
            modebuttons[i].image = HoverCm.margBitmap(off,img, (int)_button_w,(int)_button_w);
            modebuttons[i].image_p =HoverCm.margBitmap(on,img, (int)_button_w,(int)_button_w);
            modebuttons[i].enable = false;
            modebuttons[i].mode   = MODE_TYPE[i];
        }
        _open = false;
        
        // Pen and eraser selections come from the system settings; if those are unavailable, the
        // selections stay 0.
        NtSystemSettings config = NtSystemSettings.getInstance();
        if ( config != null)
        {
            NtPenSettings penConf       = (NtPenSettings)    config.getSettings( "MMJNtPenSettings");
            NtEraserSettings eraserConf = (NtEraserSettings) config.getSettings( "MMJNtEraserSettings");
            _penSelection               = penConf.getCurrentIndex();
            _eraserSelection            = eraserConf.getCurrentIndex();
        }
        NtUserDefaults user = NtUserDefaults.getInstance();
        _lassoSelection        = user.getIntValue("RubberBandKindIndex", 0);
        // Reads the saved position percentages; preLayout uses them the first time it places the
        // hub.
        loadSettingsOnSystem();
        setOnTouchListener(this);        
        setWillNotDraw(false);
    }

    /**
     * Decodes a drawable resource into a bitmap; used for the pen preview background.
     */
    private Bitmap Compress(int rid){
        return BitmapFactory.decodeResource(_context.getResources(), rid);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // A relayout is pending; drawing waits until onLayout so the old view size is not painted
        // with the new offsets.
        if ( _wait_layout  )
            return;
        hoverDraw(canvas);
            
        // The focus ring is drawn after hoverDraw so it sits on top of the band button. Its
        // coordinates get the same hub and band offsets that hoverDraw applies through canvas
        // translation.
        if( _open && palette != null && _bandButtons != null){
            for( int i = 0; i < _bandcount ; i  ++ ){
                if ( i == _bandSelection){      
                    float sx = _bandButtons[i].x - _focusImage.getWidth()/2.0f;
                    float sy = _bandButtons[i].y- _focusImage.getHeight()/2.0f;
                    canvas.drawBitmap(_focusImage,sx+_hover_off_x +_band_x ,sy+_hover_off_y +_band_y,null);
                }
            }   
        }
        
    }
    
    /**
     * True when only the hub is visible (closed, or VIEW, LASER or ARRANGE) or when the layout is
     * the curved one; HitTest then gives the hub a two-radius target.
     */
    boolean isCloseOrCircle(){
        return  !_open || !_layoutVertical || _mode == NtNoteController.NoteMode.VIEW || _mode == NtNoteController.NoteMode.LASER || _mode == NtNoteController.NoteMode.ARRANGE ;
    }
    
    /**
     * True whenever only the hub is shown: closed, or a mode that never opens the ring.
     */
    boolean isCloseOrSingle(){
        return  !_open || _mode == NtNoteController.NoteMode.VIEW || _mode == NtNoteController.NoteMode.LASER || _mode == NtNoteController.NoteMode.ARRANGE;
    }
        
    // Returns CENTER_BUTTON, MODE_BASE + index or BAND_BASE + index for a hit button,
    // 1 for a touch close to a button and 0 otherwise.
    int HitTest( int tx,int ty){
        // tx and ty are in the hub's frame, so each button's stored offset is added to the hub
        // center. For example, with the hub at (500, 900), a mode button at (110, -110) is tested
        // at (610, 790). Tests run in the order hub, mode buttons, band, and the first match wins
        // where circles overlap.
        float basex = _box_x;
        float basey = _box_y;
        // The hub target shrinks to 1.5 radii only when the vertical column is open, where
        // neighbors are stacked close to the hub.
        float span = isCloseOrCircle() ? 2 * _buttonRadius  : 1.5f * _buttonRadius  ;

        if (InsideCircle( basex,
                        basey,
                        span,
                        tx,
                        ty)) {
            return CENTER_BUTTON;
        }
        // With only the hub visible, nothing else can be hit.
        if( isCloseOrSingle())
            return 0;
        // Disabled buttons, such as the one for the current mode, are skipped even though they
        // keep old coordinates.
        if( modebuttons != null)
            for( int i = 0 ; i < modebuttons.length ; i ++ ){
                float x = modebuttons[i].x;
                float y = modebuttons[i].y;
                if( modebuttons[i].enable&&
                    InsideCircle( x + basex,
                                  y + basey,
                                    _buttonRadius,
                                  tx,
                                  ty)){
                    return MODE_BASE + i;
                }
            }
        // Only the first _bandcount entries are live; the band origin offset is added as well.
        if( _bandButtons != null)
            for( int i = 0 ; i < _bandcount ; i ++ ){
                float x = _bandButtons[i].x + basex + _band_x;
                float y = _bandButtons[i].y + basey + _band_y;
                if( InsideCircle( x,y,
                    _buttonRadius,
                    tx,
                    ty)){
                    return BAND_BASE + i;
                }
            }
        
        // Second pass with a larger radius: a touch just outside a button returns 1, which onTouch
        // consumes without acting, so near misses do not fall through to the views below.
        span = 1.5f * _buttonRadius;
        
        if (InsideCircle( basex,
                        basey,
                        span,
                        tx,
                        ty)) {
            return 1;
        }
        if( isCloseOrSingle() )
            return 0;
        if( modebuttons != null)
            for( int i = 0 ; i < modebuttons.length ; i ++ ){
                float x = modebuttons[i].x;
                float y = modebuttons[i].y;
                if( modebuttons[i].enable&&
                    InsideCircle( x + basex,
                                  y + basey,
                                    span,
                                  tx,
                                  ty)){
                    return 1;
                }
            }
        if( _bandButtons != null)
            for( int i = 0 ; i < _bandcount ; i ++ ){
                float x = _bandButtons[i].x + basex + _band_x;
                float y = _bandButtons[i].y + basey + _band_y;
                if( InsideCircle( x,y,
                    span,
                    tx,
                    ty)){
                    return 1;
                }
            }
        
        return 0;
    }
    
    public boolean onTouch(View v, MotionEvent event) {
        
        // Returning false while the note is not ready lets the touch reach the views beneath.
        NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
        if ( !editorWindowController.isNotePrepared() ) {
            return false;
        }
        
        int rx = (int) event.getX();
        int ry = (int) event.getY();
        
        // Maps view coordinates to the hub frame. The hub is drawn at (_hover_off_x, _hover_off_y)
        // inside the view, so with hub (500, 900) and offsets (270, 270), view point (280, 270)
        // becomes (510, 900).
        int tx = rx + _box_x - _hover_off_x;
        int ty = ry + _box_y - _hover_off_y;

        int hit = HitTest( tx, ty );

        // An idle touch that misses everything passes through; a near miss is swallowed.
        if ( (touchstate == 0) && ( hit == 0 ) ) {
            return false;
        }
        if ( (touchstate == 0) && ( hit == 1 ) ) {
            return true;
        }
        int action = event.getAction();
        switch ( action ) {
        case MotionEvent.ACTION_DOWN:
            // The popup state is captured at press time; the release of text entry 3 uses this
            // value rather than the state at release.
            _contextopen = NtEditorWindowController.isCurrentPopupVisible();
            
            _touch_x = tx;
            _touch_y = ty;
            _touchButton = hit;
            // Highlights the pressed button until it is released or the finger leaves it.
            makeHoverImage( hit );
            invalidate();

            touchstate = 1;
            break;

        case MotionEvent.ACTION_MOVE:

            // During a hub drag, the hub center is the touch minus the grip offset;
            // setposition(false) clamps it and moves the view by translation only.
            if( (_touchButton == CENTER_BUTTON) && (touchstate == 2) ) {
                _box_x = tx - (int)_touch_x;
                _box_y = ty - (int)_touch_y;
                setposition( false );
            }
            else if ( _touchButton > 0 ){

                if ( touchstate == 1 ) {
                    if ( _touchButton == CENTER_BUTTON ) {
                        // Squared distance against the squared radius: with a radius of 57, a move
                        // of (40, 40) gives 3200 < 3249 and is still a tap, while (45, 40) gives
                        // 3625 and starts a drag.
                        float dist = distance( _touch_x - tx, _touch_y - ty );
                        if ( dist > _buttonRadius * _buttonRadius ) {
                            // Turns the stored press point into its offset from the hub, so the
                            // hub keeps the same position under the finger while dragging.
                            _touch_x = _touch_x - _box_x;
                            _touch_y = _touch_y - _box_y;

                            makeHoverImage(0);
                            invalidate();
                            touchstate = 2;
                        }
                    }
                    else if( _touchButton != hit ){
        
                        makeHoverImage(0);
                        invalidate();
                        touchstate = 2;
                    }
                }
                else if ( touchstate == 2) {
                    // Sliding back onto the pressed button highlights it again, so a release there
                    // still counts.
                    if ( _touchButton == hit ) {
                        makeHoverImage(hit);
                        invalidate();
                        touchstate = 1;
                    }
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            
            if( _touchButton == CENTER_BUTTON ) {
                // State 1 means the finger never left the hub radius, so it is a tap. Otherwise
                // the drag has ended: updateViewImage lays the buttons out for the new position,
                // which may switch between the curved and vertical styles and resize the view, and
                // the position is saved.
                if ( touchstate == 1 ) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    OnTappedCenter();
                }
                else {
                    updateViewImage();

                    saveSettingsOnSystem();

                }
                _touchButton = 0;
            }
            else if ( _touchButton >= MODE_BASE ) {

                // The NoteMode travels as "index"; the selector itself changes only when the
                // editor reports back through notifySelectCommand.
                if ( _touchButton == hit ){
                    playSoundEffect(SoundEffectConstants.CLICK);
                    int index = hit - MODE_BASE;
                    NtNoteController.NoteMode mode = modebuttons[index].mode;

                    CmContext options = new CmContext();
                    options.setExtData("index",mode);
                    ExecCommand(NtCommand.CMD_SET_NOTEMODE,options);
                }
            }
            else {
                if ( _touchButton == hit ) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    
                    // sel is the band entry index; its meaning depends on the current mode.
                    int sel = hit - BAND_BASE;
                    switch ( _mode ) {
                    case TEXT:
                        switch ( sel ) {
                        case 0: ExecCommand( NtCommand.CMD_FONTSIZE_BIGGER, null ); break;
                        case 1: ExecCommand( NtCommand.CMD_FONTSIZE_SMALLER, null ); break;
                        case 2: ExecCommand( NtCommand.CMD_TOGGLE_IME_AND_MAZEC, null ); break;
                        // Entry 3 opens the text context menu only if no popup was visible when
                        // the touch went down.
                        case 3: if ( !_contextopen ) ExecCommand( NtCommand.CMD_TEXT_SHOW_CONTEXT_MENU, null ); break;
                        case 4: ExecCommand( NtCommand.CMD_TEXT_INPUTSTYLE_BAR, null ); break;
                        }
                        break;

                    case PEN:
                        // The five pen band entries map directly to pen indexes 0–4.
                        if ( sel >= 0 && sel <= 4 ) {
                            CmContext options = new CmContext() {{ setExtData( "index", sel ); }};

                            ExecCommand(NtCommand.CMD_SELECTPEN, options );
                        }
                        break;
                    case ERASER:
                        // The first three eraser entries pick an eraser; any later entry asks
                        // whether to clear the page.
                        if ( sel >= 0 && sel < 3 ) {
                            CmContext options = new CmContext() {{ setExtData( "index", sel ); }};

                            ExecCommand(NtCommand.CMD_SELECTERASER, options ); break;
                        }
                        else {
                            pageClearWithMessage();
                            break;
                        }
                    case SELECT:
                        {
                            CmContext options = new CmContext() {{ setExtData( "index", sel ); }};

                            ExecCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, options ); break;
                        }
                    default: break;
                    }
                }
            }           
                
            // Whatever was released, the highlight and the touch state are cleared here.
            makeHoverImage(0);
            invalidate();
            _touchButton = 0; 
            touchstate = 0;

            break;
        }
        
        // Every touch that gets past the early returns is consumed.
        return true;
    }
    void OnTappedCenter()
    {
        if ( !_enable ) return;
        // In the single-button modes a tap asks for PEN mode. _open is set first, so if the editor
        // reports the change through notifySelectCommand, which copies _open into SetMode, the
        // selector returns open in PEN mode.
        if ( _mode == NtNoteController.NoteMode.VIEW || _mode == NtNoteController.NoteMode.LASER || _mode == NtNoteController.NoteMode.ARRANGE) {
            _open = true;
            CmContext options = new CmContext();
            options.setExtData("index",NtNoteController.NoteMode.PEN);
            ExecCommand(NtCommand.CMD_SET_NOTEMODE,options);
        }
        else {
            if ( _open )
                closeSelector();
            else 
                openSelector();
        }
    }
    
    /**
     * Opening and closing change which buttons exist and the view size, so both go through
     * updateViewImage rather than a plain invalidate.
     */
    void openSelector(){
        _open = true;
        updateViewImage();
        invalidate();
    }
    
    void closeSelector(){
        _open = false;
        updateViewImage();
        invalidate();

    }
    
    /**
     * VIEW, LASER and ARRANGE ignore the open flag and always close; in other modes the call does
     * nothing when neither the mode nor the open state changes.
     */
    void SetMode( NtNoteController.NoteMode mode, boolean open ) {
        if( mode == NtNoteController.NoteMode.VIEW || mode == NtNoteController.NoteMode.LASER || mode == NtNoteController.NoteMode.ARRANGE)
        {
            if ( _mode == mode ) return;
            
            _mode = mode;
            _open = false;
        }
        else
        {
            if ( _mode == mode && open == _open ) return;
            _open = open;
            _mode = mode;
        }
        updateViewImage();
        invalidate();
    }
    
    
    /**
     * Keeps the old offsets and size; if recalcCommandPosition changes any of them, the view must
     * be measured again, so drawing is paused and a relayout is requested. Otherwise moving it by
     * translation is enough.
     */
    public void updateViewImage(){
        int ox = _hover_off_x;
        int oy = _hover_off_y;
        int ow = HOVER_WIDTH;
        int oh = HOVER_HEIGHT;
        recalcCommandPosition();
        if ( ox != _hover_off_x || oy != _hover_off_y || ow != HOVER_WIDTH || oh != HOVER_HEIGHT ){
            _wait_layout = true;
            postInvalidate();
            setposition(true);
        }
        else {
            setposition(false);
        }
    }
    
    /**
     * Like updateViewImage, but always relayouts, even when the size is unchanged.
     */
    public void refresh(){
        recalcCommandPosition();
        _wait_layout = true;
        postInvalidate();
        setposition(true);
    }
    
    /**
     * Without relayout, the hub center is placed at _box_x and _box_y: for example, box 500,
     * offset 270 and parent left 0 give translationX 230, and the hub drawn at 270 inside the view
     * lands at 500.
     */
    private void setposition(boolean relayout){
        if ( relayout == false ){
            positionAdjust();
            setTranslationX(_box_x - _hover_off_x - _parentRect.left);
            setTranslationY(_box_y - _hover_off_y - _parentRect.top );
        }
        else {
            // Giving the view new wrap-content layout params makes the parent measure it again,
            // and onMeasure then reports the new HOVER_WIDTH and HOVER_HEIGHT; onLayout later
            // restores the translation.
            ViewGroup parent = (ViewGroup) getParent();
            
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams ();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.height  = WindowManager.LayoutParams.WRAP_CONTENT; 
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT; 
            lp.flags =
                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                       WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                       WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
                       WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            lp.format    = PixelFormat.TRANSLUCENT;
            lp.windowAnimations = 0;
            lp.x       = 0;
            lp.y       = 0;
            
            parent.updateViewLayout(this,lp);
        }
       
    }
    
    
    /**
     * Records which button code hoverDraw highlights (0 for none) and recycles _hoverimage if one
     * exists.
     */
    private void makeHoverImage( int resid ){
        
        _hitres = resid;
        try {
        if ( _hoverimage != null){
            _hoverimage.recycle();
            _hoverimage = null;
        }
        }
        catch( Exception e )
        {
            android.util.Log.e("Hover-makeHoverImage",e.toString());
            _hoverimage = null;
        }
        
    }

    private void hoverDraw( Canvas canvas )
    {
        Paint paint = _paint;
        
        // Shadow pass: the same paths as the visible shapes, filled gray and blurred by a quarter
        // radius.
        if( _shadow != null) {
            
            shadow.setStyle(Paint.Style.FILL);
            shadow.setColor(Color.argb(100, 0x5A,0x5A,0x5A));
    
            BlurMaskFilter blurXY  = new BlurMaskFilter( _buttonRadius/4, BlurMaskFilter.Blur.NORMAL);
            shadow.setMaskFilter( blurXY );
            
            canvas.save();
            // Shifted down by 0.2 radius so the shadow shows mostly below the buttons.
            canvas.translate(_hover_off_x, _hover_off_y +_buttonRadius * 0.2f);
            
            canvas.drawPath(_shadow, shadow);
            if ( _open && palette != null &&
                 _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER
                 && _mode != NtNoteController.NoteMode.ARRANGE) {
                    shadow.setColor(Color.argb(100, 0x5A,0x5A,0x5A));
                    // The band shadow needs the band origin offset, just like the palette drawn
                    // later.
                    canvas.translate(_band_x, _band_y);

                    canvas.drawPath(palette, shadow);
                }
            canvas.restore();
        }

        canvas.save();
        canvas.translate(_hover_off_x, _hover_off_y );
        

        // Half the button bitmap side, used to center bitmaps on button positions.
        float no = _button_w / 2;
        
        // The band is drawn only when open and in a mode that shows it; it is drawn in the band's
        // own frame.
        if ( _open && palette != null &&
            _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER
            && _mode != NtNoteController.NoteMode.ARRANGE) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 0xEC,0xEC,0xEC));
            
            canvas.save();
            canvas.translate(_band_x, _band_y);
            canvas.drawPath(palette, paint);

            if( _bandButtons != null)
            for( int i = 0; i < _bandcount ; i ++ ) {
                
                Bitmap draw = _bandButtons[i].bitmap;
                if ( draw == null )
                    draw = _dummyImage;

                float left  = _bandButtons[i].x - draw.getWidth()/2.0f;
                float top   = _bandButtons[i].y - draw.getHeight()/2.0f;
                canvas.drawBitmap(draw,left,top,null);
                
                // The pressed overlay has radius 0.4 × button_w. Hub and mode codes are 200 or
                // more, so subtracting BAND_BASE never gives a band index for them.
                if( i == _hitres - BAND_BASE) {
                    paint.setColor(Color.argb(100, 0x50,0x50,0x50));
                    canvas.drawCircle(_bandButtons[i].x,_bandButtons[i].y,no * 0.8f,paint);
                }                
            }
            canvas.restore();
        }
        
        // Enabled mode buttons appear only while open; the pressed one uses its on image.
        for( int i = 0 ;i < modebuttons.length ; i ++ )
        {
            if( modebuttons[i].enable&& _open && _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER
                    && _mode != NtNoteController.NoteMode.ARRANGE) {
                Bitmap draw = modebuttons[i].image;
                if( _hitres >= MODE_BASE && i == _hitres - MODE_BASE){
                    draw = modebuttons[i].image_p;
                }
                if ( draw == null )
                    draw = _dummyImage;
                canvas.drawBitmap(draw, modebuttons[i].x - no, modebuttons[i].y - no,null);
            }
        }

        // PEN, LASER and ARRANGE use the composed hub images. Other modes reuse their mode button
        // picture, so VIEW uses the last MODE_IMAGE entry, and a mode with no entry, such as NONE,
        // draws no hub.
        if((_mode == NtNoteController.NoteMode.PEN  || _mode == NtNoteController.NoteMode.LASER || _mode == NtNoteController.NoteMode.ARRANGE)
                                              && _centerImage != null ){
            Bitmap draw = (_open) ? _centerImageHLight : _centerImage;
            
            if ( draw == null )
                draw = _dummyImage;
                
            float left = 0 - draw.getWidth()/2.0f;
            // Bitmaps are square, so the same offset centers both axes.
            float top  = left;
            canvas.drawBitmap(draw,left,top,null);
        }
        else{
            
            for( int i = 0 ;i < modebuttons.length ; i ++ )
            {
                if( _mode == modebuttons[i].mode) {
                    Bitmap draw;
                    if ( _open )
                        draw = modebuttons[i].image_p;
                    else
                        draw = modebuttons[i].image;

                    if ( draw == null )
                        draw = _dummyImage;
                    
                    float left = 0 - draw.getWidth()/2.0f;
                    float top  = left;
                    canvas.drawBitmap(draw,left,top,null);
                }
            }
        }
        if( _hitres == CENTER_BUTTON){
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(100, 0x50,0x50,0x50));
            canvas.drawCircle(0,0,_buttonRadius,paint);
        }
        canvas.restore();
    }

    /**
     * Same choice as hoverDraw, except that only PEN uses the composed images; LASER and ARRANGE
     * match no mode button and get the dummy image.
     */
    public Bitmap CreateCenterButtonImage(){
        Bitmap bitmap = null;
        if( _mode == NtNoteController.NoteMode.PEN && _centerImage != null ){
            bitmap = (_open) ? _centerImageHLight : _centerImage;
        } else{
            for( int i = 0 ;i < modebuttons.length ; i ++ )
            {
                if( _mode == modebuttons[i].mode) {
                    bitmap = (_open) ? modebuttons[i].image_p : modebuttons[i].image;
                    break;
                }
            }
        }
        return ( bitmap == null ) ? _dummyImage : bitmap;
    }

    /**
     * Pen band entry: an ink preview background chosen from the pen's colors, scaled to a button_w
     * square, with the stroke preview drawn unscaled at the top-left. Any exception returns null,
     * and hoverDraw then shows the dummy image.
     */
    private Bitmap CreatePenButton(int index )
    {
        try {
            NtPenStyle penStyle = NtShapePenSettings.getMasterPenSettings().getPenAt(index);
            int size = (int) _button_w;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            Bitmap pBitmap = Compress(NtInkManager.penPreviewBackgroundId(penStyle.getLineColor(), penStyle.getInkColors()));

            Rect pSrcRect = new Rect(0, 0, pBitmap.getWidth(), pBitmap.getHeight());
            Rect pDstRect = new Rect(0, 0, size, size);
            canvas.drawBitmap(pBitmap, pSrcRect, pDstRect, paint);

            Bitmap image = HoverSelector.CreatePenPreview( penStyle, HoverSelector.getPenPreviewWeight( penStyle ), _button_w / 2.0f, 
                                                           _density * 2.0f, false );
            pSrcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
            pDstRect = pSrcRect;
            canvas.drawBitmap(image, pSrcRect, pDstRect, paint);
            return bitmap;
        }
        catch( Exception e )
        {
            android.util.Log.e("Hover@CreatePenButton",e.toString());
            return null;
        }

    }
    
    
    /**
     * Re-reads the current pen or eraser index from settings and moves the focus ring to it; other
     * modes are left unchanged.
     */
    void UpdateSelection(){
        int idx = 0;
        switch( _mode ) {
        case PEN:
            NtSystemSettings config = NtSystemSettings.getInstance();
            if ( config == null )
                return;
            NtPenSettings penConf = (NtPenSettings) config.getSettings( "MMJNtPenSettings");
            idx = penConf.getCurrentIndex();
            SelectPen(idx);
            break;

        case ERASER:

            NtEraserSettings eraseConf = (NtEraserSettings) NtSystemSettings.getInstance().getSettings( "MMJNtEraserSettings" );
            SelectEraser(eraseConf.getCurrentIndex());
            break;
        default:
            break;
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's size comes only from the computed layout; the parent's specs are ignored.
        setMeasuredDimension(HOVER_WIDTH, HOVER_HEIGHT);
    }

    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) 
    {
        super.onLayout(changed, left, top, right, bottom);
        // First layout after construction or restore: positions are computed once here, so onDraw
        // has buttons to draw.
        if ( _initialize == false ){
            recalcCommandPosition();
            _initialize = true;
        }
        // Drawing resumes now that the new size is in place; setposition then reapplies the
        // translation.
        if ( _wait_layout  ){
            _wait_layout = false;
        }
        setposition(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
        super.onSizeChanged(w, h, oldw, oldh);
        
    }
    
    /**
     * Sends a command to the editor's command manager; without an editor controller nothing
     * happens.
     */
    static void ExecCommand( NtCommand name, CmContext options)
    {
        NtEditorWindowController editorController = NtEditorWindowController.getInstance();
        if ( editorController == null ) return;

        editorController.getCommandManager().execCommand(name, options);
    }

    public boolean notifySelectCommand(NtCommand cmd, final int selected) {
        switch( cmd ) {
        case CMD_SET_NOTEMODE:
            {
                boolean open = _open;
                // selected is the integer value of a NoteMode.
                final NtNoteController.NoteMode sel = NtNoteController.NoteMode.valueOf(selected);
                // The focus ring moves to the selection remembered for the new mode; modes without
                // a band selection get -1.
                _bandSelection = -1;
                switch (sel) {
                case PEN:   _bandSelection = _penSelection; break;
                case ERASER:_bandSelection = _eraserSelection; break;
                case SELECT:_bandSelection = _lassoSelection; break;
                // ARRANGE rebuilds the hub image and then falls through, so it is closed like
                // LASER and VIEW.
                case ARRANGE:UpdateCenterButton();
                             invalidate();
                case LASER:case VIEW: open = false; break;
                default: break;
                }
                final boolean open2 = open;
                // SetMode is posted to the UI thread, since it changes view state and may
                // relayout.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override public void run() {
                        SetMode(sel,open2);
                    }
                });
            }
            break;
            
        case CMD_SELECTPEN:
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override public void run() {
                    SelectPen(selected);
                }
            });
            // Only the three selection commands return true; all other cases return false.
            return true;
        case CMD_SELECTERASER:
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override public void run() {
                    SelectEraser(selected);
                }
            });
            
            return true;
        case CMD_SELECTRUBBERBANDKIND:
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override public void run() {
                    SelectLasso(selected);
                }
            });
            
            return true;
        case CMD_PEN_UPDATE:
            updatePenPreview(selected);
            break;
        case CMD_LASER_POINTER_COLOR_CHANGED:
            updateLaserPointer();
            break;
        case CMD_PEN_SETTINGS_CHANGED:
        case CMD_SHAPE_PEN_MODECHANGE:
            UpdateCenterButton();
            invalidate();
            break;
        default: break;
        }

        return false;
    }

    /**
     * Each Select method remembers the index for its mode and moves the visible focus only when
     * that mode is current.
     */
    void SelectPen( int sel )
    {
        _penSelection = sel;
        if ( _mode == NtNoteController.NoteMode.PEN )
            SelectBand(sel);
    }
    void SelectEraser(int sel) {
        _eraserSelection = sel;
        if ( _mode == NtNoteController.NoteMode.ERASER )
            SelectBand(sel);
    } 
    void SelectLasso(int sel) {
        _lassoSelection = sel;
        if ( _mode == NtNoteController.NoteMode.SELECT )
            SelectBand(sel);
    }
    /**
     * The hub picture depends on the pen selection, so it is rebuilt along with the focus.
     */
    void SelectBand(int sel) {
        _bandSelection = sel;
        UpdateCenterButton();
        makeHoverImage(0);
        invalidate();
    }
    
    /**
     * Decodes a drawable and draws it stretched into a new ARGB bitmap of the given size.
     */
    private Bitmap makeScaleBitmap(int rid, int wid,int hei){
    
        Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), rid);
        Bitmap image = Bitmap.createBitmap(wid,hei, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        Rect pSrcRect = new Rect(0 , 0 ,bitmap.getWidth(),bitmap.getHeight());
        Rect pDstRect = new Rect(0,0,wid,hei);
        canvas.drawBitmap(bitmap, pSrcRect, pDstRect, paint);
        return image;
    } 
    
    /**
     * Only text mode has its band images rebuilt here, using the same palette resources as
     * LayoutBand.
     */
    void updateBandButtonImage() {
        if ( _bandButtons == null )
            return;
        if ( _mode != NtNoteController.NoteMode.TEXT )
            return;
        
        for( int i = 0; i < _bandcount; i++ ) {
            if ( _bandButtons[i].bitmap != null ) {
                _bandButtons[i].bitmap.recycle();
                _bandButtons[i].bitmap = null;
            }
            
            int resid = HoverCm.getPalletBtnResId(NtNoteController.NoteMode.TEXT, i);
            _bandButtons[i].bitmap = HoverSelector.CreatePalletButton(resid, _button_w,_density);
            
        }
        invalidate();
    }
    
    /**
     * Rebuilds a single pen band entry when that pen's settings change; the hub is rebuilt in any
     * mode because it shows the current pen.
     */
    void updatePenPreview( int index ) {
        if ( _mode == NtNoteController.NoteMode.PEN ) {
            if ( _bandButtons != null && index < _bandcount) {
                if ( _bandButtons[index].bitmap != null ) {
                    _bandButtons[index].bitmap.recycle();
                    _bandButtons[index].bitmap = null;
                }
                _bandButtons[index].bitmap = CreatePenButton(index);
            }
        }
        UpdateCenterButton();
        makeHoverImage(0);
        invalidate();
    }

    void updateLaserPointer() {
        UpdateCenterButton();
        invalidate();
    }
    
    /**
     * The try block is the body of the PEN branch. Old hub bitmaps are recycled before new ones
     * are composed, and a failure only logs. Modes other than PEN, LASER and ARRANGE leave the hub
     * images as they are.
     */
    void UpdateCenterButton() {
        if( _mode == NtNoteController.NoteMode.PEN)
        try {
            updateModeImages(_penSelection);

            if ( _centerImage != null ) {
                _centerImage.recycle();
                _centerImage = null;
            }
            if ( _centerImageHLight != null ) {
                _centerImageHLight.recycle();
                _centerImageHLight = null;
            }
            _centerImage       = modeImage((int)_button_w,(int)_button_w,R.drawable.hover_mode_base_off);
            _centerImageHLight = modeImage((int)_button_w,(int)_button_w,R.drawable.hover_mode_base_on);
        }
        catch( Exception e)
        {
            android.util.Log.e("HS-UpdateCenterButton",e.toString());
        }
        else if ( _mode == NtNoteController.NoteMode.LASER) {
            int wid = (int)_button_w;
            // The laser icon is scaled to button size and merged onto the off and on bases.
            Bitmap img = HoverCm.getImage( R.id.editor_modebar_btn_laser, wid, wid, false, false);
            _centerImage       = HoverCm.margBitmap(HoverCm.getRealSizeImage(R.drawable.hover_mode_base_off),img, wid, wid);
            _centerImageHLight = HoverCm.margBitmap(HoverCm.getRealSizeImage(R.drawable.hover_mode_base_on),img, wid, wid);
        }
        else if ( _mode == NtNoteController.NoteMode.ARRANGE) {
            Bitmap on = HoverCm.getRealSizeImage(R.drawable.hover_mode_base_on);
            Bitmap off = HoverCm.getRealSizeImage(R.drawable.hover_mode_base_off);
 
            Bitmap img = HoverCm.getRealSizeImage( R.drawable.school_icon_mode_arrange);
            _centerImage       = HoverCm.margBitmap(off,img, (int)_button_w,(int)_button_w);
            _centerImageHLight = HoverCm.margBitmap(on,img, (int)_button_w,(int)_button_w);
         }
    }

    /**
     * Stretches the base drawable to the given size and lays the tinted pen icon over it. If the
     * base cannot be decoded, the result is an empty transparent bitmap.
     */
    Bitmap modeImage(int wid,int hei,int rid){
        
        Bitmap image = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap bitmap1 = BitmapFactory.decodeResource( _context.getResources(), rid);
        if (bitmap1 != null){
            Rect pSrcRect = new Rect(0, 0, bitmap1.getWidth(),bitmap1.getHeight());
            Rect pDstRect = new Rect(0, 0, wid,hei);
            canvas.drawBitmap(bitmap1, pSrcRect, pDstRect, paint);

            if ( m_modePenImage != null){
                pSrcRect = new Rect(0, 0, m_modePenImage.getWidth(),m_modePenImage.getHeight());
                pDstRect = new Rect(0, 0, wid,hei);
                canvas.drawBitmap(m_modePenImage, pSrcRect, pDstRect, paint);
            }
        }
        return image;
    };
    
    /**
     * On failure the pen icon stays null, so modeImage produces the bare base.
     */
    void updateModeImages(int penIndex) {
        if ( m_modePenImage != null) {
            m_modePenImage.recycle();
            m_modePenImage = null;
        }
        try {
            m_modePenImage = createModePenImageWithPenIndex(penIndex);
        }
        catch( Exception e )
        {
            android.util.Log.e("HS-updateModeImages",e.toString());        
            m_modePenImage = null;
        }
    }
    /**
     * Returns null when system settings are unavailable.
     */
    Bitmap createModePenImageWithPenIndex( int penIndex ) {
        NtSystemSettings config = NtSystemSettings.getInstance();
        if ( config == null ) return null;
        
        NtPenSettings pSetting = (NtPenSettings) config.getSettings( "MMJNtPenSettings");
        NtPenStyle penStyle = pSetting.getPenAt(penIndex);
        
        return createModePenImage(penStyle.getLineColor(),
                    penStyle.lineWidth,
                    penStyle.lineAlpha,
                    penStyle,
                    penStyle.penId,penStyle.getInkColors(),penStyle.inkType);
    }
    /**
     * Builds a pen icon in two layers: a mask filled with the pen's color or gradient, drawn over
     * the pen body picture.
     */
    Bitmap createModePenImage(int lineColor, float lineWidth, float lineAlpha,
            NtPenStyle style,
            String       penId,
            List<Integer> inkColors,String ink_type){
        
        Size size = new Size((int) _button_w, (int) _button_w);
        Bitmap image = null;
        Canvas canvas = null;
        Paint paint = null;
        // image2 holds the mask, scaled to button size.
        Bitmap image2 = Bitmap.createBitmap((int) _button_w, (int) _button_w, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(image2);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int id1 = HoverCm.getPenImageMaskName(style);
        int id2 = HoverCm.getPenImageName(style, false);
        Rect pSrcRect;
        Rect pDstRect;
        {
            Bitmap bitmap1 = BitmapFactory.decodeResource(_context.getResources(),id1);
            pSrcRect = new Rect(0,0,bitmap1.getWidth(),bitmap1.getHeight());
            pDstRect = new Rect(0,0,(int)_button_w,(int)_button_w);
            canvas2.drawBitmap(bitmap1, pSrcRect, pDstRect, paint2);
            
            // colorize the pen mask
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            {
                // A solid fill is used unless there are at least two ink colors and the ink type
                // is "gradation".
                if ( (inkColors == null) || (inkColors.size() <= 1) || !ink_type.equals("gradation")) {
                    int red = Color.red(lineColor);
                    int green = Color.green(lineColor);
                    int blue = Color.blue(lineColor);
    
                    Path path =new Path();
                    path.addRect(0, 0, (float) size.width, (float) size.height, Path.Direction.CCW );
                    // Alpha comes from lineAlpha on a 0–1 scale; for example, 0.5 gives 127.
                    // SRC_IN keeps the mask's shape and replaces its color.
                    paint2.setColor( Color.argb((int)(lineAlpha*0xFF),red,green,blue));
                    paint2.setStyle(Paint.Style.FILL);
                    canvas2.drawPath(path, paint2);
                }
                else {
                    int color1 = inkColors.get(0);
                    int color2 = inkColors.get(1);
                    color1 = Color.argb( (int)(0xFF * lineAlpha), Color.red(color1), Color.green(color1), Color.blue(color1) );
                    color2 = Color.argb( (int)(0xFF * lineAlpha), Color.red(color2), Color.green(color2), Color.blue(color2) );

                    // The gradient runs horizontally from 10% to 90% of the width at mid-height;
                    // CLAMP extends the end colors beyond those points.
                    Point pt1 = new Point( (int)( _button_w * 0.1f), (int)( _button_w * 0.5f));
                    Point pt2 = new Point( (int)( _button_w * 0.9f), (int)( _button_w * 0.5f));

                    Shader shader = new LinearGradient( pt1.x, pt1.y, pt2.x, pt2.y, color1, color2, Shader.TileMode.CLAMP);
                    paint2.setShader( shader);
                    canvas2.drawPaint( paint2 );
                }
            }
            
            // Clears the SRC_IN mode so the later bitmap draws with this paint composite normally.
            paint2.setXfermode(null);
        }
        image = Bitmap.createBitmap((int) _button_w, (int) _button_w, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(image);
        {
            // The pen body is drawn first, and the tinted mask is laid on top of it.
            Bitmap bitmap1 = BitmapFactory.decodeResource(_context.getResources(),id2);
            
            paint = paint2;

            paint.setColor(Color.WHITE);
            canvas.drawBitmap(bitmap1, pSrcRect, pDstRect, paint);

            canvas.drawBitmap(image2, pSrcRect, pDstRect, paint);
            
        }
        return image;        
    } 
    
    
    /**
     * Array layout: mode, band selection, pen, eraser and lasso selections, open flag, x and y
     * percentages, visibility. _initialize is cleared so the next layout recomputes positions.
     */
    public void resume_restorData( int [] ary )
    {
        _mode     = NtNoteController.NoteMode.valueOf(ary[0]);
        _bandSelection= ary[1];
        _penSelection = ary[2];
        _eraserSelection= ary[3];
        _lassoSelection = ary[4];
        _open         = ary[5] != 0;
        _ratio_x = ary[6];
        _ratio_y  = ary[7];
        
        _initialize = false;
        
        setVisibility( ary[8] );
    }
    public int [] get_restorData()
    {
        int [] ary = new int[9];
        ary[0] = _mode.intValue();
        ary[1] = _bandSelection;
        ary[2] = _penSelection;
        ary[3] = _eraserSelection;
        ary[4] = _lassoSelection;
        ary[5] = (_open) ? 1:0;
        // The position is stored as a percentage: hub x 540 in a 1080-wide parent gives 50. Before
        // any parent size is known, 0 is stored.
        ary[6] = _parent_w != 0 ? ((int)((((float) _box_x / (float)_parent_w)) * 100.f)) : _parent_w;
        ary[7] = _parent_h != 0 ? ((int)((((float) _box_y / (float)_parent_h)) * 100.f )) : _parent_h;
        ary[8] = getVisibility();
        
        return ary;
    }
    
    /**
     * Position of the hub center inside the view, which is also how far the drawing extends left
     * of and above the hub.
     */
    private int _hover_off_x;
    private int _hover_off_y;
    
    /**
     * Returns the y of the first enabled mode button (top=true) or of the last one.
     * LayoutModeButton assigns y values that increase with the index, so these are the topmost and
     * lowest buttons. With no enabled button the result is 0.
     */
    private float getBoundaryModeButtonY( boolean top ){
        float y = 0;
        for( int i = 0 ; i < modebuttons.length -1 ; i ++ ){
            if( modebuttons[i].enable == false )
                continue;
            y = modebuttons[i].y;
            
            if ( top )
                break;
            else
                continue;
        }
        return y;
    }
    
    private void recalcCommandPosition(){
        // The hub counts as near a side when the mode ring radius reaches that edge. With parent
        // width 1080 and radius 156, x = 900 stays curved, while 950 switches to the right-side
        // column.
        int right = ((_box_x + _mode_r) >= _parentRect.right) ? 1 : 0;
        int left  = ((_box_x -_mode_r)  <= _parentRect.left)   ? 1 : 0;
        _layoutVertical = false;
        float ex_left = 0;
        float ex_top = 0;
        float ex_right = 0;
        float ex_bottom = 0;
        // Curved layout: the band is centered on the hub, and the extents are a square of the mode
        // ring radius on each side.
        if( right == 0 && left == 0){
            m_updateUnitViewStyle = HoverSelectorUnitViewStyle.CURVE_BAR;
            LayoutModeButton2();
            LayoutBand2();
            _band_y = 0;
            _band_x = 0;
            ex_top = ex_left = -_mode_r;
            ex_bottom = ex_right = _mode_r ;
        }
        else
        {
            _layoutVertical = true;
            if ( right != 0) {
                m_updateUnitViewStyle = HoverSelectorUnitViewStyle.VERTICAL_BAR_RIGHT_SIDE;
            }
            else {
                m_updateUnitViewStyle = HoverSelectorUnitViewStyle.VERTICAL_BAR_LEFT_SIDE;
            }

            // Vertical layout: the extents grow to include the topmost and lowest mode buttons,
            // and always the hub itself.
            LayoutModeButton();
            LayoutBand();
            ex_top = Math.min( getBoundaryModeButtonY( true ), 0 );
            ex_bottom= Math.max( getBoundaryModeButtonY( false ), 0);

            if ( _bandButtons != null && _bandcount > 0){

                // Height of the band column, from its first center to its last: 5 entries × 123
                // spacing gives 492.
                int yband = (int)_bandButtons[_bandcount-1].y;
                float yoff = _mode_r;
                // The band starts one mode ring radius below the hub, or one step below the lowest
                // mode button when some sit below.
                if( _layout_state == 1 )
                    yoff = ex_bottom + _tate_distance;
                
                // If the band would cross the bottom limit, it is moved above the topmost mode
                // button instead.
                if( yoff + yband + _box_y > (_parentRect.bottom-_limitBoundary.bottom))
                    yoff = ex_top - _tate_distance - yband;
                
                int xoff = 0;
                // If it is then too high as well, the band is placed beside the hub column,
                // starting at the top: to the right at the left edge and to the left otherwise.
                if( _box_y + yoff < (_parentRect.top + (_limitBoundary.top+_paddingTop))){
                    xoff = (int)_tate_distance;
                    yoff = ex_top;

                    if( left == 0)
                        xoff = - xoff;
                }
                _band_x = xoff;
                _band_y = (int)yoff;
                if( left != 0 )
                    ex_right = xoff;
                else
                    ex_left = xoff;
                ex_top = Math.min( ex_top, _band_y );
                ex_bottom = Math.max( ex_bottom, _band_y + yband );
            }
        }
        // The view is the extents plus one radius for the outermost buttons and the shadow
        // margins. For the curved layout at density 1.5, the hub offset is 156 + 57 + 57 = 270,
        // the width 312 + 57 + 57 + 114 = 540 and the height 312 + 57 + 114 + 114 = 597.
        _hover_off_x = - (int)(ex_left - _buttonRadius - _shadowMargin.left);
        _hover_off_y = - (int)(ex_top - _buttonRadius - _shadowMargin.top);
        HOVER_WIDTH  = (int)(ex_right - ex_left + _shadowMargin.left + _shadowMargin.right   + _buttonRadius *2);
        HOVER_HEIGHT = (int)(ex_bottom - ex_top + _shadowMargin.top + _shadowMargin.bottom  + _buttonRadius*2);
        
        
        // The hub picture and the highlight are refreshed, because the layout may follow a mode or
        // selection change.
        UpdateCenterButton();
        makeHoverImage(0);

        return;
    }
    
    /**
     * Called with the parent's rectangle; returns the view size in re and records the usable area.
     */
    public void preLayout( Rect re, Rect parent ){
        
        _parentRect.left = parent.left;
        _parentRect.top  =parent.top;
        _parentRect.right = parent.right - _paddingRight;
        _parentRect.bottom = parent.bottom;

        int w = parent.width() - _paddingRight;
        int h = parent.height();
        
        // First placement uses the saved percentages, or 45% and 65% when none exist. For example,
        // a 1080×1920 parent puts the hub at (486, 1248).
        if( _parent_w == 0 ){
            if ( _ratio_x == 0 ) {

                _ratio_x = 45;
                _ratio_y = 65;
            }
            _box_x = Math.round((float) w * _ratio_x / 100.0f);
            _box_y = Math.round((float) h * _ratio_y / 100.0f);
            int ox = _hover_off_x;
            recalcCommandPosition();
            if( ox != _hover_off_x ) {
            }
        }
        _parent_w = w;
        _parent_h = h;
        
        positionAdjust();
        
        re.left = 0;
        re.top  = 0;
        re.right   = re.left + HOVER_WIDTH;
        re.bottom  = re.top  + HOVER_HEIGHT;
        
        return ;
    }
    
    /**
     * Clamps the hub center into the allowed area. The upper limits are applied before the lower
     * ones, so when the area is too small the left and top limits win.
     */
    void positionAdjust(){

        int bx = _box_x;
        int by = _box_y;
        
        if(bx > _parentRect.right - _limitBoundary.right )
            bx = _parentRect.right - _limitBoundary.right;
        if(by > _parentRect.bottom - _limitBoundary.bottom )
            by = _parentRect.bottom - _limitBoundary.bottom;
        if(bx < _parentRect.left + _limitBoundary.left)
            bx = _parentRect.left  + _limitBoundary.left;
        if(by < _parentRect.top  + (_limitBoundary.top+_paddingTop))
            by = _parentRect.top + _limitBoundary.top + _paddingTop ;

        _box_x = bx;
        _box_y = by;
    }
    
    /**
     * Vertical band: the entries sit in a column one step apart at x = 0. Closed selectors get
     * none.
     */
    void LayoutBand(){
        int add = 0;
        _bandcount = add = 0;
        if( _open == false )
            return;
        if( palette == null )
            palette = new Path();
        else
            palette.reset();        
        
        // PEN always has five entries; other modes take their count from HoverCm.
        if ( _mode != NtNoteController.NoteMode.PEN)
            add = HoverCm.getPalletBtnCount(_mode);
        else
            add = 5;

        // The array is allocated once with five slots and reused afterwards; old bitmaps in it are
        // recycled before new ones are made.
        int count = (_bandButtons == null) ? 5 : _bandButtons.length;
        if( _bandButtons == null ) _bandButtons = new BandButton[count];
        
        _bandcount = add;
        
        float yOff = 0;
        
        for( int i = 0 ; i < add ; i ++ ){
            palette.addCircle(0,yOff, _buttonRadius, Path.Direction.CCW );
            BandButton band = _bandButtons[i];
            if( band == null )
                band = new BandButton();
            band.x  = 0;
            band.y  = yOff;
            
            if ( band.bitmap != null ){
                band.bitmap.recycle();
                band.bitmap = null;
            }
            if ( _mode == NtNoteController.NoteMode.PEN) {
                band.bitmap = CreatePenButton(i);
            }
            else {
                int btnImgId = HoverCm.getPalletBtnResId(_mode, i);
                band.bitmap = HoverSelector.CreatePalletButton(btnImgId, _button_w, _density ); 
            }

            _bandButtons[i] =band;
            
            yOff += (_tate_distance );
        }
        // A bar one radius wide joins the first and last centers; for the left-side style it lies
        // left of the centers, otherwise right of them.
        float ox= 0;
        if (m_updateUnitViewStyle == HoverSelectorUnitViewStyle.VERTICAL_BAR_LEFT_SIDE)
            ox = -_buttonRadius;
        palette.moveTo(ox,0);
        palette.lineTo(ox,_bandButtons[add-1].y );
        palette.lineTo(ox + _buttonRadius,_bandButtons[add-1].y );
        palette.lineTo(ox+_buttonRadius,0);
        
        palette.close();
    }

    /**
     * Curved band: the entries lie on an arc of radius _band_r below the hub and share its center.
     */
    void LayoutBand2(){
        int add = 0;
        _bandcount = add = 0;
        if( _open == false )
            return;
        if( palette == null )
            palette = new Path();
        else
            palette.reset();        
        
        
        if ( _mode != NtNoteController.NoteMode.PEN)
            add = HoverCm.getPalletBtnCount(_mode);
        else
            add = 5;
        
        int count = (_bandButtons == null) ? 5 : _bandButtons.length;
        if( _bandButtons == null ) _bandButtons = new BandButton[count];

        _bandcount = add;

        
        // Entries are 45° apart, and five entries span the whole half circle. For three entries
        // the arc is 90° wide, from 135° to 45°. Because screen y points down, positive angles lie
        // below the hub, and entry 0 is at the left end.
        float total_angle = 3.1415926535f;
        if( add < 5 )
             total_angle = (add-1) * 3.1415926535f / 4f;
        float angleOffset = total_angle / (float)(add-1);
        float start_angle = (3.1415926535f - total_angle) / 2.0f;
        float end_angle   = 3.1415926535f - start_angle; 
        float band_radius = _band_r;
        float button_radius = _buttonRadius;
        for( int i = 0 ; i < add ; i ++ ) {
        
            double angle = end_angle - angleOffset * i;
            
            float x = (float)Math.cos(angle) * band_radius;
            float y = (float)Math.sin(angle) * band_radius;
            

            palette.addCircle(x, y, button_radius, Path.Direction.CCW );
            
            BandButton band = _bandButtons[i];
            if( band == null )
                band = new BandButton();
            band.x  = x;
            band.y  = y;
            if ( band.bitmap != null ){
                band.bitmap.recycle();
                band.bitmap = null;
            }
            if ( _mode == NtNoteController.NoteMode.PEN) {
                band.bitmap = CreatePenButton(i);
            }
            else {
                int btnImgId = HoverCm.getPalletBtnResId(_mode, i);
                band.bitmap = HoverSelector.CreatePalletButton(btnImgId, _button_w, _density ); 
            }
            _bandButtons[i] =band;
        }
 
        // band outline: outer arc back to the start, then inner arc forward to the end
        double angle   = end_angle;
        float sx1 = (float)Math.cos(angle) * band_radius;
        float sy1 = (float)Math.sin(angle) * band_radius;
        palette.moveTo(sx1, sy1 );
        
        // Outer and inner arcs differ by one button radius, so together they give a band of that
        // thickness.
        RectF rect = new RectF( -band_radius, -band_radius,
                                 band_radius,  band_radius );
        palette.addArc(rect, (float)Math.toDegrees( angle ),(float)Math.toDegrees( start_angle - end_angle ));

        float inner_radius = band_radius - button_radius;
        double inner_angle = start_angle;
        float sx2 = (float)Math.cos(inner_angle) * inner_radius;
        float sy2 = (float)Math.sin(inner_angle) * inner_radius;
        palette.lineTo( sx2, sy2 );

        RectF inner_rect = new RectF( -band_radius + button_radius, -band_radius + button_radius,
                                      inner_radius, inner_radius );
        palette.addArc(inner_rect, (float)Math.toDegrees( inner_angle ),(float)Math.toDegrees( end_angle - start_angle ));
        
        palette.lineTo( sx1, sy1 );
        palette.close();
    }
        
    /**
     * Vertical mode column: the button for the current mode is hidden, and VIEW, LASER and ARRANGE
     * count as PEN, so the PEN button is hidden for them.
     */
    void LayoutModeButton(){

        if( _shadow == null)
            _shadow = new Path();
        else
            _shadow.reset();
        _layout_state = 0;
        
        _shadow.addCircle( 0, 0, _buttonRadius, Path.Direction.CCW);
        NtNoteController.NoteMode mode = _mode;
        if( mode == NtNoteController.NoteMode.VIEW|| mode == NtNoteController.NoteMode.LASER || mode == NtNoteController.NoteMode.ARRANGE )
            mode = NtNoteController.NoteMode.PEN;

        for( int i = modebuttons.length - 2 ; i >= 0 ; i -- ){
            
            if( mode == modebuttons[i].mode ){
                modebuttons[i].enable = false;
            }
            else {
                modebuttons[i].enable = true;
            }
        }
        // Room left above the first slot over the hub, after the top limit and padding; each
        // further 123-pixel step of room adds one slot, up to three slots in all.
        int sy = (int)((_box_y - _parentRect.top - (_limitBoundary.top+_paddingTop)) - _mode_r);
        
        int yo = (int)(_mode_r );
        int tt = (int)_tate_distance;
        int i = 0;
        
        // buttons above the center, as many as fit below the top boundary
        if( sy >= 0 ){
            // Example at density 1.5 with sy = 200: after one step, 77 remains and y becomes -279;
            // the next step goes negative, so the slots are -279 and -156. The first enabled
            // buttons fill these slots from the top.
            int y = -yo;
            for( int cnt = 1 ; cnt < 3; cnt ++ ){
                sy -= tt;
                if( sy < 0 )break;
                
                y -= tt;
            }

            for( ; i < modebuttons.length -1  ; i ++ ){
                if( modebuttons[i].enable == false )
                    continue;
                modebuttons[i].x = 0;
                modebuttons[i].y = y;
                if ( _open && _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER && _mode != NtNoteController.NoteMode.ARRANGE)
                    _shadow.addCircle(modebuttons[i].x ,modebuttons[i].y,_buttonRadius, Path.Direction.CCW );
                y += tt;
                // Once the slot just above the hub (-yo) is filled, the loop stops; the index is
                // advanced past the button just placed.
                if( y > -yo ){
                    i ++;
                    break;
                }
            }
        }
        // remaining buttons below the center
        int y = yo;
        // The remaining enabled buttons stack below the hub from +yo, one step apart, and set
        // _layout_state.
        for( ; i <  modebuttons.length -1; i ++ ){
            if( modebuttons[i].enable == false )
                continue;
            modebuttons[i].x = 0;
            modebuttons[i].y = y;
            
            if( _open && _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER && _mode != NtNoteController.NoteMode.ARRANGE )
                _shadow.addCircle(modebuttons[i].x ,modebuttons[i].y,_buttonRadius,Path.Direction.CCW);
            
            _layout_state = 1;
            y = (int)(modebuttons[i].y + _tate_distance);
        }
    }    
 
    /**
     * Curved mode ring: enabled buttons go on a circle of radius _mode_r, 45° apart, visiting the
     * indexes from PEN down to TEXT.
     */
    void LayoutModeButton2(){

        if( _shadow == null)
            _shadow = new Path();
        else
            _shadow.reset();
        
        _shadow.addCircle( 0, 0, _buttonRadius, Path.Direction.CCW);
        NtNoteController.NoteMode mode = _mode;
        if( mode == NtNoteController.NoteMode.VIEW|| mode == NtNoteController.NoteMode.LASER || mode == NtNoteController.NoteMode.ARRANGE)
            mode = NtNoteController.NoteMode.PEN;
        float radius = _mode_r;
        // start at 315 degrees and go back 45 degrees per button
        float  angle = 5.4977875f;
        for( int i = modebuttons.length - 2 ; i >= 0 ; i -- ){
            
            if( mode == modebuttons[i].mode ){
                modebuttons[i].enable = false;
            }
            else {

                modebuttons[i].enable = true;
                // Coordinates are truncated to int; at 315° with radius 156, the first enabled
                // button lands at (110, -110), upper right of the hub.
                modebuttons[i].x = (int)( Math.cos(angle) * radius);
                modebuttons[i].y = (int)( Math.sin(angle) * radius);

                if ( _open && _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER && _mode != NtNoteController.NoteMode.ARRANGE)
                    _shadow.addCircle(modebuttons[i].x ,modebuttons[i].y,_buttonRadius,Path.Direction.CCW);
                angle -= 0.7853982f;
            }
        }
    }    
    /**
     * Defaults to 45% and 65% when nothing is saved.
     */
    void loadSettingsOnSystem() {
        NtUserDefaults settings = NtUserDefaults.getInstance();
        if (settings != null) {
            _ratio_x = settings.getIntValue("HoverSelectorPositionLeft", 45);
            _ratio_y = settings.getIntValue("HoverSelectorPositionTop",65);
        }
    }

    void saveSettingsOnSystem() {
        NtUserDefaults settings = NtUserDefaults.getInstance();
        if (settings != null) {
            // Stores whole percentages; 486 of 1080 gives 45, and a zero parent size stores 0.
            settings.setValue("HoverSelectorPositionLeft",  (int) (((_parent_w == 0.0f) ? _parent_w :_box_x / (float)_parent_w) * 100.0f));
            settings.setValue("HoverSelectorPositionTop",   (int) (((_parent_h == 0.0f) ? _parent_h :_box_y / (float)_parent_h) * 100.0f));
        }
    }


    void ResetBandButtons() {
    }
    
    void FreezeAnimation() {
    }  

    /**
     * Reports the area the selector covers, in hub coordinates: the whole view while the ring is
     * shown, otherwise just the hub's square.
     */
    public void getHoverPosition( Rect result )
    {
        if( _open && _mode != NtNoteController.NoteMode.VIEW && _mode != NtNoteController.NoteMode.LASER && _mode != NtNoteController.NoteMode.ARRANGE )
        {
            result.left = _box_x - _hover_off_x;
            result.top = _box_y - _hover_off_y;
            result.right   = result.left+HOVER_WIDTH;
            result.bottom  = result.top +HOVER_HEIGHT;
        }
        else
        {
            result.left  = (int)(_box_x - _buttonRadius);
            result.top   = (int)(_box_y - _buttonRadius);
            result.right = (int)(_box_x + _buttonRadius);
            result.bottom= (int)(_box_y + _buttonRadius);
        }
    }
    
    /**
     * Asks for confirmation; OK clears the drawing and switches to PEN mode, while Cancel or
     * dismissing does nothing.
     */
    public static void pageClearWithMessage() {

        
        AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
        Context context = CmUtils.getApplicationContext();
        Resources resource = context.getResources();

        String title_str = resource.getString(R.string.Msg_PageClear_Title);
        String ok_str    = resource.getString(R.string.Msg_OK);
        String cancel_str= resource.getString(R.string.Msg_CANCEL);
        
        builder.setTitle(title_str);
        builder.setMessage(resource.getString(R.string.Msg_PageClear_Message));

        builder.setPositiveButton(ok_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ExecCommand(NtCommand.CMD_DRAW_CLEAR,null);
                CmContext cmContext = new CmContext();
                cmContext.setExtData("index", NtNoteController.NoteMode.PEN);
                ExecCommand(NtCommand.CMD_SET_NOTEMODE,cmContext);
            }
        });
        builder.setNegativeButton(cancel_str, null);
        builder.setCancelable(true);
        UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show( NtEditorWindowController.getCurrentActivity().getSupportFragmentManager(), "HoverSelector_Eraser");
    }

    enum HoverSelectorUnitViewStyle {
        CURVE_BAR,
        VERTICAL_BAR_LEFT_SIDE,
        VERTICAL_BAR_RIGHT_SIDE
    }
    /**
     * Width kept free at the parent's right edge; it takes effect at the next preLayout.
     */
    public void updatePaddingRight(int width) {
        _paddingRight = width;
    }
    /**
     * Extra top margin for the hub while the top bar is shown; positionAdjust and LayoutModeButton
     * include it.
     */
    public void updatePaddingTop(boolean isShown, int topbarH ) {
        if(isShown){
            _paddingTop = topbarH;
        }
        else{
            _paddingTop = 0;
        }
    }
    /**
     * Enabling resynchronizes with the main sheet's current mode; disabling makes the selector
     * show VIEW, which is always closed.
     */
    public void notifyEnableCommand(NtCommand cmd, boolean enabled ) {
        if (NtCommand.CMD_SET_NOTEMODE == cmd) {
            _enable = enabled;
            if ( enabled ) {
                NtEditorWindowController editorwndctl = NtEditorWindowController.getInstance();
                if ( editorwndctl != null ) {
                    NtNoteController noteCtl = editorwndctl.getMainSheet();
                    if ( noteCtl != null ) {
                        notifySelectCommand( cmd, noteCtl.getCurrentNoteMode().intValue() );
                    }
                }
            }
            else {
                notifySelectCommand( cmd, NtNoteController.NoteMode.VIEW.intValue() );
            }
        }
    }
    
    /**
     * Returns the squared distance, so callers compare it with a squared radius.
     */
    private float distance( float xd, float yd)
    {
        return xd * xd + yd * yd;
    }
    
    /**
     * Strictly inside: a point exactly on the circle does not count.
     */
    boolean InsideCircle(float cx,float cy,float cr,int tx,int ty)
    {
        float xd = tx - cx;
        float yd = ty - cy;

        return  ( xd * xd + yd * yd ) < ( cr * cr );
    }
}
