/*
 * DrMode routes each touch, identified by its uid, to one of several interactions registered for
 * that touch, and it tracks which interaction currently owns the gesture. Interactions must be
 * registered with setInteractionForTouch before handleTouch can dispatch a touch. On begin, the
 * current interaction is chosen from the select or normal-touch slot, depending on whether
 * selections lie under the touch. A long press can hand the gesture over to another slot, and end
 * or cancel releases it. The per-touch map's _CURRENT_INTERACTION slot is the state that every
 * dispatch step reads and writes. destroy releases the registered interactions, after which the
 * other public methods only log and return.
 */
package com.zenvitec.un.draw2.module.mode;

import android.util.SparseArray;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

public class DrMode {
	/**
	 * NONE is rejected wherever a process is passed in, and _CURRENT_INTERACTION is the slot
	 * holding the interaction now handling the touch rather than a kind of processing.
	 */
	public enum Process {
		NONE,
		
		NORMAL_TOUCH,
		NORMAL_SELECT,
		LONG_PRESS,
		LONG_PRESS_TOUCH,
		LONG_PRESS_SELECT,
		
		//日本語]　処理用に確保しておく.
		_CURRENT_INTERACTION,
	}
	
	private DrModuleContext m_context;
	/**
	 * Keyed by touch uid; each inner map is created with all six non-NONE keys present and null
	 * until set.
	 */
	private SparseArray<EnumMap<DrMode.Process, DrInteraction>> m_interactionMap;
	
	/**
	 * Set first thing by destroy, and checked first by the other public methods because
	 * m_interactionMap is null afterwards.
	 */
	private boolean m_closed;
	
	public DrMode(DrModuleContext context) {
		m_context = context;
		
		m_interactionMap = new SparseArray<EnumMap<Process, DrInteraction>>();
		
		return;
	}
	
	/**
	 * Releases the interactions if destroy was never called; a second destroy would also be
	 * harmless, since the map is already null.
	 */
	@Override
	protected void finalize()
		throws Throwable {
		try {
			if(m_closed == false) {
				destroy();
			}
		} finally {
			super.finalize();
		}
		
		return;
	}
	
