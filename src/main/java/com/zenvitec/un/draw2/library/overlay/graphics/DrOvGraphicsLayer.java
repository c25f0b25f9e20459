/*
 * Keeps a registry of drawable overlay objects (paths, margined shapes, images, text blocks and
 * complex groups) under integer ids, and attaches each object's sprite as a child of this layer's
 * sprite. The draw methods create an object, register it under a fresh id and update it. The
 * repaint methods reset the object already stored under the caller's id, or create one under that
 * id if none exists. The add methods put children into a complex object that was first registered
 * through createComplexObjectId. internalUpdate derives a zoom scale from the overlay and pushes
 * it to every registered object when it changes, and each new or reset object gets the current
 * scale.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Access to the object map is guarded by locking on m_collection; setOptimizeStyleAndMarginForZoom
 * locks on the layer itself instead.
 */
public class DrOvGraphicsLayer extends DrOvSpriteLayer implements DrOvLayer {
	// objects
	private int									m_idCounter;
	/**
	 * Holds every top-level object by id, in insertion order. Ids from draw methods and ids chosen
	 * by repaint callers share this one map, and complex objects live here too.
	 */
	private final LinkedHashMap<Integer,DrOvGraphicObject>
												m_collection			= new LinkedHashMap<Integer,DrOvGraphicObject>();
	/**
	 * Starts at 0 until internalUpdate first runs, because 0 never equals a computed scale, so the
	 * first update always rescales every object.
	 */
	private float								m_scale;
	/**
	 * When true and coordinates are not ignored, internalUpdate scales styles and margins by
	 * density divided by zoom; otherwise the scale is 1.
	 */
	private boolean								m_optimizeStyleAndMarginForZoom;

	// class constants
	private static final Path					UnitCirclePath			= new Path();
	private static final Path					UnitSquarePath			= new Path();

	// static initializer
	static {
		// The circle has radius 0.5 around the origin, so its diameter is one unit, like the unit
		// square. The frame transform can then stretch either shape to a frame the same way.
		UnitCirclePath.addCircle( 0, 0, 0.5f, Path.Direction.CW );
		UnitSquarePath.addRect( DrOvGraphic.UnitSquare, Path.Direction.CW );
	}

	//-----------------------------------------------------
	//    static method

	private static Path CreateRectPath( RectEx frame, float theta ) {
		Path path = new Path();
		// Transforms the shared unit shape into a new Path so the static unit path is never
		// changed; the frame and rotation are baked into the result.
		UnitSquarePath.transform( DrOvGraphic.FrameTransform( frame, theta ), path );
		return path;
	}
	
	private static Path CreateEllipsePathInRect( RectEx frame, float theta ) {
		Path path = new Path();
		UnitCirclePath.transform( DrOvGraphic.FrameTransform( frame, theta ), path );
		return path;
	}
	
	private static Path CreateCirclePath( PointF center, float radius ) {
		Path path = new Path();
		path.addCircle( center.x, center.y, radius, Path.Direction.CW );
		return path;
	}
	

	//-----------------------------------------------------
	//    interface DrOvLayer
	
	public DrOvLayerType type() { return DrOvLayerType.GRAPHICS; }

	//-----------------------------------------------------
	//    class DrOvSpriteLayer

	@Override
	public void clear() {
		// Registered objects and their sprites are dropped before the base layer clears its own
		// state.
		removeAllObjects();
		super.clear();
	}
	
	@Override
	public void destroy() {
		removeAllObjects();
		super.destroy();
	}

	//-----------------------------------------------------
	//    method

	public boolean optimizeStyleAndMarginForZoom() {
		return m_optimizeStyleAndMarginForZoom;
	}
	
	public void setOptimizeStyleAndMarginForZoom( boolean optimize ) {
		// The early return skips the full rescale pass when the flag does not change. The
		// m_overlay check is needed because internalUpdate reads density and zoom from the
		// overlay.
		synchronized( this ) {
			// NOTE: here use private variable
			if ( m_optimizeStyleAndMarginForZoom == optimize ) { return; }

			m_optimizeStyleAndMarginForZoom = optimize;

			if ( m_overlay != null ) {
				internalUpdate();
			}
		}
	}

