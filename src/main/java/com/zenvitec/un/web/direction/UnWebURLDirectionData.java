/*
 * Wraps a web URL direction, held either as a model or as a map, and exposes its request URL and
 * ticket under two short property keys. The factory creates a fresh model of this type stamped
 * with the latest version, and isTargetDirection accepts either form. Reads prefer the model and
 * fall back to the map. Writes go through the model and set the inherited mAvailable flag.
 */
package com.zenvitec.un.web.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.un.image.direction.UnImageMaskingDirectionData;

public class UnWebURLDirectionData extends UnImageMaskingDirectionData
{
    private static final String		MMJUN_MODELTYPE_WEBURLDIRECTION			= "weburldirection";
    private static final int		MMJUN_MODELPROPVALUE_WEBURLDIRECTION_VERSION_LATEST	= 2;
    private static final String		MMJUN_MODELPROP_WEBURLDIRECTION_REQUEST_URL		= "reu";
    private static final String		MMJUN_MODELPROP_WEBURLDIRECTION_TICKET				= "tic";

    public UnWebURLDirectionData(Object direction)
    {
        super(direction);
    }

    public static UnWebURLDirectionData newDirectionDataWithModelManager(IModelManager modelManager)
    {
        UnWebURLDirectionData	directionData;
        IModel	model;
        
        model = modelManager.newModel(MMJUN_MODELTYPE_WEBURLDIRECTION);
        // Each new model is stamped with version 2, the latest version this class knows.
        model.setVersion(MMJUN_MODELPROPVALUE_WEBURLDIRECTION_VERSION_LATEST);
        directionData = new UnWebURLDirectionData(model);
        return directionData;
    }

    public static boolean isTargetDirection(Object direction)
    {
        // This is true when the object is either a model or a dictionary of the weburldirection
        // type.
        return (
            isModelDirection(direction, MMJUN_MODELTYPE_WEBURLDIRECTION)
            || isDictionaryDirection(direction, MMJUN_MODELTYPE_WEBURLDIRECTION)
            ); 
    }

    // private implements 
    private String getString(String propName)
    {
        IModel	model;
        
        // A model-backed direction is read from the model. Otherwise the value comes from the map
        // form and is converted with CmUtils.toString.
        if ((model = getDirectionAsModel()) != null)
            return model.getPropertyAsString(propName);
        return CmUtils.toString(getDirectionAsMap().get(propName));
    }
    
    private void setString(String propName, String value)
    {
        getDirectionAsModel().setProperty(propName, value);
        mAvailable = true;
    }

    // properties
    public String getRequestURL()
    {
        return getString(MMJUN_MODELPROP_WEBURLDIRECTION_REQUEST_URL);
    }

    public void setRequestURL(String value)
    {
        setString(MMJUN_MODELPROP_WEBURLDIRECTION_REQUEST_URL, value);
    }

    public String getTicket()
    {
        return getString(MMJUN_MODELPROP_WEBURLDIRECTION_TICKET);
    }

    public void setTicket(String value)
    {
        setString(MMJUN_MODELPROP_WEBURLDIRECTION_TICKET, value);
    }
    
}
