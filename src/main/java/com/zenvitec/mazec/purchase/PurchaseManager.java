/*
 * Handles in-app billing for add-on products through one shared instance, which holds a billing
 * helper and the last inventory it queried. The helper is set up lazily and then used to query
 * owned items, launch purchase flows and receive activity results. A purchase passes through a
 * chain of callbacks: setup finished, purchase flow finished, receipt sent by a form POST, consume
 * finished, then a local purchased flag is stored and the caller's success listener runs.
 * Inventory queries run one at a time: while the helper reports setup status 1, new init calls are
 * queued and replayed one per successful query. Purchase state is also kept in shared preferences
 * under keys prefixed "PurchaseProduct:", which are read when no inventory has been loaded, and
 * the dummy-mode handlers edit those keys directly and consume purchases.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbIabHelper;
import com.zenvitec.mazec.purchase.iab.LbIabResult;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbProductInfo;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 追加語言管理クラス
 */
public class PurchaseManager {
	//シングルトン
	private static PurchaseManager mSingleton;
	//在庫情報
	LbInventory m_licenseInfo;
	/**
	 * Created in setUp and set back to null when setup throws or on dispose; most methods treat
	 * null as billing being unavailable and return early.
	 */
	LbIabHelper m_Helper;
	public Context getContext(){
		return m_context;
	}
	/**
	 * シングルトンのインスタンススを取得
	 * @return
	 */
	public static synchronized PurchaseManager getInstance(){
		// Created lazily under the class monitor; the private constructor initializes
		// CmTaskManager, so the first call to this method has that side effect.
		if (mSingleton == null) mSingleton = new PurchaseManager();
		return mSingleton;
	}

	//サポートする追加言語
	private static List<String> SUPPORTED_LANGS = null;
	static{
		// The list stays empty, so getSupportedLanguages returns an empty list and
		// getLangFromProductId always returns null.
		List<String> langs = new ArrayList<String>();
		SUPPORTED_LANGS = Collections.unmodifiableList(langs);
	} 
	//実際に購入する在庫情報のID
	private static List<String> PRODUCTID_LIST = null;
	static{
		// Passed as the item list to every inventory query and matched by index against
		// SUPPORTED_LANGS in getLangFromProductId; it is empty here.
		List<String> list = new ArrayList<String>();
		PRODUCTID_LIST = Collections.unmodifiableList(list);
	} 
	
	
	/**
	 * サポートする追加言語のリストを取得
	 * @return
	 */
	public List<String> getSupportedLanguages(Context ctx){
		return SUPPORTED_LANGS;
	}

	/**
	 * 購入済みの追加言語のリストを取得
	 * @return
	 */
	public List<String> getPurchasedLanguages(Context ctx){
		// A new empty list is built on every call, so the purchased count is always zero.
		List<String> plangs = new ArrayList<String>();
		return plangs;
	}
	
	/**
	 * 未購入の追加言語があるかチェック
	 * @return
	 */
	public boolean hasNotPurchasedLanguages(Context ctx){
		// With both lists empty as built here, this compares 0 < 0 and returns false.
		return getPurchasedLanguages(ctx).size() < getSupportedLanguages(ctx).size();
	}

	/**
	 * 通信開始待機用コンテキスト
	 */
	private class InitParams{	
		/**
		 * Holds the arguments of an init call that was deferred because a query was already
		 * running; the constructor takes them in a different order from init, and the replay
		 * passes the fields back in init's order.
		 */
		Context m_ctx;					//起動時のコンテキスト
		boolean m_showMessage = false;	//インスタンス強制起動時のエラーメッセージ表示指定フラグ
		boolean m_getDetails = false;	//アイテム詳細を取得するフラグ
		QueryInventorySucceededListener m_listener; //呼び出し元コールバック
		public InitParams(Context c, QueryInventorySucceededListener l, boolean s, boolean g){
			m_ctx = c;
			m_showMessage = s;
			m_getDetails = g;
			m_listener = l;
		}
	}
	
	/**
	 * FIFO queue of deferred init calls; entries are added in init and the head is replayed and
	 * removed after a successful inventory query.
	 */
	protected ArrayList<InitParams> m_context_waiting_list = new ArrayList<InitParams>();
		    