	/**
	 * Registration comes before update, so the object already carries the layer scale, set in
	 * addObject, when it first renders.
	 */
	public int drawPath( Path CGPath, DrStSimplePenStyle style ) {
		DrOvGraphicObject gh = new DrOvGraphicPath( CGPath, style );
		int id = addObject( gh );
		gh.update();
		return id;
	}

	public int drawRect( RectEx frame, float theta, DrStSimplePenStyle style ) {
		return drawPath( CreateRectPath( frame, theta ), style );
	}
	
	/**
	 * Unlike the three-argument form, this keeps the shared unit square and passes frame, theta
	 * and margin separately to a margined path, so the object rebuilds its geometry from those
	 * values.
	 */
	public int drawRect( RectEx frame, float theta, DrStSimplePenStyle style, float margin ) {
		return drawPath( UnitSquarePath, style, frame, theta, margin );
	}

	public int drawCircleAtPoint( PointF center, float radius, DrStSimplePenStyle style ) {
		return drawPath( CreateCirclePath( center, radius ), style );
	}

	public int drawCircleAtPoint( PointF center, float radius, DrStSimplePenStyle style, float margin ) {
		// Builds the circle's bounding box; for center (10,10) and radius 5 the frame is
		// (5,5,10,10), and the unit circle is mapped onto it with no rotation.
		RectEx frame = new RectEx( center.x - radius, center.y - radius, radius * 2, radius * 2 );
		return drawPath( UnitCirclePath, style, frame, 0, margin );
	}

	public int drawEllipseInRect( RectEx frame, float theta, DrStSimplePenStyle style ) {
		return drawPath( CreateEllipsePathInRect( frame, theta ), style );
	}
	
	public int drawEllipseInRect( RectEx frame, float theta, DrStSimplePenStyle style, float margin ) {
		return drawPath( UnitCirclePath, style, frame, theta, margin );
	}

	public int drawImage( Bitmap image, PointF origin, float theta, float alpha ) {
		RectEx frame = new RectEx( origin.x, origin.y, image.getWidth(), image.getHeight() );
		return drawImage( image, frame, theta, alpha );
	}
	public int drawImage( Bitmap image, RectEx frame, float theta, float alpha ) {
		DrOvGraphicObject gh = new DrOvGraphicImage( image, alpha, frame, theta );
		int id = addObject( gh );
		gh.update();
		return id;
	}
	
	public int drawTexts( String[] texts, PointF center,
			int positionX, int positionY, float theta,
			String fontName, float fontSize, int strokeColor, float alpha,
			int align, float margin ) {
		DrOvGraphicObject gh = new DrOvGraphicText( texts, center, positionX, positionY, theta, fontName, fontSize, strokeColor, alpha, align, margin );
		int id = addObject( gh );
		gh.update();
		return id;
	}
	
	public void repaintPath( Path CGPath, DrStSimplePenStyle style, int objectId ) {
		DrOvGraphicPath gh;

		synchronized( m_collection ) {
			// The cast means the id must be absent or hold a DrOvGraphicPath or a subclass; an
			// image, text or complex object under this id throws ClassCastException.
			gh = (DrOvGraphicPath)m_collection.get( objectId );
		}

		if ( gh != null ) {
		
			gh.resetPath( CGPath, style );
			// Reset objects get the current scale again so they match objects created since the
			// last internalUpdate.
			gh.setScale( m_scale );
		
		} else {
		
			gh = new DrOvGraphicPath( CGPath, style );
			// Creates the object under the caller's id without advancing m_idCounter; the next
			// generated id then skips over this one.
			addObject( gh, objectId );
		
		}

		gh.update();
	}

	public void repaintRect( RectEx frame, float theta, DrStSimplePenStyle style, int objectId) {
		repaintPath( CreateRectPath( frame, theta ), style, objectId );
	}
	
	public void repaintRect( RectEx frame, float theta, DrStSimplePenStyle style, float margin, int objectId) {
		repaintPath( UnitSquarePath, style, frame, theta, margin, objectId );
	}

	public void repaintCircleAtPoint( PointF center, float radius, DrStSimplePenStyle style, int objectId ) {
		repaintPath( CreateCirclePath( center, radius ), style, objectId );
	}
	public void repaintCircleAtPoint( PointF center, float radius, DrStSimplePenStyle style, float margin, int objectId ) {
		RectEx frame = new RectEx( center.x - radius, center.y - radius, radius * 2, radius * 2 );
		repaintPath( UnitCirclePath, style, frame, 0, margin, objectId );
	}