	/**
	 * Registration is refused while this touch has a current interaction, so slots cannot change
	 * mid-gesture; passing a null interaction empties the slot.
	 */
	public void setInteractionForTouch(DrOvTouch touch, DrInteraction interaction, Process process) {
		//日本語]　既に破棄されているかチェック.
		if(m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		
		//日本語]　引数をチェック.
		if(touch == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if(process == Process.NONE) {
			DrUtLogger.error(2, null);
			return;
		}
		
		// An interaction already marked active is refused, while null is let through.
		if(interaction != null && interaction.isActive()) {
			DrUtLogger.error(3, null);
			return;
		}
		
		synchronized(m_interactionMap) {
			EnumMap<Process, DrInteraction> internalMap = null;
			
			int uid = touch.uid();
			internalMap = m_interactionMap.get(uid);
			// On the first registration for a uid, the inner map is created with every slot
			// present but empty.
			if(internalMap == null) {
				internalMap = new EnumMap<Process, DrInteraction>(Process.class);
				
				internalMap.put(Process.NORMAL_TOUCH, null);
				internalMap.put(Process.NORMAL_SELECT, null);
				
				internalMap.put(Process.LONG_PRESS, null);
				internalMap.put(Process.LONG_PRESS_TOUCH, null);
				internalMap.put(Process.LONG_PRESS_SELECT, null);
				
				internalMap.put(Process._CURRENT_INTERACTION, null);
				
				m_interactionMap.put(uid, internalMap);
			}
			
			DrInteraction currentInteraction = internalMap.get(Process._CURRENT_INTERACTION);
			if(currentInteraction != null) {
				DrUtLogger.error(5, null);
				return;
			}
			
			internalMap.put(process, interaction);
		}
		
		return;
	}
	
	/**
	 * Passing _CURRENT_INTERACTION returns the interaction now owning the touch; an unregistered
	 * uid gives null without logging.
	 */
	public DrInteraction getInteractionForTouch(DrOvTouch touch, Process process) {
		//日本語]　既に破棄されているかチェック.
		if(m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		//日本語]　引数をチェック.
		if(touch == null) {
			DrUtLogger.error(1, null);
			return null;
		}
		if(process == Process.NONE) {
			DrUtLogger.error(2, null);
			return null;
		}
		
		synchronized(m_interactionMap) {
			EnumMap<Process, DrInteraction> internalMap = null;
			internalMap = m_interactionMap.get(touch.uid());
			if(internalMap != null) {
				return internalMap.get(process);
			}
		}
		
		return null;
	}
	
	/**
	 * Only the uid lookup is locked; dispatch then reads and writes the inner map outside the
	 * lock, and CANCELED takes the same path as ENDED.
	 */
	public void handleTouch(DrOvTouch touch) {
		//日本語]　既に破棄されているかチェック.
		if(m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		
		//日本語]　引数をチェック.
		if(touch == null) {
			DrUtLogger.error(1, null);
			return;
		}
		
		EnumMap<Process, DrInteraction> internalMap = null;
		synchronized(m_interactionMap) {
			internalMap = m_interactionMap.get(touch.uid());
		}
		if(internalMap == null) {
			DrUtLogger.error(2, null);
			return;
		}
		
		switch(touch.type()) {
			case BEGAN:
				beginInteractionWithTouch(touch, touch.uid(), internalMap);
				break;
			case MOVED:
				moveInteractionWithTouch(touch, touch.uid(), internalMap);
				break;
			case LONG_PRESSED:
				longPressInteractionWithTouch(touch, touch.uid(), internalMap);
				break;
			case ENDED:
				endInteractionWithTouch(touch, touch.uid(), internalMap);
				break;
			case CANCELED:
				endInteractionWithTouch(touch, touch.uid(), internalMap);
				break;
			default:
				break;
		}
		
		return;
	}
	
	/**
	 * An unregistered uid returns null silently, but a registered touch with no gesture in
	 * progress is logged before returning null.
	 */
	public DrInteraction getCurrentInteractionForTouch(DrOvTouch touch) {
		//日本語]　既に破棄されているかチェック.
		if(m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		//日本語]　引数をチェック.
		if(touch == null) {
			DrUtLogger.error(1, null);
			return null;
		}
		
		EnumMap<Process, DrInteraction> internalMap = null;
		
		synchronized(m_interactionMap) {
			internalMap = m_interactionMap.get(touch.uid());
		}
		if(internalMap == null) {
			return null;
		}
		
		DrInteraction currentInteraction = internalMap.get(Process._CURRENT_INTERACTION);
		if(currentInteraction == null) {
			DrUtLogger.error(2, null);
			return null;
		}
		
		return currentInteraction;
	}
	
	/**
	 * The _CURRENT_INTERACTION slot is skipped because the dispatch methods only ever put objects
	 * from the five other slots there, so destroying it too would destroy one object twice.
	 */
	public void destroy() {
		m_closed = true;
		
		m_context = null;
		
		if(m_interactionMap != null) {
			synchronized(m_interactionMap) {
				int size = m_interactionMap.size();
				
				for(int i = 0; i < size; i++) {
					EnumMap<Process, DrInteraction> internalMap = m_interactionMap.valueAt(i);
					
					//日本語]　Currentはアレなのでチェックから除外.
					for(Process process : EnumSet.range(DrMode.Process.NORMAL_TOUCH, DrMode.Process.LONG_PRESS_SELECT)) {
						DrInteraction interaction = internalMap.get(process);
						if(interaction != null) {
							interaction.destroy();
						}
					}
					
					internalMap.clear();
				}
			}
			
			m_interactionMap.clear();
			m_interactionMap = null;
		}
		
		return;
	}
	
	/**
	 * If selections lie under the touch but NORMAL_SELECT is empty, the fallback is NORMAL_TOUCH.
	 * The chosen interaction receives BEGAN before it is marked active and stored as current.
	 */
	private void beginInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> map) {
		DrInteraction interaction = null;
		
		{
			DrInteraction currentInteraction = map.get(Process._CURRENT_INTERACTION);
			if(currentInteraction != null) {
				DrUtLogger.error(0, null);
				return;
			}
			
			//日本語]　長押し済みのタッチは受け付けない.
			if(touch.longPressed()) {
				DrUtLogger.error(1, null);
				return;
			}
		}
		
		List<DrSelection> selections = m_context.selectionManager().getSelectionsForTouch(touch);
		if(selections != null && selections.size() > 0) {
			interaction = map.get(Process.NORMAL_SELECT);
		}
		
		if(interaction == null) {
			interaction = map.get(Process.NORMAL_TOUCH);
		}
		
		if(interaction == null) {
			DrUtLogger.error(2, null);
			return;
		}
		
		interaction.handleTouch(touch);
		interaction.setIsActive(true);
		
		map.put(Process._CURRENT_INTERACTION, interaction);
		
		return;
	}
	
	/**
	 * Moves arriving after a refused begin find no current interaction and are dropped.
	 */
	private void moveInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> map) {
		DrInteraction currentInteraction = map.get(Process._CURRENT_INTERACTION);
		if(currentInteraction == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		currentInteraction.handleTouch(touch);
		
		return;
	}
	
	/**
	 * With LONG_PRESS registered, the current interaction gets CANCELED and the long-press
	 * interaction gets this one event, but it never becomes current. A follow-up is then chosen:
	 * with selections, LONG_PRESS_SELECT, then NORMAL_SELECT, then NORMAL_TOUCH; without them,
	 * LONG_PRESS_TOUCH, then NORMAL_TOUCH. The touch type is always restored to LONG_PRESSED.
	 */
	void longPressInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> map) {
		DrInteraction currentInteraction = map.get(Process._CURRENT_INTERACTION);
		if(currentInteraction == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		//日本語]　長押しインタラクションが設定されていれば...
		DrInteraction longPressInteraction = map.get(Process.LONG_PRESS);
		if(longPressInteraction != null) {
			//日本語]　タッチをキャンセル、新しくentryしたlong pressインタラクションにより処理.
			touch.setType(DrOvTouch.Type.CANCELED);
			currentInteraction.handleTouch(touch);
			currentInteraction.setIsActive(false);
			
			touch.setType(DrOvTouch.Type.LONG_PRESSED);
			longPressInteraction.handleTouch(touch);
		} else {
			currentInteraction.handleTouch(touch);
		}
		
		List<DrSelection> selections = m_context.selectionManager().getSelectionsForTouch(touch);
		if(selections != null && selections.size() > 0) {
			DrInteraction interaction = map.get(Process.LONG_PRESS_SELECT);
			if(interaction == null) {
				interaction = map.get(Process.NORMAL_SELECT);
			}
			
			if(interaction == null) {
				interaction = map.get(Process.NORMAL_TOUCH);
			}
			
			currentInteraction = interaction;
		} else {
			DrInteraction interaction = map.get(Process.LONG_PRESS_TOUCH);
			if(interaction == null) {
				interaction = map.get(Process.NORMAL_TOUCH);
			}
			currentInteraction = interaction;
		}
		
		// After a handover to LONG_PRESS, the canceled interaction is removed from the current
		// slot so later moves don't reach it; otherwise the old current stays.
		if(currentInteraction == null) {
			if(longPressInteraction != null) {
				map.put(Process._CURRENT_INTERACTION, null);
			}
			DrUtLogger.error(1, null);
			return;
		}
		
		//日本語]　既にlong pressをentryしていたとき.
		if(longPressInteraction != null) {
			//日本語]　新しくentryしたロングを開始.
			touch.setType(DrOvTouch.Type.BEGAN);
			// The follow-up can be the very object that was just canceled, for example
			// NORMAL_TOUCH both times, and it is begun afresh.
			currentInteraction.handleTouch(touch);
			currentInteraction.setIsActive(true);
			touch.setType(DrOvTouch.Type.LONG_PRESSED);
			
			map.put(Process._CURRENT_INTERACTION, currentInteraction);
		} else if(currentInteraction != map.get(Process._CURRENT_INTERACTION)) {
			//日本語]　もともと動いてたものをキャンセル、新しくentryした方を開始.
			touch.setType(DrOvTouch.Type.CANCELED);
			// Reached only when the follow-up is a different object. If it is the same one, for
			// example no selection and an empty LONG_PRESS_TOUCH giving NORMAL_TOUCH again,
			// nothing is re-sent.
			map.get(Process._CURRENT_INTERACTION).handleTouch(touch);
			map.get(Process._CURRENT_INTERACTION).setIsActive(false);
			
			touch.setType(DrOvTouch.Type.BEGAN);
			currentInteraction.handleTouch(touch);
			currentInteraction.setIsActive(true);
			
			touch.setType(DrOvTouch.Type.LONG_PRESSED);
			
			map.put(Process._CURRENT_INTERACTION, currentInteraction);
		}
		
		return;
	}
	
	/**
	 * Clearing the current slot lets the next BEGAN through and unlocks the slots for
	 * setInteractionForTouch.
	 */
	private void endInteractionWithTouch(DrOvTouch touch, int touchId, EnumMap<Process, DrInteraction> map) {
		DrInteraction currentInteraction = map.get(Process._CURRENT_INTERACTION);
		if(currentInteraction == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		currentInteraction.handleTouch(touch);
		currentInteraction.setIsActive(false);
		
		map.put(Process._CURRENT_INTERACTION, null);
		
		return;
	}
}
