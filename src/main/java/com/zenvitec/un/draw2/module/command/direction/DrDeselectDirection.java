/*
 * Queues selections and touches to remove, or one remove-all request, and on execution asks the
 * selection manager to remove them, destroying each one when autoDestroySelection is set, which it
 * is by default. The direction cannot be saved, has no reverse, and its execution always returns
 * null. Removals by touch run before removals of individual selections, and selections already
 * made inactive by the touch removals are skipped. Once removeAllSelections is called, the
 * collected sets are emptied and later additions are ignored.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.HashSet;

public class DrDeselectDirection extends DrDirection
{	
	/*************************************************************************
	 * Instance Variables
	 *************************************************************************/
	
	private HashSet<DrSelection> m_selections;
	/**
	 * Touches whose selections are removed through the selection manager's per-touch removal.
	 */
	private HashSet<DrOvTouch> m_touches;
	/**
	 * When set, it overrides both sets and everything is removed in one call.
	 */
	private boolean m_removeAllSelections;
	/**
	 * Passed to every removal call to choose whether removed selections are also destroyed.
	 */
	private boolean m_autoDestroySelection;
	
	/*************************************************************************
	 * Properties
	 *************************************************************************/
	
	public boolean autoDestroySelection()
	{
		return m_autoDestroySelection;
	}
	
	public void setAutoDestroySelection( boolean value )
	{
		m_autoDestroySelection = value;
	}
	
	
	/*************************************************************************
	 * Overrides
	 *************************************************************************/
	
	/*************************************************************************
	 * DrDeselectDirection::init_
	 *************************************************************************/
	protected boolean init_()
	{
		m_selections = new HashSet<DrSelection>();
		m_touches = new HashSet<DrOvTouch>();
		m_removeAllSelections = false;
		// Removed selections are destroyed unless a caller turns this off before execution.
		this.setAutoDestroySelection( true );
		
		// All done...
		return true;
	}	
	
	/*************************************************************************
	 * DrDeselectDirection::type_
	 *************************************************************************/
	protected DrDirectionType type_()
	{
		return DrDirectionType.DESELECT;
	}
	
	/*************************************************************************
	 * DrDeselectDirection::canSave_
	 *************************************************************************/
	protected boolean canSave_()
	{
		// Deselection is never persisted, so restoreFromModel_ and saveToModel_ just report
		// failure.
		return false;
	}
	
	/*************************************************************************
	 * DrDeselectDirection::hasReverse_
	 *************************************************************************/
	protected boolean hasReverse_()
	{
		return false;
	}
	
	/*************************************************************************
	 * DrDeselectDirection::restoreFromModel_
	 *************************************************************************/
	protected boolean restoreFromModel_( IModel model )
	{
		// Not supported
		return false;
	}
	
	/*************************************************************************
	 * DrDeselectDirection::saveToModel_
	 *************************************************************************/
	protected boolean saveToModel_( IModel model )
	{
		// Not supported
		return false;
	}
	
	/*************************************************************************
	 * DrDeselectDirection::executeAndCreateReverseDirection_
	 *************************************************************************/
	protected DrDirection executeAndCreateReverseDirection_( boolean createReverse )
	{
		// Remove selection(s)...
		if ( m_removeAllSelections )
		{
			// A single manager call replaces the per-touch and per-selection passes; both sets are
			// empty in this mode anyway.
			this.context().selectionManager().removeAllSelectionsWithDestroy( this.autoDestroySelection() );
		}
		else
		{
			// Touches go first, so the activity check below can skip selections they already
			// removed.
			for ( DrOvTouch touch : m_touches )
				this.context().selectionManager().removeSelectionsForTouch( touch, this.autoDestroySelection() );
			
			for ( DrSelection selection : m_selections )
			{
				// Still active? If selection was part of above removal by touch, isActive would already be false
				if ( selection.isActive() )
					this.context().selectionManager().removeSelection( selection, this.autoDestroySelection() );
			}
		} // if..else
		
		// All done...
		return null;
	}	
	
	/*************************************************************************
	 * DrDeselectDirection::destroy_
	 *************************************************************************/
	protected void destroy_()
	{
		// Cleanup/Free...
		if ( m_selections != null )
		{
			m_selections.clear();
			m_selections = null;
		}
		
		if ( m_touches != null )
		{
			m_touches.clear();
			m_touches = null;
		}
	}	
	
	
	/*************************************************************************
	 * Public Operations
	 *************************************************************************/
	
	/*************************************************************************
	 * DrDeselectDirection::removeSelection
	 *************************************************************************/
	public void removeSelection( DrSelection selection )
	{
		// Unlike the apply methods, a late call is only logged, and the selection is still added.
		if ( this.wasExecuted() )
			DrUtLogger.error( 0, null );

		if ( selection == null )
		{
			DrUtLogger.error( 1, null );
			return;
		}
		
		// An inactive selection is logged but still queued; execution skips it because of its
		// isActive check.
		if ( selection.isActive() == false )
			DrUtLogger.error( 2, null );
		
		if ( m_removeAllSelections )
			return;
		
		// Add to list
		if ( m_selections.contains( selection ) == false )
			m_selections.add( selection );
	}
	
	/*************************************************************************
	 * DrDeselectDirection::removeSelectionsForTouch
	 *************************************************************************/
	public void removeSelectionsForTouch( DrOvTouch touch )
	{
		if ( this.wasExecuted() )
			DrUtLogger.error( 0, null );
		
		// A null touch is logged but not rejected, so it can still be added to the set.
		if ( touch == null )
			DrUtLogger.error( 1, null );
		
		if ( m_removeAllSelections )
			return;
		
		// Add to list
		if ( m_touches.contains( touch ) == false )
			m_touches.add( touch );
	}
	
	/*************************************************************************
	 * DrDeselectDirection::removeAllSelections
	 *************************************************************************/
	public void removeAllSelections()
	{
		// Logged only; the flag is still set even after execution.
		if ( this.wasExecuted() )
			DrUtLogger.error( 0, null );
		
		if ( m_removeAllSelections )
			return;
		
		// Clearing the sets means a later switch of this mode could not bring back the earlier
		// entries; the add methods return early from now on.
		m_removeAllSelections = true;
		
		// Clear already added selection(s) and/or touches(s)
		m_selections.clear();
		m_touches.clear();
	}
	
	
} // class DrDeselectDirection
