/*
 * Holds the string handler ids for the note, attachments manager, media files manager and note
 * laser pointer.
 */
package com.zenvitec.nt.direction.note;

public class NtNoteDirection {

	public static final String MMJNT_NOTE_HANDLER_ID="TheNote";
	public static final String MMJNT_ATTACHMENTS_MANAGER_HANDLER_ID="TheAttachMan";
	public static final String MMJNT_MEDIAFILES_MANAGER_HANDLER_ID="TheMediaFileMan";
	public static final String MMJNT_NOTE_LASER_POINTER_HANDLER_ID="TheNoteLaserP";
}
