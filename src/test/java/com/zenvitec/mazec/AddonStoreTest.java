/*
 * Drives the add-on store activity under Robolectric. After setup and checkPurchaseMazec, it
 * counts the product rows whose purchase button is visible and requires every row to be for sale.
 * It then asks PurchaseManager to buy the English add-on, with the store as host, and idles the
 * main looper so the answer arrives. The product must stay unpurchased, and the latest alert
 * dialog must carry the invalid-product message.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.PurchaseManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The add-on store lists its language packs for sale, and a purchase attempt is answered unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AddonStoreTest {

	@Test
	public void storeListsProductsAndAPurchaseIsAnsweredUnpaid() {
		AddonStoreActivity store = Robolectric.buildActivity(AddonStoreActivity.class).setup().get();
		store.checkPurchaseMazec();
		// A non-empty first language pack list shows that the store built its rows during setup.
		LinearLayout list = store.findViewById(RHelper.getResource("id.langpack_list_1"));
		assertTrue("the store lists no products", list.getChildCount() > 0);
		int forSale = 0;
		for (com.zenvitec.mazec.purchase.ProductTitleView pv : store.m_productViews) {
			// A row counts only if it is bound to a product id and its purchase button is visible,
			// so an equal count means no row hides its button or lacks a product.
			if (pv.getProductId() != null && pv.getButtonPurchase().getVisibility() == View.VISIBLE) forSale++;
		}
		assertEquals("every language pack is for sale", store.m_productViews.size(), forSale);

		String sku = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN;
		PurchaseManager.getInstance().purchaseProduct(sku, null, store);
		// Runs the tasks the purchase posted to the main looper, so its answer and dialog are in
		// place before the checks.
		ShadowLooper.idleMainLooper();
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(store, sku));
		// getLatestAlertDialog gives the most recent alert shown in this test, so the purchase
		// answer must be the last dialog opened.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no answer to the purchase", shown);
		assertEquals(store.getString(RHelper.getResource("string.purchase_msg_invalid_product")),
				org.robolectric.Shadows.shadowOf(shown).getMessage().toString());
	}
}
