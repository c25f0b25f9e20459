/*
 * Static helpers for the controller package. It converts between zoom and print magnification
 * using the device DPI captured by initialize, converts millimetres to points and pixels, and
 * attaches or detaches a controller built from a model under a parent controller. It also lists a
 * model's ancestor IDs from the root down.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DfUtility
{
	//========================================
	// Constants
	//========================================
	// default zoom, in/out
	public static final float DEFAULT_MIN_ZOOM = 1.0f;
	/**
	 * Matches the zoom range createView sets on the viewport.
	 */
	public static final float DEFAULT_MAX_ZOOM = 50.0f;

	// default DPI
	public static final float DEFAULT_DPI = 72.0f;
	
	//========================================
	// Static members
	//========================================
	// DPI of device's screen
	public static PointF DEVICE_DPI = null;
	
	//========================================
	// methods
	//========================================
	//------------------------------------------------------------
	static public void initialize(FragmentActivity context)
	{
        // デバイスのDPIを取得する
        initDeviceDpi(context);
	}
	
	//------------------------------------------------------------
	// device DPI
	//------------------------------------------------------------
    static public void initDeviceDpi(FragmentActivity context)
    {
        // Captured once per process, so later calls keep the first activity's metrics.
        if (DEVICE_DPI == null)
        {
        	DisplayMetrics dm = new DisplayMetrics();

        	context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        	// Until this runs, DEVICE_DPI is null and the zoom and magnification conversions below
        	// cannot be used.
        	DEVICE_DPI = new PointF(dm.xdpi, dm.ydpi);
        }
    }
    
	//------------------------------------------------------------
	public static float getZoomFromMagnification(float magf)
	{
	    // Zoom is the magnification scaled by device DPI over 72; for example, on a 144 DPI screen
	    // a magnification of 1 gives a zoom of 2.
	    return magf * DEVICE_DPI.x / DEFAULT_DPI;
	}
	
	//------------------------------------------------------------
	public static float getMagnificationFromZoom(float zoom)
	{
	    return zoom / DEVICE_DPI.x * DEFAULT_DPI;
	}
	
	//------------------------------------------------------------
	public static DfController attachChildControllerFromModel(IModel model, DfController ctr, int options)
	{
		// Builds a fresh context from the parent controller and uses it for the attach.
		return attachChildControllerFromModel(model, ctr, options, ctr.createControllerContext(ctr));
	}
	
	//------------------------------------------------------------
	public static DfController attachChildControllerFromModel(IModel model, DfController ctr, int options, ControllerContext context)
	{
		// The context is marked as not restored so that the new controllers go through init rather
		// than a restore.
		context.setRestored(false);		// call /init/
		
		// let c be a new controller with model m.
		DfController child = ctr.getControllerFactory().createAsDepthFirst(context, model, options);
			
		// When the factory yields nothing, the tree is left untouched.
		if (child == null)
		{
			return null;
		}

		// insert c into CTR
		DfController.attachToControllerTree(context, ctr, options, child);
		
		return child;
	}

	//------------------------------------------------------------
	public static void detachChildController(DfController child)
	{
		if (child == null) 
		{
			return ;
		}

		// Preparations for close.
		DfController ctr = child.getParent();
		// The parent must not be null, because the detach context is built from it.
		ControllerContext context = ctr.createControllerContext(ctr);
		context.setPurged(false);
		context.setClosed(false);
		
		// close childcontroller.
		DfController.detachFromControllerTree(context, ctr, child);
	}

	//------------------------------------------------------------
	public static double getZoomFromMagnification(double magf)
	{	return magf * (double)DEVICE_DPI.x / (double)DEFAULT_DPI;
	}
	
	//------------------------------------------------------------
	public static double getMagnificationFromZoom(double zoom)
	{	return zoom / (double)DEVICE_DPI.x * (double)DEFAULT_DPI;
	}
	
	//========================================
	//========================================
	//------------------------------------------------------------
	public static List<Integer> getAncestorModelIDs(IModel model)
	{
		// Walks up the parents from the given model, then reverses the list so the root's ID comes
		// first; a null model gives an empty list.
		List<Integer> array = new ArrayList<Integer>();
		
		while (model != null)
		{	array.add(Integer.valueOf(model.getModelID()));
			model = model.getParent();
		}
		
		Collections.reverse(array);
		
		return array;
	}
	
	//------------------------------------------------------------
	public static float pointFromMm(float mm)
	{
        // One inch is 25.4 mm and 72 points, so 25.4 mm gives 72 points.
        return mm * DfUtility.DEFAULT_DPI / 25.4f;
	}
	
	//------------------------------------------------------------
	public static float mmFromPoint(float point)
	{
        return point * 25.4f / DfUtility.DEFAULT_DPI;
	}
	
	//------------------------------------------------------------
	public static float mm2px( float mm , float ydpi )
	{
		// Uses the DPI passed in rather than the device DPI; for example, 25.4 mm at 160 DPI gives
		// 160 pixels.
		return mm * ydpi / 25.4f;
	}
	
	//------------------------------------------------------------
	public static float px2mm( int pixel , float ydpi )
	{
		return pixel * 25.4f / ydpi;
	}

}
