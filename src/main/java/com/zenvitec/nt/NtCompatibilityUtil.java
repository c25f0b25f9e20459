/*
 * Checks whether a library sheet or document template can be opened, and shows an error dialog
 * when it cannot. It also keeps per-type lists of entity ids known to be incompatible in
 * NtUserDefaults. isCompatibilityForLibraryDLG uses a type-specific NtCompatibleChecker to find
 * the template file and the message ids, tests the file with isCompatible, and records new
 * failures with storeUncompatibleCache. Only Sheet and Document have a checker and a cache key.
 */
package com.zenvitec.nt;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NtCompatibilityUtil {

	/**
	 * Upper bound on ids kept per cache list; once it is reached the oldest id is dropped.
	 */
	public static final int MAX_CACHE_SIZE = 1000;

	public enum CompatibleType
	{
	    All,
	    Document,
	    Sheet,
	    BgImage,
	}
	
	/**
	 * partDic must hold a String under "entityId" and may hold a Boolean under "unCompatible".
	 * iType must be Sheet or Document, since other types yield no checker. The method returns true
	 * only when the entry is not flagged and its template passes isCompatible; otherwise it shows
	 * the alert on the current activity and returns false.
	 */
	public static boolean isCompatibilityForLibraryDLG(Map<String,Object> partDic, CompatibleType iType)
	{ 
	    boolean isOK = false; 
	    
	    String entityId = (String) partDic.get("entityId"); 
	    boolean isUnCompatibleCache = false;  
	    
	    if ( partDic.containsKey("unCompatible") == true )
	    {
	        isUnCompatibleCache = (Boolean)partDic.get("unCompatible");
	    }
	    
	    NtCompatibleChecker compatibleChecker = NtCompatibleChecker.createChecker(iType);
	    // The && short-circuits, so a flagged entry skips restoring its template file entirely.
	    if ( isUnCompatibleCache == false && isCompatible(compatibleChecker.stateFile(entityId)) )
	    {
	        isOK = true;
	    }
	    else
	    {
	        // メッセージ表示 
	    	AlertDialog.Builder alert =
      	  	    		CmUtils.createAlertDialog(UiCurrentActivityManager.getInstance().getCurrentActivity());

      	  		alert.setTitle( compatibleChecker.messageTitleID() );
      	  		alert.setMessage( compatibleChecker.messageID() );
      	  		alert.setPositiveButton(R.string.Msg_OK, null); 
      	  		alert.create().show();

	        // Entries that were already flagged are not stored again; only fresh failures go to
	        // the cache.
	        if ( isUnCompatibleCache == false )
	        {
	            storeUncompatibleCache(entityId, iType);
	        }
	    }
	    
	    return isOK;
	}

	/**
	 * Returns false for a null file or one the model manager cannot restore. Any detailed result
	 * other than CantRead counts as compatible. The restored manager is closed before returning.
	 */
	public static boolean isCompatible(File iTemplateFile)
	{
		if (iTemplateFile == null) {
			return false;
		}
		
		IModelManager modelManager = ModelManagerFactory.restoreModelManager(iTemplateFile);
		if (modelManager == null) {
			return false;
		}

		ModelCompatibilityResultWrapper result = NtFactoryMaps.createModelCompatibility().checkCompatibilityDetail(modelManager, NtFactoryMaps.createModelCompatibilityTraverser());
		modelManager.close();
		return result.result != ModelCompatibility.Result.CantRead;
	}

	public static void storeUncompatibleCache(String iEntityId, CompatibleType iType)
	{
	    NtUserDefaults userDef = NtUserDefaults.getInstance();
	    String key = getCacheKey(iType); 
	    // The list is changed in place and then written back with setValue, so the write does not
	    // depend on whether getListValue returned a live list.
	    List<String> currentList = (List<String>)userDef.getListValue(key); 
	    
	    if ( currentList == null )
	    {
	        currentList = new ArrayList<String>();
	    }
	    
	    // Ids already present are ignored. At the limit the oldest entry is removed first: with
	    // 1000 ids stored, adding a new one removes index 0 and appends, so the list stays at
	    // 1000.
	    if ( currentList.contains(iEntityId) == false )
	    {
	        int listCount = currentList.size();
	        
	        if ( MAX_CACHE_SIZE <= listCount )
	        {
	            currentList.remove(0);
	        }       
	        
	        currentList.add(iEntityId);
	        userDef.setValue(key, currentList); 
	    }
	}
	
	
	public static void removeUncompatibleCache(String iEntityId, CompatibleType iType)
	{
	    NtUserDefaults userDef = NtUserDefaults.getInstance();
	    String key = getCacheKey(iType);   
	    List<String> currentList = (List<String>)userDef.getListValue(key); 
	    
	    if ( currentList == null )
	    {
	        return;     
	    }
	 
	    // List.remove(Object) here deletes only the first matching id; store never adds
	    // duplicates, so that is the only one.
	    if ( currentList.contains(iEntityId) == true )
	    {
	        currentList.remove(iEntityId);
	        userDef.setValue(key, currentList);
	    }
	}
	
	private static String getCacheKey(CompatibleType iType)
	{
	    String key = null;
	    // Returns null for All and BgImage, so store and remove must only be called with Sheet or
	    // Document.
	    switch (iType)
	    {
	    case Sheet:
	        key = "LibtatySheetUnCompatible";
	        break;

	    case Document:
	        key = "LibraryNoteUnCompatible";
	        break;

	    default:
	      
	        break;
	    }
	    
	    return key;
	}
	

	public static void clearUncompatibleCache(CompatibleType iType)
	{
	    NtUserDefaults userDef = NtUserDefaults.getInstance();
	    
	    // All clears both known keys. Other types go through getCacheKey, where BgImage produces a
	    // null key.
	    if ( iType == CompatibleType.All )
	    {
	        userDef.removeValue("LibtatySheetUnCompatible");
	        userDef.removeValue("LibraryNoteUnCompatible");
	    }
	    else
	    {
	        String key = getCacheKey(iType);   
	        userDef.removeValue(key);
	    }
	    
	}
	
	/**
	 * Supplies, per template type, the template file lookup, the alert string resources and the
	 * cache key. createChecker returns null for any type other than Sheet or Document.
	 */
	private static abstract class NtCompatibleChecker
	{
	    public abstract File stateFile(String iEntityId);
	    public abstract int messageID();
	    public abstract int messageTitleID();
	    public abstract String getCacheKey();
	    
	    public static NtCompatibleChecker createChecker(CompatibleType iType) {
			switch (iType) {
            case Sheet:
            	return new NtCompatibleChecker() {
        	        @Override
        		    public File stateFile(String iEntityId) {
        		        return LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(iEntityId);
        		    }
        		    @Override
        		    public int messageID(){
        		        return R.string.Msg_Error_Import_Sheet;
        		    }
        		    @Override
        		    public int messageTitleID() {
        		    	return R.string.Msg_Error_Load_Sheet_Title;
        		    }
        		    @Override
        		    public String getCacheKey() {
        		    	return "LibtatySheetUnCompatible";
        		    }
        	    };

            case Document:
            	return new NtCompatibleChecker() {
        	        @Override
        		    public File stateFile(String iEntityId) {
        		        return LbLibraryDocumentTemplateManager.getInstance().getLibraryDocumentTemplateFile(iEntityId);
        		    }
        		    @Override
        		    public int messageID(){
        		        return R.string.Msg_Error_Import_Note;
        		    }
        		    @Override
        		    public int messageTitleID() {
        		    	return R.string.Msg_Error_Load_Note_Title;
        		    }
        		    @Override
        		    public String getCacheKey() {
        		    	return "LibraryNoteUnCompatible";
        		    }
        	    };

            default:
                return null;
            }
	    }
	}
}
