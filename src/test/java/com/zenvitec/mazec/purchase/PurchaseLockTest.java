/*
 * Checks that the paid rotation stays locked until purchases are restored. A purchase attempt
 * through PurchaseManager, with the store activity as host, must leave the product unpurchased.
 * After LbIabHelper.setTestPurchase marks it bought, restoreProductsAsync with the main looper
 * idled must unlock it. The After method clears the test purchases so they do not carry over into
 * other tests.
 */
package com.zenvitec.mazec.purchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.mazec.AddonStoreActivity;
import com.zenvitec.mazec.purchase.iab.LbIabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The paid 45-degree rotation asks for its purchase and stays locked when the billing stand-in
 * answers unpaid; a purchase set by the test's own call unlocks it once the app restores its purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLockTest {
	@After
	public void forget() {
		LbIabHelper.clearTestPurchases();
	}

	@Test
	public void paidFeatureStaysLockedUntilItsPurchaseIsRestored() {
		String sku = LbInAppPurchaseConstants.PRODUCTID_45DEGREE_ROTATION;
		AddonStoreActivity store = Robolectric.buildActivity(AddonStoreActivity.class).setup().get();
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(sku));

		PurchaseManager.getInstance().purchaseProduct(sku, null, store);
		// Runs the purchase's posted answer before the lock is checked.
		ShadowLooper.idleMainLooper();
		assertFalse("an unpaid purchase unlocked the feature", LbInAppPurchaseUtils.isPurchaseProduct(sku));

		LbIabHelper.setTestPurchase(sku);
		PurchaseManager.getInstance().restoreProductsAsync(store, null, false, false);
		// The restore is asynchronous, so its posted work is run before the feature is checked
		// again.
		ShadowLooper.idleMainLooper();
		assertTrue("the test's purchase did not unlock the feature", LbInAppPurchaseUtils.isPurchaseProduct(sku));
	}
}
