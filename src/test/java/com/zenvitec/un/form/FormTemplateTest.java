/*
 * Builds a small sheet template on disk whose form layer holds background-form children, applies
 * it to the current page and checks which form units the page then holds. Each test creates a
 * fresh document state file, adds an UnBGFormUnit model with form models to the layer at
 * LayerIndex.FORM, saves and closes the manager, and only then sends CMD_APPLY_SHEETTEMPLATE with
 * that file. The apply takes effect later, so both tests wait until forms() reports the expected
 * count. forms() lists the simple class names of every background-form child on the current page,
 * layer by layer.
 */
package com.zenvitec.un.form;

import static com.zenvitec.un.UnEditor.*;
import static org.junit.Assert.assertEquals;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A sheet template whose form layer holds ruled lines, squared paper, a table, a labeled list and a
 * schedule, applied to the current page from the editor, puts those forms on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTemplateTest {

	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * Model type names of the five forms; the expected class list is written in this same order.
	 */
	private static final String[] FORMS = { "$ruledline", "$squared", "$table", "$labeledlist", "$schedule" };

	@Test
	public void sheetTemplateFormsAreLaidOnThePage() throws Exception {
		open();
		File dir = CmUtils.getTemporaryDataDirectory();
		File state = File.createTempFile("forms", ".state", dir);
		// A fresh document state named after the temporary file, so applying the template reads
		// this file.
		IModelManager mm = NtDocumentTemplate.newDocument(dir, state.getName());
		// The root's first child is the page that gets the form layer.
		IModel page = mm.getRootModel().getFirstChild();
		IModel formLayer = page.getChildModels().get(NtLayerController.LayerIndex.FORM.intValue());
		IModel bgform = mm.newModel(UnBGFormUnit.MODELTYPE);
		for (int i = 0; i < FORMS.length; i++) {
			IModel form = mm.newModel(FORMS[i]);
			form.setProperty("x", 20.0);
			// Forms are stacked 100 apart with 90 height, leaving 10 between them: form 0 spans y
			// 20 to 110, form 4 spans y 420 to 510.
			form.setProperty("y", 20.0 + 100 * i);
			form.setProperty("width", 360.0);
			form.setProperty("height", 90.0);
			bgform.add(form);
		}
		formLayer.add(bgform);
		// The template must be written to its state data before close, or the applied file would
		// not hold the forms.
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();

		// Applied to the current page only.
		perform(NtCommand.CMD_APPLY_SHEETTEMPLATE, ext("storageFile", state, "sheetChangeType", LibrarySheetViewDialog.SheetChangeType.CurrentPage));
		waitFor(() -> forms().size() == FORMS.length);
		// The unit classes follow the order the models were added to the background form.
		assertEquals("[UnRuledlineUnit, UnSquaredUnit, UnTableUnit, UnLabeledlistUnit, UnScheduleUnit]", forms().toString());
	}

	@Test
	public void tableWithoutLabelsAndGridOfUnknownStyleAreLaid() throws Exception {
		open();
		File dir = CmUtils.getTemporaryDataDirectory();
		File state = File.createTempFile("forms", ".state", dir);
		IModelManager mm = NtDocumentTemplate.newDocument(dir, state.getName());
		IModel formLayer = mm.getRootModel().getFirstChild().getChildModels().get(NtLayerController.LayerIndex.FORM.intValue());
		IModel bgform = mm.newModel(UnBGFormUnit.MODELTYPE);
		// A labeled list model that acts as the table.
		IModel table = mm.newModel("$labeledlist");
		table.setProperty("ar-style", 6); // enclosing table
		table.setProperty("lb-label", new ArrayList<Object>()); // no labels yet
		bgform.add(table);
		IModel grid = mm.newModel("$squared");
		grid.setProperty("gl-style", 9); // a line style this version does not know
		bgform.add(grid);
		formLayer.add(bgform);
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		mm.close();

		perform(NtCommand.CMD_APPLY_SHEETTEMPLATE, ext("storageFile", state, "sheetChangeType", LibrarySheetViewDialog.SheetChangeType.CurrentPage));
		// Two forms must appear, proving neither model was dropped when it was loaded.
		waitFor(() -> forms().size() == 2);
		assertEquals("[UnLabeledlistUnit, UnSquaredUnit]", forms().toString());
		// the forms are drawn as the page lays them out
		for (DfController layer : sheet().getCurrentPage().getChildren()) {
			// Lays every background form's children into a 20, 20, 360 by 90 box; the test fails
			// if that layout throws.
			for (DfController unit : layer.getChildren()) {
				if (unit instanceof UnBGFormUnit) {
					for (DfController form : unit.getChildren()) {
						((UnBGFormUnit) unit).layoutUnit(form.getModel(), 20, 20, 360, 90, new EditContext());
					}
				}
			}
		}
	}

	private static List<String> forms() {
		// Walks every layer of the current page and collects only children of UnBGFormUnit; the
		// list is empty when the page has no background form.
		List<String> kinds = new ArrayList<String>();
		for (DfController layer : sheet().getCurrentPage().getChildren()) {
			for (DfController unit : layer.getChildren()) {
				if (unit instanceof UnBGFormUnit) {
					for (DfController form : unit.getChildren()) {
						kinds.add(form.getClass().getSimpleName());
					}
				}
			}
		}
		return kinds;
	}
}