	public void repaintEllipseInRect( RectEx frame, float theta, DrStSimplePenStyle style, int objectId ) {
		repaintPath( CreateEllipsePathInRect( frame, theta ), style, objectId );
	}
	
	public void repaintEllipseInRect( RectEx frame, float theta, DrStSimplePenStyle style, float margin, int objectId ) {
		repaintPath( UnitCirclePath, style, frame, theta, margin, objectId );
	}

	public void repaintImage( Bitmap image, PointF origin, float theta, float alpha, int objectId ) {
		RectEx frame = new RectEx( origin.x, origin.y, image.getWidth(), image.getHeight() );
		repaintImage( image, frame, theta, alpha, objectId );
	}
	public void repaintImage( Bitmap image, RectEx frame, float theta, float alpha, int objectId ) {
		DrOvGraphicImage gh;
		synchronized (m_collection) {
			// Same rule as repaintPath: the id must be absent or already hold an image object, or
			// the cast fails.
			gh = (DrOvGraphicImage) m_collection.get(objectId);
		}
		
		if (gh != null) {
			
			gh.resetImage( image, alpha, frame, theta );
			gh.setScale( m_scale );

		} else {

			gh = new DrOvGraphicImage( image, alpha, frame, theta );
			addObject( gh, objectId );
		
		}
		
		gh.update();
	}
	
	public void repaintTexts( String[] texts, PointF center,
			int positionX, int positionY, float theta,
			String fontName, float fontSize, int strokeColor, float alpha,
			int align, float margin, int objectId ) {
		DrOvGraphicText gh;
		synchronized (m_collection) {
			// The id must be absent or hold a text object; unlike the path and image repaints, no
			// update call follows here.
			gh = (DrOvGraphicText) m_collection.get(objectId);
		}
		
		if ( gh != null ) {
			
			gh.resetTexts( texts, center, positionX, positionY, theta, fontName, fontSize, strokeColor, alpha, align, margin );
			gh.setScale( m_scale );

		} else {

			gh = new DrOvGraphicText( texts, center, positionX, positionY, theta, fontName, fontSize, strokeColor, alpha, align, margin );
			addObject( gh, objectId );
		
		}
	}
	/**
	 * Unknown ids are ignored. Removing the last object clears the base layer's visible-contents
	 * flag, and the object's sprite is detached from this layer's sprite.
	 */
	public void removeObjectWithId(int objectId) {
		synchronized (m_collection) {
			DrOvGraphicObject gh = m_collection.get(objectId);
			
			if (gh != null) {
			m_collection.remove(objectId);
			
			if ( m_collection.size() == 0 )  {
				super.setHasVisibleContents( false );
			
			}
			m_sprite.removeChild( gh.sprite() );
			}
		}
	}
	
	/**
	 * The map is emptied and the flag cleared under the lock; the sprite children are then removed
	 * outside it.
	 */
	public void removeAllObjects() {
		synchronized (m_collection) {
			m_collection.clear();
			super.setHasVisibleContents( false );
		}
		m_sprite.removeChildren();
	}
	
	public void showObjectWithId (int objectId) {
		DrOvGraphicObject gh;
		synchronized (m_collection) {
			gh = m_collection.get( objectId );
		}
		// Visibility is only written when it differs from the current state, so repeated show or
		// hide calls make no change.
		if ((gh != null) && (!gh.visible())) {
			gh.setVisible( true );
		}
	}
	
	public void hideObjectWithId (int objectId)  {
		DrOvGraphicObject gh;
		synchronized (m_collection) {
			gh = m_collection.get( objectId );
		}
		if ((gh != null) && (gh.visible())) {
			gh.setVisible( false );
		}
	}
	
	public boolean checkObjectWithId( int objectId ) {
		synchronized( m_collection ) {
			return ( m_collection.get( objectId ) != null );
		}
	}
	
	public void applyStyle( DrStSimplePenStyle style, int objectId ) {
		DrOvGraphicObject gh;
		synchronized( m_collection ) {
			gh = m_collection.get( objectId );
		}
		// The instanceof check lets margined paths through as well, since they are path
		// subclasses. Images, text, complex objects and unknown ids are left unchanged without
		// error.
		if ( gh instanceof DrOvGraphicPath ) {
			((DrOvGraphicPath)gh).setStyle( style );
			gh.update();
		}
	}
	
