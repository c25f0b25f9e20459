/*
 * Signs in against the stub cloud, starts the cabinet's MainActivity and runs the rating
 * promotion, which shows a dialog tagged "PromotionDialog". Clicking the dialog's button must
 * start an activity whose data is the dialog's review URL.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zenvitec.cs.StubCloud;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.SignedIn;
import com.zenvitec.nt.cabinet.CustomerRatingPromotionItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The cabinet's rating promotion opens this note app's review page. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRatingPromotionDialogTest {
	@Rule public StubCloud cloud = new StubCloud();

	@Test
	public void rateButtonOpensTheNoteAppReview() throws Exception {
		Intent cabinet = SignedIn.startUp(cloud);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, cabinet).setup().get();
		ShadowLooper.idleMainLooper();
		new CustomerRatingPromotionItem().performPromotion(1.0, main);
		ShadowLooper.idleMainLooper();
		CustomerRatingPromotionDialog dlg = (CustomerRatingPromotionDialog) main.getSupportFragmentManager().findFragmentByTag("PromotionDialog");
		assertNotNull("no rating dialog", dlg);
		// Each call to getNextStartedActivity removes one queued intent. The empty loop drains the
		// intents started during startup, so the next intent read comes from the button.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null) { }
		((android.view.ViewGroup) dlg.getDialog().findViewById(R.id.dlg_customer_promo_btn)).getChildAt(0).performClick(); // UiButton takes its clicks on its face
		Intent review = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull("the button opened nothing", review);
		// The started intent's data string must equal the dialog's review URL constant.
		assertEquals(CustomerRatingPromotionDialog.mNoteReviewUrl, review.getDataString());
	}
}
