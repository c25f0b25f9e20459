/*
 * Wraps one product row layout. The constructor finds the subtitle, price, cart icon and purchase
 * button inside the row. init then picks the add-on product from the layout's own id, sets the
 * product id and subtitle text, and attaches the click listener to the purchase button. Callers
 * read the product id and views through the getters after init.
 */
package com.zenvitec.mazec.purchase;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;

public class ProductTitleView
{
  /**
   * These are filled from findViewById, which gives null when the row lacks that child; only the
   * purchase button is null-checked later.
   */
  TextView m_price = null;
  TextView m_subtitle = null;
  TextView m_button_purchase = null;
  ImageView m_cart = null;
  LinearLayout m_layout = null;
  /**
   * Set only by init; it stays null before init runs or when the layout id matches none of the
   * known rows.
   */
  String m_productId = null;
  View.OnClickListener m_listener = null;

  /**
   * Views are looked up once here, so the layout must already contain its children.
   */
  public ProductTitleView(LinearLayout baseLayout)
  {
    m_subtitle = ((TextView)baseLayout.findViewById(RHelper.getResource("id.subtitle_comment")));
    m_price = ((TextView)baseLayout.findViewById(RHelper.getResource("id.text_price")));
    m_cart = ((ImageView)baseLayout.findViewById(RHelper.getResource("id.icon_pink_cart")));
    m_button_purchase = ((TextView)baseLayout.findViewById(RHelper.getResource("id.button_purchase")));
    m_layout = baseLayout;
  }

  public TextView getButtonPurchase() {
    return m_button_purchase;
  }

  public TextView getSubTitleView() {
    return m_subtitle;
  }

  public TextView getPriceView() {
    return m_price;
  }

  public ImageView getCartIcon() {
    return m_cart;
  }

  public String getProductId() {
    return m_productId;
  }

  /**
   * Each branch compares the layout id with an id resolved by RHelper and sets both the product id
   * and the subtitle string; the chain stops at the first match. An unknown id changes neither,
   * but the listener is still attached. A matching row needs a non-null subtitle view, since
   * setText is called without a check.
   */
  public void init(View.OnClickListener listener)
  {
    // Example: a row whose id is layout_mazec_fr gets PRODUCTID_MAZEC_ADDON_FR and the
    // purchase_french subtitle.
    if (m_layout.getId() == RHelper.getResource("id.layout_mazec_ja"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA;
      m_subtitle.setText(RHelper.getResource("string.purchase_japanese"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_en"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN;
      m_subtitle.setText(RHelper.getResource("string.purchase_english"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_fr"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
      m_subtitle.setText(RHelper.getResource("string.purchase_french"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_de"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE;
      m_subtitle.setText(RHelper.getResource("string.purchase_german"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_es"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES;
      m_subtitle.setText(RHelper.getResource("string.purchase_spanish"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_it"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT;
      m_subtitle.setText(RHelper.getResource("string.purchase_italian"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_zh"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH;
      m_subtitle.setText(RHelper.getResource("string.purchase_chinese"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_ko"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO;
      m_subtitle.setText(RHelper.getResource("string.purchase_korean"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_ru"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU;
      m_subtitle.setText(RHelper.getResource("string.purchase_russian"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_pt"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT;
      m_subtitle.setText(RHelper.getResource("string.purchase_portuguese"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_nl"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL;
      m_subtitle.setText(RHelper.getResource("string.purchase_dutch"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_pl"))
    {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL;
      m_subtitle.setText(RHelper.getResource("string.purchase_polish"));
    }
    else if (m_layout.getId() == RHelper.getResource("id.layout_mazec_all")) {
      m_productId = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL;
      m_subtitle.setText(RHelper.getResource("string.purchase_all"));
    }
    // Attaches only when both the button and the listener exist; a second init call replaces the
    // earlier listener.
    if ((m_button_purchase != null) && (listener != null))
      m_button_purchase.setOnClickListener(listener);
  }

  public LinearLayout getLayout()
  {
    return m_layout;
  }
}