    /**
     * 在庫情報を更新
     * @param context
     * @param listener
     * @param getDetails
     * @param showInitFailedMessage
     */
    public void init(final Context context, final QueryInventorySucceededListener listener,
    				final boolean getDetails, final boolean showInitFailedMessage){
    	// The decision to run now or to queue is made under s_Lock, the same monitor that the
    	// inventory readers use.
    	synchronized(s_Lock){
    		if(m_Helper == null || m_Helper.getSetupStatus() != 1){
    			// setUp builds a new helper from m_context, so this must be assigned before setUp
    			// runs.
    			m_context = context;
    		}else{
    			//通信中なので自分の呼び出しは待機リストに入れる
    			m_context_waiting_list.add(new InitParams(context, listener, showInitFailedMessage, getDetails));
    			return;
    		}
    	}
    	// Listener that's called when we finish querying the items and
        // subscriptions we own
        LbIabHelper.QueryInventoryFinishedListener gotInventoryListener = new LbIabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(final LbIabResult result, final LbInventory inv) {
		    	CmLog.debug("[PurchaseManager] Query inventory finished.");	
		   		if(!result.isFailure() && inv != null){
	    			// The comparison must run before m_licenseInfo is overwritten, because the
	    			// previous inventory is lost after the assignment.
	    			boolean issame = LbInAppPurchaseUtils.samePurchaseInfo( m_licenseInfo, inv );
	    			// Price, title and isActiveProduct read this inventory from now on, and
	    			// isActiveProduct stops falling back to the stored flags.
	    			m_licenseInfo = inv;
	    			
	    			if( listener != null ){
	    				listener.onQueryInventorySucceeded( result , inv );
	    			}
	    			
	    			//購入しているアイテムに更新があるとき言語情報を更新
    				if (issame == false) {
    					//インストール済みの言語情報が更新したので再度言語情報等の再読み込みが必要であることをセット
    					CmLog.info("[PurchaseManager]purchase info changed. call setNeedReload.");	
    					
    					// The language resources are marked for reload only when the set of owned
    					// purchases differs from the previous query.
    					LangResouceManager.getInstance(context).setNeedReload();
    				}
	    			
	    			//初期化要求が残っているか確認
	    			if(m_context_waiting_list.size() > 0){
	    				// Only one deferred request is replayed per successful completion; the
	    				// replayed call's own completion then replays the next one.
	    				InitParams param = m_context_waiting_list.get(0);
        				init(param.m_ctx, param.m_listener, param.m_getDetails, param.m_showMessage);
	    				m_context_waiting_list.remove(0);
	    			}
		   		} else {
		   			// On failure the stored inventory is left unchanged and the caller's listener
		   			// is not called; the account dialog appears only when the flag was set and the
		   			// context is a FragmentActivity.
		   			CmLog.debug("[PurchaseManager] Failed to query inventory: %d", result.getResponse());
		   			if(showInitFailedMessage && context instanceof FragmentActivity){
						LbInAppPurchaseUtils.showInvalidAccountMessageForRestore((FragmentActivity)context);
		   			}
		   		}
	        }	            
        };	        
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        setUp( new LbIabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(LbIabResult result) {
                CmLog.debug("[PurchaseManager] Setup finished.");

                // A null result means setUp found the helper already set up and called back at
                // once, so it counts as success and the query goes ahead.
                if (null != result && !result.isSuccess()) {
                    // Oh no, there was a problem.
                    CmLog.debug("[PurchaseManager] Problem setting up in-app billing: %d", result.getResponse());

	                if(showInitFailedMessage && context instanceof FragmentActivity){
						LbInAppPurchaseUtils.showInvalidAccountMessageForRestore((FragmentActivity)context);
		    		}
                    return;
                }
                
                // The helper can be null here if setUp caught an exception or dispose ran before
                // this callback.
                if( m_Helper != null )
            		m_Helper.queryInventoryAsync(getDetails, PRODUCTID_LIST, gotInventoryListener);
        }});
    }	        
    
    /**
     * A locally stored purchase makes the product available at once; the all-add-on product is
     * otherwise unavailable; any other id is mapped to a language and LangResouceManager decides,
     * and ids with no language give false.
     */
    public static boolean isAvailableProduct( Context context , String productId ){
    	boolean purchased = LbInAppPurchaseUtils.isPurchaseProduct(context, productId );
    	if( purchased )
    		return purchased;
    	if( productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL) )
    		return purchased;
    	String lang = getLangFromProductId(productId);
    	if( lang == null )
    		return false;
    	return LangResouceManager.getInstance(context).isAvailable(lang, false, true);
    }
    
    /**
     * Passes null as the second argument, so the full update information is returned.
     */
    public static LinkedHashMap<String,String> checkUpdateInfo( Context context ){
    	return NtDownloadManagerForMazecDic.getUpdateInfo(context, null);
    }
    public static void loadUpdateInfo( Context context ){
    	NtDownloadManagerForMazecDic.loadUpdateInfo(context);
    }
    
    /**
     * プロダクトIDから対象言語を取得
     * @param productId
     * @return
     */
    private static String getLangFromProductId(String productId){
    	// Finds the product's position by linear search; for example, an id at position 2 with
    	// only two supported languages fails the bound check and gives null.
    	int index = -1;
    	for(int i=0; i<PRODUCTID_LIST.size(); i++){
    		if(PRODUCTID_LIST.get(i).equals(productId)){
    			index = i;
    			break;
    		}
    	}
    	if(index < 0 || index >= SUPPORTED_LANGS.size()){
    		return null;
    	}

    	return SUPPORTED_LANGS.get(index);
    }
	


	
	
	/**
	 * Context of the most recent init call that was not queued; setUp passes it to the new helper.
	 */
	Context m_context;
	boolean mSetupDone = false;
	 
	/**
	 * purchaseProductの戻り値
	 */
	public class Result{
		/**
		 * 購入処理を開始した
		 */
		public final static int PURCHASED = 0;
		/**
		 * 購入済み 
		 */
		public final static int ALREADY_PURCHASED = 1;
		/**
		 * キャンセル 
		 */
		public final static int CANCEL = 2;
	}
	
	/**
	 * In-App Billing Listener
	 */
    public interface QueryInventorySucceededListener {
        /**
         * Called only after a query succeeds with a non-null inventory, before any deferred init
         * is replayed.
         */
        public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv);
    };
		
	 
	 /**
     * 在庫情報の取得状態
     */
    public static final int INVENTORY_UNDONE = 0;//未調査状態
    public static final int INVENTORY_STARTED = 1;//在庫情報を取得中
    public static final int INVENTORY_FINISHED = 2;//取得済み		
	
	/**
	 * ロック用クラス
	 */
	static class Lock{	
	}
	
	/**
	 * Shared monitor for init's run-or-queue decision and for the inventory readers; setUp and
	 * dispose use the instance monitor instead.
	 */
	public static Lock s_Lock = new Lock();
	
	
	/**
	 * タスク管理を初期化する
	 */
	private PurchaseManager() {
		// Runs once, because the singleton is created only once.
		CmTaskManager.initialize();
	}

	
	/**
	 * 課金ヘルパーを初期化する。初期化済みの場合はnullの結果でリスナを呼ぶ。
	 * 
	 * @param setupFinishedListener
	 */
	private synchronized void setUp( LbIabHelper.OnIabSetupFinishedListener setupFinishedListener ) {
		// When the helper is already set up, the listener is called synchronously with a null
		// result, which callers treat as success.
		if( m_Helper != null && m_Helper.isSetupDone() ){
			CmLog.debug("[PurchaseManager] set up is done.");
			if(null != setupFinishedListener){
				setupFinishedListener.onIabSetupFinished(null);
			}
			return;
		}
		// startSetup reports through the listener later; if construction or setup throws, the
		// listener is not called from here.
		try {
			m_Helper = new LbIabHelper(m_context, getPublicKey());
			m_Helper.startSetup(setupFinishedListener);
		} catch (IllegalStateException e){
			CmLog.debug("[PurchaseManager] purchase process is working.", e);
		} catch ( Exception e ){
			CmLog.debug( "[PurchaseManager] initialize FAILED!!" , e );
			m_Helper = null;
		}
	}	
    
    /**
     * ライセンスキー
     */
    public String getPublicKey(){
	    // The key is built from three parts, each decoded with its own index, and joined in this
	    // fixed order.
	    String publicKey = 
				LbInAppPurchaseUtils.decodeKey("NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBiWR8PhH{BMn4VV,z2wjSr4X4Yl1R6Uhy7RD0dZZj3j1iQsCuRzYcngKy7mNeVV8bkyrxyLYsudyHe[t8XV,I6h4z2Eodj", 1)
				+LbInAppPurchaseUtils.decodeKey("64rWkT5LoQFpNOn;d{pItsYZMX8nks\uffe5{QnK:e6y1I9t:Jl-Tpl{MtgJ3eFYyleszUu9uyg7Ytzt8kykWyqHOE2ki-8VtY6FISmwGylmvhcn\uffe5joKjRzTUx9qo1rxz1HwD[ThEQLz3:", 2)
				+LbInAppPurchaseUtils.decodeKey("9yfppyihH{7Q:TN96jSn\uffe5khDqLkpjlt<M7Qh2KDd;[.J3eeUiIyjnVD.z]VQmp2hIRe3}TRLEjVNx8yszx.X<[eHUMkmJfXtDpwD7.jL.dxrWREzLGDTDE", 3);
	    return publicKey;
    }

	/**
	 * Disposes the billing helper and terminates the task manager.
	 */
	public synchronized void dispose() {
		// The helper is released before the task manager is terminated; the singleton itself stays
		// in place, so the next setUp builds a fresh helper on the same instance.
		if( m_Helper != null ) {
			m_Helper.dispose();			
			m_Helper = null;
		}
		CmTaskManager.terminate();
	}

	/**
	 * Disposes the singleton instance if it exists.
	 */
	public static void disposeIfExists() {
		// Does not create the singleton, so calling this before any getInstance does nothing.
		if ( mSingleton != null ){
			mSingleton.dispose();
		}
	}
	
	public boolean hasIncompletePurchases() {
		// Reports false whenever there is no helper.
		return m_Helper != null && m_Helper.hasIncompletePurchases();
	}
	
	/**
	 * Forwards activity results to the billing helper.
	 */
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results that arrive before setup or after dispose are dropped.
		if ( m_Helper == null ) {
			return;
		}
		m_Helper.handleActivityResult(requestCode, resultCode, data);
	}

	 /**
	 * In-App Billing Server Connection
	 */
    class PostServletTask {
	    /**
	     * Holds one receipt POST; execute sends an empty message, and handleMessage then does the
	     * network call on the looper this Handler was bound to when the task was created.
	     */
	    String m_url = null;
		List<Pair<String, Object>> m_paramDic = null;
		LbPurchaseInfo m_purchase = null;
		LbIabHelper.OnConsumeFinishedListener m_consumedListener = null;

		public PostServletTask(String url, List<Pair<String, Object>> paramDic, LbPurchaseInfo purchase, LbIabHelper.OnConsumeFinishedListener consumedListener) {
			this.m_paramDic = paramDic;
			this.m_consumedListener = consumedListener;
			this.m_purchase = purchase;
			this.m_url = url;
		}

		/**
		 * Returns at once; outcomes reach m_consumedListener from handleMessage, not the caller.
		 */
		public void execute(){
			m_postServletHandler.sendEmptyMessage(0);
		}

		Handler m_postServletHandler = new Handler() {
			public void handleMessage(final Message msg) {
				String onResult = null;

				try {
					// Connect, read and write timeouts are each 60 * 1000 ms, that is 60 seconds.
					OkHttpClient client = new OkHttpClient.Builder()
						.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
						.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
						.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
						.build();
					FormBody.Builder builder = new FormBody.Builder();
					for (Pair<String, Object> param : m_paramDic) {
						// Each value is sent as its toString; an exception anywhere in the request
						// is caught below and leaves onResult null.
						builder.add(param.first, param.second.toString());
					}
					Request request = new Request.Builder().url(m_url).post(builder.build()).build();
					Response response = client.newCall(request).execute();
					try {
						if (response.isSuccessful()) {
							// Only a successful HTTP status reads the body; any other status
							// leaves onResult null and is handled like a network failure.
							onResult = response.body().string();
						}
					} finally  {
						// Closing in finally releases the connection even when reading the body
						// throws.
						if (response != null) {
							response.close();
						}
					}
				} catch(final Exception e) {
					CmLog.warn("[PurchaseManager] PostServlet FAILED!!%s", e.toString());
				}

				CmLog.debug("[PurchaseManager] PostReceiptToZenviTecServer onPostExecute.");
				CmLog.debug("[PurchaseManager] result=%s", onResult);

				// Without a purchase there is nobody to report to, so the response is only logged.
				if (m_purchase == null) {
					return;
				}

				Map<String, Object> result = null;
				if (onResult != null) {
					try {
						result = LbInAppPurchaseUtils.createMapFromJson(new JSONObject(onResult));
					} catch (JSONException e) {
						CmLog.warn("[PurchaseManager] PostReceiptServlet FAILED!!\r\n%s", e);
					}
					// Only a parsed reply whose "result" equals "2" is a verification failure and
					// gives code 6; a null body, unparsable JSON or any other value falls through
					// to the success code 0.
					if (result != null && result.get("result").equals("2")) {
						CmLog.warn("[PurchaseManager] PostReceiptServlet Verification FAILED!!");
						CmLog.warn("[PurchaseManager] result=%s", onResult);
						if (m_consumedListener != null){
							LbIabResult iabResult = new LbIabResult(6, "PostReceipt failed.");
							m_consumedListener.onConsumeFinished(m_purchase, iabResult);
						}
						return;
					}
				}
				CmLog.debug("[PurchaseManager] no consumable item : %s", m_purchase.getSku());
				if (m_consumedListener != null){
					LbIabResult iabResult = new LbIabResult(0, "PostReceipt success.");
					m_consumedListener.onConsumeFinished(m_purchase, iabResult);
				}
			}
		};
	};

    /**
     * In-App Billing Server Connection
     */
	public void postReceiptToZenviTecServer(final Activity act, final LbPurchaseInfo purchase, final LbIabHelper.OnConsumeFinishedListener consumedListener){
		// A null purchase returns without calling the listener, so the purchase chain stops here.
		if (purchase == null) {
			return;
		}

		String productId = purchase.getSku();
		String receipt = purchase.toReceiptString();
		String urlStr = LbInAppPurchaseUtils.storeURL("/PostReceipt");
		ArrayList<Pair<String, Object>> paramDic = new ArrayList<Pair<String, Object>>();

		//URLから渡されるパラメータの設定
		addParams(paramDic, LbInAppPurchaseUtils.postParameter(act));
		paramDic.add(new Pair<String, Object>("storeId", "GooglePlay"));
		paramDic.add(new Pair<String, Object>("receipt", receipt));
		paramDic.add(new Pair<String, Object>("productId", productId));
		paramDic.add(new Pair<String, Object>("productIds", purchasedProductIdsString(act)));

		CmLog.debug("[PurchaseManager] URL=%s", urlStr);
		CmLog.debug("[PurchaseManager] %s", paramDic.toString());

		PostServletTask postServletTask = new PostServletTask(urlStr, paramDic, purchase, consumedListener);
		CmLog.debug("[PurchaseManager] PostReceiptToZenviTecServer");
		try {
			// execute only queues a message, so this catch sees enqueue errors and not network
			// failures, which are handled in handleMessage.
			postServletTask.execute();
		} catch ( Exception e ){
			CmLog.debug("[PurchaseManager] exception in PostReceipt : %s", e.toString());
		}
	}

	/**
	 * Splits "a=1&b=2" into (a,1) and (b,2); "k=" splits to one element and is dropped, "k=v=w"
	 * keeps (k,v), and no URL decoding is done.
	 */
	private void addParams( ArrayList<Pair<String,Object>> paramDic , String paramString ){
		if( paramString == null || paramString.length() == 0 )
			return;
		String[] params = paramString.split("&");
		for( int i = 0 ; i < params.length ; i++ ){
			if( params[i] == null || params[i].length() == 0 )
				continue;
			String[] keyAndVal = params[i].split("=");
			if( keyAndVal.length >= 2 ){
				paramDic.add( new Pair<String,Object>(keyAndVal[0], keyAndVal[1]));
			}
		}
	}


	/**
	 * Callback for when a purchase is finished
	 */ 
	public interface OnPurchaseSucceededListener {
		void onPurchaseSucceeded(LbIabResult result, LbPurchaseInfo purchase);
	}


	/**
	 * 購入済み製品IDを連結して文字列に変換
	 * @param context
	 * @return 購入済み製品ID
	 */
	protected static String purchasedProductIdsString(Context context) {
		// Collects every preference key starting with "PurchaseProduct:" whatever its boolean
		// value; for example, keys for a (true) and b (false) give "a,b", in the map's iteration
		// order.
		StringBuilder builder = new StringBuilder();
		try {
			SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences( context );
			
			Iterator<?> iterator = prefs.getAll().entrySet().iterator();
			boolean bCommaInserted = false;
			String PurchaseProduct = "PurchaseProduct:";
			int pos = PurchaseProduct.length();
			while (iterator.hasNext()) {
				String key = (String)((Map.Entry<?, ?>) iterator.next()).getKey();
				if (key.startsWith(PurchaseProduct)) {
					if (bCommaInserted) {
						builder.append(",");
					}
					else {
						bCommaInserted = true;
					}
					builder.append(key.substring(pos));
				}
			}
			CmLog.debug("[PurchaseManager] purchasedProductIdsString = %s", builder.toString());
		} catch( Exception e ){
			CmLog.debug( "PurchaseManager#purchasedProductIdsString : %s" , e.toString() );
		}
		
		return builder.toString();
	}

	/**
	 * 製品IDから価格情報を取得
	 * @param productId
	 * @return 価格情報
	 */
	public String getProductFormattedPrice(String productId){
		// Returns null until an inventory has been loaded, or when the product is not in it.
		synchronized(s_Lock){
			if(m_licenseInfo==null){
				return null;
			}
			LbProductInfo info = m_licenseInfo.getProductInfo(productId);
			if(info==null){
				return null;
			}
			return info.getPrice();
		}
	}


	public String getProductTitle( String productId ){
		// Same lookup as the price method, but returns the product title.
		synchronized(s_Lock){
			if(m_licenseInfo==null){
				return null;
			}
			LbProductInfo info = m_licenseInfo.getProductInfo(productId);
			if(info==null){
				return null;
			}
			return info.getTitle();
		}		
	}
	
	/**
	 * プロダクトIDが購入済みかどうかを返す。<BR>
	 * 						在庫情報が未取得の場合は保存済みの購入フラグを参照する
	 * @param context
	 * @param productId 製品ID
	 * @return
	 */
	public boolean isActiveProduct(Context context, String productId){
		// The stored flag is used only until the first successful query; after that only the
		// inventory counts, so a flag set locally for an item missing from the inventory reads as
		// false.
		synchronized(s_Lock){
			if(productId == null) return false;
			if(context == null) return false;
			if(m_licenseInfo==null){
				CmLog.debug("isActiveProduct: licenseinfo is null. productId="+productId);
				SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences( context );
				if( prefs == null )
					return false;
				return prefs.getBoolean("PurchaseProduct:"+productId, false);				
			}
			return m_licenseInfo.hasPurchase(productId);
		}
	}


	/**
	 * 製品を購入する。<BR>
	 * @param prodId 製品ID
	 * @param purchaseSucceededListener リスナ
	 * @return
	 */
	public int purchaseProduct( final String prodId , final OnPurchaseSucceededListener purchaseSucceededListener , final FragmentActivity act) {
		// callback for when a consumption is finished
		final LbIabHelper.OnConsumeFinishedListener consumedListener = new LbIabHelper.OnConsumeFinishedListener() {
			// Called by the receipt POST with code 0 or 6; only success marks the product
			// purchased and notifies the caller.
			public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result) {
				if( result == null || !result.isSuccess()) {
					// 追加語購入VALIDATION確認エラー					
					if(purchase != null && result != null ){
						CmLog.debug("[PurchaseManager] consume failed. productId=%s, response=%d, message=%s",
								purchase.getSku(), result.getResponse(), result.getMessage());
					}
					return;
				}
				CmLog.debug("[PurchaseManager] consume success. productId=%s", purchase.getSku());
				
				// 用途別アクション実行
				afterPurchaseProductExec(act, purchase.getSku());
				if (purchaseSucceededListener != null) {
					LbIabResult success = new LbIabResult (0, "purchase success.");
					purchaseSucceededListener.onPurchaseSucceeded(success, purchase);
				}
			}
		};
		
		// callback for when a purchase is finished
		final LbIabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new LbIabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo purchase) 
			{
				// メッセージ表示には直前のActivityを使う
				final FragmentActivity currentActivity = CmTaskManager.getInstance().getActivity();
				if (result == null || result.isFailure() || purchase == null) {
					// 購入失敗
					CmLog.debug("[PurchaseManager] purchase failed. response=%s",
							 	LbIabHelper.getResponseDesc(result.getResponse()));			
					// Response -1005 is only logged as a cancel, 7 shows the already-purchased
					// dialog, and any other failure shows the invalid-account dialog when there is
					// no helper or else the generic failure dialog.
					if( result.getResponse() == -1005 ){
						CmLog.debug("[PurchaseManager] purchase canceled.");
					} else if( result.getResponse() == 7 ){
						if(currentActivity != null)
    						LbInAppPurchaseUtils.showAlreadyPurchasedMessage(currentActivity);
					} else{
						CmLog.debug("[PurchaseManager] purchase failed.");
						if( m_Helper == null ){
							// ログインIDが有効でない
							CmLog.debug("[PurchaseManager] User account is not valid.");

							// 購入に失敗しました
							if(currentActivity != null){
								LbInAppPurchaseUtils.showInvalidAccountMessage(currentActivity);
							}
						} else {
							if(currentActivity != null)
								LbInAppPurchaseUtils.showPurchaseFailedMessage(currentActivity);
						}
					}
                    return;
                }

				String productId = purchase.getSku();
				String signature = purchase.getSignature();
	            // A purchase with an empty or missing signature is rejected before any receipt is
	            // posted.
	            if( signature == null || signature.length() == 0 ){
	            	CmLog.debug("[PurchaseManager] signature is null. : productId = %s", productId);
	    			// 購入に失敗しました
					if(currentActivity != null){
						LbInAppPurchaseUtils.showPurchaseFailedMessage(currentActivity);
					}
	            	return;	            	
	            }
					
				CmLog.debug("[PurchaseManager] #onIabPurchaseFinished Purchase successful.");

				// サーバーへの購入情報の通知
    			postReceiptToZenviTecServer(act, purchase, consumedListener);	
                CmLog.debug("[PurchaseManager] committed to zenvitec server.");
			}	        
		};

		// Checks run in order: an already active product is unlocked again and reported without
		// network access, then offline and null ids return CANCEL before any billing setup.
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		if( LbInAppPurchaseUtils.isMazecProduct(prodId)&&
			isActiveProduct(act, prodId)){
			//既に購入済み
			CmLog.debug("[PurchaseManager] Already Purchased!! : productId = %s", prodId);
			afterPurchaseProductExec(act, prodId);
			return Result.ALREADY_PURCHASED;
		}

		if(!LbInAppPurchaseUtils.isNetworkAvailable(act)){
			CmLog.debug("[PurchaseManager] offline : productId = %s", prodId);
			LbInAppPurchaseUtils.showOfflineMsg(act, RHelper.getResource("string.purchase_title_purchase"), null);        			
			return Result.CANCEL;
		}

		if (prodId == null) {
			CmLog.debug("[PurchaseManager] inivalid productId : productId = %s", prodId);
			if(activity != null)
				LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
			return Result.CANCEL;
		}

		CmLog.debug("[PurchaseManager] purchase release version.");
		
		// 初期化完了コールバック
		LbIabHelper.OnIabSetupFinishedListener o = new LbIabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(LbIabResult result) {
                CmLog.debug("[PurchaseManager] Setup finished.");

                // A null result is accepted as success, since setUp uses it for a helper that is
                // already set up, unless the helper itself is null.
                if ((null != result && !result.isSuccess()) || m_Helper == null) {
                    // Oh noes, there was a problem.
                    CmLog.debug("[PurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
                    // 購入に失敗しました
					if(activity != null){
						LbInAppPurchaseUtils.showInvalidAccountMessage(activity);
					}
                    return;
                }

				try {
                    // launchPurchaseFlow throwing IllegalStateException shows the failure dialog
                    // instead of reaching the purchase listener.
                    m_Helper.launchPurchaseFlow(act, prodId, 1, purchaseFinishedListener);
                } catch (IllegalStateException e) {
                    // 購入に失敗しました
					if(activity != null){
						LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
					}
                }
        	}
		};

        CmLog.debug( "[PurchaseManager] purchase start. : productId = %s" , prodId );
        
        // setUp reports through o either at once, when already set up, or asynchronously after
        // startSetup.
        setUp( o );

		// PURCHASED means the flow was started, not finished; the real outcome arrives through the
		// listeners.
		return Result.PURCHASED;
	}
	
	/**
	 * DebugReponseJson用文字列
	 * @param purchase_product_id
	 * @return
	 * @throws JSONException 
	 */
	private String getDebugResponseJsonStr(String purchase_product_id) throws JSONException{
		LinkedHashMap<String, Object> dic = new LinkedHashMap<String, Object>();
		dic.put("orderId","0");
		dic.put("packageName","com.zenvitec.mazec");
		dic.put("productId",purchase_product_id);
		// The same millisecond timestamp is used as purchaseTime and, as a string, as
		// purchaseToken.
		long time = (new Date()).getTime();
		dic.put("purchaseTime",time);
		dic.put("purchaseToken",Long.toString(time));
		JSONObject obj = new JSONObject(dic);

		return obj.toString();
	}

	/**
	 * 購入後の処理。
	 * @param context
	 * @param productId
	 */
	public static void afterPurchaseProductExec(Context context, String productId) {
		// Shows the post-purchase message by default.
		afterPurchaseProductExec(context, productId, true);
	}

	/**
	 * 購入後の処理。
	 * @param context
	 * @param productId
	 * @param bPurchasedMessage 購入後のメッセージ表示	
	 */
	public static void afterPurchaseProductExec(Context context, String productId, boolean bPurchasedMessage) {
		CmLog.debug("[PurchaseManager] #afterPurchaseProductExec : productId = %s", productId);
		// 購入フラグをTrueにして保持
		LbInAppPurchaseUtils.purchasedProduct(context, productId);
		unlockFunction(productId,bPurchasedMessage);
	}
	
	/**
	 * 購入した製品IDに応じた処理を実行
	 * @param productId
	 */
	public static void unlockFunction(String productId){
		unlockFunction(productId,true);
	}

	/**
	 * 購入した製品IDに応じた処理を実行
	 * @param productId
	 * @param bPurchasedMessage 購入後のメッセージ表示	
	 */
	public static void unlockFunction(String productId,boolean bPurchasedMessage){
		// productId must not be null, because equals is called on it.
		if( productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA)){
			
		} else if(productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN)){

		}
	}

	/**
	 * Listener
	 */
	public interface OnRestoredListener {
		void onRestoreFinished(List<LbPurchaseInfo> restoreResultList);
	}

	/**
	 * 購入情報を非同期でリストアする
	 * @param context
	 */
	public void restoreProductsAsync(final Context context, final OnRestoredListener restoredListener, boolean getProductDetails, boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");
		// The inventory reaches restoreProducts only on success; on failure the restore listener
		// is never called.
		init(
		context, 
		new QueryInventorySucceededListener(){
			public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
				restoreProducts(context, inv, restoredListener);
			}}, 
		 getProductDetails, showInitFailedMessage);
	}
	
	public void restoreProducts(Context context, LbInventory inv, final OnRestoredListener restoredListener)
	{
		// Only purchases without a local flag are flagged and handed to the listener; for example,
		// with inventory a and b and a already flagged, only b is flagged and the listener gets
		// [b].
		if(m_Helper == null || inv == null) return;
			
        List<LbPurchaseInfo> restoreInfoList = inv.getAllPurchases();
		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
		List<LbPurchaseInfo> consumeItems = new ArrayList<LbPurchaseInfo>();
		for(LbPurchaseInfo info : restoreInfoList){
			String sku = info.getSku();
			boolean pur = prefs.getBoolean("PurchaseProduct:"+sku, false);
			if( !pur ){
				LbInAppPurchaseUtils.purchasedProduct(context, sku);
				consumeItems.add(info);
			}
		}

		// Runs after the flags are set, and removeCanceledProducts then receives the full
		// inventory list, not only the newly restored items.
		clearIncompletePurchases();

		LbInAppPurchaseUtils.removeCanceledProducts(context, restoreInfoList);
		
		List<LbIabResult> results = new ArrayList<LbIabResult>();	
		
		if(consumeItems.size() > 0){
			for(LbPurchaseInfo item : consumeItems) {
				results.add(new LbIabResult(0, "Unconsumable item : "+item.getSku()));
			}
		}
		
		if(restoredListener != null){
			restoredListener.onRestoreFinished(consumeItems);
		}
	}
	
	/**
	 * 購買履歴に記録されているIDすべてのConsumeを行う。
	 * @param context
	 */
	public void resetPurchasesAsync( final Context context, final LbIabHelper.OnConsumeMultiFinishedListener consumeListener, boolean showInitFailedMessage ){
		// Queries without product details, then consumes every owned purchase in one batch.
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");
		init(
		context, 
		new QueryInventorySucceededListener(){
			public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
				if( m_Helper == null )
					return;
		        List<LbPurchaseInfo> consumeItems = inv.getAllPurchases();
				m_Helper.consumeAsync(consumeItems, consumeListener);
			}}, 
		false, showInitFailedMessage);		
	}
	
	/**
	 * 製品IDを指定して、その製品のConsumeを行う。
	 * @param context
	 * @param productId
	 */
	public void resetPurchaseAsync( final Context context, final LbIabHelper.OnConsumeFinishedListener consumeListener, final String productId, boolean showInitFailedMessage ){
		// getPurchase returns whatever the inventory holds for productId, and that value goes
		// straight to consumeAsync.
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");
		init(
		context, 
		new QueryInventorySucceededListener(){
			public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
				if( m_Helper == null )
					return;
				LbPurchaseInfo info = inv.getPurchase(productId);
				m_Helper.consumeAsync(info, consumeListener);
			}}, 
		false, showInitFailedMessage);		
	}
	
	/**
	 * Clears incomplete purchases.
	 */
    public void clearIncompletePurchases() {
    	// Does nothing when there is no helper.
    	if ( m_Helper != null ){
    		m_Helper.clearIncompletePurchases();
    	}
    }
    
	/**
	 * Callback when a restore consumption is finished
	 */
    protected class RestoreConsumeListener implements LbIabHelper.OnConsumeMultiFinishedListener {
    	/**
    	 * Pairs results with purchases by index, so both lists must have the same length and
    	 * order.
    	 */
    	OnRestoredListener 	m_restoredListener = null;
    	Context 			m_context = null;
    	
    	public RestoreConsumeListener(Context ctx, OnRestoredListener listener){
    		m_restoredListener = listener;
    	}
    	
		public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results) {
			ArrayList<LbPurchaseInfo> finishedItems = new ArrayList<LbPurchaseInfo>();
			// For example, with results [success, failure] only purchases[0] is unlocked, with the
			// message turned off, and reported.
			for(int i=0; i<results.size(); i++){
				if( results.get(i).isSuccess() ){
					LbPurchaseInfo done = purchases.get(i);
					finishedItems.add(done);
	    			// 購入完了
	    			String doneSku = done.getSku();
	    			afterPurchaseProductExec(m_context, doneSku, false);
				}
			}
			if( m_restoredListener != null ){
				m_restoredListener.onRestoreFinished(finishedItems);
			}
		}
	}
    
    /**
     * 自動復元の設定値を取得
     * @param ctx
     * @return
     */
    public boolean getAutoRestoreSetting(Context ctx){
		// Defaults to true when the key has never been written.
		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(ctx);
		boolean enabled = prefs.getBoolean("DevAutoRestore", true);
    	return enabled;
    }
       
    /**
     * DUMMYモードでの未購入処理。購入フラグとリストアフラグの消去、購入履歴の消去を行う。
     * @param context
     * @param listener
     */    
    public static void handleDummyNotPurchaseProduct(final FragmentActivity context, final DialogInterface.OnClickListener listener){
        
    	//購入フラグとリストアフラグをすべて削除する
    	SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
    	// Removes the purchased and restore flags together in one editor; commit writes
    	// synchronously before the consume starts.
    	SharedPreferences.Editor editor = prefs.edit();
    	Iterator<?> iterator = prefs.getAll().entrySet().iterator();
    	while (iterator.hasNext()) {
    		String key = (String)((Map.Entry<?, ?>) iterator.next()).getKey();
    		if(key.startsWith("PurchaseProduct:") || key.startsWith("DevRestoreProducts:")){
    			editor.remove(key);
    		}
    	}
    	editor.commit();

    	//購入履歴の消去
    	PurchaseManager.getInstance().resetPurchasesAsync(
    			context,
		    	new LbIabHelper.OnConsumeMultiFinishedListener(){
					public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results){
						LbInAppPurchaseUtils.confirmDialog(context, "すべてを未購入の状態に戻しました。", "買っていないことにしました！", listener);
					}
				}, 
				true);
		// Runs straight away, before the asynchronous consume has finished.
		PurchaseManager.getInstance().clearIncompletePurchases();
    }

    /**
     * DUMMYモードでのリストア対象追加。
     * 要求された製品IDに対して、購入済みフラグをfalseにし、リストアフラグを立てる。
     * @param context
     * @param productId
     * @param listener
     */
    public static void handleDummyProductRestore(final FragmentActivity context, String productId, DialogInterface.OnClickListener listener){
    	//リストア対象に追加
    	SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
    	// The purchased flag is set to false rather than removed, so purchasedProductIdsString,
    	// which checks only the key prefix, still lists this product.
    	SharedPreferences.Editor editor = prefs.edit();
    	//製品IDの購入済みフラグをfalseにする。
    	editor.putBoolean("PurchaseProduct:"+productId, false);
    	//リストアフラグを付ける。
    	editor.putBoolean("DevRestoreProducts:"+ productId , true );
    	editor.commit();

    	// 追加したことを表示
    	LbInAppPurchaseUtils.confirmDialog(context, productId+"\r\nをリストア対象に追加しました。", "購入情報のリストア", listener);
    }
    
    /**
     * DUMMYモードでの自動リストア設定。
     * 直前の設定が自動リストアしないならする、する場合はしないに変更する
     * @param context
     */
    public static void handleDummyChangeAutoRestoreSetting(final FragmentActivity context){
    	//自動復元フラグを反転する
    	SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	// With the default of true, the first toggle turns auto-restore off.
    	boolean enabled = prefs.getBoolean("DevAutoRestore", true);
    	editor.putBoolean("DevAutoRestore", (enabled?false:true));
    	editor.commit();
    	
    	//変更したことを表示
    	LbInAppPurchaseUtils.confirmDialog(
    			context, 
    			String.format("アプリ起動時の購入自動リストアを%s", (enabled?"止めます":"行います")), 
    			"購入情報のリストア", 
    			null);
    }
    
    /**
     * DUMMYモードでの購入キャンセル。
     * 引数のsku(製品ID)に対して仮の購入履歴消去を行う。
     * @param sku
     *
     */
	public static void handleDummyCancelSku( final FragmentActivity context , final DialogInterface.OnClickListener listener, String sku ){
		//購入履歴の消去
		PurchaseManager.getInstance().resetPurchaseAsync(
		    	context,
		    	new LbIabHelper.OnConsumeFinishedListener(){
					public void onConsumeFinished(LbPurchaseInfo purchases, LbIabResult results){
						LbInAppPurchaseUtils.confirmDialog(context, "フランス語をキャンセルしました。", "キャンセルしました！", listener);
					}
				}, 
				sku,
				true);
		// As in the not-purchased handler, this runs before the asynchronous consume completes.
		PurchaseManager.getInstance().clearIncompletePurchases();
	}
	
	/**
     * DUMMYモードでのフランス語購入フラグ解除
     * @param sku
     */
    public static void handleDummyRestoreFrench(final FragmentActivity context, final DialogInterface.OnClickListener listener, String sku){
    	// Does nothing unless the product is currently flagged as purchased.
    	if(!LbInAppPurchaseUtils.isPurchaseProduct(context, sku)){
			return;
		}
    	
    	SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	Iterator<?> iterator = prefs.getAll().entrySet().iterator();
    	while (iterator.hasNext()) {
    		String key = (String)((Map.Entry<?, ?>) iterator.next()).getKey();
    		// Matches by substring, so every purchased key containing sku is removed, for example
    		// sku "fr" also matches "PurchaseProduct:fr_all", and a dialog is shown for each
    		// match.
    		if( key.startsWith("PurchaseProduct:") && key.contains(sku) ){
    			//購入フラグをクリアする
    			editor.remove(key);

				LbInAppPurchaseUtils.confirmDialog(context, "フランス語の購入フラグを解除しました。", "リストア対象にします！", listener);
    		}
    	}
    	// Removals are applied only here, after the loop over the snapshot returned by getAll.
    	editor.commit();
	}
    
    /**
     * Has no body, so calling it has no effect.
     */
    public void checkPurchaseInfomation(final Context ctx){
    }

}
