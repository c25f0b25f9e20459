/*
 * Handles unit commands for a container by mapping three NtCommand values to handlers that build
 * unit models and place them. The dummy and text handlers size or configure a model, write
 * "tapPos" and "toFocus" hints into the CmContext, and pass it to the controller's addUnit, which
 * reads those hints. The page-and-image handler instead builds a new page from the template, finds
 * the first "$dummy" model in it, puts an image model there, and inserts the page through the note
 * controller.
 */
package com.zenvitec.un.dummy;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.UnTextUnit;

import java.util.ArrayList;
import java.util.List;

public class UnDummyUnitContainerExtender implements INtUnitContainerExtender {

    @Override
    public boolean performCommand(final NtCommand command, final CmContext context,
            final NtUnitController controller)
    {
        // Stays true only for the three handled commands; false tells the caller that this
        // extender did not take the command.
        boolean handled = true;
        
        switch (command) {
        case CMD_ADD_DUMMY_UNIT:
            handleAddDummyUnit(context, controller);
            break;
            
        case CMD_ADD_TEXT_UNIT:
            handleAddTextUnit(context, controller);
            break;
            
        case CMD_ADD_PAGE_AND_IMAGE:
            handleAddPageAndImage(context, controller);
            break;
            
        default:
            handled = false;
            break;
        }
        
        return handled;
    }

    @Override
    public List<NtUnitCommandInfo> commandsForChildUnit(final NtUnitController childUnit)
    {
    	// Offers no extra commands for child units.
    	return null;
    }
   
    void handleAddDummyUnit(CmContext context, NtUnitController controller)
    {
        final IModel unitModel = UnDummyUnit.createNewDummyUnitModel(controller.getModelManager());
        // The size is stored as doubles, 120 wide and 80 high, before the model is handed to
        // addUnit.
        unitModel.setProperty("width",  (double)120);
        unitModel.setProperty("height", (double)80);

        // A missing context gets a fresh one so the hints can be set; a caller's own context is
        // modified in place.
        if (context == null) {
            context = new CmContext();
        }
        context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
        context.setExtData("toFocus", true);

        controller.addUnit(unitModel, context);
    }
    
    void handleAddImageUnit(CmContext context, NtUnitController controller)
    {
        if (context == null) {
            CmLog.debug("No context, No image.");
            return;
        }
        
        final Blob image = context.getExtData("image", (Blob)null);
        if (image == null) {
            CmLog.debug("No image data.");
            return ;
        }
        
        // The image blob is registered as an attachment, and the returned id links the new image
        // model to it.
        final String attchId = controller.getDocument().getAttachmentManager().registerAttachment(image, image.getMimeType(), null);
        final IModel unitModel = UnImageUnit.createImageModel(controller.getModelManager(), attchId);
        unitModel.setProperty("width",  (double)200);
        unitModel.setProperty("height", (double)200);

        // _position is static, so every extender instance shares it; each call hands its current
        // value to AddUnitPosition.valueOf and then adds one.
        context.setExtData("tapPos", NtUnitController.AddUnitPosition.valueOf(_position));
        _position++;
        context.setExtData("toFocus", false);

        controller.addUnit(unitModel, context);
    }
    static int _position = 0;
    
    void handleAddTextUnit(CmContext context, NtUnitController controller)
    {
        IModel unitModel = null;
        // Every getter returns a fixed value and every setter does nothing, so any value written
        // through this settings object is dropped.
        unitModel = UnTextUnit.createNewTextModel(controller.getModelManager(), new IUnTextSettings() {

			@Override
			public String getTextUnitBackgroundColor() {
				return "#ffffff";
			}

			@Override
			public float getTextUnitBackgroundColorAlpha() {
				return 0.0f;
			}

			@Override
			public String getTextUnitBorderStyle() {
				return "none";
			}

			@Override
			public String getTextUnitFontColor() {
				return "#000000";
			}

			@Override
			public String getTextUnitFontFamily() {
				return "";
			}

			@Override
			public float getTextUnitFontSize() {
				return 12.0f;
			}

			@Override
			public float getTextUnitLineHeight() {
				return 1.0f;
			}

			@Override
			public String getTextUnitRuledLineStyle() {
				return "line20";
			}

			@Override
			public boolean getTextUnitVerticalWriting() {
				return false;
			}

			@Override
			public void setTextUnitBackgroundColor(String value) {
				
			}

			@Override
			public void setTextUnitBackgroundColorAlpha(float value) {
				
			}

			@Override
			public void setTextUnitBorderStyle(String value) {
				
			}

			@Override
			public void setTextUnitFontColor(String value) {
				
			}

			@Override
			public void setTextUnitFontFamily(String value) {
				
			}

			@Override
			public void setTextUnitFontSize(float value) {
				
			}

			@Override
			public void setTextUnitLineHeight(float value) {
				
			}

			@Override
			public void setTextUnitRuledLineStyle(String value) {
				
			}

			@Override
			public void setTextUnitVerticalWriting(boolean value) {
				
			}
        	
        });

        if (context == null) {
            context = new CmContext();
        }
        context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
        context.setExtData("toFocus", true);
        
        controller.addUnit(unitModel, context);
    }
    
    IModel find_dummy_unit_model(IModel model)
    {
    	// Searches depth first in pre-order, the model itself before its children, and returns the
    	// first model whose type is "$dummy"; it returns null if no model in the tree matches.
    	if (model.getModelType().equals("$dummy"))
    	{
    		return model;
    	}
    	for (IModel m = model.getFirstChild(); m != null; m = m.getNextSibling())
    	{
    		IModel model2 = find_dummy_unit_model(m);
    		if (model2 != null)
    		{
    			return model2;
    		}
    	}
    	 return null;
    }
    void handleAddPageAndImage(CmContext context, NtUnitController controller)
    {
    	// Without a context or an image in its "image" entry, there is nothing to insert, so the
    	// method returns after a debug log.
    	if (context == null) {
            CmLog.debug("No context, No image.");
            return;
        }
        
        final Blob image = context.getExtData("image", (Blob)null);
        if (image == null) {
            CmLog.debug("No image data.");
            return ;
        }

        // Any exception while building or inserting the page is logged and not rethrown.
        try {
            NtNoteController nc;
            IModelManager    m;
            IModel			model;				// ページのモデル
            IModel          dummy;              // ダミーユニットのモデル

            nc = controller.getNoteController();
            // The image model comes from the controller's model manager, while the page template
            // uses the note controller's manager.
            m = controller.getModelManager();		// 画像ユニットの為のMM
            model   = NtDocumentTemplate.newPage(nc.getModelManager());
            dummy = find_dummy_unit_model(model);
            // If the template holds no dummy unit, nothing is registered or inserted.
            if (dummy != null)
            {
                final String attchId = controller.getDocument().getAttachmentManager().registerAttachment(image, image.getMimeType(), null);
            final IModel unitModel = UnImageUnit.createImageModel(m, attchId);
            unitModel.setProperty("width",  (double)200);
            unitModel.setProperty("height", (double)200);
            context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
            context.setExtData("toFocus", false);
            
            // The image model goes straight into the dummy unit's model, which is why it is added
            // before the page is inserted.
            dummy.add(unitModel);
            final List<IModel> pages = new ArrayList<IModel>();
            pages.add(model);
            // The new page is passed as a one-element list together with the note's current page
            // index.
            nc.addPagesCore(pages, nc.getCurrentPageIndex(), null, true, false, null);
            }
        } catch (Exception e) {
        	CmLog.error(e);
        }

    }

}