	public void setDropShadowWithColor( Integer color, float alpha, PointF offset, float blur, int objectId ) {
		DrOvGraphicObject gh;
		synchronized( m_collection ) {
			gh = m_collection.get( objectId );
		}
		if ( gh != null ) {
			// Works for any registered object kind; an unknown id does nothing.
			gh.setShadowColor( color, alpha, offset, blur );
		}
	}
	
	//-----------------------------------------------------
	//    method - DrOvComplexObject

	public int createComplexObjectId() {
		// The empty complex object takes a normal id from the shared map, so it can also be shown,
		// hidden or removed by that id.
		return addObject( new DrOvComplexObject() );
	}
	
	public void addPath( Path CGPath, DrStSimplePenStyle style, int complexObjectId ) {
		// If the id is unknown or names a non-complex object, complexObjectForId returns null and
		// the child is dropped silently; every add method follows this rule.
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			DrOvGraphicPath gh = new DrOvGraphicPath( CGPath, style );
			co.addObject( gh );
			gh.update();
		}
	}

	public void addRect( RectEx frame, float theta, DrStSimplePenStyle style, int complexObjectId ) {
		addPath( CreateRectPath( frame, theta ), style, complexObjectId );
	}
	
	public void addRect( RectEx frame, float theta, DrStSimplePenStyle style, float margin, int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			// The margined child is kept inside the complex object rather than in m_collection, so
			// it gets no id of its own and no scale from addObject.
			DrOvGraphicPath gh = new DrOvGraphicMarginedPath( UnitSquarePath, style, frame, theta, margin );
			co.addObject( gh );
			gh.update();
		}
	}

	public void addCircleAtPoint( PointF center, float radius, DrStSimplePenStyle style, int complexObjectId ) {
		addPath( CreateCirclePath( center, radius ), style, complexObjectId );
	}
	public void addCircleAtPoint( PointF center, float radius, DrStSimplePenStyle style, float margin, int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			RectEx frame = new RectEx( center.x - radius, center.y - radius, radius * 2, radius * 2 );
			DrOvGraphicPath gh = new DrOvGraphicMarginedPath( UnitCirclePath, style, frame, 0f, margin );
			co.addObject( gh );
			gh.update();
		}
	}

	public void addEllipseInRect( RectEx frame, float theta, DrStSimplePenStyle style, int complexObjectId ) {
		addPath( CreateEllipsePathInRect( frame, theta ), style, complexObjectId );
	}
	
	public void addEllipseInRect( RectEx frame, float theta, DrStSimplePenStyle style, float margin, int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			DrOvGraphicPath gh = new DrOvGraphicMarginedPath( UnitCirclePath, style, frame, theta, margin );
			co.addObject( gh );
			gh.update();
		}
	}

	public void addImage( Bitmap image, PointF origin, float theta, float alpha, int complexObjectId) {
		RectEx frame = new RectEx( origin.x, origin.y, image.getWidth(), image.getHeight() );
		addImage( image, frame, theta, alpha, complexObjectId );
	}
	public void addImage( Bitmap image, RectEx frame, float theta, float alpha, int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			DrOvGraphicImage gh = new DrOvGraphicImage( image, alpha, frame, theta );
			co.addObject( gh );
			gh.update();
		}
	}
	
	public void addTexts( String[] texts, PointF center,
			int positionX, int positionY, float theta,
			String fontName, float fontSize, int strokeColor, float alpha,
			int align, float margin, int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			DrOvGraphicText gh = new DrOvGraphicText( texts, center, positionX, positionY, theta, fontName, fontSize, strokeColor, alpha, align, margin );
			co.addObject( gh );
		}
	}
	
	/**
	 * Alpha is applied to the whole complex object, not to one child.
	 */
	public void setAlpha( float alpha, int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			co.setAlpha( alpha );
		}
	}
	
	public void clearComplexObjectWithId( int complexObjectId ) {
		DrOvComplexObject co = complexObjectForId( complexObjectId );
		if ( co != null ) {
			// Empties the complex object but keeps its id registered, so later add calls can
			// refill it.
			co.clear();
		}
	}
	
	public SizeF getSizeOfTexts( String[] texts, String fontName, float fontSize, float margin, boolean ignoreOptimization ) {
		// Measures unscaled text first; for a 100 by 20 result at scale 0.5 this returns 50 by 10,
		// unless ignoreOptimization asks for the raw size.
		SizeF size = DrOvGraphicText.getSizeOfTexts( texts, fontName, fontSize, margin );
		if ( !ignoreOptimization ) {
			size.width *= m_scale;
			size.height *= m_scale;
		}
		return size;
	}
	
	//-----------------------------------------------------
	//    update
	
	@Override
	public void internalUpdate() {
		float scale = 1f;
		if ( !m_ignoreCoordinates && m_optimizeStyleAndMarginForZoom ) {
			// For density 2 and zoom 4 the scale is 0.5, so strokes and margins shrink on screen
			// as the view zooms in.
			scale = m_overlay.density() / m_overlay.zoom();
		}

		// The stored field is compared, not a getter, and the rescale loop runs only on change.
		// This avoids updating every object on each pass when zoom is unchanged.
		if ( scale != m_scale ) { // do not use property
			m_scale = scale;
			synchronized( m_collection ) {
				Collection<DrOvGraphicObject> collection = m_collection.values();
				for ( DrOvGraphicObject gh : collection ) {
					gh.setScale( scale );
					gh.update();
				}
			}
		}

		// The base sprite update runs after objects have their new scale.
		super.internalUpdate();
	}

	//-----------------------------------------------------
	//    private method - helper methods

	private int drawPath( Path path, DrStSimplePenStyle style, RectEx frame, float theta, float margin ) {
		// Shared helper for the margin overloads of drawRect, drawCircleAtPoint and
		// drawEllipseInRect.
		DrOvGraphicObject gh = new DrOvGraphicMarginedPath( path, style, frame, theta, margin );
		int id = addObject( gh );
		gh.update();
		return id;
	}
	
	private void repaintPath( Path CGPath, DrStSimplePenStyle style, RectEx frame, float theta, float margin, int objectId) {
		DrOvGraphicMarginedPath gh;
		synchronized (m_collection) {
			// Requires the id to be absent or hold a margined path; a plain DrOvGraphicPath under
			// the id fails this cast.
			gh = (DrOvGraphicMarginedPath)m_collection.get(objectId);
		}
		
		if ( gh != null ) {
			
			gh.resetPath( CGPath, style, frame, theta, margin );
			gh.setScale( m_scale );

		} else {

			gh = new DrOvGraphicMarginedPath( CGPath, style, frame, theta, margin );
			addObject( gh, objectId );
		
		}

		gh.update();
	}

	//private method - object management
	
	private int addObject( DrOvGraphicObject gh ) {
		// The scale is set before the object is shared, so its first update already uses the layer
		// scale.
		gh.setScale( m_scale );

		synchronized (m_collection) {
			// Advances past ids already taken by repaint calls with explicit ids. For example,
			// with the counter at 3 and id 4 set by a repaint, the next id is 5. The first id
			// handed out is 1.
			do {
				++m_idCounter;
			} while (m_collection.get(m_idCounter) != null);

			// The visible-contents flag is raised only when going from zero objects to one.
			if ( m_collection.size() == 0 ) {
				super.setHasVisibleContents( true );
			}

			m_collection.put( m_idCounter, gh );
		}
		m_sprite.addChild( gh.sprite() );

		// Returns the counter value written by this call.
		return m_idCounter;
	}

	/**
	 * Puts the object under the given id; callers only use this after a lookup found no object
	 * there.
	 */
	private void addObject( DrOvGraphicObject gh, int objectId ) {
		gh.setScale( m_scale );

		synchronized (m_collection) {
			if ( m_collection.size() == 0 ) {
				super.setHasVisibleContents( true );
			}

			m_collection.put( objectId, gh );
		}
		m_sprite.addChild( gh.sprite() );
	}

	private DrOvComplexObject complexObjectForId( int complexObjectId ) {
		DrOvGraphicObject gh;

		synchronized( m_collection ) {
			gh = m_collection.get( complexObjectId );
		}
		// Returns null both for missing ids and for ids holding a non-complex object, so callers
		// cannot tell these cases apart.
		return (( gh instanceof DrOvComplexObject )
				? (DrOvComplexObject)gh
				: null
				);
	}
}
