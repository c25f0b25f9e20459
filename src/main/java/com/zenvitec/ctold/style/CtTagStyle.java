package com.zenvitec.ctold.style;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

/*------------------------------------------------------------------------------------------*/
/*		Tag Style のインタフェース
 /*
 /*		タグの見た目に関するデータを格納します。
 /*		各タグがこのデータを保持することによって、各インスタンス毎にタグスタイルを
 /*		指定することが可能になります。
 /*		デフォルトでクラスから CtTagStyle を取得してもらうことによって、ユーザが
 /*		特に指定しなかった場合でも、同じクラスのタグが一様な見た目になります。
/*------------------------------------------------------------------------------------------*/
public interface CtTagStyle {
	/*------------------------------------------------------------------------------------------*/
	/*		Tag Style のインタフェース
	/*------------------------------------------------------------------------------------------*/
	public IModel getModel(IModelManager manager);

	/*------------------------------------------------------------------------------------------*/
	/*		Drawing
	/*------------------------------------------------------------------------------------------*/
	// ContentsPage 上に配置されたタグを描画
	public void drawForSprite(Sprite sprite, RectEx bounds, String displayName, CtTagInstance tagInstance);

	// タグの選択Dialogで描画
	public void drawForDialog(Canvas canvas, RectEx bounds, String displayName);

	// Note/ThumbBrowser内で描画
	public void drawForThumbnail(Canvas canvas, RectEx bounds, String displayName, CtTagInstance tagInstance);

	/*------------------------------------------------------------------------------------------*/
	/*		getter/setter
	/*------------------------------------------------------------------------------------------*/
	public CtTagStyleType getType();

}
