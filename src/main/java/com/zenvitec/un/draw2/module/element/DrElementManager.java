/*
 * Keeps a drawing's elements in back-to-front Z order and mirrors that order in two other places:
 * the child list of a parent IModel and the child list of the module canvas. A HashMap finds
 * elements by id, and an ArrayList holds their order, with index 0 at the back. The constructor
 * rebuilds both from the model's children and restores the id counter from the model property "C".
 * Public methods take the lock on this object for any change, and after destroy() they log and
 * return an empty value.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.DrModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DrElementManager は、ElementをZ順序を考慮して保持・管理する。
 * IModelはElementManagerに対応するModelとして、子にelementModelを持つ。
 */
public class DrElementManager {

	/**
	 * May be null. In that case only the map, the list and the canvas are kept up to date, and no
	 * model children or counter property are written.
	 */
	private IModel m_model; // Elementを保持する親のModel

	private DrModuleContext m_context;
	
	/**
	 * Combines a prefix with a running count to make ids. The count is saved in the model under
	 * MODEL_PROPERTY_ID_COUNT each time setIdToElement changes it, so ids stay unique after a
	 * reload.
	 */
	private DrUtIdGenerator m_idGenerator;

	//  Elementを保持するHashMap
	private HashMap<DrUtId, DrElement> m_elementMap; // key:elementId, value:element
	
	// ordered elements list
	private ArrayList<DrElement> m_orderedElements; // 0:back - last:front

	/**
	 * Set by destroy(). Public methods read it before taking the lock and return null, 0, -1,
	 * false or an empty collection.
	 */
	private boolean m_closed;
	
	// IModelに対応するプロパティとタイプ

	private final static String MODEL_PROPERTY_ID_COUNT = "C";
	/**
	 * Type string given to models created by newEmptyElementManagerModelWithFamily.
	 */
	public static final String MODEL_TYPE = "EM";

	// DrElementManager の作成（生成） : prefix 0
	public DrElementManager(IModel myModel, DrModuleContext context){
		// Prefix 0 is the default id prefix.
		this(myModel, context, 0);
	}
	
