package com.zenvitec.ctold;

import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.search.CtSearchCondition;
import com.zenvitec.ctold.search.CtSearchResult;
import com.zenvitec.ctold.tag.CtTagClass;
import com.zenvitec.ctold.tag.CtTagInstance;

import java.util.List;

/**
 * CtTagManagerインターフェース.
 */
public interface CtTagManager 
{
    /**
     * OWL文書に存在する全てのタグ名を返す.
     * @return タグ名のリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.
     */
    List<String> getAllUsedTagNames();
    
    /**
     * OWL文書に存在する全てのタグクラスを返す.
     * @return タグクラスのリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.<br>
     *         重複するタグクラスあり.<br>
     */
    List<CtTagClass> getAllUsedTagClasses();

    /**
     * 指定したオブジェクトに付加されているタグインスタンスを全て取得する.
     * @param ref OWL文書管理でのオブジェクト参照情報
     * @return タグインスタンスのリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.
     */
    List<CtTagInstance> getTagInstances(CtObjectReference ref);

    /**
     * タグ、コメントの検索を実行する.
     * @param cond 検索条件オブジェクト.
     * @return CtSearchResult 検索結果オブジェクト.
     */
    CtSearchResult searchTaggedObjects(CtSearchCondition cond);
    
    /**
     * CtTagManagerオブジェクトをクリーンアップする.
     */
    void close();
    
}
// CtTagManager
