/*
 * Records per-element geometric variations and applies them to elements from the element manager,
 * using the inverse variation when run as undo or reverse. Callers queue entries through the two
 * public apply methods before execution; entries are keyed by element id, so a later call for the
 * same element replaces the earlier one. On execution each entry's element is looked up, checked
 * against the stored base type and updated, and then each non-editing selection that contains an
 * updated element is refreshed once. When a reverse is requested the direction returns itself, and
 * its entries are persisted as child models of the direction's model.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.variation.DrUtVariation;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DrApplyVariationDirection extends DrDirection
{
	/*************************************************************************
	 * Type Definitions
	 *************************************************************************/
	
	private final static String MODEL_TYPE_INTERNAL = "i";
	
	/**
	 * Short property keys used inside each child model for the element id, the base type and the
	 * variation's number array.
	 */
	private final static String MODEL_PROPERTY_ELEMENT_ID = "i";
	private final static String MODEL_PROPERTY_BASE_TYPE = "t";
	private final static String MODEL_PROPERTY_VARIATION = "v";
	
	/**
	 * One queued variation for one element; it is also the unit that is written to and read from a
	 * single child model.
	 */
	private static class DrApplyVariationInternal
	{
		/** Model to the internal struct */
		private IModel m_model;
		
		private DrUtId m_elementId;
		private DrElementBaseType m_baseType;
		private DrUtVariation m_variation;
		
		DrUtId elementId()
		{
			return m_elementId;
		}
		
		void setElementId( DrUtId value )
		{
			m_elementId = value;
		}
		
		DrElementBaseType baseType()
		{
			return m_baseType;
		}
		
		void setBaseType( DrElementBaseType value )
		{
			m_baseType = value;
		}
		
		DrUtVariation variation()
		{
			return m_variation;
		}
		
		void setVariation( DrUtVariation value )
		{
			m_variation = value;
		}
		
		/**
		 * Fields absent from the model stay null, except the base type, for which POINTS is passed
		 * as the fallback; the variation is rebuilt only when its number array is present.
		 */
		void restoreFromModel( IModel model )
		{
			m_model = model;
			
			m_elementId = DrAcModel.<DrUtId>idForName( MODEL_PROPERTY_ELEMENT_ID, model );
			m_baseType = DrAcModel.<DrElementBaseType>intPropertyForName( MODEL_PROPERTY_BASE_TYPE, DrElementBaseType.POINTS, model );
			
			List<Number> variationArray = DrAcModel.<Number>numberArrayPropertyForName( MODEL_PROPERTY_VARIATION, model );
			if ( variationArray != null )
			{
				m_variation = new DrUtVariation();
				m_variation.setArray( variationArray );
			}
		}
		
		/**
		 * A null id or variation is written as a removed property, so a reused model keeps no
		 * stale value from an earlier save.
		 */
		void saveToModel( IModel out_model )
		{
			if ( m_elementId != null )
				DrAcModel.setIdForName( MODEL_PROPERTY_ELEMENT_ID, m_elementId, out_model );
			else
				DrAcModel.removePropertyForName( MODEL_PROPERTY_ELEMENT_ID, out_model );
			
			DrAcModel.setIntPropertyForName( MODEL_PROPERTY_BASE_TYPE, m_baseType, out_model );
			
			if ( m_variation != null )
				DrAcModel.setArrayPropertyForName( MODEL_PROPERTY_VARIATION, m_variation.array(), out_model );
			else
				DrAcModel.removePropertyForName( MODEL_PROPERTY_VARIATION, out_model );
		}
		
	} // DrApplyVariationInternal
	
	
	/*************************************************************************
	 * Instance Variables
	 *************************************************************************/
	
	/** Model to this direction */
	private IModel m_model;
	
	/** The variations to apply */
	private HashMap<DrUtId, DrApplyVariationInternal> m_internalMap;
	
	/** The set of elements updated (optional) */
	private HashSet<DrUtId> m_updatedElementIds;
	
	
	/*************************************************************************
	 * Properties
	 *************************************************************************/
	
	public HashSet<DrUtId> updatedElementIds()
	{
		return m_updatedElementIds;
	}
	
	/**
	 * The set belongs to the caller and is only added to during execution, never cleared here;
	 * leaving it null skips the bookkeeping.
	 */
	public void setUpdatedElementIds( HashSet<DrUtId> value )
	{
		m_updatedElementIds = value;
	}
	
	
	/*************************************************************************
	 * Constructor
	 *************************************************************************/
	
	/*************************************************************************
	 * DrApplyVariationDirection::init_
	 *************************************************************************/
	protected boolean init_()
	{
		// The other methods use the map without a null check, so it must exist from here until
		// destroy_ clears it.
		m_internalMap = new HashMap<DrUtId, DrApplyVariationInternal>();
		
		// All done...
		return true;
	}	
	
	
	/*************************************************************************
	 * Overrides
	 *************************************************************************/
	
	/*************************************************************************
	 * DrApplyVariationDirection::type_
	 *************************************************************************/
	protected DrDirectionType type_()
	{
		return DrDirectionType.APPLY_VARIATION;
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::executeAndCreateReverseDirection_
	 *************************************************************************/
	protected DrDirection executeAndCreateReverseDirection_( boolean createReverse )
	{
		// With nothing queued no element or selection is touched, but the direction still returns
		// itself when a reverse is requested.
		if ( m_internalMap.size() == 0 )
			return ( createReverse ) ? this : null;
		
		// Are we executing or undoing?
		boolean needInverse = false;
		// UNDO and REVERSE both apply the inverse variation; any other execution type applies the
		// variation as it was recorded.
		if ( this.executionType() == DrCommandExecutionType.UNDO ||
			 this.executionType() == DrCommandExecutionType.REVERSE )
		{
			needInverse = true;
		}
		
		// Collecting selections in a set means a selection is updated once, even when several of
		// its elements changed in this run.
		HashSet<DrSelection> updatedSelectionSet = new HashSet<DrSelection>(); 
		
		DrElementManager elementManager = this.context().elementManager();
		DrSelectionManager selectionManager = this.context().selectionManager();
		
		// Apply all the variations stored...
		for ( DrApplyVariationInternal internal : m_internalMap.values() )
		{
			DrElement element = elementManager.getElementById( internal.elementId() );
			// A missing element is logged and skipped; the remaining entries are still applied.
			if ( element == null )
			{
				DrUtLogger.error( 0, DrUtIdGenerator.stringFromId( internal.elementId() ) );
				continue;
			}
			
			// The base-type check guards the casts in the switch below, so an element whose kind
			// no longer matches the recorded one is skipped instead of cast.
			if ( internal.baseType() != element.baseType() )
			{
				DrUtLogger.error( 1, DrUtIdGenerator.stringFromId( internal.elementId() ) );
				continue;
			}

			// Undo -> get inverse variation
			DrUtVariation variation = internal.variation();
			// Only the local reference is swapped, and the entry keeps its forward variation, so
			// later runs in either direction start from the recorded values.
			if ( needInverse )
				variation = variation.getInverse();
			
			switch ( internal.baseType() )
			{
				case POINTS:
					DrPointsBaseElement pointsElem = (DrPointsBaseElement)element;
					pointsElem.applyVariationWithTransform( variation.transform(), variation.angleInDegrees(), variation.contentScale() );
					break;
				// Rect elements take the decomposed translate, scale and flip values instead of a
				// matrix, plus the shared angle and content scale.
				case RECT:
					DrRectBaseElement rectElem = (DrRectBaseElement)element;
					rectElem.applyVariationWithTranslate(
							variation.translateX(), variation.translateY(),
							variation.scaleWidth(), variation.scaleHeight(),
							variation.isReversingX(), variation.isReversingY(),
							variation.angleInDegrees(), variation.contentScale() );
					break;
				// An unknown base type skips the selection update and the updated-id bookkeeping
				// for this element.
				default:
					DrUtLogger.error( 2, DrUtIdGenerator.stringFromId( internal.elementId() ) );
					continue;
			} // switch baseType
			
			// Need selection update
			DrSelection selection = selectionManager.getSelectionContainsElement( element );
			// Selections currently being edited are left out of the refresh.
			if ( selection != null && selection.isEditing() == false )
				updatedSelectionSet.add( selection );
			
			// Add list of updated elements (optional)
			if ( m_updatedElementIds != null )
				m_updatedElementIds.add( element.uid() );
		} // for
		
		// Update selection
		if ( updatedSelectionSet.size() > 0 )
		{
			for ( DrSelection selection : updatedSelectionSet )
				selectionManager.updateSelection( selection );
			
			updatedSelectionSet.clear();
		}
		
		// All done...
		return ( createReverse ) ? this : null;
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::canSave_
	 *************************************************************************/
	protected boolean canSave_()
	{
		return true;
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::hasReverse_
	 *************************************************************************/
	protected boolean hasReverse_()
	{
		return true;
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::restoreFromModel_
	 *************************************************************************/
	protected boolean restoreFromModel_( IModel model )
	{
		// Store reference to the model
		m_model = model;
		
		// All of our internal data is stored as children of this model
		for ( IModel childModel = DrAcModel.firstChild( model ); childModel != null; childModel = DrAcModel.nextSibling( childModel ) )
		{
			// Children without an element id are logged and dropped; when two children share an
			// id, the later one overwrites the earlier one in the map.
			DrApplyVariationInternal internal = new DrApplyVariationInternal();
			internal.restoreFromModel( childModel );
			if ( internal.elementId() != null )
				m_internalMap.put( internal.elementId(), internal );
			else
				DrUtLogger.error( 0, null );
		} // for
		
		// All done...
		return true;
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::saveToModel_
	 *************************************************************************/
	protected boolean saveToModel_( IModel model )
	{
		// All of our internal data is stored as children of this model
		for ( DrApplyVariationInternal internal : m_internalMap.values() )
		{
			// Each entry gets its own child model, created with the internal type tag and then
			// attached under the direction's model.
			IModel childModel = DrAcModel.newModelWithType( MODEL_TYPE_INTERNAL, model );
			internal.saveToModel( childModel );
			DrAcModel.addChild( childModel, model );
		} // for
		
		// All done...
		return true;
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::destroy_
	 *************************************************************************/
	protected void destroy_()
	{
		// Cleanup...
		m_model = null;
		
		// The null check lets destroy_ run even if init_ never created the map.
		if ( m_internalMap != null )
		{
			m_internalMap.clear();
			m_internalMap = null;
		}
		
		m_updatedElementIds = null;
	}	
	
	
	/*************************************************************************
	 * Public Operations
	 *************************************************************************/
	
	/*************************************************************************
	 * DrApplyVariationDirection::applyVariationToPointsBaseElement
	 *************************************************************************/
	public void applyVariationToPointsBaseElement( DrPointsBaseElement elem, Matrix transform, float angleInDegrees, float contentScale )
	{
		// Entries can only be queued before the direction has run; a late call is logged and
		// ignored.
		if ( this.wasExecuted() )
		{
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( elem == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}
		
		// Inactive elements are rejected, so only live elements get an entry.
		if ( elem.isActive() == false )
		{
			DrUtLogger.error( 2, null );
			return;
		}
		
		// Create variation struct
		DrUtVariation variation = (new DrUtVariation()).initAffineTransformVariation();
		variation.setTransform( transform );
		variation.setAngleInDegrees( angleInDegrees );
		variation.setContentScale( contentScale );
		
		// Add the internal struct
		DrApplyVariationInternal internal = new DrApplyVariationInternal();
		internal.setElementId( elem.uid() );
		internal.setBaseType( DrElementBaseType.POINTS );
		internal.setVariation( variation );
		
		// Keyed by uid, so calling this twice for element A keeps only the second variation.
		m_internalMap.put( internal.elementId(), internal );
	}
	
	/*************************************************************************
	 * DrApplyVariationDirection::applyVariationToRectBaseElement
	 *************************************************************************/
	public void applyVariationToRectBaseElement( DrRectBaseElement elem,
			float translateX, float translateY,
			float scaleWidth, float scaleHeight,
			boolean flipX, boolean flipY,
			float angleInDegrees, float contentScale )
	{
		if ( this.wasExecuted() )
		{
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( elem == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}
		
		if ( elem.isActive() == false )
		{
			DrUtLogger.error( 2, null );
			return;
		}
		
		// Create variation struct
		DrUtVariation variation = (new DrUtVariation()).initRectTransformVariation();
		variation.setTranslateX( translateX );
		variation.setTranslateY( translateY );
		variation.setScaleWidth( scaleWidth );
		variation.setScaleHeight( scaleHeight );
		// The flip flags are stored as the variation's reversing flags, which execution passes on
		// to the rect element.
		variation.setIsReversingX( flipX );
		variation.setIsReversingY( flipY );
		variation.setAngleInDegrees( angleInDegrees );
		variation.setContentScale( contentScale );
		
		// Add the internal struct
		DrApplyVariationInternal internal = new DrApplyVariationInternal();
		internal.setElementId( elem.uid() );
		internal.setBaseType( DrElementBaseType.RECT );
		internal.setVariation( variation );
		
		// As with points, a second call for the same element replaces the first entry, even if the
		// earlier entry was of the other base type.
		m_internalMap.put( internal.elementId(), internal );
	}
	
	
} // class DrApplyVariationDirection
