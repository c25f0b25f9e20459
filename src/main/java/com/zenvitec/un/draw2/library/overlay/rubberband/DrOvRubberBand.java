/*
 * Keeps an adjustable frame around a content rectangle: it works out the frame size from the
 * content bounds, padding, scale and minimum sizes, and draws the frame and its visible handles
 * into its own sprite whenever it is attached to a layer. Fixed handles sit in slots indexed by
 * Position ordinal, and extra handles sit in a locked list; a cached list of visible handles,
 * rebuilt on demand, sets both the draw order and the hit-test order. Touches go in a fixed order:
 * hitTestByTouch or beginMoveByTouch picks the active target and stores the touch, touchBegan
 * builds an action from it, and touchMoved, touchEnded or touchCancelled update that action and
 * pass it to the owner. Resizing, rotating and moving are left to the action objects; this class
 * only chooses the action type and feeds it the touch, scale and threshold.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DrOvRubberBand extends Object
{

    /*
     *  @return  アクションのデフォルト値を返す
     */
    static DrOvRubberBandAction.Type defaultActionForPosition( DrOvRubberBandHandle.Position position )
    {
        // The check depends on the enum's declaration order: every position declared from
        // FRAME_LEFT through FRAME_RIGHT_BOTTOM is treated as a resize handle, so reordering the
        // enum changes the result.
        if ( position.ordinal() >= DrOvRubberBandHandle.Position.FRAME_LEFT.ordinal()
        &&   position.ordinal() <= DrOvRubberBandHandle.Position.FRAME_RIGHT_BOTTOM.ordinal() )
        {
            return DrOvRubberBandAction.Type.FRAME_RESIZED;
        }

        // Of the outside positions, the left/right ones rotate the frame, while OUTSIDE_LEFT_TOP
        // and OUTSIDE_RIGHT_BOTTOM resize it like corner handles.
        switch ( position )
        {
            case OUTSIDE_LEFT:
            case OUTSIDE_RIGHT:
            case OUTSIDE_2_LEFT:
            case OUTSIDE_2_RIGHT:

                return DrOvRubberBandAction.Type.FRAME_ROTATED;

            case OUTSIDE_LEFT_TOP:
            case OUTSIDE_RIGHT_BOTTOM:

                return DrOvRubberBandAction.Type.FRAME_RESIZED;

            default:

                break;
        }

        // Any position not matched above ends here, so setHandle throws for it before the new
        // handle is stored in its slot.
        throw new InvalidParameterException( "ActionType for the argument is not defined" );
    }

    /*
     * コンストラクタ
     */
    public DrOvRubberBand()
    {
        // The fixed-handle array has one slot per Position constant, so any position's ordinal is
        // a valid index; slots start out null.
        m_sprite = new Sprite();
        m_isVisible = true;
        m_fixedHandles = new DrOvRubberBandHandle[FIXED_HANDLE_COUNT];
        m_extraHandles = new ArrayList<DrOvRubberBandHandle>();
    }

    // ==================================================
    // Accessor
    // ==================================================

    /*
     * @return  この矩形を所有しているDrOvOwnerを返す
     */
    public DrOvRubberBandOwner owner()
    {
        return m_owner;
    }

    /*
     * @param  ovOwnerの設定
     */
    public void setOwner( DrOvRubberBandOwner value )
    {
        m_owner = value;
    }

    /*
     * @return 現在もっているレイヤーを返す
     */
    public DrOvRubberBandLayer layer()
    {
        return m_layer;
    }

    /**
     * Passing null detaches the sprite from the current layer, so null is only valid while a layer
     * is set. A non-null layer gets the sprite added as a child before it becomes the current
     * layer.
     */
    public void setLayer( DrOvRubberBandLayer layer )
    {
        if ( layer != null )
        {
            layer.sprite().addChild( m_sprite );
        }
        else
        {
            m_layer.sprite().removeChild( m_sprite );
        }
        m_layer = layer;
    }

    /*
     * @return ドラッグ終了時のタッチ移動量を無視するかどうか
     */
    public boolean ignoreTouchEndVariation()
    {
        return m_ignoreTouchEndVariation;
    }

    /*
     * ドラッグ終了時のタッチ移動量を無視するかどうか
     */
    public void setIgnoreTouchEndVariation( boolean value )
    {
        m_ignoreTouchEndVariation = value;
    }


    /*
     * uid
     */
    public DrUtId uid()
    {
        return m_uid;
    }

    /*
     * uid
     */
    public void setUid( DrUtId value )
    {
        m_uid = value;
    }

    /*
     * コンテントの領域境界
     */
    public RectEx contentBounds()
    {
        return m_contentBounds;
    }

    /**
     * The bounds are copied into the band's own RectEx, so later changes to the argument have no
     * effect; the frame size, handle geometry and drawing are then recomputed.
     */
    public void setContentBounds( RectEx contentBounds )
    {
        m_contentBounds.set( contentBounds );
        updateGeometry();
    }


    public float angleInRadians()
    {
        return m_angleInRadians;
    }

    /**
     * Only the stored angle and the sprite rotation change; the frame size and handles stay as
     * they are, because rotation is applied by the sprite around the content centre.
     */
    public void setAngleInRadians( float angleInRadians )
    {
        m_angleInRadians = angleInRadians;
        m_sprite.setRotation( angleInRadians );
    }

    /*
     * コンテンツの最小サイズ
     */
    public SizeF minContentSize()
    {
        return m_minContentSize;
    }

    /**
     * The value is copied and only read by minScale, so it takes effect the next time minScale is
     * called.
     */
    public void setMinContentSize( SizeF value )
    {
        m_minContentSize.set( value );
    }

    /*
     * 最小幅、100%で表示される枠の幅。
     * 最小幅はコンテンツを何倍に縮小してもこの値以下にはならない。
     */
    public SizeF minFrameSize()
    {
        return m_minFrameSize;
    }

    public void setMinFrameSize( SizeF value )
    {
        m_minFrameSize.set( value );
    }

    public SizeF minExtraHandleableFrameSize()
    {
        return m_minExtraHandleableFrameSize;
    }

    public void setMinExtraHandleableFrameSize( SizeF value )
    {
        m_minExtraHandleableFrameSize.set( value );
    }

    /*
     * 枠で利用するスタイル
     */
    public DrStSimplePenStyle frameStyle()
    {
        return m_frameStyle;
    }

    /**
     * With zoom optimisation on, drawing uses a copy scaled by the current scale; otherwise the
     * given style is drawn as is. Nothing is redrawn here.
     */
    public void setFrameStyle( DrStSimplePenStyle frameStyle )
    {
        m_frameStyle = frameStyle;
        m_scaledFrameStyle = frameStyle;
        if ( m_optimizeFrameForZoom )
        {
            m_scaledFrameStyle = (DrStSimplePenStyle) frameStyle.cloneWithScale( m_scale, null );
        }
    }

    /*
     * コンテントを囲んで出現する矩形とのパディング量
     */
    public float framePadding()
    {
        return m_framePadding;
    }

    public void setFramePadding( float value )
    {
        m_framePadding = value;
    }

    /*
     * コンテントの拡大率に応じて矩形の表示を最適化するかどうか
     */
    public boolean optimizeFrameForZoom()
    {
        return m_optimizeFrameForZoom;
    }

    /**
     * Changing this flag does not rebuild the scaled frame style; that happens on the next
     * setScale or setFrameStyle.
     */
    public void setOptimizeFrameForZoom( boolean value )
    {
        m_optimizeFrameForZoom = value;
    }


    /*
     * 回転ハンドルドラッグ時の回転角度の単位
     */
    public int rotationStep()
    {
        return m_rotationStep;
    }

    public void setRotationStep( int value )
    {
        m_rotationStep = value;
    }

    /*
     * タッチ判定範囲。symbolAreaより少し広い処理範囲を処理することができる。
     */
    public float touchMargin()
    {
        return m_touchMargin;
    }

    /**
     * The margin is multiplied by the current scale in both hit tests; for example, a margin of 10
     * at scale 2 widens every test by 20.
     */
    public void setTouchMargin( float value )
    {
        m_touchMargin = value;
    }

    /*
     * this is for rotation
     */
    public float[] adsorptionAngles()
    {
        return m_adsorptionAngles;
    }

    /*
     * this is for rotation
     */
    public void setAdsorptionAngles( float[] value )
    {
        m_adsorptionAngles = value;
    }

    /*
     * this is for rotation
     */
    public float adsorptionMargin()
    {
        return m_adsorptionMargin;
    }

    /*
     * this is for rotation
     */
    public void setAdsorptionMargin( float value )
    {
        m_adsorptionMargin = value;
    }

    /*
     * this is for resizing
     */
    public boolean keepAspectRatio()
    {
        return m_keepAspectRatio;
    }

    /*
     * this is for resizing
     */
    public void setKeepAspectRatio( boolean value )
    {
        m_keepAspectRatio = value;
    }

    /*
     * this is for resizing
     */
    public boolean isReversible()
    {
        return m_isReversible;
    }

    /*
     * this is for resizing
     */
    public void setIsReversible( boolean value )
    {
        m_isReversible = value;
    }

    /*
     * 矩形フレームそのものの表示・非表示
     */
    public boolean frameVisibility()
    {
        return m_frameVisibility;
    }

    public void setFrameVisibility( boolean frameVisibility )
    {
        // A fixed visibility makes this call a no-op, and the contents are redrawn only when the
        // value actually changes.
        if ( fixFrameVisibility() )
        {
            return;
        }

        if ( m_frameVisibility == frameVisibility )
        {
            return;
        }
        m_frameVisibility = frameVisibility;

        updateContents();
    }

    /*
     * frameVisibility()を固定化するかどうか。
     * trueにするとframeVisibility()は変更できなくなる
     */
    public boolean fixFrameVisibility()
    {
        return m_fixFrameVisibility;
    }

    public void setFixFrameVisibility( boolean frameVisibility )
    {
        m_fixFrameVisibility = frameVisibility;
    }

    /*
     * ハンドル（全部）の表示・非表示
     * 1つでも非表示ならfalseを返す
     */
    public boolean handleVisibility()
    {
        // Empty slots are skipped, so a band with no fixed handles reports true.
        for ( DrOvRubberBandHandle h : m_fixedHandles )
        {
            if ( h != null && h.isVisible() == false )
            {
                return false;
            }
        }
        return true;
    }

    public void setHandleVisibility( boolean handleVisibility )
    {
        if ( fixHandleVisibility() )
        {
            return;
        }

        //  固定ハンドルの表示・非表示を変更する
        for ( DrOvRubberBandHandle h : m_fixedHandles )
        {
            if ( h != null )
            {
                h.setIsVisible( handleVisibility, false );
            }
        }

        // Redrawn once after all fixed handles have been switched, not once per handle.
        updateContents();
    }

    /*
     * ハンドルの表示・非表示を固定化するかどうか。
     * trueにするとhandleVisibility()は変更できなくなる
     */
    public boolean fixHandleVisibility()
    {
        return m_fixHandleVisibility;
    }

    public void setFixHandleVisibility( boolean fixHandleVisibility )
    {
        m_fixHandleVisibility = fixHandleVisibility;
    }

    /*
     * 追加ハンドル（全部）の表示・非表示
     * 1つでも非表示ならfalseを返す
     */
    public boolean extraHandleVisibility()
    {
        // An empty extra-handle list reports true.
        for ( DrOvRubberBandHandle h : m_extraHandles )
        {
            if ( h.isVisible() == false )
            {
                return false;
            }
        }
        return true;
    }

    public void setExtraHandleVisibility( boolean extraHandleVisibility )
    {
        if ( fixExtraHandleVisibility() )
        {
            return;
        }

        // 追加ハンドルの表示・非表示を変更する
        for ( DrOvRubberBandHandle h : m_extraHandles )
        {
            h.setIsVisible( extraHandleVisibility, false );
        }

        updateContents();
    }

    /*
     * 追加ハンドルの表示・非表示を固定化するかどうか。
     * trueにするとextraHandleVisibility()は変更できなくなる
     */
    public boolean fixExtraHandleVisibility()
    {
        return m_fixExtraHandleVisibility;
    }

    public void setFixExtraHandleVisibility( boolean fixExtraHandleVisibility )
    {
        m_fixExtraHandleVisibility = fixExtraHandleVisibility;
    }

    /*
     * @return このルバンドが現在アクティブかどうか
     */
    public boolean isActive()
    {
        // An action exists only from touchBegan until touchEnded or touchCancelled clears it.
        return m_action != null;
    }

    /*
     * @return このルバンドのアクションを返す。アクティブでない場合はnullを返す
     */
    public DrOvRubberBandAction action()
    {
        return m_action;
    }

    /*
     * @return このルバンドのevent判定範囲を返す
     */
    public RectEx bounds()
    {
        // A new RectEx is built on each call from the sprite's bounds, which the hit tests compare
        // with points in the parent's coordinates.
        return new RectEx( m_sprite.bounds() );
    }

    public List<DrOvRubberBandHandle> extraHandles()
    {
        // Returns a copy made under the lock, so callers can iterate while handles are added or
        // removed.
        synchronized ( m_extraHandles )
        {
            return new ArrayList<DrOvRubberBandHandle>( m_extraHandles );
        }
    }

    /*
     * @return 指定した位置に配置されているRubberBandHandleを取得する
     */
    public DrOvRubberBandHandle getHandleAtPosition( DrOvRubberBandHandle.Position position )
    {
        // Returns null for a slot that has no handle.
        return m_fixedHandles[ position.ordinal() ];
    }

    /*
     * 指定した位置にRubberBandHandleを配置する。
     * 引数handleがnullの場合、指定位置に設定してあったハンドルが外される。
     */
    public void setHandle( DrOvRubberBandHandle handle, DrOvRubberBandHandle.Position position )
    {
        DrOvRubberBandHandle oldHandle = m_fixedHandles[ position.ordinal() ];
        // Reassigning the same handle exits early, so the cache, the geometry and the drawing are
        // left untouched.
        if ( oldHandle == handle )
        {
            return;
        }
        // The visible-handle cache is cleared because the slot's contents are about to change.
        m_visibleHandles = null;

        if ( oldHandle != null )
        {
            // The old handle is unlinked from this band and moved to NONE before it leaves the
            // slot.
            oldHandle.rubberband = null;
            oldHandle.setPosition( DrOvRubberBandHandle.Position.NONE );
        }
        if ( handle != null )
        {
            handle.rubberband = this;
            // The handle's origin and offset are copied from the table entry with the same
            // ordinal; a position whose entry is null cannot be assigned.
            handle.origin.set( FIXED_HANDLE_POSITION[ position.ordinal() ].origin );
            handle.offset.set( FIXED_HANDLE_POSITION[ position.ordinal() ].offset );
            handle.action = defaultActionForPosition( position );
            handle.setPosition( position );
        }

        m_fixedHandles[ position.ordinal() ] = handle;

        if ( handle != null )
        {
            // The new handle is laid out against the current frame size at once, so it is correct
            // without waiting for the next updateGeometry.
            handle.updateGeometry( m_frameWidth,
                                   m_frameHeight,
                                   m_scale,
                                   m_density );
        }
        // Redraws only when a visible handle was removed or added; swapping hidden handles changes
        // nothing on screen.
        if (( oldHandle != null && oldHandle.isVisible() ) ||
            ( handle != null && handle.isVisible() ))
        {
            updateContents();
        }
    }

    /*
     * 付属ハンドルをルバンドに追加する
     */
    public void addExtraHandle( DrOvRubberBandHandle handle )
    {
        // The list accepts the same handle more than once, and the cache is cleared only when the
        // new handle would be shown.
        synchronized ( m_extraHandles )
        {
            m_extraHandles.add( handle );
            if ( handle.isVisible() )
            {
                m_visibleHandles = null;
            }
        }

        handle.rubberband = this;
        handle.action = DrOvRubberBandAction.Type.EXTRA_HANDLE_MOVED;
        // Geometry is computed outside the lock, against the current frame size, scale and
        // density.
        handle.updateGeometry( m_frameWidth,
                               m_frameHeight,
                               m_scale,
                               m_density );

        if ( m_isVisible )
        {
            updateContents();
        }
    }

    /*
     * 付属ハンドルをルバンドから削除する
     */
    public void removeExtraHandle( DrOvRubberBandHandle handle )
    {
        synchronized ( m_extraHandles )
        {
            // ArrayList.remove takes out only the first matching entry; the handle is unlinked
            // even when it was not in the list.
            m_extraHandles.remove( handle );
            handle.rubberband = null;
            if ( handle.isVisible() )
            {
                m_visibleHandles = null;
            }
        }

        if ( m_isVisible )
        {
            updateContents();
        }
    }

    /**
     * Every handle is unlinked before the list is cleared, and the band is always redrawn
     * afterwards.
     */
    public void removeAllExtraHandles()
    {
        synchronized ( m_extraHandles )
        {
            for ( DrOvRubberBandHandle h : m_extraHandles )
            {
                h.rubberband = null;
            }
            m_extraHandles.clear();
            m_visibleHandles = null;
        }

        updateContents();
    }

    /*
     * 付属ハンドルとしてルバンドに追加されているか判定する
     */
    public boolean checkExtraHandle( DrOvRubberBandHandle handle )
    {
        synchronized ( m_extraHandles )
        {
            // indexOf matches with equals, so an equal handle counts as present.
            int idx = m_extraHandles.indexOf( handle );
            return idx >= 0;
        }
    }

    /**
     * First a cheap rejection against the sprite bounds in parent coordinates, widened by the
     * scaled margin. Then the point is converted into the sprite's rotated, centred space and
     * tested against each visible handle, and finally against the widened frame rectangle.
     */
    public boolean hitTestPoint( PointF point )
    {
        float margin = m_touchMargin * m_scale;
        if ( IOSUtil.CGRectContainsPoint( IOSUtil.CGRectInset( bounds(), -margin, -margin ), point ) == false )
        {
            return false;
        }

        PointF localPoint = m_sprite.parentToLocal( point );

        for ( DrOvRubberBandHandle h : visibleHandles() )
        {
            if ( h.hitTest( localPoint, margin, null ) )
            {
                return true;
            }
        }
        return IOSUtil.CGRectContainsPoint( IOSUtil.CGRectInset( m_frameBounds, -margin, -margin ), localPoint );
    }

    // ==================================================
    // internal
    // ==================================================

    static final private int FIXED_HANDLE_COUNT = EnumSet.allOf( DrOvRubberBandHandle.Position.class ).size();

    /**
     * An origin of -0.5 or 0.5 marks a frame edge because m_frameBounds is centred on the sprite
     * origin. The offset pushes the handle further out, for example -36 on the left-middle outside
     * handle.
     */
    private static class FixedHandleProperty
    {
        final PointF origin = new PointF();
        final PointF offset = new PointF();
        /**
         * Values are copied into the final points, so every table entry owns its own PointF
         * instances.
         */
        static FixedHandleProperty create( float x, float y, float ox, float oy )
        {
            FixedHandleProperty property = new FixedHandleProperty();
            property.origin.set( x,y );
            property.offset.set( ox,oy );
            return property;
        }
    }

    //  origin (relative to the frame size) and offset of each fixed handle, indexed by Position ordinal
    static final private FixedHandleProperty[] FIXED_HANDLE_POSITION = {
        null,

        FixedHandleProperty.create( -0.5f, 0, 0, 0 ),

        FixedHandleProperty.create( 0.5f, 0, 0, 0 ),

        FixedHandleProperty.create( 0, -0.5f, 0, 0 ),

        FixedHandleProperty.create( 0, 0.5f, 0, 0 ),

        FixedHandleProperty.create( -0.5f, -0.5f, 0, 0 ),

        FixedHandleProperty.create( -0.5f, 0.5f, 0, 0 ),

        FixedHandleProperty.create( 0.5f, -0.5f, 0, 0 ),

        FixedHandleProperty.create( 0.5f, 0.5f, 0, 0 ),

        FixedHandleProperty.create( -0.5f, 0, -36, 0 ),

        FixedHandleProperty.create( 0.5f, 0, 36, 0),

        FixedHandleProperty.create( 0, -0.5f, 0, -36 ),

        FixedHandleProperty.create( 0, 0.5f, 0, 36 ),

        FixedHandleProperty.create( -0.5f, -0.5f, -26, -26 ),

        FixedHandleProperty.create( -0.5f, 0.5f, -26, 26 ),

        FixedHandleProperty.create( 0.5f, -0.5f, 26, -26 ),

        FixedHandleProperty.create( 0.5f, 0.5f, 26, 26 ),

        FixedHandleProperty.create( -0.5f, 0, -72, 0 ),

        FixedHandleProperty.create( 0.5f, 0, 72, 0 ),

        FixedHandleProperty.create( 0, -0.5f, 0, -72 ),

        FixedHandleProperty.create( 0, 0.5f, 0, 72 ),

        FixedHandleProperty.create( -0.5f, -0.5f, -52, -52 ),

        FixedHandleProperty.create( -0.5f, 0.5f, -52, 52 ),

        FixedHandleProperty.create( 0.5f, -0.5f, 52, -52 ),

        FixedHandleProperty.create( 0.5f, 0.5f, 52, 52 ),
    };

    /**
     * Placed at the content centre and rotated by the band's angle, so its local space has the
     * frame centred at zero.
     */
    private final Sprite m_sprite;

    /**
     * Set true in the constructor; it gates drawing and the redraws after extra handles are added
     * or removed.
     */
    private boolean m_isVisible;
    private DrOvRubberBandOwner m_owner;
    private DrOvRubberBandLayer m_layer;

    private DrUtId m_uid;

    /**
     * Indexed by Position ordinal; a null element is an empty slot.
     */
    private DrOvRubberBandHandle m_fixedHandles[];
    private ArrayList<DrOvRubberBandHandle> m_extraHandles;
    /**
     * Local, centred rectangle for the frame, always built from the unsigned frame size before any
     * flip for negative action scales.
     */
    private final RectF m_frameBounds = new RectF();

    private float m_framePadding;
    private boolean m_optimizeFrameForZoom;

    private int m_rotationStep;
    private float m_touchMargin;
    private float[] m_adsorptionAngles;
    private float m_adsorptionMargin;

    // frame width and height;
    private float m_frameWidth;
    /**
     * Both frame sizes can turn negative during an action that mirrors the frame; handles receive
     * those signed sizes.
     */
    private float m_frameHeight;

    private float m_angleInRadians;

    /**
     * Lazily built list of shown handles; null means it must be rebuilt. Any change to handles,
     * visibility or the extra-handle rule sets it to null.
     */
    ArrayList<DrOvRubberBandHandle> m_visibleHandles = null;

    //  either this rubber band itself (the frame) or a DrOvRubberBandHandle
    private Object m_activeHandle = null;

    /**
     * Stored by a successful hit test and handed to the action in touchBegan.
     */
    private DrOvTouch m_touch = null;
    private DrOvRubberBandAction m_action = null;

    private DrStSimplePenStyle m_frameStyle = null;
    private DrStSimplePenStyle m_scaledFrameStyle = null;

    /**
     * False when the frame is smaller than the scaled minimum for extra handles; it then keeps
     * them out of drawing and hit tests.
     */
    private boolean m_drawExtraHandles = true;

    /**
     * Multiplies touch margins, minimum sizes, padding under zoom optimisation, and the movement
     * threshold.
     */
    private float m_scale = 1;
    /**
     * Refreshed from the layer's overlay in setScale and passed to every handle layout.
     */
    private float m_density = 1;

    private boolean m_ignoreTouchEndVariation = false;

    private final RectEx m_contentBounds = new RectEx();
    private final SizeF m_minContentSize = new SizeF();
    private final SizeF m_minFrameSize = new SizeF();
    private final SizeF m_minExtraHandleableFrameSize = new SizeF();
    private boolean m_keepAspectRatio = false;
    private boolean m_isReversible = false;

    private boolean m_frameVisibility = true;
    private boolean m_fixFrameVisibility = false;
    private boolean m_fixHandleVisibility = false;
    private boolean m_fixExtraHandleVisibility = false;

    float scale()
    {
        return m_scale;
    }

    /**
     * Density is read before updateGeometry so that the handles are laid out with the layer's
     * current value.
     */
    void setScale( float scale )
    {
        if ( this.m_layer != null )
        {
            this.m_density = m_layer.overlay().density();
        }

        m_scale = scale;
        if ( m_optimizeFrameForZoom )
        {
            // The scaled style is rebuilt from the unscaled original each time, so scales do not
            // compound.
            m_scaledFrameStyle = (DrStSimplePenStyle)m_frameStyle.cloneWithScale( scale, null );
        }
        else
        {
            m_scaledFrameStyle = m_frameStyle;
        }
        updateGeometry();
    }

    /*
     * @return コンテンツ（ブラシストローク）の最小拡縮率（X,Y両方向）を取得する。
     */
    PointF minScale()
    {
        float framePadding = m_framePadding * 2;
        if ( m_optimizeFrameForZoom )
        {
            framePadding *= m_scale;
        }

        float minWidth = m_minFrameSize.width;
        float minHeight = m_minFrameSize.height;
        float minContentWidth = m_minContentSize.width;
        float minContentHeight = m_minContentSize.height;

        minWidth = minWidth * m_scale;
        minHeight = minHeight * m_scale;

        minWidth -= framePadding;
        minHeight -= framePadding;

        minContentWidth = minContentWidth * m_scale;
        minContentHeight = minContentHeight * m_scale;

        minWidth = Math.max( minWidth, minContentWidth );
        minHeight = Math.max( minHeight, minContentHeight );

        float scaleX = minWidth / m_contentBounds.width;
        float scaleY = minHeight / m_contentBounds.height;
        // The cap at 1 means content that is already at or under its minimum gives scale 1, never
        // an enlargement.
        scaleX = Math.min( scaleX, 1.f );
        scaleY = Math.min( scaleY, 1.f );
        return new PointF( scaleX, scaleY );
    }

    /**
     * Fixed handles come first in ordinal order and extra handles after them, so extra handles are
     * drawn on top and win near-ties in hitTestByTouch. The list is built under the extra-handle
     * lock and reused until it is cleared.
     */
    private ArrayList<DrOvRubberBandHandle> visibleHandles()
    {
        if ( m_visibleHandles != null )
        {
            return m_visibleHandles;
        }

        synchronized ( m_extraHandles )
        {
            m_visibleHandles = new ArrayList<DrOvRubberBandHandle>();
            for ( DrOvRubberBandHandle h : m_fixedHandles )
            {
                if ( h != null && h.isVisible() )
                {
                    m_visibleHandles.add( h );
                }
            }
            if ( m_drawExtraHandles )
            {
                for ( DrOvRubberBandHandle h : m_extraHandles )
                {
                    if ( h.isVisible() )
                    {
                        m_visibleHandles.add( h );
                    }
                }
            }
        }

        return m_visibleHandles;
    }

    Sprite sprite()
    {
        return m_sprite;
    }

    /**
     * Does nothing without a layer; otherwise the sprite's graphics are cleared and the whole band
     * is redrawn.
     */
    private void updateContents()
    {
        if ( m_layer != null )
        {
            Graphics context = m_sprite.getGraphics();
            context.clear();
            drawInContext( context );
        }
    }

    /**
     * Example: content 100x50, padding 10, zoom optimisation on, scale 2 gives padding 20 and a
     * frame of 140x90. A minimum frame size of 80x120 scales to 160x240 and raises the frame to
     * 160x240, so m_frameBounds becomes (-80,-120,80,120).
     */
    private void updateGeometry()
    {
        m_frameWidth = m_contentBounds.width;
        m_frameHeight = m_contentBounds.height;
        float framePadding = m_framePadding;
        if ( m_optimizeFrameForZoom )
        {
            framePadding *= m_scale;
        }
        m_frameWidth += framePadding * 2;
        m_frameHeight += framePadding * 2;

        if ( m_frameWidth < m_minFrameSize.width * m_scale )
        {
            m_frameWidth = m_minFrameSize.width * m_scale;
        }
        if ( m_frameHeight < m_minFrameSize.height * m_scale )
        {
            m_frameHeight = m_minFrameSize.height * m_scale;
        }

        m_frameBounds.set( -m_frameWidth / 2, -m_frameHeight / 2, m_frameWidth / 2, m_frameHeight / 2 );

        // Extra handles are hidden while either side is below the scaled minimum, and the cache is
        // cleared only when that decision flips.
        boolean drawExtraHandles = true;
        if ( m_frameWidth < m_minExtraHandleableFrameSize.width * m_scale )
        {
            drawExtraHandles = false;
        }
        if ( m_frameHeight < m_minExtraHandleableFrameSize.height * m_scale )
        {
            drawExtraHandles = false;
        }
        if ( m_drawExtraHandles != drawExtraHandles )
        {
            m_drawExtraHandles = drawExtraHandles;
            m_visibleHandles = null;
        }

        // A negative action scale flips the frame sizes handed to the handles after m_frameBounds
        // is set, so handles mirror while the frame rectangle itself stays positive.
        if ( m_action != null )
        {
            if ( m_action.scaleWidth() < 0 )
            {
                m_frameWidth = -m_frameWidth;
            }
            if ( m_action.scaleHeight() < 0 )
            {
                m_frameHeight = -m_frameHeight;
            }
        }

        // The sprite sits on the content centre, which is why the frame and the handles use
        // coordinates centred on zero.
        m_sprite.setX( IOSUtil.CGRectGetMidX( m_contentBounds ) );
        m_sprite.setY( IOSUtil.CGRectGetMidY( m_contentBounds ) );
        m_sprite.setRotation( m_angleInRadians );
        // Only visible handles are laid out here; hidden ones get their geometry when they are
        // assigned, added or passed to updateHandle.
        for ( DrOvRubberBandHandle handle : visibleHandles() )
        {
            handle.updateGeometry( m_frameWidth, m_frameHeight, m_scale,
                                   m_density );
        }

        updateContents();
    }

    /**
     * The cache is cleared because the handle's visibility may have changed; redrawing is left to
     * the caller's flag.
     */
    void updateHandle( DrOvRubberBandHandle handle, boolean repaint )
    {
        handle.updateGeometry( m_frameWidth,
                               m_frameHeight,
                               m_scale,
                               m_density );
        m_visibleHandles = null;
        if ( repaint )
        {
            updateContents();
        }
    }

    /**
     * Recomputes the handle's layout without clearing the cache or redrawing.
     */
    void updateHandle( DrOvRubberBandHandle handle, RectF invalidateSymbolAreaInBase )
    {
        handle.updateGeometry( m_frameWidth,
                               m_frameHeight,
                               m_scale,
                               m_density );
    }

    /**
     * Resets the active target first, so a failed test leaves nothing selected for touchBegan.
     */
    boolean hitTestByTouch( DrOvTouch touch )
    {
        m_activeHandle = null;
        PointF pointInSuper = touch.point();

        float margin = m_touchMargin * m_scale;

        if ( IOSUtil.CGRectContainsPoint( IOSUtil.CGRectInset( bounds(), -margin, -margin ), pointInSuper ) == false )
        {
            return false;
        }

        PointF point = m_sprite.parentToLocal( pointInSuper );

        // compare hittest order
        if ( IOSUtil.CGRectContainsPoint( m_frameBounds, point ) )
        {
            m_activeHandle = this;
            margin *= 0.5f;
        }

        float nearestDistance = Float.MAX_VALUE;

        for ( DrOvRubberBandHandle h : this.visibleHandles() )
        {
            float[] outDistance = {0};
            if ( h.hitTest( point, margin, outDistance ) )
            {
                // The 0.01*scale tolerance lets a later handle win a near-tie; at scale 1, a
                // distance of 5.005 replaces an earlier 5 because 5.005 < 5.01.
                if ( outDistance[0] < nearestDistance + m_scale * 0.01 )
                {
                    m_activeHandle = h;
                    nearestDistance = outDistance[0];
                }
            }
        }

        if ( m_activeHandle != null )
        {
            // With an owner, the owner must allow the touch; without one, the layer must enable
            // bands that have no owner, and this path expects a layer to be set.
            if ( m_owner != null || m_layer.enableNonOwnerRubberBands() )
            {
                if ( m_owner != null && m_owner.checkPermissionToTouch( touch ) == false )
                {
                    m_activeHandle = null;
                    return false;
                }
            }
            else
            {
                m_activeHandle = null;
                return false;
            }

            m_touch = touch;

            return true;
        }

        return false;
    }

    /**
     * Applies the same permission rule as hitTestByTouch but skips geometry, making the frame the
     * target so that touchBegan starts a frame move.
     */
    boolean beginMoveByTouch( DrOvTouch touch )
    {
        if ( m_owner != null || m_layer.enableNonOwnerRubberBands() )
        {
            if ( m_owner != null && m_owner.checkPermissionToTouch( touch ) == false )
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        m_touch = touch;
        m_activeHandle = this;

        return true;
    }

    /**
     * Needs a prior successful hitTestByTouch or beginMoveByTouch; the handle's action type comes
     * from setHandle or addExtraHandle.
     */
    void touchBegan()
    {
        if ( m_activeHandle == this )
        {
            m_action = DrOvRubberBandAction.actionForType( DrOvRubberBandAction.Type.FRAME_MOVED );
        }
        else
        {
            DrOvRubberBandHandle h = (DrOvRubberBandHandle) m_activeHandle;
            m_action = DrOvRubberBandAction.actionForType( h.action );
            m_action.setRubberBandHandle( h );
        }

        m_action.setRubberBand( this );
        m_action.setTouch( m_touch );
        // The layer's movement threshold is scaled like the margins, and prepare runs before the
        // owner first sees the action.
        m_action.setThreshold( m_layer.movementThreshold() * m_scale );
        m_action.prepare();

        if ( m_owner != null )
        {
            m_owner.receiveAction( m_action );
        }
    }

    /**
     * The action is updated only while there is an owner, and the owner is notified only when
     * update reports a change.
     */
    void touchMoved()
    {
        if ( m_owner != null )
        {
            if ( m_action.update() )
            {
                m_owner.receiveAction( m_action );
            }
        }
    }

    /**
     * Unless touch-end movement is ignored, the last movement is applied; the owner is then
     * notified even if nothing changed, and clearing the action ends isActive.
     */
    void touchEnded()
    {
        if ( m_ignoreTouchEndVariation == false )
        {
            m_action.update();
        }
        if ( m_owner != null )
        {
            m_owner.receiveAction( m_action );
        }

        m_action = null;
    }

    void touchCancelled()
    {
        // The action is cancelled before the owner sees it, so the owner gets it in its cancelled
        // state.
        m_action.cancel();
        if ( m_owner != null )
        {
            m_owner.receiveAction( m_action );
        }

        m_action = null;
    }

    /**
     * Long presses leave the band and any running action unchanged.
     */
    void longPressed()
    {
        //  nop
    }

    /*
     *  この矩形をコンテキスト上に描画
     */
    private void drawInContext( Graphics context )
    {
        // A hidden band draws nothing, and because updateContents clears first, the sprite ends up
        // empty.
        if ( m_isVisible == false )
        {
            return;
        }

        //  枠を描画
        if ( m_frameVisibility && m_scaledFrameStyle != null )
        {
            // The frame is drawn with the zoom-adjusted style, using m_frameBounds in local
            // coordinates.
            m_scaledFrameStyle.applyTo( context );
            context.drawRect( m_frameBounds.left, m_frameBounds.top, m_frameBounds.width(), m_frameBounds.height() );
        }
        else
        {
            // With the frame hidden or no style set, the same rectangle is still drawn with zero
            // line and fill alpha, using the style's line width when there is one, so nothing
            // shows on screen.
            context.setLinePaint( null );
            if ( m_scaledFrameStyle != null )
            {
                context.setLineWidth( m_scaledFrameStyle.lineWidth() );
            }
            context.setLineAlpha( 0.0f );
            context.setFillPaint( null );
            context.setFillAlpha( 0.0f );
            context.drawRect( m_frameBounds.left, m_frameBounds.top, m_frameBounds.width(), m_frameBounds.height() );
        }

        //  各ハンドルを描画
        for ( DrOvRubberBandHandle handle : visibleHandles() )
        {
            // Handles are drawn after the frame so they appear over it, in the order of
            // visibleHandles.
            handle.drawInContext( context );
        }
    }


}
