/*
 * Stores the bookmark tree in a settings model: a rootFolder property holds a folder model whose
 * children are bookmarks (name, url) and folders (name). Static helpers pick property keys by
 * comparing a model's type string, so models of any other type read as null and ignore writes.
 */
package com.zenvitec.un.web;

import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;

public class BookmarkSettings extends Settings
{
	/**
	 * The key BookmarkListDialog uses to look these settings up from NtSystemSettings.
	 */
	public static final String MODELTYPE = "MMJUnWebBookmarkSettings";

	public BookmarkSettings(SettingsManager manager, String type, IModel model)
	{
		super(manager, type, model);
	}
	
	/**
	 * Sets version 1 and stores a new, empty folder model under rootFolder; getRootFolderModel
	 * reads back that same property.
	 */
	public static void buildInitModel(IModel model)
	{
		model.setVersion(ModelDef.VERSION_LATEST);
		model.setProperty(ModelDef.ROOT_FOLDER, model.getModelManager().newModel(ModelDef.Folder.MODELTYPE));
	}
	
	public IModel getRootFolderModel()
	{
		return _model.getPropertyAsModel(ModelDef.ROOT_FOLDER);
	}
	
	/**
	 * The new model is created by the manager but belongs to no folder until the caller adds it.
	 */
	public IModel newBookmarkModel()
	{
		return _model.getModelManager().newModel(ModelDef.Bookmark.MODELTYPE);
	}

	public IModel newFolderModel()
	{
		return _model.getModelManager().newModel(ModelDef.Folder.MODELTYPE);
	}
	
	public static boolean isBookmark(IModel bookmark)
	{
		return ModelDef.Bookmark.MODELTYPE.equals(bookmark.getModelType());
	}
	
	public static boolean isBookmarkFolder(IModel folder)
	{
		return ModelDef.Folder.MODELTYPE.equals(folder.getModelType());
	}

	/**
	 * Both types use the key "name", but the type check still means a model of any other type
	 * returns null.
	 */
	public static String getName(IModel model)
	{
		if( isBookmark(model) )
		{
			return model.getPropertyAsString(ModelDef.Bookmark.NAME);
		}
		else if( isBookmarkFolder(model) )
		{
			return model.getPropertyAsString(ModelDef.Folder.NAME);
		}
		
		return null;
	}
	
	public static void setName(IModel model, String name)
	{
		if( isBookmark(model) )
		{
			model.setProperty(ModelDef.Bookmark.NAME, name);
		}
		else if( isBookmarkFolder(model) )
		{
			model.setProperty(ModelDef.Folder.NAME, name);
		}
	}

	/**
	 * Only bookmarks have a URL; for a folder this returns null, and setUrl on a folder changes
	 * nothing.
	 */
	public static String getUrl(IModel bookmark)
	{
		if( isBookmark(bookmark) )
		{
			return bookmark.getPropertyAsString(ModelDef.Bookmark.URL);
		}
		
		return null;
	}
	
	public static void setUrl(IModel bookmark, String url)
	{
		if( isBookmark(bookmark) )
		{
			bookmark.setProperty(ModelDef.Bookmark.URL, url);
		}
	}

	/**
	 * Property keys and model type strings; the type strings are what isBookmark and
	 * isBookmarkFolder compare with getModelType.
	 */
	private static final class ModelDef
	{
		public static final int VERSION_LATEST = 1;

		public static final String ROOT_FOLDER = "rootFolder";
		
		public static final class Bookmark
		{
			public static final String MODELTYPE = "bookmark";
			
			public static final String NAME   = "name";
			public static final String URL    = "url";
		}
		
		public static final class Folder
		{
			public static final String MODELTYPE = "bookmarkfolder";
			
			public static final String NAME = "name";
		}
	};
}
