/*
 * A store screen that lists add-on language packs as rows and shows each one as purchased or for
 * sale. onCreate inflates one ProductTitleView per name in LANGPACK_LAYOUT_NAMES_JA, puts the
 * first six rows in one list and the rest in a second list, and sends row clicks through a shared
 * one-second click throttle. checkPurchaseMazec walks the rows and, for each Mazec product id,
 * shows either the purchased label or the buy button with a price from m_priceDic. onResume and
 * onPause register this activity with CmTaskManager and clear it again.
 */
package com.zenvitec.mazec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.ProductTitleView;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddonStoreActivity extends FragmentActivity {
    
    /** リクエストコード*/
    public static final int REQUEST_CODE = 1;
    
    /**
     * mOldClickTime is static and shared by every instance; it starts at 0, so the first click
     * always passes the 1000 ms check.
     */
    private static final long CLICK_DELAY = 1000l;		// ミリ秒
	private static long mOldClickTime;// 時間遅延用の時刻
    
	/**
	 * This is the number of rows per list: with twelve names, indexes 0 to 5 go to the first list
	 * and indexes 6 to 11 to the second.
	 */
	protected static final int LIST_ROW_COUNT = 6;
    
    /**
     * Each entry becomes the id resource name "id.<entry>" for one inflated row, so the order of
     * this array is the order on screen.
     */
    private static final String LANGPACK_LAYOUT_NAMES_JA[] =
    	{
    	"layout_mazec_en",
    	"layout_mazec_fr",
    	"layout_mazec_de",
    	"layout_mazec_it",
    	"layout_mazec_es",
    	"layout_mazec_ru",
    	"layout_mazec_pt",
    	"layout_mazec_nl",
    	"layout_mazec_pl",
    	"layout_mazec_zh",
    	"layout_mazec_ko",
    	"layout_mazec_all"
    	};

    /**
     * These are the same names in other orders: EN_JA puts layout_mazec_ja first, EN places it
     * after layout_mazec_pl, and all three arrays end with layout_mazec_all.
     */
    private static final String LANGPACK_LAYOUT_NAMES_EN_JA[] =
    	{
    	"layout_mazec_ja",
    	"layout_mazec_fr",
    	"layout_mazec_de",
    	"layout_mazec_it",
    	"layout_mazec_es",
    	"layout_mazec_ru",
    	"layout_mazec_pt",
    	"layout_mazec_nl",
    	"layout_mazec_pl",
    	"layout_mazec_zh",
    	"layout_mazec_ko",
    	"layout_mazec_all"
    	};

    private static final String LANGPACK_LAYOUT_NAMES_EN[] =
    	{
    	"layout_mazec_fr",
    	"layout_mazec_de",
    	"layout_mazec_it",
    	"layout_mazec_es",
    	"layout_mazec_ru",
    	"layout_mazec_pt",
    	"layout_mazec_nl",
    	"layout_mazec_pl",
    	"layout_mazec_ja",
    	"layout_mazec_zh",
    	"layout_mazec_ko",
    	"layout_mazec_all"
    	};
    
    /**
     * m_productViews keeps the row order, and m_priceDic maps a product id to its display price.
     */
    protected ArrayList<ProductTitleView> m_productViews;
	protected Map<String, String> m_priceDic;
	/**
	 * m_purchased_allLanguages is true when the all-languages pack is owned, and then every Mazec
	 * row shows as purchased.
	 */
	protected boolean m_purchased_allLanguages = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Mazec2 選択画面
        this.setContentView(RHelper.getResource("layout.addon_store_main"));

		m_productViews = new ArrayList<ProductTitleView>();
		m_priceDic = new LinkedHashMap<String, String>();
        
		final LinearLayout layout_main = (LinearLayout)findViewById(RHelper.getResource("id.product_mazec"));
		final TextView addonComment = (TextView)layout_main.findViewById(RHelper.getResource("id.mazec2_addon_comment"));
		final LinearLayout layoutList1 = (LinearLayout)layout_main.findViewById(RHelper.getResource("id.langpack_list_1"));
		final LinearLayout layoutList2 = (LinearLayout)layout_main.findViewById(RHelper.getResource("id.langpack_list_2"));
		final LayoutInflater inflater = getLayoutInflater();
		
		String layout_names[] = LANGPACK_LAYOUT_NAMES_JA;

		for (int i = 0; i < layout_names.length; i++) {
			final LinearLayout layout_product = (LinearLayout)inflater.inflate(RHelper.getResource("layout.product_title"), null);
			if (layout_product != null) {
				String layout_name = layout_names[i];
				int id = RHelper.getResource(String.format("id.%s", layout_name));

				layout_product.setId(id);
				final ProductTitleView productTitleView = new ProductTitleView(layout_product);
				productTitleView.init(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 時間遅延用のチェック
                        if (!isClickEvent()) {
                            return;
                        }

                        onPurchaseBtnClick(productTitleView);
                    }
                });
				m_productViews.add(productTitleView);
				if (i < LIST_ROW_COUNT) {
					layoutList1.addView(layout_product);
				} else {
					layoutList2.addView(layout_product);
				}

				// The remainder equals 5 at i = 5 and i = 11, so the last row of each list hides
				// its separator.
				if (i % LIST_ROW_COUNT == LIST_ROW_COUNT - 1) {
					View layout_sep = layout_product.findViewById(RHelper.getResource("id.product_title_separator"));
					layout_sep.setVisibility(View.INVISIBLE);
				}
			}
		}

        // CLOSE button
        TextView textButton = (TextView)findViewById(RHelper.getResource("id.button_close"));
        if (textButton != null) {
        	textButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View arg0) {
	            	finish();
	            }});
        }
        
        // This listener reruns checkPurchaseMazec to refresh every row.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPurchaseMazec();
            }
        };
        // This listener first runs the dictionary update check and then reruns checkPurchaseMazec
        // whatever isSuccess reports.
        DialogInterface.OnClickListener listenerMazecRestored = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new NtDownloadManagerForMazecDic(AddonStoreActivity.this).dictionaryUpdateCheckOnPurchaseOperation(new NtDownloadManagerForMazecDic.OnFinishedListener() {
					@Override
					public void onFinish(boolean isSuccess) {
                        checkPurchaseMazec();
					}
				});
            }
        };
        
        // restore
        TextView  restoreButton = (TextView)findViewById(RHelper.getResource("id.button_restore"));
        restoreButton.setVisibility(View.VISIBLE);
        restoreButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            }
        });
        
        this.getProductPriceAsync();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for REQUEST_CODE are absorbed here; every other request code goes to the
        // superclass.
        if (requestCode != REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The all-languages flag is computed first because each per-row check reads it; rows whose
     * product id is not a Mazec product are left untouched.
     */
    void checkPurchaseMazec() {
		m_purchased_allLanguages = LbInAppPurchaseUtils.isPurchaseProduct(this, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);
		for (ProductTitleView pv : m_productViews) {
			String productId = pv.getProductId();
			if (LbInAppPurchaseUtils.isMazecProduct(productId)) {
				checkPurchaseMazec(productId, pv);
			}
		}
    }
    
    void checkPurchaseMazec(String productId, final ProductTitleView pv) {
		if (pv == null || productId == null) {
			return;
		}
		pv.getSubTitleView().setVisibility(View.VISIBLE);

		// 購入済みの場合.
		if (LbInAppPurchaseUtils.isPurchaseProduct(this, productId) || m_purchased_allLanguages) {
			//	購入済みのためアイテムを隠す.
			pv.getCartIcon().setVisibility(View.GONE);
			pv.getPriceView().setText(RHelper.getResource("string.purchase_purchased"));
			pv.getButtonPurchase().setVisibility(View.GONE);
		} else {
			// 購入可。
			pv.getButtonPurchase().setVisibility(View.VISIBLE);
			String price = m_priceDic.get(productId);
			// Without a price entry, only the buy button is shown, and the price text and cart
			// icon keep whatever state they had.
			if (price != null) {
				pv.getPriceView().setText(price);
				pv.getPriceView().setVisibility(View.VISIBLE);
				pv.getCartIcon().setVisibility(View.VISIBLE);
			}
		}
		// invalidate asks the row to redraw after its visibility and text changes.
		pv.getLayout().invalidate();
    }
    
	private void onPurchaseBtnClick(ProductTitleView productTitleView) {
		String productId = productTitleView.getProductId();
	}
    
    /**
     * 時間遅延用のチェック
     * ボタン押下イベント
     * @return true クリックイベント可能
     * @return false クリックイベント不可
     */
    public static boolean isClickEvent(){
        long mNowClickTime= System.currentTimeMillis();
        // For example, clicks at 10000 ms and 10600 ms differ by 600, so the second is rejected
        // and mOldClickTime stays 10000. A click at 11000 ms then passes, because rejected clicks
        // never move the window.
        if ((mNowClickTime - mOldClickTime) < CLICK_DELAY) {
            return false;
        }
        mOldClickTime= mNowClickTime;
        return true;
    }
    
	@Override
    public void onResume() {
        super.onResume();

		// initialize is called before each getInstance here; the activity is registered while it
		// is resumed and replaced by null when it pauses.
		CmTaskManager.initialize();
		CmTaskManager.getInstance().setActivity(this);
	}
    
	@Override
    public void onPause() {
        super.onPause();
        
        CmTaskManager.initialize();
        CmTaskManager.getInstance().setActivity(null);
    }

	protected void getProductPriceAsync() {
	}
}
