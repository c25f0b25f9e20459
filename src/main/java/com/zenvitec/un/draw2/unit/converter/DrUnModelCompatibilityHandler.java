/*
 * Decides whether stored draw models can be loaded and upgrades older ones to version 5. It
 * rejects models of another type or a newer version. Versions 3 and 4 only get their version
 * number raised. Versions below 3 are rebuilt from their old "contents" model into a new "M" model
 * that holds a style model (SM), an element model (EM) and a group model (GM). The steps share
 * instance fields and must run in a fixed order: style conversion fills the style id map, default
 * style id and style model that element conversion reads, and element conversion fills the group
 * id map that group conversion reads. Old ids are decoded to counts and re-encoded in the new id
 * format, and each part records its highest count.
 */
package com.zenvitec.un.draw2.unit.converter;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.IModelCompatibilityChecker;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.id.DrUtOldIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeType;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DrUnModelCompatibilityHandler implements IModelCompatibilityChecker {

	/**
	 * Models at exactly this version pass unchanged; lower versions are converted and higher ones
	 * are rejected.
	 */
	static final int DR_MODEL_CURRENT_VERSION = 5;
	/**
	 * Versions from this one up to the current version only need their version number raised in
	 * convertModel.
	 */
	static final int DR_MODEL_NEW_DRAW2 = 3;
	static final int DR_MODEL_OLD_DRAW = 2;

	/**
	 * Set while a conversion runs and read by stroke conversion to attach style models; nulled at
	 * the end of convertModel.
	 */
	private IModel m_stylesModel;
	/**
	 * Maps each old style id to its re-encoded id; built by parseStylesToConvert and cleared at
	 * the end of convertModel.
	 */
	private HashMap<String, String> m_stylesIdMap;
	/**
	 * Id of the generated default style, or null when every old style had an id; strokes whose
	 * style id is not in m_stylesIdMap fall back to it.
	 */
	private String m_defaultStyleId;
	/**
	 * Maps each group's new id to the new ids of the non-group elements nested anywhere inside it;
	 * filled during element conversion and read by convertGroup.
	 */
	private HashMap<String, ArrayList<String>> m_groupIdMap;
	/**
	 * Highest id count among converted non-group elements, written to the element model's "C"
	 * property.
	 */
	private int m_maxIdCount;

	//
	// プロジェクトのモデルのバージョンと今のバージョンを比較しLoad可能かチェックする
	//
	@Override
	public boolean preCheckCompatibilityOfType(String modelType, Set<Integer> modelVersions) {
		if (!DrUnUnitController.MODEL_TYPE().equals(modelType)) {
			return false;
		}

		// Any version newer than the current one fails the precheck; older versions are converted
		// later, and an empty version set passes.
		for (Integer version : modelVersions) {
			if (version.intValue() > DR_MODEL_CURRENT_VERSION) {
				return false;
			}
		}
		return true;
	}

	//
	// preCheckでチェックOKだったがモデルごとに互換性をチェックする
	//
	// 別バージョンのモデルの場合NeedConvertを返す
	//
	@Override
	public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model) {

		if (!DrUnUnitController.MODEL_TYPE().equals(model.getModelType())) {
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}

		// Example: a version 2 model returns NeedConvert, version 5 returns Compatible and version
		// 6 returns CantRead.
		if (model.getVersion() < DR_MODEL_CURRENT_VERSION) {
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.NeedConvert);
		}
		else if (model.getVersion() > DR_MODEL_CURRENT_VERSION) {
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}

		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
	}

	//
	// checkCompatibilityOfModelでチェックOKだったがモデルごとに詳細に互換性をチェックする
	//
	@Override
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model) {
		// Always reports Compatible; no further per-model check is made.
		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
	}

	//
	// 変換が必要なModelに対し現在のバージョンに変換する
	//
	@Override
	public ModelCompatibilityResultWrapper convertModel(IModel model) {

		if (!DrUnUnitController.MODEL_TYPE().equals(model.getModelType())) {
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
		}

		//
		// 最新バージョンなら何もしない
		//
		if (model.getVersion() == DR_MODEL_CURRENT_VERSION) {
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible, true);
		}

		// The old version is saved because the model's version is overwritten before the branch
		// below. A version 4 model ends at version 5 with no other change.
		int oldVersion = model.getVersion();

		//
		// バージョンを最新に書き換える
		//
		model.setVersion(DR_MODEL_CURRENT_VERSION);

		//
		// バージョン3以降なら変換する必要がない
		//
		if (oldVersion >= DR_MODEL_NEW_DRAW2) {
			return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible, true);
		}
		

		// ////////////////////////////////////////////////////////////////////////////////	
		// 旧ドローモデルからドロー2モデル形式への変換処理
		// ////////////////////////////////////////////////////////////////////////////////	

		IModel modelContent = model.getPropertyAsModel("contents");		// contents
					
		// The converted parts go into a new "M" property of the root model, and the old "contents"
		// model is deleted afterward.
		IModel modelDrModel = model.getModelManager().newModel("M");
		model.setProperty("M",modelDrModel);	

		//////////////////////////////////////////////////////////////
		//SM（StyleModel）
		//////////////////////////////////////////////////////////////	
		IModel modelStyleModel = modelContent.getPropertyAsModel("S");		// style			
		if(modelStyleModel != null){

			// This must run before element conversion, because strokes look up their style ids in
			// the map it builds.
			IModel localstyleModel = this.parseStylesToConvert(modelStyleModel);
							
			modelDrModel.setProperty("SM",localstyleModel);	

			m_stylesModel = localstyleModel;// 要素の変換でも style を使うのでメンバー変数にも保持
			
			modelContent.deleteProperty("S");
			modelStyleModel.destroy();
		}
		else{
			// An empty SM is stored even with no old style part, so the new model always has SM,
			// EM and GM.
			modelDrModel.setProperty("SM",model.getModelManager().newModel("SM"));	
		}        
		
		//////////////////////////////////////////////////////////////
		//EM（ElementModel）
		//////////////////////////////////////////////////////////////		
		{
			IModel modelElementModel = modelContent.getPropertyAsModel("E");	
			// With no style part, m_stylesModel is not set by this call, and stroke elements
			// then keep no style model.
			if(modelElementModel != null){
				
				IModel localElementModel = this.parseElementsToConvert(modelElementModel);
								
				modelDrModel.setProperty("EM",localElementModel);	
				modelContent.deleteProperty("E");

				modelElementModel.destroy();
			}
			else{
				modelDrModel.setProperty("EM",model.getModelManager().newModel("EM"));	
			}	
		}
		
		//////////////////////////////////////////////////////////////
		//GM（GroupModel）
		//////////////////////////////////////////////////////////////	
		IModel modelGroupModel = convertGroup(modelDrModel);		// group
		// This must follow element conversion, which fills m_groupIdMap.
		modelDrModel.setProperty("GM",modelGroupModel);	
		
		
		////////////////////////////////
		// 旧コンテンツデータ削除処理
		////////////////////////////////
		model.deleteProperty("contents");
		// Destroyed only after all three parts are built, because each part was read from it.
		modelContent.destroy();
		
		// 割り当て解除
		m_stylesModel = null;
		// The style id map exists only if the old model had a style part, hence the null check.
		if( m_stylesIdMap != null ){
			m_stylesIdMap.clear();
			m_stylesIdMap = null;
		}

		
		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible, true);
	}
	
	
	/**
	 * Numeric codes of the old element types, used as switch cases in toNewElementType and for
	 * branching in parseElementToConvert.
	 */
	class DrElementType_Ver2{
		public static final int _UNDEFINE = -99;	//初期化時に使用
		public static final int UNIT = -1;		//UNIT
		public static final int UNKNOWN	 = 0;		// 未定義
		public static final int STROKE	 = 1;		// ストローク
		public static final int GROUP	 = 2;		// グループ
	}

	/**
	 * Old stroke kind codes, read from an element's "k" property.
	 */
	class DrStrokeType_Ver2{
		public static final int _UNDEFINE = -99;	//初期化時に使用
		public static final int CALLIGRAPHIC = -1;			// カリグラフィック
		public static final int DEFAULT		 = 0;		// デフォルト
		public static final int REDUCED		 = -2;			// 縮小内容
	}
	
	/**
	 * Old style type codes, read from a style's "t" property.
	 */
	class DrStyleType_Ver2{
		public static final int _UNDEFINE = -99;	//初期化時に使用
		public static final int UNIT = -1;				// UNIT用
		public static final int UNKNOWN = 0;			// 定義なし
		public static final int PEN	 = 1;				// ペン
		public static final int ERASER		 = 2;			// 消しゴム
		public static final int LASSO		 =3;			// 選択の投げ縄
		public static final int GROUP = 4;		// グループ
	};
	
	/**
	 * Old pen kind codes, read from a style's "k" property.
	 */
	class DrPenType_Ver2{
		public static final int _UNDEFINE = -99;	//初期化時に使用
		public static final int CALLIGRAPHIC = -1;			// カリグラフィック
		public static final int DEFAULT		 = 0;		// デフォルト		
	};

	class UnDrInkType_Ver2{
		public static final int STANDARD = 0;			// 標準
		public static final int GRADATION = 1;			// グラデーション	
		public static final int TWOCOLORS = 2;			// ２色
	};
	
	
	
	/**
	 * _UNDEFINE, UNKNOWN and any code with no case become UNKNOWN.
	 */
	private int toNewElementType( int type ){
		switch (type) {
		case DrElementType_Ver2._UNDEFINE:// 初期化時に使用
			return DrElementType.UNKNOWN.intValue();
		case DrElementType_Ver2.UNIT:
			return DrElementType.UNIT.intValue();
		case DrElementType_Ver2.UNKNOWN:// 未定義
			return DrElementType.UNKNOWN.intValue();
		case DrElementType_Ver2.STROKE:// ストローク
			return DrElementType.STROKE.intValue();
		case DrElementType_Ver2.GROUP:// グループ
			return DrElementType.NONE.intValue(); // グループはNONEとする
		}
		return DrElementType.UNKNOWN.intValue();
	}

	/**
	 * -1 gives CALLIGRAPHIC, -2 gives REDUCED, and every other value gives SIMPLE.
	 */
	private int toNewStrokeType( int type ){
		switch (type) {
		case DrStrokeType_Ver2._UNDEFINE:	//初期化時に使用
			return DrStrokeType.SIMPLE.intValue();
		case DrStrokeType_Ver2.CALLIGRAPHIC:			
			return DrStrokeType.CALLIGRAPHIC.intValue();
		case DrStrokeType_Ver2.DEFAULT:			
			return DrStrokeType.SIMPLE.intValue();
		case DrStrokeType_Ver2.REDUCED:			
			return DrStrokeType.REDUCED.intValue();
		}
		return DrStrokeType.SIMPLE.intValue();
	}

	/**
	 * Every old style type maps to PEN, including ERASER, LASSO and any code with no case.
	 */
	private int toNewStyleType( int type ){
		switch (type) {
		case DrStyleType_Ver2._UNDEFINE:	//初期化時に使用
			return DrStStyleType.PEN.intValue();
		case DrStyleType_Ver2.UNIT:	// UNIT用
			return DrStStyleType.PEN.intValue();
		case DrStyleType_Ver2.PEN:// ペン
			return DrStStyleType.PEN.intValue();
		case DrStyleType_Ver2.GROUP: // グループ
			return DrStStyleType.PEN.intValue();
		}
		return DrStStyleType.PEN.intValue();
	}

	/**
	 * Old CALLIGRAPHIC maps to CALLIGRAPHIC; every other value maps to SIMPLE.
	 */
	private int toNewPenType( int type ){
		switch (type) {
		case DrPenType_Ver2._UNDEFINE:	//初期化時に使用
			return DrStPenType.SIMPLE.intValue();
		case DrPenType_Ver2.CALLIGRAPHIC:	
			return DrStPenType.CALLIGRAPHIC.intValue();
		case DrPenType_Ver2.DEFAULT:	
			return DrStPenType.SIMPLE.intValue();
		}
		return DrStPenType.SIMPLE.intValue();
	}

	
	//
	// スタイルのドロー1->2変換
	//
	// DrUtOldIdGeneratorは既存のIDのデコードのみを担当する
	// 
	private IModel parseStylesToConvert(IModel modelsS){

		// Builds the new SM model keyed by re-encoded ids, fills m_stylesIdMap and sets the
		// default style id when needed. Example: old ids that decode to 3 and 7, plus one style
		// without "i", give styles under the encodings of 3 and 7, a default style under 8, and
		// "C!" holding 8. Without the id-less style "C!" holds 7, and with no styles it holds the
		// encoding of 0.
		IModel styles = modelsS.getModelManager().newModel("SM");
		m_stylesIdMap = new HashMap<String, String>();// convert old id to new id
		m_defaultStyleId = null;

		
		List<String> keys = modelsS.getAllPropertyNames();
		int pointDefault = 0;
		int styleIdCount = 0;
		for (String key : keys) {
			
			IModel modelS = modelsS.getPropertyAsModel(key);
			// Properties that are not models are left in place and ignored.
			if( modelS == null ) continue;
			if( modelS.getPropertyAsString("i") == null ){// idのないスタイル・データ
				pointDefault = 1;	// デフォルトスタイルをつくり置換する
				continue;
			}
			
			IModel modelStyle = this.parseStyleToConvert( modelS );
							
			String oldStyleId = modelStyle.getPropertyAsString("I");	
			String newStyleId = null;

			// Two old ids that decode to the same count both map to the same new id.
			int countId =  DrUtOldIdGenerator.Decode( oldStyleId );	// IDの抽出
			if( styleIdCount < countId  ){
				styleIdCount = countId;	// ユニークなIDのカウントを得る
			}
			newStyleId = DrUtIdGenerator.stringFromNumber( countId );
			modelStyle.setProperty("I",newStyleId);
			
			m_stylesIdMap.put(oldStyleId, newStyleId);
			
			if (newStyleId != null) {
				styles.setProperty(newStyleId, modelStyle);
			}
			
			// Converted entries are removed from the old style model; id-less entries stay until
			// the caller destroys it.
			modelsS.deleteProperty(key);
			modelS.destroy();

		}
		
		// デフォルトスタイル
		if( pointDefault != 0 ){
			styleIdCount += 1; // ユニークなIDを得る
			String defStyleId = DrUtIdGenerator.stringFromNumber(styleIdCount);
			m_defaultStyleId = defStyleId;

			IModel modelDefStyle = modelsS.getModelManager().newModel("S");
			modelDefStyle.setProperty("I",defStyleId);
			modelDefStyle.setProperty("T",DrStStyleType.PEN.intValue());	// 定数値
			modelDefStyle.setProperty("P",DrStPenType.SIMPLE.intValue());// 定数値
			modelDefStyle.setProperty("W",2);// 定数値
			
			styles.setProperty(defStyleId, modelDefStyle);
		}

		styles.setProperty("C!", DrUtIdGenerator.stringFromNumber(styleIdCount)); // id count
		
		return styles;
	}

	
	//
	// スタイル1件のドロー1->2変換
	//
	private IModel parseStyleToConvert( IModel model ){

		// Copies a style field by field into a new "S" model under renamed keys. A missing "t"
		// defaults to UNIT and a missing "k" to CALLIGRAPHIC, which become PEN and CALLIGRAPHIC.
		IModel style = model.getModelManager().newModel("S");
		
		style.setProperty("I",model.getPropertyAsString("i")); // i String(id) 			
		
		// t DrStyleType_Ver2 int -> T DrStStyleType int
		style.setProperty("T",this.toNewStyleType(model.getPropertyAsInt("t",DrStyleType_Ver2.UNIT))); 
		
		// k DrPenType_Ver2 int -> P DrStPenType int
		style.setProperty("P",this.toNewPenType(model.getPropertyAsInt("k",DrPenType_Ver2.CALLIGRAPHIC))); 
		
		// s float 
		style.setPropertyWithObject("W",model.getPropertyAsObject("s")); 
		
		// c UInt8
		Object oj = model.getPropertyAsObject("c");
		// The optional fields below swap case between old and new keys (c to C, C to c, a to A, A
		// to a, D to d, J to j, R to r, IT to t), and each is copied only when present.
		if( oj != null ){
			style.setPropertyWithObject("C",oj); 
		}

		// a UInt8
		oj = model.getPropertyAsObject("a");
		if( oj != null ){
			style.setPropertyWithObject("A",oj); 
		}

		// D float
		oj = model.getPropertyAsObject("D");
		if( oj != null ){
			style.setPropertyWithObject("d",oj); 
		}

		// C UInt8
		oj = model.getPropertyAsObject("C");
		if( oj != null ){
			style.setPropertyWithObject("c",oj); 
		}

		// J float
		oj = model.getPropertyAsObject("J");
		if( oj != null ){
			style.setPropertyWithObject("j",oj); 
		}

		// A UInt8
		oj = model.getPropertyAsObject("A");
		if( oj != null ){
			style.setPropertyWithObject("a",oj); 
		}

		// R float
		oj = model.getPropertyAsObject("R");
		if( oj != null ){
			style.setPropertyWithObject("r",oj); 
		}

		// IT UInt_8
		oj = model.getPropertyAsObject("IT");
		if( oj != null ){
			style.setPropertyWithObject("t",oj); 
		}
		
		//CA UInt8 -> c string 変更
		List<Object> colorArray = model.getPropertyAsList("CA");
		// When CA yields colors, the list stored under "c" replaces any value copied from the old
		// "C" key above.
		if( colorArray != null){
			List<String> stylecs = null;
			// Example: 7 entries give a size of 6, so the seventh entry is ignored and two colors
			// are built. 4 entries give a size of 3, which is below 6, so no list is stored.
			int size = (colorArray.size()/3)*3;// 3の倍数単位で読み込む
			if( 6 <= size ){
				stylecs = new ArrayList<String>();
				for(int i = 0; i< size ; i +=3 ){
					// Each value is masked to 0..255 and printed as two lowercase hex digits, so
					// 255, 0, 16 becomes "ff0010".
					String s = String.format("%02x",((CmUtils.toInt(colorArray.get(i)) & 0xFF))) +
					String.format("%02x",((CmUtils.toInt(colorArray.get(i+1)) & 0xFF))) +
					String.format("%02x",((CmUtils.toInt(colorArray.get(i+2)) & 0xFF)));
					stylecs.add(s);
				}
				style.setProperty("c",stylecs);
			}
		}

		return style;
	}
	
	//
	// 要素のドロー1->2変換
	//
	// DrUtOldIdGeneratorは既存のIDのデコードのみを担当する
	// 
	private IModel parseElementsToConvert( IModel modelsE){

		// Resets the group map and id count, converts the whole old element tree into one flat EM,
		// and stores the highest non-group id count under "C".
		IModel elementModel = modelsE.getModelManager().newModel("EM");

		m_groupIdMap = new HashMap<String, ArrayList<String>>();
		m_maxIdCount = 0;
		
		// 要素モデルを変換する
		this.parseElementsToConvert( modelsE, elementModel, null );

		// 最終のid countをセットする
		elementModel.setProperty("C", DrUtIdGenerator.stringFromNumber(m_maxIdCount)); // id count
		

		return elementModel;
	}

	//
	// 要素のドロー1->2変換
	//
	// 子要素を順に変換し、所属するグループにidを登録する
	// 
	private void parseElementsToConvert( IModel modelsE ,IModel elementModel, ArrayList<String>groupIds){

		// Walks the direct children in order and appends each converted element flat to
		// elementModel, whatever its nesting depth.
		IModel modelE = modelsE.getFirstChild();
		
		while(modelE != null){

			IModel modelEC = this.parseElementToConvert( modelE, elementModel, groupIds );	//　子供全部更新
			// Null means the child had no id, or it was a group whose members the recursive call
			// has already added.
			if( modelEC == null ){
				modelE = modelE.getNextSibling();
				continue;
			}

			String oldElementId = modelEC.getPropertyAsString("I");	
			int countId =  DrUtOldIdGenerator.Decode( oldElementId );	// IDの抽出
			// Group ids do not raise this count; convertGroup tracks their highest value
			// separately.
			if( m_maxIdCount < countId  ){
				m_maxIdCount = countId;	// ユニークなIDのカウントを得る
			}

			String newElementId = DrUtIdGenerator.stringFromNumber( countId );

			modelEC.setProperty("I", newElementId);// idは新しいに張り替える

			elementModel.add(modelEC);

			// groupIds holds every enclosing group from outermost to innermost. Example: a stroke
			// inside group G2, which is inside group G1, is listed under both G1 and G2.
			if( groupIds != null  ){
				for(String groupId : groupIds ){
					ArrayList<String> ids = m_groupIdMap.get(groupId);
					if( ids != null ){
						ids.add( newElementId );
					}
				}
			}

			modelE = modelE.getNextSibling();
		}

	}

	//
	//
	// t= 1 stroke -> B POINTS, k= -1 , -2 カリグラフィックと縮小内容　→CALLIGRAPHIC, REDUCED
	// t= 2 group -> 子要素を展開し、グループidを記録する
	// t= -1 unit -> B RECT E?=false u
	//
	private IModel parseElementToConvert( IModel model, IModel elementModel, ArrayList<String>groupIds ){

		// Builds one new "E" model, or returns null when the old element has no "i" or is a group.
		IModel element = model.getModelManager().newModel("E");

		
		// t DrElementType_Ver2 int -> B DrElementBaseType int
		
		
		// i String(id)
		Object oj = model.getPropertyAsObject("i");
		if( oj != null ){
			element.setPropertyWithObject("I",oj); 
		}
		else{
			CmLog.debug("elemId not found");
			return null;
		}
		
		
		// t DrElementType_Ver2 int -> T DrElementType int
		
		element.setProperty("T",this.toNewElementType( model.getPropertyAsInt("t",DrElementType_Ver2._UNDEFINE) ));

		// a data UInt8	可変長
		oj = model.getPropertyAsObject("a");
		if( oj != null ){
			element.setPropertyWithObject("A",oj); 
		}
		
		
		// The branch default is UNKNOWN, so an element without "t" matches no branch and keeps
		// only its id, type and "a" data.
		int elementType = model.getPropertyAsInt("t",DrElementType_Ver2.UNKNOWN );	// DrElementType
		if( elementType == DrElementType_Ver2.STROKE ){
			
			
			element.setProperty("B", DrElementBaseType.POINTS.intValue() );
			element.setProperty("t", this.toNewStrokeType(model.getPropertyAsInt("k",DrStrokeType_Ver2._UNDEFINE)));
			
		
			String oldStyleId = model.getPropertyAsString("s");
			IModel styleModel = null;
			String newStyleId = null;
			
			// With no style part m_stylesIdMap is null, so every stroke then takes the default
			// style path.
			if( oldStyleId != null && m_stylesIdMap != null ){
				newStyleId =  m_stylesIdMap.get(oldStyleId);
			}
			
			// styleを探す
			if( newStyleId == null ){	// デフォルトのストロークスタイル
				// A stroke whose style id is missing or unknown gets the default style id and is
				// marked REDUCED, which overrides the stroke kind set above.
				newStyleId = m_defaultStyleId;
				element.setProperty("t", DrStrokeType.REDUCED.intValue());
			}
			
			// styleModelを探す
			styleModel = (m_stylesModel != null) ? m_stylesModel.getPropertyAsModel(newStyleId) : null;
			// A stroke whose style is not found in m_stylesModel gets no "p" property.
			if( styleModel != null ){
				element.setProperty("p",styleModel);
			}
			
			// 形状は変わらない
			element.setPropertyWithObject("P", model.getPropertyAsObject("p"));
			
			// D float
			element.setPropertyWithObject("d", model.getPropertyAsObject("RD"));		// RD float(揺らぎ値）
			
			// z uint8
			element.setPropertyWithObject("z",model.getPropertyAsObject("z"));		//	z uint8 (結ばれているか）
			
			
			// g String(group id)
			element.setPropertyWithObject("g", model.getPropertyAsObject("S"));
		
			// A :選択用の１点
			oj = model.getPropertyAsObject("A");
			if( oj != null ){
				element.setPropertyWithObject("oi", oj);
			}
		
			
			
		}
		else if( elementType == DrElementType_Ver2.GROUP ){
			/*
			 GROUP 
			 グループのidを設定し、子要素を同じElementModelに追加していく、そして idを覚えておく。map
			 */
			String groupId = DrUtIdGenerator.stringFromNumber( DrUtOldIdGenerator.Decode(element.getPropertyAsString("I"))); ;

			// 親に gourpids 追加
			ArrayList<String> ids = new ArrayList<String>();
			// If two groups' ids decode to the same count they share this key, and the later list
			// replaces the earlier one.
			m_groupIdMap.put( groupId, ids);

			// At top level a new list is created; it lives only for this call and the recursive
			// calls below it.
			if( groupIds != null ){
				groupIds.add(groupId);
			}
			else{
				groupIds = new ArrayList<String>();
				groupIds.add(groupId);
			}

			// グループは下の階層で登録するのでここでは null を返して登録させない
			
			this.parseElementsToConvert(model, elementModel, groupIds);		// 子供を変換する
			
			// Pops this group so its later siblings are not listed as its members. A group's own
			// id is never added to its parents; only its non-group descendants are.
			groupIds.remove(groupIds.size() - 1); // 最後を削除する	
			
			return null;// 呼び出し元コンテンツ登録 false
		}
		else if( elementType == DrElementType_Ver2.UNIT ){
			
			// Unit elements become rectangles that are not ellipses and keep their "u" data.
			element.setProperty("B",DrElementBaseType.RECT.intValue());
			element.setProperty("E?",false);		// e bool	ellipse(楕円か）
			element.setPropertyWithObject("u", model.getPropertyAsObject("u"));		// u OBJC(unitIds)
		}
		

		return element;
	}

	// Elementの処理完了後
	private IModel convertGroup( IModel drModel ){
		
		
		// Builds GM with one "G" model per recorded group, whose property keys are its member
		// element ids, and with "C!" holding the highest group id count.
		IModel groupModel = drModel.getModelManager().newModel("GM");

		long modelGroup = 0;

		// グループをGroupModelに変換する
		if (m_groupIdMap != null) {

			Set<String> keys = m_groupIdMap.keySet();
			// HashMap iteration order is unspecified, so groups are added to GM in no fixed order.
			// A group with no members gets an empty G model.
			for (String groupId : keys) {

				IModel modelG = drModel.getModelManager().newModel("G");
				long countId = DrUtIdGenerator.numberFromString(groupId);
				if(modelGroup < countId ){
					modelGroup = countId;	// ユニークなIDのカウントを得る
				}

				// gourpIdsの数 ループする
				ArrayList<String> ids = m_groupIdMap.get(groupId);
				for (String id : ids) {
					modelG.setProperty(id, 0); // 0 だと、キーのみ保持するモデルになる					
				}

				groupModel.setProperty(groupId, modelG);
			}
		}

		// 最終のid countをセットする
		groupModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(modelGroup)); // id count
		
		return groupModel;
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// 変換　ここまで
	//////////////////////////////////////////////////////////////////////////////////
}
