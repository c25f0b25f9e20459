package com.zenvitec.ctold;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;

/**
 * タグ付加可能なオブジェクト.
 */
public interface CtTaggableObject
{
    /**
     * オブジェクトのタイプを取得する.
     * @return オブジェクトのタイプ.
     */
    CtObjectType getObjectType();
    
    /**
     * オブジェクトの識別子を取得する.
     * @return オブジェクトの識別子.
     */
    String getObjectId();
    
    /**
     * オブジェクトが属する単元を取得する.オブジェクトが頁に属する場合はnull.
     * @return オブジェクトが属する単元.存在しない場合はnull.
     */
    CtTaggableObject getOwnerUnit();
    
    /**
     * オブジェクトの親オブジェクトを取得する.
     * @return オブジェクトの親オブジェクト.存在しない場合はnull.<br>
     *         親オブジェクトは、単元の親はページ、指定した単元を含むページ、グループの親は単元、指定したグループを含む単元となる.
     */
    CtTaggableObject getParentObject();
 
    /**
     * オブジェクトを配置したスプライトを取得する.
     * @return オブジェクトを配置したスプライト.存在しない場合はnull.<br>
     *         CT_OBJTYPE_UNITの場合、自身の単元を配置したスプライトを返すことにする.<br>
     *         CT_OBJTYPE_PAGEの場合、nullになることにする.
     */
    Sprite getObjectSprite();

    /**
     * オブジェクトの範囲を取得する.<br>
     * 単元、グループの場合は、単元座標またはグループ座標を返す.単元座標やグループを描画しているスプライトの座標系ではない.<br>
     * 頁の場合は、頁座標からの計算結果をえた範囲を返す.
     * @return オブジェクトを含む最小の矩形
     */
    RectEx getObjectBounds();

}
// CtTaggableObject
