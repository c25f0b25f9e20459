package com.zenvitec.un.text.model.paragtable;

import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtIdGenerator;
import com.zenvitec.ctold.CtOID;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.lang.ref.WeakReference;

/**
 * Automatically generate TagId and retrieve
 */
public class TaggedParagraphInfo extends ParagraphInfo implements CtTaggableObject {
	/**
	 * 所有するテキストユニットへの弱参照
	 */
	private WeakReference<UnTextUnit> _ownerUnit;

	/**
	 * 復帰時に指定されたタグID
	 */
	private String _tagIdOnly;

	/**
	 *  生成
	 * @param ownerTextUnit
	 */
	public TaggedParagraphInfo(UnTextUnit ownerTextUnit){
		// A weak reference, so this info does not keep its text unit alive.
		_ownerUnit = new WeakReference<>(ownerTextUnit);
		_tagIdOnly = null;
	}

	/**
	 *復帰
	 * @param ownerTextUnit
	 * @param tagId null許容
	 */
	public TaggedParagraphInfo(UnTextUnit ownerTextUnit, String tagId){
		_ownerUnit = new WeakReference<>(ownerTextUnit);
		_tagIdOnly = tagId;
	}	

	private UnTextUnit getOwnerTextUnit(){
		return _ownerUnit.get();
	}

	@Override
	public CtObjectType getObjectType(){
		return CtObjectType.CT_OBJTYPE_ELEM;
	}	

	@Override
	public String getObjectId(){
		//	If a tag ID was specified, return it.
		if( _tagIdOnly == null ){
			// The ID is stored in the shared paragraph style, so paragraphs sharing a style share
			// one ID, generated on first request.
			if( this.getParagraphStyle() == null || this.getParagraphStyle().getTagId() == null ){
				// No ID. Generate it for the first time.
				StringWithStrokes stringWithStrokes = this.stringWsReferingParagraphStyle;
				UnTextUnit unit = this.getOwnerTextUnit();
				// If the owner unit has been collected, no ID is generated, and the return below
				// then gives null when the style is null.
				if( unit != null ){
					if(stringWithStrokes == null || stringWithStrokes.getParagraphStyle() == null){
						return null;
					}
					CtOID oid = unit.getTagIdGenerator().generateOID();
					// The StringWithStrokes has a paragraph style here.
					stringWithStrokes.getParagraphStyle().setTagId( CtIdGenerator.stringFromOID(oid) ); 
				}
			}
			
			//	returns the generated or specified id
			return this.getParagraphStyle() == null ? null : this.getParagraphStyle().getTagId();
		}else{
			return _tagIdOnly; 
		}
	}

	@Override
	public CtTaggableObject getOwnerUnit()
	{
		return getOwnerTextUnit();
	}

	@Override
	public CtTaggableObject getParentObject()
	{
		return getOwnerTextUnit();
	}

	@Override
	public Sprite getObjectSprite(){
		UnTextUnit unit = getOwnerTextUnit();
		if( unit != null ){
			return unit.getBaseSprite();
		}else{
			return null;			
		}
	}
	
	@Override
	public RectEx getObjectBounds() {
		// Throws NullPointerException if the owner unit has been collected.
		RectF rect = getOwnerTextUnit().getRectIncludingParagraph(this);
		return new RectEx(rect);
	}
}