	// DrElementManager の作成（生成）
	public DrElementManager(IModel myModel, DrModuleContext context, long prefix){

		m_model = myModel;
		m_context = context;
		
		// The prefix is set before any restore, because setIdToElement compares restored ids
		// against it when it syncs the counter.
		m_idGenerator = new DrUtIdGenerator();
		m_idGenerator.setPrefix(prefix);
		
		m_elementMap = new HashMap<DrUtId, DrElement>();
		m_orderedElements = new ArrayList<DrElement>();

		IModel elementModel;
		DrElement element;

		// 子の数とIDのCounterをModelとsyncする
		if (m_model != null) {
			// If the property is missing, the generator keeps its initial count and restored ids
			// may raise it later.
			String strCount = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT, m_model);
			if (strCount != null ) {
				long count = DrUtIdGenerator.numberFromString(strCount);
				m_idGenerator.setCount(count);
			}
		
			// Model children are read in order, so the first child becomes order 0 (back) and the
			// last becomes the front.
			for (elementModel = DrAcModel.firstChild(m_model); elementModel !=null; elementModel = DrAcModel.nextSibling(elementModel)) {
				
				// 個々のElementのIModel → Element変換
				// Elementのcursorは作成時nullとする。
				element = DrElement.restoreElementFromModel(elementModel, m_context, null);

				if (element != null) {
					// Gives restored elements without an id a fresh one. It also raises the
					// counter when a restored id has this prefix and a larger count.
					setIdToElement(element);

					if (element.uid() != null) {
						// On a duplicate id, the first element read wins. Later ones are logged
						// and neither registered nor activated, and their model child is left
						// where it is.
						if( m_elementMap.get(element.uid()) == null ){
							m_elementMap.put(element.uid(), element);
							m_orderedElements.add(element);

							//  module.canvas に追加
							if(m_context.canvas() != null && element.sprite() != null ) {
								DrAcSprite.addChild(element.sprite(), m_context.canvas());
							}

							// elementを有効化する
							element.activate();

						} else {
							DrUtLogger.error(0, DrUtIdGenerator.stringFromId(element.uid()));
						}
					} else {
						DrUtLogger.error(1, null);
					}
				} else {
					DrUtLogger.error(2, null);
				}
	 
				// On cancel, the manager keeps only the elements restored so far. The remaining
				// model children are not turned into elements.
				if (m_context.cancelInitialization()) {
					return; // 中断
				}
			}
		}
	}

	
    /**
     * Releases the elements through destroy() if no caller did so first.
     */
    @Override
    protected void finalize() throws Throwable {
        try{
            if(m_closed == false)
                destroy();
        } finally {
            super.finalize();
        }
    }
	// IModelの取得
	public IModel model(){
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		return m_model;
	}

	// elementの数の取得
	public int elementCount(){
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return 0;
		}
		
		return m_orderedElements.size();
	}

	
	// 最後のelementの順位を取得
	public int lastElementOrder(){
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return -1;
		}

		// Returns -1 when there are no elements.
		return m_orderedElements.size() -1;
	}

	// elementの追加（最前面に追加）
	public void addElement(DrElement element){
		// A negative zOrder makes registerElement append the element at the front.
		this.addElement(element, -1);
	}
	
	// elementの追加（Z順位を指定して追加）
	// elementが既に有効化されている場合や登録済みの場合は処理しない。
	public void addElement(DrElement element, int zOrder) {
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		
		// An active element already belongs to a manager, so it cannot be added again.
		if (element.isActive() == true) {
			DrUtLogger.error(2, null);
			return;
		}
		
		// One lock covers the check, the registration and the activation, so two threads cannot
		// register the same id between the check and the put.
		synchronized (this) {
			// このelementを追加可能か調べる。
			if( this.checkAddableElement(element) == false ){
				DrUtLogger.error(3, null);
				return;
			}

			// Fails when no id can be generated, or when a newly generated id is already in the
			// map.
			if( this.registerElement(element, zOrder) == false ){
				DrUtLogger.error(4, null);
				return;
			}

			// elementManagerに登録したらelementを有効化する
			element.activate();
		}
	}
	

	// elementの削除
	// elementはelementModelとsprite(nativeSprite)を保持するのでそれらも削除する
	public void removeElement(DrElement element){
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		
		// Only active elements can be registered here, so an inactive one is refused.
		if (element.isActive() == false) {
			DrUtLogger.error(2, null);
			return;
		}
		
		// elementのidがnullであることはありえない
		if( element.uid() == null ){
			DrUtLogger.error(3, null);
			return;
		}
		
		synchronized(this){
			// elementがこのElemantManagerに存在しない場合、無視する。
			if( m_elementMap.get( element.uid() ) == null ){
				DrUtLogger.error(4, null);
				return;
			}

			// elementを無効化する
			element.deactivate();
			
			this.unregisterElement(element);
		}
	}

	//
	// Z順位を指定して削除
	// 削除elementがない場合エラー
	//
	public boolean removeElementAtOrder(int order) {

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		synchronized(this){
			// orderが範囲内であることをチェックする
			if( order >= this.m_orderedElements.size() ) {
				DrUtLogger.error(1, null);
				return false;
			}

			// removeElement takes the same lock again. Java monitors are reentrant, so this nested
			// synchronized block does not block.
			this.removeElement( this.m_orderedElements.get(order) );
			return true;
		}
	}


	/*
	 *  全Elementの削除
	 */
	public void removeAllElements() {
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return;
		}
		
		synchronized(this){
			// 全elementの無効化
			for ( DrElement element : m_orderedElements) {
				element.deactivate();
			}

			// 全elementModelの削除
			if (m_model != null)
				DrAcModel.removeChildren(m_model);

			// 全spriteの削除
			// sprites == canvas.children
			if (m_context.canvas() != null)
				DrAcSprite.removeChildren(m_context.canvas());

			m_elementMap.clear();
			m_orderedElements.clear();
		}
	}


	/*
	 *	elementIdで指定されたelementを取得
	 */
	public DrElement getElementById(DrUtId elementId){
		
		// 引数チェック
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		if (elementId == null) {
			DrUtLogger.error(1, null);
			return null;
		}
		
		synchronized(this){
			return m_elementMap.get(elementId);
		}
	}


	//
	// Z順位を指定して取得
	// Z順位は 0 - size()の間でなければエラー
	//
	public DrElement getElementByOrder(int order) {

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		synchronized(this){
			// orderが範囲内であることをチェックする
			if( order >= this.m_orderedElements.size() ) {
				DrUtLogger.error(1, null);
				return null;
			}

			return this.m_orderedElements.get(order);
		}
	}


	//
	// Element を登録している elementManager内に存在しているか調べる
	//
	public boolean checkElement(DrElement element){

		// 引数チェック
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		
		// 未初期化のelementは許さない
		if( element.isActive() == false ){
			return false;
		}
		
		// idを登録してないElementはありえない
		if( element.uid() == null ){
			return false;
		}
		
		synchronized(this){
			// Membership is decided by uid alone, so a different object with a registered uid also
			// counts as present.
			if( m_elementMap.get(element.uid()) != null ){
				// すでに登録されている
				return true;
			}
		
			// いまのマネージャには存在しない。
			return false;
		}
	}
		

	// 追加可能なElementかチェックする。
	// 次の２つの条件を満たす場合、正常。
	// 1) ElementがElementManagerに所属していない。
	// 2) ElementManagerの登録Element中にElementと同じIDがない
	public boolean checkAddableElement(DrElement element){

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		
		// 追加するelementが初期化済みの場合はダメに決まってる
		if( element.isActive() == true ) {
			return false;
		}

		// 追加するelementのidが登録済みの場合はダメに決まってる
		if( element.uid() != null &&
			m_elementMap.get(element.uid()) != null ){
			return false;
		}

		// OK
		return true;
	}


	// Z順位の確認
	public int getOrderOfElement(DrElement element) {

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return -1;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return -1;
		}
		
		// 有効化されてなかったら取得できない
		if( element.isActive() == false ){
			return -1;
		}
		
		// Z順位を検索
		synchronized(this){
			// Linear search using equals. It returns -1 if the element is active but belongs to
			// another manager.
			return this.m_orderedElements.indexOf(element);
		}
	}


	/**
	 * Searches only the inclusive range [startOrder, endOrder] and returns an absolute order. For
	 * example, with list [A,B,C,D], searching for C in range 1..3 finds index 1 in the sublist and
	 * returns 2.
	 */
	public int getOrderOfElement(DrElement element, int startOrder, int endOrder) {

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return -1;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return -1;
		}
		
		// 有効化されてなかったら取得できない
		if( element.isActive() == false ){
			return -1;
		}
		
		// An empty or reversed range is rejected before the lock is taken.
		if( endOrder < startOrder ) {
			DrUtLogger.error(2, null);
			return -1;
		}

		// 範囲内でZ順位を検索
		synchronized(this){
			if( endOrder >= this.m_orderedElements.size() ) {
				DrUtLogger.error(3, null);
				return -1;
			}
			
			try {
				// subList excludes its end index, so endOrder + 1 is passed. The found index is
				// shifted by startOrder to an absolute Z order, and a negative startOrder lands
				// in the catch and returns -1.
				List<DrElement> targetList = m_orderedElements.subList(startOrder, endOrder + 1);
				
				int foundIndex = targetList.indexOf(element);
				return (foundIndex < 0) ? -1 : foundIndex + startOrder;
			}
			catch(Exception e) {
				DrUtLogger.error(4, null, e);
			}
			
			return -1;
		}
	}


	
	/**
	 * 対象のelementIdSetについて、ElementIdとOrderのMapを返す。
	 * @param elementIdSet	ID
	 * @return				対象IDをキー、OrderをバリューにもつMap
	 */
	public Map<DrUtId, Integer> getOrderMapOfElementIdSet(final Set<DrUtId> elementIdSet) {
		
		// Created before any check, so callers always get a non-null map, even on error.
		Map<DrUtId, Integer> resultMap = new HashMap<DrUtId, Integer>();
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return resultMap;
		}
		
		if (elementIdSet == null) {
			DrUtLogger.error(1, null);
			return resultMap;
		}
		
		if (elementIdSet.size() == 0) {
			return resultMap;	// 0個指定なので、見つからなくて当然。
		}

		synchronized (this) {
			
			// 対象集合の数
			int targetIdNum = elementIdSet.size();
			
			int currIndex;
			int idFoundNum = 0;
			
			// Walks from back to front and stores each matching uid with its index. For example,
			// list [A,B,C,D] with set {B,D} gives {B:1, D:3}, and the walk stops after D. Ids not
			// found here are simply missing from the map.
			for (currIndex = 0; currIndex < m_orderedElements.size(); ++currIndex) {
				
				DrElement currElement = m_orderedElements.get(currIndex);
				
				if (elementIdSet.contains(currElement.uid())) {
					resultMap.put(currElement.uid(), currIndex);
					
					++idFoundNum;
					if (idFoundNum == targetIdNum) {
						return resultMap;
					}
				}
			}
			
			// 全ての対象をlookupできなかったが、これは正常なケースである。対象の存在チェックはここでは１つのテストケースなのであり、責務範囲ではない。
			return resultMap;
		}
	}
	
	// elementをorder位置に移動する。
	public boolean changeOrderOfElement(DrElement element, int order) {	

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		if (element == null) {
			DrUtLogger.error(1, null);
			return false;
		}
		
		// 有効化されてなかったら取得できない
		if( element.isActive() == false ){
			DrUtLogger.error(2, null);
			return false;
		}

		synchronized (this) {
			// orderが範囲内であることをチェックする
			if( order >= this.m_orderedElements.size() ) {
				DrUtLogger.error(3, null);
				return false;
			}

			// order位置にあるelementを取得する
			DrElement orderElement = m_orderedElements.get(order);

			// When the element already sits at order, nothing changes and false is returned.
			if( orderElement == element ) {
				// 同じなら何もする必要はない。
				return false;
			}

			boolean bSameAsOrderElement = false;
			boolean bLastPosition = false;
			boolean bResult = false;

			// 所属するManagerから消す
			this.m_orderedElements.remove(element);

			// 消した後に同じ位置を確保できているかチェック
			if (order < m_orderedElements.size() && m_orderedElements.get(order) == orderElement ) {
				// orderが範囲内 && order位置のelementがorderElement => 同じ
				bSameAsOrderElement = true;
			}

			if(!bSameAsOrderElement){
				// order位置のorderElementをとれないということは最後まで戻ってきてしまった。
				if (order == m_orderedElements.size() ) {
					// orderが最後の要素を指している => 最後
					bLastPosition = true;
				}

				if(!bLastPosition){
					// 最後じゃないのに同じ位置にいないということはorderElementとではなく、違う要素と入れ替えてる。
					orderElement = m_orderedElements.get(order);
				}
			}


			// Either way, the element ends up at index order in the list.
			if( bLastPosition ) {
				// 最後に持ってきてしまった場合は、足すだけでいい。
				m_orderedElements.add(element);
				bResult = true;
			} else {
				// orderの位置に入れてあげる
				m_orderedElements.add(order, element);
				bResult = true;
			}


			// 次にelementMgr.modelも更新する。
			if (bResult && m_model != null && element.model() != null) {

				// まず、所属するModelから外す
				DrAcModel.removeChild(element.model());

				// 次に、ordereremelntの位置に入れなおす。
				if (bLastPosition) {
					DrAcModel.addChild(element.model(),  m_model);
				} else {
					DrAcModel.insertChild(element.model(),  orderElement.model());
				}
			}

			// Canvasの表示順も更新する。
			if (m_context.canvas() != null && element.sprite()!=null ) {

				// まず、所属するCanvasから外す
				DrAcSprite.removeChild(element.sprite());
				
				// 次に、ordereremelntの位置に入れなおす。
				if(bLastPosition){
					DrAcSprite.addChild(element.sprite(),  m_context.canvas());
				} else {
					// The canvas index uses order directly, because the sprite was removed first,
					// just as the element was removed from the list.
					DrAcSprite.addChildAtIndex(order, element.sprite(),  m_context.canvas() );
				}
			}

			// Both branches above set bResult, so reaching this line always returns true.
			return bResult;
		}
		
	}


	// Z順序の変更
	public boolean changeOrderOfElements(List<DrElement> elements, int order) {	
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		// A null or empty list is an error rather than a no-op.
		if (elements == null || elements.size() == 0) {
			DrUtLogger.error(1, null);
			return false;
		}
		
		synchronized (this) {
			boolean bSameAsOrderElement = false;
			boolean bLastPosition = false;
			
			// orderが範囲内であることをチェックする
			if( order >= this.m_orderedElements.size() ) {
				DrUtLogger.error(2, null);
				return false;
			}
			
			// order位置にあるelementを取得する
			DrElement orderElement = m_orderedElements.get(order);
			
			// Inactive elements are logged and left where they are. Every later loop skips them
			// too.
			for (DrElement element : elements) {

				// 有効化されていない場合は取得できないのでエラーとする。
				if (!element.isActive()) {
					DrUtLogger.error(3, null);
					continue;
				}
					
				// 所属するManagerから消す
				m_orderedElements.remove(element);
			}
			
			// 消した後に同じ位置にいるかをチェック

			if (order < m_orderedElements.size() && m_orderedElements.get(order) == orderElement ) {
				// orderが範囲内 && order位置のelementがorderElement => 同じ
				bSameAsOrderElement = true;
			}

			if(!bSameAsOrderElement){
				// order位置のorderElementをとれないということは最後まで戻ってきてしまった。
				if (order >= m_orderedElements.size() ) {
					// orderが最後の要素を指している => 最後
					bLastPosition = true;
				}
	
				// Example: moving {A,B} to 2 in [A,B,C,D,E] leaves [C,D,E], where index 2 holds E.
				// E becomes the anchor, and the result is [C,D,A,B,E].
				if(!bLastPosition){
					// 最後じゃないのに同じ位置にいないということはorderElementとではなく、違う要素と入れ替えてる。
					orderElement = m_orderedElements.get(order);
				}
			}
			
			if( bLastPosition ) {
				for (DrElement element : elements) {
					// 有効化されていないものは、無視する
					if (!element.isActive())
						continue;

					// 最後に持ってきてしまった場合は、足すだけでいい。
					m_orderedElements.add(element);
				}
			} else {
				// orderの位置に入れてあげる
				
				List<DrElement> reversedElements = IOSUtil.reversedList(elements);
				
				for (DrElement element : reversedElements) {
					// 有効化されていないものは、無視する
					if (!element.isActive())
						continue;

					// order位置に入れていく
					m_orderedElements.add(order, element);
				}
			}
	
			// 次にelementMgr.modelも更新する。
			if (m_model != null) {
				if( bLastPosition ) {
					for (DrElement element : elements) {

						// 有効化されていないものは、無視する
						if (!element.isActive() || element.model() == null)
							continue;

						// まず、所属するModelから外す
						DrAcModel.removeChild(element.model());

						// 次に、ordereremelntの位置に入れなおす。
						DrAcModel.addChild(element.model(), m_model);
					}
				} else {
					List<DrElement> reversedElements = IOSUtil.reversedList(elements);

					// After each insert, the element just moved becomes the anchor. The next,
					// earlier element in the reversed walk is then inserted in front of it, so the
					// model children end up in the given order.
					for (DrElement element : reversedElements) {
						// 有効化されていないものは、無視する
						if (element.isActive() && element.model() != null) {
	
							// まず、所属するModelから外す
							DrAcModel.removeChild(element.model());

							// orderElementの位置に入れなおす。
							DrAcModel.insertChild(element.model(),  orderElement.model());
						}

						// 次の要素はこの要素の位置に入れる
						orderElement = element;
					}
				}
			}
	
			// Canvasの表示順も更新する。
			if (m_context.canvas() != null) {
				
				if( bLastPosition ) {
					for (DrElement element : elements) {
						// 有効化されていないものは、無視する
						if (!element.isActive() || element.sprite() == null)
							continue;
	
						// Z順序変更対象を一度スプライトリストから除去
						DrAcSprite.removeChild(element.sprite());
						// Z順序変更対象を順番通りに再登録
						DrAcSprite.addChild(element.sprite(), m_context.canvas());
					}
				} else {
					// All moved sprites are removed first, so that order is counted on the same
					// reduced child list as m_orderedElements. Only then are they re-added at that
					// index.
					List<DrElement> reversedElements = IOSUtil.reversedList(elements);
					for (DrElement element : reversedElements) {
						// 有効化されていないものは、無視する
						if (!element.isActive() || element.sprite() == null)
							continue;

						// Z順序変更対象を一度スプライトリストから除去
						DrAcSprite.removeChild(element.sprite());
					}
					for (DrElement element : reversedElements) {
						// 有効化されていないものは、無視する
						if (!element.isActive() || element.sprite() == null)
							continue;

						// Z順序変更対象を逆順にorder位置へ再登録（結果として順番通りに並ぶ）
						DrAcSprite.addChildAtIndex(order, element.sprite(), m_context.canvas());

					}
				}
				// 非ソートであるので、Canvasのサブ順序は変更しない。
			}
	
			// Returns true even when some elements were skipped because they were inactive.
			return true;
		}
	}	


	// Elementリストを取得
	public List<DrElement> getSortedElementsByAscending(boolean byAscending, Set<DrUtId> elementIdSet) {

		ArrayList<DrElement> elements = new ArrayList<DrElement>();

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return elements;
		}
		
		if( elementIdSet == null ) {
			DrUtLogger.error(1, null);
			return elements;
		}
		
		if( elementIdSet.size() == 0 ){
			return elements;	// 0個指定なので、見つからなくて当然。
		}
		
		synchronized(this){
			
			// 対象集合の数
			int targetIdNum = elementIdSet.size();
			
			int idFoundNum = 0;
			
			// The result can never be longer than the set, so capacity is reserved up front.
			elements.ensureCapacity( targetIdNum );

			if( byAscending ) {
				
				for (DrElement currElement : m_orderedElements) {

					// 要素がsetに含まれているか
					if (elementIdSet.contains(currElement.uid())) {
						
						elements.add(currElement);
						
						++idFoundNum;
						// Stops as soon as every id in the set is found, which saves walking the
						// rest of the list.
						if (idFoundNum == targetIdNum) {
							break;
						}
					}
				}
				
			} else {
				// Walks the list reversed, so the frontmost matching element comes first.
				for (DrElement currElement : IOSUtil.reversedList(m_orderedElements)) {
					
					// 要素がsetに含まれているか
					if (elementIdSet.contains(currElement.uid())) {
						
						elements.add(currElement);
						
						++idFoundNum;
						if (idFoundNum == targetIdNum) {
							break;
						}
					}
				}
			}
		}				
		return elements;
	}

	// ElementIdリストを取得
	public List<DrUtId> getSortedElementIdsByAscending(boolean byAscending, Set<DrUtId> elementIdSet) {

		// Same walk and stopping rule as getSortedElementsByAscending, but it collects uids
		// instead of elements.
		ArrayList<DrUtId> elementIds = new ArrayList<DrUtId>();

		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return elementIds;
		}
		
		if( elementIdSet == null ) {
			DrUtLogger.error(1, null);
			return elementIds;
		}
		
		if( elementIdSet.size() == 0 ){
			return elementIds;	// 0個指定なので、見つからなくて当然。
		}
		
		synchronized(this){
			
			// 対象集合の数
			int targetIdNum = elementIdSet.size();
			
			int idFoundNum = 0;
			
			elementIds.ensureCapacity( targetIdNum );

			if( byAscending ) {
				
				for (DrElement currElement : m_orderedElements) {

					// 要素がsetに含まれているか
					if (elementIdSet.contains(currElement.uid())) {
						
						elementIds.add( currElement.uid() );
						
						++idFoundNum;
						if (idFoundNum == targetIdNum) {
							break;
						}
					}
				}
				
			} else {
				for (DrElement currElement : IOSUtil.reversedList(m_orderedElements)) {
					
					// 要素がsetに含まれているか
					if (elementIdSet.contains(currElement.uid())) {
						
						elementIds.add( currElement.uid() );
						
						++idFoundNum;
						if (idFoundNum == targetIdNum) {
							break;
						}
					}
				}
			}
		}				
		return elementIds;
	}

	// Z順序リストを取得
	public List<Integer> getSortedElementOrdersByAscending(boolean byAscending, Set<DrUtId> elementIdSet) {
		
		// Collects the Z orders of matching elements. For example, list [A,B,C,D] with set {A,C}
		// gives [0,2] ascending and [2,0] descending.
		ArrayList<Integer> orderValues = new ArrayList<Integer>();
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return orderValues;
		}
		
		if( elementIdSet == null ) {
			DrUtLogger.error(1, null);
			return orderValues;
		}
		
		if( elementIdSet.size() == 0 ){
			return orderValues;
		}
		
		synchronized(this){			
			
			int targetIdNum = elementIdSet.size();
			
			int idFoundNum = 0;
			
			orderValues.ensureCapacity( targetIdNum );

			if( byAscending ) {
				for (int currIndex = 0; currIndex < m_orderedElements.size(); ++currIndex) {

					// 要素がsetに含まれているか
					DrElement currElement = m_orderedElements.get(currIndex);
					if (elementIdSet.contains(currElement.uid())) {
						
						orderValues.add(currIndex);
						
						++idFoundNum;
						if (idFoundNum == targetIdNum) {
							break;
						}
					}
				}
				
			} else {
				// Counts the index down instead of reversing the list, so each index added is
				// still the absolute order.
				for (int currIndex = m_orderedElements.size() - 1; currIndex >= 0; --currIndex) {
					
					// 要素がsetに含まれているか
					DrElement currElement = m_orderedElements.get(currIndex);
					if (elementIdSet.contains(currElement.uid())) {
						
						orderValues.add(currIndex);
						
						++idFoundNum;
						if (idFoundNum == targetIdNum) {
							break;
						}
					}
				}
			}
		}
			
		return orderValues;
	}

	
	// elementのID用のPrefixをセット
	public void resetIdPrefix(long prefix) {
		
		if (m_closed == true) {
			DrUtLogger.error(0, null);
			return;
		}
		
		synchronized(this){
			m_idGenerator.setPrefix(prefix);
		}
	}

	/**
	 * m_closed is set before the lock is taken, so a second call returns at once. Each element is
	 * destroyed, but nothing here removes its model or sprite from the parent model or the canvas.
	 */
	public void destroy()
	{
		if (m_closed) {
			return;
		}
		
		m_closed = true;
		
		synchronized (this) {
			
			m_elementMap.clear();

			for (DrElement element : m_orderedElements) {
				element.destroy();
			}
			
			m_orderedElements.clear();

			// After these fields are nulled, the manager must not be used. The m_closed checks in
			// public methods turn such calls into logged no-ops.
			m_context = null;
			m_idGenerator = null;
			m_elementMap  = null;
			m_orderedElements = null;
		}
	}

	//---------------------------
	// IModel
	public static IModel newEmptyElementManagerModelWithFamily(IModel folder) {
		
		//  IModelについて
		//  elementManagerのModelにもtitleを入れるようにするか？
		
		IModel elementManagerModel = DrAcModel.newModelWithType(MODEL_TYPE,   // @"EM"
														  folder);
		if (elementManagerModel == null)
			DrUtLogger.error(0, null);
		
		return elementManagerModel;
	}

	/**
	 * The element models are added in list order, so a manager built from this model restores them
	 * with the first one at the back. Models that fail checkModel are logged and skipped.
	 */
	public static IModel newElementManagerModelWithElementModels(
		List<IModel> elementModels, 
		IModel folder){

		// まず空のFovlerModelを作る
		IModel elementManagerModel = newEmptyElementManagerModelWithFamily( folder );

		// 親モデルを作り出せない場合。初期化失敗
		if( elementManagerModel == null ){
			DrUtLogger.error(0, null);
			return null;
		}
		
		// ElementModelを親に加える。
		if( elementModels != null && elementModels.size() > 0 ){
			for (IModel elementModel : elementModels) {
				// elementModelに対して正の整合性があるかチェック
				if( DrAcModel.checkModel(elementModel) ) {
					DrAcModel.addChild(elementModel, elementManagerModel);
				} else {
					DrUtLogger.error(1, null);
				}
			}
		}
		return elementManagerModel;
	}


	//----------------------------
	// Privates

	/*
	* 親Modelにelementを登録する
	*
	* @param element
	* @param zOrder
	* @return 挿入に成功したらtrue
	*/
	private boolean registerElement(DrElement element, int zOrder){

		// idをset。elementModelにもidを書き込む
		if( this.setIdToElement(element) == false ){
			DrUtLogger.error(0, null);
			return false;
		}

		boolean bLastPosition = false;   // 最後に表示順序を持ってくるのか
		
		// Any zOrder outside 0..size-1 appends the element at the front. This includes -1 from
		// addElement(element) and a value equal to the current size.
		if( zOrder < 0 || zOrder >= m_orderedElements.size() ) {
			// 一番後ろ（zOrderは指定なし)
			bLastPosition = true;
		}
		
		// Elementを保持するHashMapに登録
		m_elementMap.put(element.uid(), element);

		// elementModelをZ順序が正しくなり、Element登録の整合性があるように
		// elementManagerの配下に追加する。
		if (m_model != null && element.model() != null) {
			if (bLastPosition) {
				DrAcModel.addChild(element.model(), m_model);
			} else {
				// Read before the list insert, so get(zOrder) still returns the element that will
				// follow the new one. Example: with [A,B,C] and zOrder 1, the anchor is B, the
				// sprite goes to canvas index 1, and the list becomes [A,X,B,C].
				DrElement orderElement = m_orderedElements.get(zOrder);

				// 既に存在するzOrder位置のelementの位置に入れる。
				DrAcModel.insertChild(element.model(), orderElement.model());
			}
		}

		// elementManagerの配下に追加する。
		// sprite(s) == Module.canvas.children
		if (m_context.canvas() != null && element.sprite()!=null) {
			if (bLastPosition) {
				DrAcSprite.addChild(element.sprite(),  m_context.canvas());
			} else {
				DrAcSprite.addChildAtIndex(zOrder, element.sprite(),  m_context.canvas());
			}
		}

		// ManagerのArrayListの形で登録(parentModel内と同じ順序にしていく）
		if (bLastPosition) {
			m_orderedElements.add(element);
		} else {
			m_orderedElements.add(zOrder, element);
		}

		return true;
	}

	/*
	* 親Modelのelementを解除する（あくまで解除するのみ）
	*/
	private void unregisterElement(DrElement element){

		// Does not deactivate the element; removeElement does that before calling here.
		m_elementMap.remove(element.uid());
		m_orderedElements.remove(element);

		// 親elementManagerから消す
		if (m_model != null && element.model() != null)
		   DrAcModel.removeChild(element.model());

		// sprite(s) == Module.canvas.children
		if (m_context.canvas() != null && element.sprite()!=null)
			DrAcSprite.removeChild(element.sprite());
	}

	/*
	* elementIdが設定されていないelementに初めて登録したidを振る
	 
	* @param element
	* @return 挿入に成功したらtrue
	*/
	private boolean setIdToElement(DrElement element) {


		// 親IModel内で、Element登録の整合性があるように、m_idGeneratorと同期させる。
		boolean idCounterModified = false;
		DrUtId id = element.uid();
		if( id == null ){
			// idがNullのelementは初めてElementManagerに追加させるelementだけ
			// IDの登録をする。（ElementのIDは一度生成したら変更してはいけない）
			element.setUid(m_idGenerator.generateId());
			
			if (element.uid() == null) {
				DrUtLogger.error(0, null);
				return false;
			}
			
			idCounterModified = true;
			
			// By this point the new uid is already set on the element, and it keeps it even when
			// false is returned.
			if( m_elementMap.get( element.uid() ) != null ){
			
				// 重複IDがあったらそれは警告
				DrUtLogger.error(1, null);
				return false;
			}
		}
		else if(    element.uid().prefix() == m_idGenerator.prefix()
				 && element.uid().count()  > m_idGenerator.count() ){
			
			// 自身のprefixが設定された、自身のprefixのカウント値より大きい場合は、
			// カウント値を同期させる。
			m_idGenerator.setCount( element.uid().count() );
			
			idCounterModified = true;
		}

		// 同期修正があった場合、IModelにも書き込む。
		if( idCounterModified && m_model != null ){
			// Saves the counter as a string property so the next constructor can restore it.
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
		}
		
		return true;
	}
}
