/*
 * Static helpers for drawing code that work on IModel trees: creating models through a parent's
 * manager, editing parent, child and sibling links, typed reads and writes of named properties,
 * content comparison, and a debug text dump. Nearly every public method checks its arguments
 * first, logs, and returns null, false, zero or a default instead of touching the model. Typed
 * getters funnel into a few base readers such as numberPropertyForName and arrayPropertyForName,
 * and setters funnel into setPropertyForName. Comparison runs from the equal methods through
 * checkModelEquality and checkPropertiesEquality down to checkValueEquality, which recurses into
 * lists, maps and nested models.
 */
package com.zenvitec.un.draw2.library.accessor;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The class holds only static methods and one constant, so it is used without instances, and any
 * state lives in the IModel objects passed in.
 */
public class DrAcModel {

    /**
     * One nesting step of indentation in the debug dump. toString prefixes nested child lines with
     * it, and stringValue repeats it once per level, so level 2 yields eight spaces.
     */
    private static final String singleIndent = "    ";

    /*!*********************************************************************************************
     * @discussion Draw用のモデル型かチェックする
     * @param obj モデル型かチェックする対象
     * @return YES:モデル型オブジェクト
     ***********************************************************************************************/
    public static boolean checkModel(Object obj) {
        // This overload is chosen when the argument's static type is Object. It returns false for
        // null, because instanceof is false for null, and for any object that does not implement
        // IModel.
        return obj instanceof IModel;
    }

    /*!*********************************************************************************************
     * @discussion モデルオブジェクトがnullでないかチェックする
     * @param obj チェックする対象
     * @return YES:nullでない
     ***********************************************************************************************/
    public static boolean checkModel(IModel obj) {
        // This overload is chosen when the static type is already IModel, as in
        // setModelPropertyForName, so there the check reduces to a null test.
        return obj != null;
    }

    /*!*********************************************************************************************
     * @discussion 指定されたモデル型でモデルオブジェクトを生成する
     * @param modelType モデル型
     * @param parentModel モデルマネージャの取得元となるモデル
     * @return 生成したモデルオブジェクト
     ***********************************************************************************************/
    public static IModel newModelWithType(String modelType, IModel parentModel) {
        // A null type is rejected before the manager lookup, so nothing is created and the caller
        // gets null.
        if (modelType == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // The parent is used only to reach its model manager. The new model is not added under
        // parentModel here, so callers attach it themselves, for example with addChild.
        IModelManager modelManager = modelManager(parentModel);
        // This covers both a null parentModel, which the private helper maps to null, and a parent
        // whose getModelManager returns null.
        if (modelManager == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // The manager decides which model it builds for modelType, and its result is returned as
        // is, including null if the manager returns null.
        return modelManager.newModel(modelType);
    }

    /*!*********************************************************************************************
     * @discussion モデルオブジェクトの型を返す
     * @param model モデルオブジェクト
     * @return モデルの型
     ***********************************************************************************************/
    public static String type(IModel model) {
        // Each null-guarded accessor below follows this shape: log, then return a neutral value
        // instead of calling the model.
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        return model.getModelType();
    }

    /*!*********************************************************************************************
     * @discussion モデルオブジェクトのバージョン情報を返す
     * @param model モデルオブジェクト
     * @return バージョン
     ***********************************************************************************************/
    public static int version(IModel model){
        if (model == null) {
            DrUtLogger.error(0, null);
            // A null model reads as version 0, so callers cannot tell it apart from a model whose
            // stored version is 0.
            return 0;
        }

        return model.getVersion();
    }

    /*!*********************************************************************************************
     * @discussion モデルオブジェクトのバージョン情報を設定する
     * @param version バージョン
     * @param model モデルオブジェクト
     ***********************************************************************************************/
    public static void setVersion(int version, IModel model){
        // A null model makes this a logged no-op, and nothing is stored.
        if (model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        model.setVersion(version);
    }

    /*!*********************************************************************************************
     * @discussion  モデルオブジェクトが同一であるかの判定
     * @param       model1  比較対象のモデル
     * @param       model2  比較対象のモデル
     * @return      true:同一 false:同一でない
     ***********************************************************************************************/
    public static boolean equals(IModel model1, IModel model2) {
        // Unlike most helpers here, null input returns false without logging.
        if (model1 == null || model2 == null) {
            return false;
        }

        // The models are compared by their own identity test, not by content. Use equalProperties,
        // equalChildren or equalCompletely for a content comparison.
        return model1.equalsToModel(model2);
    }

    //! 接続関係は無視して、プロパティのみ一致を判定
    /*!*********************************************************************************************
     * @discussion  モデルプロパティの内容が同じであるかの判定（parenet,child,next,prev構造比較を省略）
     * @param       model1  比較対象のモデル
     * @param       model2  比較対象のモデル
     * @param       excludeReservedProperties   予約済みプロパティを除く:YES 除かない:NO
     * @return      true:内容が同じ false:内容が違う
     ***********************************************************************************************/
    public static boolean equalProperties(IModel model1, IModel model2, boolean excludeReservedProperties) {
        if (model1 == null || model2 == null) {
            return false;
        }

        // 同一モデルなら一致
        if(model1.equalsToModel(model2)){
            return true;
        }

        // Only properties are compared, both the name sets and the values, and children are
        // ignored. For example, two models that each hold a=1 but have different children still
        // compare equal.
        return checkPropertiesEquality(model1, model2, excludeReservedProperties);
    }

    //! 子要素の内容・構造が同じであるかの判定
    /*!*********************************************************************************************
     * @discussion  子要素のプロパティの内容、構造が同じであるかの判定（自身のプロパティは比較しない）
     * @param       model1  比較対象のモデル
     * @param       model2  比較対象のモデル
     * @return      true:内容が同じ false:内容が違う
     ***********************************************************************************************/
    public static boolean equalChildren(IModel model1, IModel model2, boolean excludeReservedProperties) {
        if (model1 == null || model2 == null) {
            return false;
        }

        // 同一モデルなら一致
        if(model1.equalsToModel(model2)){
            return true;
        }

        // The result starts false and becomes true only when both child chains end together after
        // every pair has matched.
        boolean result = false;
        IModel child1 = model1.getFirstChild();
        IModel child2 = model2.getFirstChild();
        // The loop walks model1's children in order and pairs each with model2's child at the same
        // position. Each pair goes through checkModelEquality, which also compares the children's
        // own properties and all their descendants, even though this method skips the parents'
        // properties.
        while (child1 != null) {
            // 同じかどうかを判定できず
            if (!checkModelEquality(child1, child2, excludeReservedProperties)) {
                // If model2 has fewer children, its side becomes null and checkModelEquality
                // returns false here. This also keeps child2.getNextSibling below from running on
                // null.
                return false;
            }
            child1 = child1.getNextSibling();
            child2 = child2.getNextSibling();
        }

        // This catches the case where model2 has extra children. With 2 children against 3, the
        // loop ends with child1 null but child2 on the third child, so the result stays false.
        if (child1 == null && child2 == null) {
            result = true;
        }
        return result;
    }

    //! プロパティと子要素を再帰的に比較
    /*!*********************************************************************************************
     * @discussion  モデルプロパティの内容、子要素の構造と内容が全て一致しているか判定
     * @param       model1  比較対象のモデル
     * @param       model2  比較対象のモデル
     * @param       excludeReservedProperties
     * @return      true:内容が同じ false:内容が違う
     ***********************************************************************************************/
    public static boolean equalCompletely(IModel model1, IModel model2, boolean excludeReservedProperties) {
        // This is the same walk as equalChildren, but the properties of model1 and model2
        // themselves are compared too, at every level of the tree.
        return checkModelEquality(model1, model2, excludeReservedProperties);
    }

    //! モデル木の親Modelを取得
    /*!*********************************************************************************************
     * @discussion モデル木の親要素を取得する
     * @param child 親要素を取得したい子要素
     * @return モデルオブジェクト（あれば親、なければnil）
     ***********************************************************************************************/
    public static IModel parent(IModel child) {
        if (child == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Null comes back both for a root and after a logged null argument, so null alone does not
        // tell which case occurred.
        return child.getParent();
    }

    //! モデル木の根要素を取得
    /*!*********************************************************************************************
     * @discussion モデル木の根要素を取得する
     * @param model モデルオブジェクト
     * @return 根要素のモデルオブジェクト（親がなければmodel自身）
     ***********************************************************************************************/
    public static IModel root(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        IModel parent = model.getParent();
        if (parent == null) {
            return model; // 親がなければ自身が根要素
        }

        // The method recurses one level per ancestor, so the call depth equals the node's depth in
        // the tree. A node three levels below the root makes three further calls before the root
        // returns itself.
        return root(parent);
    }

    //! モデル木の前方向の兄弟要素を取得
    /*!*********************************************************************************************
     * @discussion モデル木の前方向の兄弟要素を取得する
     * @param model 兄弟要素を取得したいモデル
     * @return モデルオブジェクト（あれば前方向のモデル　、なければnil）
     ***********************************************************************************************/
    public static IModel prevSibling(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Null comes back both at the start of the sibling chain and for a null argument.
        return model.getPrevSibling();
    }

    //! モデル木の後ろ方向の兄弟要素を取得
    /*!*********************************************************************************************
     * @discussion モデル木の後ろ方向の兄弟要素を取得する
     * @param model 兄弟要素を取得したいモデル
     * @return モデルオブジェクト（あれば後ろ方向のモデル　、なければnil）
     ***********************************************************************************************/
    public static IModel nextSibling(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Null comes back both at the end of the sibling chain and for a null argument.
        return model.getNextSibling();
    }

    //! モデル木の先頭子要素を取得
    /*!*********************************************************************************************
     * @discussion モデル木の先頭の子要素を取得する
     * @param model モデルオブジェクト
     * @return モデルオブジェクト（あれば先頭の子要素　、なければnil）
     ***********************************************************************************************/
    public static IModel firstChild(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        return model.getFirstChild();
    }

    //! モデル木の末尾子要素を取得
    /*!*********************************************************************************************
     * @discussion モデル木の末尾の子要素を取得する
     * @param model モデルオブジェクト
     * @return モデルオブジェクト（あれば末尾の子要素　、なければnil）
     ***********************************************************************************************/
    public static IModel lastChild(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        return model.getLastChild();
    }

    //! 子要素を持っているかを取得
    /*!*********************************************************************************************
     * @discussion モデルオブジェクトに子要素が存在しているか否かを取得する
     * @param model モデルオブジェクト
     * @return true|false
     ***********************************************************************************************/
    public static boolean hasChild(IModel model) {
        // The answer defaults to false, and only a non-null first child turns it to true.
        boolean result = false;

        if (model == null) {
            DrUtLogger.error(0, null);
            return false;
        }
        // Only the first child is read, so this costs the same however many children exist.
        IModel child = model.getFirstChild();
        return (child != null) ? true : result;
    }

    /*!*********************************************************************************************
     * @discussion モデルオブジェクトにchildが存在しているか否かを取得する
     * @param child 子
     * @param model 親
     * @return true:childが存在している false:存在しない
     ***********************************************************************************************/
    public static boolean checkChild(IModel child, IModel model) {
        if (child == null || model == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        // Membership is decided by the child's parent link rather than by scanning model's
        // children, so the check is one lookup plus equalsToModel.
        IModel parent = child.getParent();
        return model.equalsToModel(parent);
    }

    // 子要素の数を取得
    public static int childCount(IModel model) {
        int ret = 0;

        if (model == null) {
            DrUtLogger.error(0, null);
            return 0;
        }

        // Children are counted by following sibling links from the first child, so the time grows
        // with the number of children. A model with no children returns 0.
        for (IModel child = model.getFirstChild(); child != null; child = child.getNextSibling()) {
            ret++;
        }
        return ret;
    }

    //! モデル木に子要素を追加
    /*!*********************************************************************************************
     * @discussion モデル木の末尾に子要素を追加する
     * @param child 追加する子要素
     * @param model childを追加するモデルオブジェクト
     ***********************************************************************************************/
    public static void addChild(IModel child, IModel model) {
        if (child == null || model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        model.add(child);
    }

    //! モデル木に子要素を挿入
    /*!*****************************************************************************************
     * @discussion モデル木の特定要素の前方向に指定された子要素を追加する
     * @param newChild 挿入する子要素
     * @param refChild 基準位置となる子要素
     ***********************************************************************************************/
    public static void insertChild(IModel newChild, IModel refChild) {
        if (newChild == null || refChild == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // The reference child's parent supplies the list to insert into. A detached refChild has
        // no parent, so the insert is logged and skipped.
        IModel parent = refChild.getParent();
        if (parent == null) {
            DrUtLogger.error(1, null);
            return;
        }
        // The reference child is passed first and the new child second, so newChild ends up
        // immediately before refChild.
        parent.insertBefore(refChild, newChild);
    }

    //! モデル木に子要素を置き換え
    /*!*********************************************************************************************
     * @discussion モデル木の特定要素と指定された特定要素を置き換える
     * @param oldChild 置き換え対象となる子要素
     * @param newChild 置き換える子要素
     ***********************************************************************************************/
    public static void replaceChild(IModel oldChild, IModel newChild) {
        if (oldChild == null || newChild == null) {
            DrUtLogger.error(0, null);
            return;
        }

        IModel model = oldChild.getParent();
        if (model == null) {
            DrUtLogger.error(1, null);
            return;
        }
        // Inserting before removing puts newChild exactly in oldChild's slot. Removing first would
        // lose the position, because oldChild would no longer be in the list to insert against.
        model.insertBefore(oldChild, newChild);
        // This method does not call destroy on oldChild; it only takes it out of the parent.
        model.remove(oldChild);
    }

    //! モデル木から子要素を削除
    /*!*********************************************************************************************
     * @discussion モデル木の子要素を削除する
     * @param oldChild 削除する子要素
     ***********************************************************************************************/
    public static void removeChild(IModel oldChild) {
        if (oldChild == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // A child with no parent is already detached, so it is ignored without an error log,
        // unlike the null-argument case.
        IModel parent = oldChild.getParent();
        if (parent != null) {
            parent.remove(oldChild);
        }
    }

    //! モデル木から先頭の子要素を削除
    /*!*********************************************************************************************
     * @discussion モデル木の先頭に位置する子要素を削除する
     * @param model 削除したい子要素を持っているモデルオブジェクト
     ***********************************************************************************************/
    public static void removeFirstChild(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // A model with no children has no first child, so the call does nothing.
        IModel child = model.getFirstChild();
        if (child != null) {
            model.remove(child);
        }
    }

    //! モデル木から末尾の子要素を削除
    /*!*********************************************************************************************
     * @discussion モデル木の末尾に位置する子要素を削除する
     * @param model 削除したい子要素を持っているモデルオブジェクト
     ***********************************************************************************************/
    public static void removeLastChild(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // This mirrors removeFirstChild from the other end, and a model with no children is left
        // unchanged.
        IModel child = model.getLastChild();
        if (child != null) {
            model.remove(child);
        }
    }

    //! モデル木からすべての子要素を削除
    /*!*********************************************************************************************
     * @discussion モデル木のすべての子要素を削除する
     * @param model 削除したい子要素を持っているモデルオブジェクト
     ***********************************************************************************************/
    public static void removeChildren(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // The loop re-reads getFirstChild after each removal instead of following getNextSibling,
        // so it never steps through the sibling link of a node it has just removed. It stops once
        // the model reports no first child.
        for (IModel child = model.getFirstChild(); child != null; child = model.getFirstChild()) {
            model.remove(child);
        }
    }

    //! プロパティ名からプロパティの有無を取得する
    /*!*********************************************************************************************
     * @discussion プロパティ名からプロパティの有無を取得する
     * @param name プロパティ文字列名
     * @param model モデルオブジェクト
     * @return 自身(model)に指定したプロパティが含まれていた場合YES,含まれていなかった場合はNO
     ***********************************************************************************************/
    public static boolean hasPropertyForName(String name, IModel model) {
        // The name is checked before the model, so when both are null only the name error is
        // logged.
        if (name == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return false;
        }

        return model.hasProperty(name);
    }

    //! モデルオブジェクトがプロパティを持っているか否か
    /*!*********************************************************************************************
     * @discussion モデルオブジェクトが持つ全てのプロパティの存在を確認し、プロパティ名が 1 件でも取得された場合は true を、そうでなければ false を返す。
     * @param model モデルオブジェクト
     * @param excludeSpecialPrefixedPropety 予約済みの1文字接頭辞("!","?")で始まるプロパティを除外判定する
     * @return true 該当するプロパティ名があった場合、false 該当するプロパティ名なかった場合
     ***********************************************************************************************/
    public static boolean checkPropertiesOfModel(IModel model, boolean excludeSpecialPrefixedPropety) {
        boolean result = false;

        if (model == null) {
            DrUtLogger.error(0, null);
            return false;
        }

        List<String> propertyNames = model.getAllPropertyNames();
        if (propertyNames == null) {
            DrUtLogger.error(1, null);
            return false;
        }
        // Without exclusion any name counts. With exclusion, names starting with '!' or '?' are
        // skipped. For names ["!a", "?b"] the result is true when not excluding and false when
        // excluding, and adding "c" makes both true.
        if (!excludeSpecialPrefixedPropety) {
            if (propertyNames.size() > 0) {// 全てのプロパティが削除された場合、プロパティ名としては0件になる
                result = true;
            }
        } else {
            // The loop stops at the first ordinary name, since one is enough to return true.
            for (String propertyName : propertyNames) {
                if (!checkReservedPropertyName(propertyName)) { // !,?で始まる予約済みプロパティは数えない
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応するプロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するプロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Object propertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // The object the model holds is returned without conversion. boolPropertyForName builds on
        // this and filters by type.
        return model.getPropertyAsObject(name);
    }

    //! Nameに対応する文字列プロパティを取得する型の判断なしに値を取得するので取得する値がstringではない場合の判断は呼び出し元で実施のこと
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する文字列プロパティを取得する型の判断なしに値を取得するので取得する値がstringではない場合の判断は呼び出し元で実施のこと
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する文字列プロパティ（存在しなければnil）
     ***********************************************************************************************/
    public static String stringPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        return model.getPropertyAsString(name);
    }

    //! Nameに対応する数値プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する数値プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する数値プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Number numberPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // The byte, short, int, float and double getters all read through this, so a Number of any
        // class comes back and the typed variants only narrow it afterwards.
        return model.getPropertyAsNumber(name);
    }

    //! Nameに対応するバイナリプロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応するバイナリプロパティを取得する
     * @param name 属性を意味する文字列
     * @param mimeType mimeType
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するバイナリプロパティ(存在しないかmimeTypeが異なればnil)
     ***********************************************************************************************/
    public static byte[] dataPropertyForName(String name, String mimeType, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        Blob blob = model.getPropertyAsBlob(name);
        // A missing blob returns null quietly, without an error log.
        if (blob == null) {
            return null;
        }

        // The stored MIME type must equal the requested one under String.equals. A null mimeType
        // argument never matches, so it also yields null.
        if (!blob.getMimeType().equals(mimeType)) {
            return null;
        }

        return blob.getData();
    }

    //! Nameに対応する変更可能なバイナリプロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応するバイナリプロパティをバイトのリストとして取得する
     * @param name 属性を意味する文字列
     * @param mimeType mimeType
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するバイナリプロパティ(存在しないかmimeTypeが異なればnil)
     ***********************************************************************************************/
    public static List<Byte> mutableDataPropertyForName(String name, String mimeType, IModel model) {
        // This reuses dataPropertyForName, so the same name, model and MIME checks apply and any
        // null result passes straight through.
        byte[] buffer = dataPropertyForName(name, mimeType, model);
        if (buffer == null) {
            return null;
        }

        // Each byte is boxed into a new list sized to the data, so editing the list does not touch
        // the byte array. Changes are written back with the List<Byte> overload of
        // setDataPropertyForName.
        List<Byte> array = new ArrayList<>(buffer.length);
        for (byte d : buffer) {
            array.add(Byte.valueOf(d));
        }

        return array;
    }

    //! Nameに対応する配列プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する配列プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する配列プロパティ(存在しなければnil)
     ***********************************************************************************************/
    @Deprecated
    public static List<?> arrayPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // The typed overload, stringArrayPropertyForName and numberArrayPropertyForName all read
        // through this method, so its null checks and logging apply to them.
        return model.getPropertyAsList(name);
    }

    //! Nameに対応する配列プロパティを取得する
    /*!*********************************************************************************************
     * @discussion  取得した配列要素を文字列に変換して取得する関数
     * @param       name   属性を意味する文字列
     * @param       model  対象要素のモデルオブジェクト
     * @return      stringプロパティの配列
     ***********************************************************************************************/
    public static List<String> stringArrayPropertyForName(String name, IModel model) {
        List<?> inputList = arrayPropertyForName(name, model);

        if (inputList == null) {
            return null;
        }

        // One string is produced per element, in the same order, in a list sized to the source;
        // the conversion itself is left to CmUtils.toString.
        List<String> result = new ArrayList<>(inputList.size());
        for (Object obj : inputList) {
            result.add(CmUtils.toString(obj));
        }

        return result;
    }

    //! Nameに対応する配列プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する配列プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する数値プロパティの配列
     ***********************************************************************************************/
    public static List<Number> numberArrayPropertyForName(String name, IModel model) {
        List<?> inputList = arrayPropertyForName(name, model);

        if (inputList == null) {
            return null;
        }

        List<Number> result = new ArrayList<>(inputList.size());
        for (Object obj : inputList) {
            // Numbers are kept as they are, so the result can mix Integer, Double and other Number
            // types.
            if (obj instanceof Number) {
                result.add((Number) obj);
                continue;
            }

            Double item = CmUtils.toDouble(obj);
            if (item != null) {
                result.add(item);
                continue;
            }

            // 数値型に変換できない場合は 0 にする
            result.add(0);
        }

        return result;
    }

    //! Nameに対応する配列プロパティを型T型の時だけTのリストとして取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する配列プロパティがT型の時だけTのリストとして取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する配列プロパティのT型リスト(存在しなければnil)
     ***********************************************************************************************/
    public static <T> List<T> arrayPropertyForName(String name, IModel model, Class<T> type) {
        List<?> list = arrayPropertyForName(name, model);
        if (list == null) {
            return null;
        }

        // Every element must be an instance of type. One mismatch, including a null element
        // because isInstance(null) is false, logs an error and rejects the whole list. An empty
        // list passes and is returned as an empty List<T>.
        for (Object aObj : list) {
            if (!type.isInstance(aObj)) {
                DrUtLogger.error(0, null);
                return null;
            }
        }

        // The cast returns the same list object that arrayPropertyForName produced; no copy is
        // made here.
        return (List<T>) list;
    }

    //! Nameに対応する連想配列プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する連想配列プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する連想配列プロパティ(存在しなければnil)
     ***********************************************************************************************/
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> dictionaryPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        Map<String, ?> dic = model.getPropertyAsDictionary(name);
        if (dic == null) {
            return null;
        }

        // This is an unchecked cast. The value type T is chosen by the caller and not verified, so
        // a wrong T shows up later as a ClassCastException when an element is used.
        return (Map<String, T>) dic;
    }

    //! Nameに対応するバリエーションプロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応するバリエーションプロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するバリエーションプロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Map<String, Number> variationPropertyForName(String name, IModel model) {
        // This reads through dictionaryPropertyForName, so a null name, a null model or a missing
        // dictionary all return null.
        Map<?, ?> dic = dictionaryPropertyForName(name, model);
        if (dic == null) {
            return null;
        }

        // 文字列として保持されている値は Number へ変換
        for (Map.Entry<?, ?> oEntry : dic.entrySet()) {
            // Entries are rewritten in place through Map.Entry.setValue, so the map returned is
            // the same one read from the model, now holding numbers.
            Object oValue = oEntry.getValue();

            if (oValue instanceof Number) {
                continue;
            }

            // A string value is replaced with whatever CmUtils.toFloat returns for it.
            if (oValue instanceof String) {
                ((Map.Entry<String, Float>) oEntry).setValue(CmUtils.toFloat(oValue));
                continue;
            }

            // 数値型に変換できない場合は 0 にする
            ((Map.Entry<String, Float>) oEntry).setValue(0.0f);
        }

        // Number values left untouched by the loop keep their original class, so the result can
        // mix Float entries with Integer or Double ones.
        return (Map<String, Number>) dic;
    }

    //! Nameに対応する点列プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する点列プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する点列プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static PointArray pointArrayPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // Unlike the rect and size getters, no shape check is applied on read.
        return model.getPropertyAsPointArray(name);
    }

    //! Nameに対応する矩形プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する矩形プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する矩形プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Object rectArrayPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // The value is read as a point array and handed back only if DrAcRectArray.checkRectArray
        // accepts it; otherwise null is returned without logging. The return type is Object even
        // though the value is a PointArray.
        PointArray rectArray = model.getPropertyAsPointArray(name);
        if (!DrAcRectArray.checkRectArray(rectArray)) {
            return null;
        }

        return rectArray;
    }

    //! Nameに対応するサイズプロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応するサイズプロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するサイズプロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Object sizeArrayPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        // As with the rect getter, the point array is returned only when
        // DrAcSizeArray.checkSizeArray accepts it, and a rejection gives null without logging.
        PointArray sizeArray = model.getPropertyAsPointArray(name);
        if (!DrAcSizeArray.checkSizeArray(sizeArray)) {
            return null;
        }

        return sizeArray;
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応するモデルプロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するモデルプロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static IModel modelPropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        return model.getPropertyAsModel(name);
    }

    //! Nameに対応するbool型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する論理型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する論理型プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Boolean boolPropertyForName(String name, IModel model) {
        // Only a stored Boolean counts. Any other type, such as the string "true" or the number 1,
        // yields null, just as a missing property does.
        Object object = propertyForName(name, model);
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        return null;
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応する論理型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @param defaultValue 値を取得できなかった場合に返す値
     * @return Name文字列に対応する論理型プロパティ(存在しなければdefaultValue)
     ***********************************************************************************************/
    public static boolean boolPropertyForName(String name, boolean defaultValue, IModel model) {
        Boolean result = boolPropertyForName(name, model);
        // defaultValue is used for a missing property, a non-Boolean value, or a null name or
        // model.
        return (result != null) ? result : defaultValue;
    }

    //! Nameに対応するbyte型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する8bit整数型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する8bit整数型プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Number bytePropertyForName(String name, IModel model) {
        // There is no range or type check: whatever Number is stored comes back as is, exactly as
        // from numberPropertyForName.
        return numberPropertyForName(name, model);
    }

    //! Nameに対応するbyte型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する8bit整数型プロパティ
     * @param name 属性を意味する文字列
     * @param defaultValue 値を取得できなかった場合に返す値
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する8bit整数型プロパティ(存在しなければdefaultValue)
     ***********************************************************************************************/
    public static byte bytePropertyForName(String name, byte defaultValue, IModel model) {
        Number result = bytePropertyForName(name, model);
        // byteValue narrows by keeping the low 8 bits, so a stored 300 returns 44 (300 - 256) and
        // a stored 2.9 returns 2.
        return (result != null) ? result.byteValue() : defaultValue;
    }

    //! Nameに対応するshort型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する16bit整数型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する16bit整数型プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Number shortPropertyForName(String name, IModel model) {
        return numberPropertyForName(name, model);
    }

    //! Nameに対応するshort型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する16bit整数型プロパティ
     * @param name 属性を意味する文字列
     * @param defaultValue 値を取得できなかった場合に返す値
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する16bit整数型プロパティ(存在しなければdefaultValue)
     ***********************************************************************************************/
    public static short shortPropertyForName(String name, short defaultValue, IModel model) {
        Number result = shortPropertyForName(name, model);
        // shortValue keeps the low 16 bits, so a stored 70000 returns 4464 (70000 - 65536).
        return (result != null) ? result.shortValue() : defaultValue;
    }

    //! Nameに対応するint型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する32bit整数型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する32bit整数型プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Number intPropertyForName(String name, IModel model) {
        return numberPropertyForName(name, model);
    }

    // Name文字列に対応する32bit整数型プロパティ(存在しなければdefaultValue)
    public static int intPropertyForName(String name, int defaultValue, IModel model) {
        Number result = intPropertyForName(name, model);
        // intValue truncates fractions toward zero, so 2.9 gives 2 and -2.9 gives -2. defaultValue
        // is used only when no Number is available.
        return (result != null) ? result.intValue() : defaultValue;
    }

    /*!******************************************************************
     * @discussion Name文字列に対応する列挙型プロパティ
     * @ param name 属性を意味する文字列
     * @ param enumClass 値を取得できなかった場合に返す値
     * @ param model 対象要素のモデルオブジェクト
     * @ return Name文字列に対応する列挙型プロパティ(存在しなければenumClass)
     * *******************************************************************/
    public static <T extends Enum<T>> T intPropertyForName(String name, T enumClass, IModel model) {
        // In this overload the enumClass argument is an enum constant used as the fallback. It is
        // returned for a null name or model, a missing property, or a read that throws
        // CmException.
        if (name == null) {
            DrUtLogger.error(0, null);
            return enumClass;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return enumClass;
        }

        Number property = null;
        // A CmException from the read is logged and swallowed, which leaves property null, so the
        // fallback is returned instead of the error propagating.
        try {
            property = model.getPropertyAsNumber(name);
        } catch (CmException e) {
            CmLog.error(e, "DrAcModel.enumPropertyForName: error in getPropertyAsNumber()");
        }

        if (property != null) {
            // The stored number is truncated to int before the lookup, so 2.7 looks up 2. The
            // mapping from int to constant belongs to EnumUtil.enumOf.
            return EnumUtil.enumOf(property.intValue(), enumClass);
        }

        return enumClass;
    }

    //! Nameに対応する列挙型プロパティを取得する
    /*!******************************************************************
     * @discussion Name文字列に対応する列挙型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する列挙型プロパティ(存在しなければnil)
     ********************************************************************/
    public static <T extends Enum<T>> T intPropertyForName(String name, Class<T> enumClass, IModel model) {
        // This overload takes the enum's Class and has no fallback constant, so every failure path
        // returns null.
        if (name == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        Number property = null;
        try {
            // As in the constant-fallback overload, a CmException here is logged and swallowed,
            // and the method then returns null.
            property = model.getPropertyAsNumber(name);
        } catch (CmException e) {
            CmLog.error(e, "DrAcModel.enumPropertyForName: error in getPropertyAsNumber()");
        }

        if (property != null) {
            return EnumUtil.enumOf(property.intValue(), enumClass);
        }

        return null;
    }

    //! Nameに対応するlong型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する64bit整数型プロパティ(未対応)
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static Long longPropertyForName(String name, IModel model) {
        // TODO: 実装
        throw new UnsupportedOperationException("64bit整数はマズイ");
    }

    //! Nameに対応するlong型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する64bit整数型プロパティ(未対応)
     * @param name 属性を意味する文字列
     * @param defaultValue 値を取得できなかった場合に返す値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static long longPropertyForName(String name, long defaultValue, IModel model) {
        // TODO: 実装
        throw new UnsupportedOperationException("64bit整数はマズイ");
    }

    //! Nameに対応するfloat型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する32bit浮動小数点型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する32bit浮動小数点型プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Number floatPropertyForName(String name, IModel model) {
        return numberPropertyForName(name, model);
    }

    //! Nameに対応するfloat型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する32bit浮動小数点型プロパティ
     * @param name 属性を意味する文字列
     * @param defaultValue 値を取得できなかった場合に返す値
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する32bit浮動小数点型プロパティ(存在しなければdefaultValue)
     ***********************************************************************************************/
    public static float floatPropertyForName(String name, float defaultValue, IModel model) {
        // floatValue can lose precision for a stored double; a stored 0.1 double returns the
        // nearest float.
        Number result = numberPropertyForName(name, model);
        return (result != null) ? result.floatValue() : defaultValue;
    }

    //! Nameに対応するdouble型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する64bit浮動小数点型プロパティ
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する64bit浮動小数点型プロパティ(存在しなければnil)
     ***********************************************************************************************/
    public static Number doublePropertyForName(String name, IModel model) {
        return numberPropertyForName(name, model);
    }

    //! Nameに対応するdouble型プロパティを取得する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する64bit浮動小数点型プロパティ
     * @param name 属性を意味する文字列
     * @param defaultValue 値を取得できなかった場合に返す値
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する64bit浮動小数点型プロパティ(存在しなければdefaultValue)
     ***********************************************************************************************/
    public static double doublePropertyForName(String name, double defaultValue, IModel model) {
        Number result = doublePropertyForName(name, model);
        // doubleValue widens integer and float values without loss of their value; defaultValue is
        // used only when no Number is found.
        return (result != null) ? result.doubleValue() : defaultValue;
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応するプロパティ値を設定する, プロパティの上書きも可
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    // 値はそのままセットする（mutableな値も許可）
    public static void setPropertyForName(String name, final Object value, IModel model) {
        // A null value is refused rather than stored, so this cannot clear a property;
        // removePropertyForName does that. Every typed setter below passes through here and shares
        // these checks.
        if (name == null || value == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return;
        }

        // The object is passed to the model unchanged, with no type check or conversion here.
        model.setPropertyWithObject(name, value);
    }

    //! Name文字列に対応する文字列プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する文字列プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setStringPropertyForName(String name, final String value, IModel model) {
        setPropertyForName(name, value, model);
    }

    //! Name文字列に対応する数値プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する数値プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setNumberPropertyForName(String name, final Number value, IModel model) {
        setPropertyForName(name, value, model);
    }

    //! Name文字列に対応するバイナリプロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応するバイナリプロパティを設定する
     * @param name 属性を意味する文字列
     * @param data プロパティ値
     * @param mimeType mimeType
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setDataPropertyForName(String name, final byte[] data, String mimeType, IModel model) {
        // The name is not checked here; setPropertyForName checks it after the Blob is built.
        if (data == null || mimeType == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // The bytes are wrapped together with their MIME type, and dataPropertyForName later
        // returns them only when asked for the same MIME type.
        Blob blob = new Blob(data, mimeType);
        setPropertyForName(name, blob, model);
    }

    // Nameに対応するバイナリプロパティをバイトのリストから設定する
    public static void setDataPropertyForName(String key, final List<Byte> array, String mimeType, IModel model) {
        if (array == null || mimeType == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // Each Byte is unboxed into an array of the list's size, in list order, so the stored blob
        // matches what mutableDataPropertyForName would return as a list.
        byte[] oBuff = new byte[array.size()];
        int index = 0;
        for (byte b : array) {
            oBuff[index++] = b;
        }
        Blob blob = new Blob(oBuff, mimeType);
        setPropertyForName(key, blob, model);
    }

    //! Nameに対応する配列プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する配列プロパティを設定する
     * @param key 属性を意味する文字列
     * @param array プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setArrayPropertyForName(String key, final List<?> array, IModel model)  {
        setPropertyForName(key, array, model);
    }

    //! Name文字列に対応する連想配列プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する連想配列プロパティを設定する
     * @param key 属性を意味する文字列
     * @param dictionary プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setDictionaryPropertyForName(String key, final Map<String, ?> dictionary, IModel model) {
        setPropertyForName(key, dictionary, model);
    }

    //! Name文字列に対応する点列プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する点列プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setPointArrayPropertyForName(String name, final PointArray value, IModel model) {
        // The value must pass DrAcPointArray.checkPointArray. A rejected value is logged and
        // nothing is written, so any existing property keeps its old value.
        if (!DrAcPointArray.checkPointArray(value)) {
            DrUtLogger.error(0, null);
            return;
        }

        setPropertyForName(name, value, model);
    }

    //! Name文字列に対応する矩形プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する矩形プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setRectArrayPropertyForName(String name, final Object value, IModel model) {
        // Rect values are validated by DrAcRectArray.checkRectArray before writing, and a
        // rejection leaves the property as it was.
        if (!DrAcRectArray.checkRectArray(value)) {
            DrUtLogger.error(0, null);
            return;
        }

        setPropertyForName(name, value, model);
    }

    //! Name文字列に対応するサイズプロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応するサイズプロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setSizeArrayPropertyForName(String name, final PointArray value, IModel model) {
        // Size values are validated by DrAcSizeArray.checkSizeArray before writing, and a
        // rejection leaves the property as it was.
        if (!DrAcSizeArray.checkSizeArray(value)) {
            DrUtLogger.error(0, null);
            return;
        }

        setPropertyForName(name, value, model);
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応するモデルプロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setModelPropertyForName(String name, final IModel value, IModel model) {
        // Because value's static type is IModel, this calls the IModel overload of checkModel, so
        // only null is rejected here.
        if (!checkModel(value)) {
            DrUtLogger.error(0, null);
            return;
        }

        setPropertyForName(name, value, model);
    }

    //! Name文字列に対応する論理型プロパティ
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する論理型プロパティ
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setBoolPropertyForName(String name, boolean value, IModel model) {
        // The boolean is autoboxed to Boolean, the only type that boolPropertyForName will return.
        setPropertyForName(name, value, model);
    }

    //! Name文字列に対応する8bit整数型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する8bit整数型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setBytePropertyForName(String name, byte value, IModel model) {
        // The byte is boxed as a Byte before it reaches setPropertyForName. Each numeric setter
        // passes its own boxed class, which matters because checkValueEquality compares numbers
        // with the boxed class's equals.
        setNumberPropertyForName(name, value, model);
    }

    //! Name文字列に対応する16bit整数型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する16bit整数型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setShortPropertyForName(String name, short value, IModel model) {
        setNumberPropertyForName(name, value, model);
    }

    //! Name文字列に対応する32bit整数型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する32bit整数型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setIntPropertyForName(String name, int value, IModel model) {
        setNumberPropertyForName(name, value, model);
    }

    //! Name文字列に対応する列挙型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する列挙型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setIntPropertyForName(String name, Enum<?> value, IModel model) {
        // A null enum is logged but still writes 0, so unlike the other setters this one changes
        // the property when given a null value.
        int intValue = 0;
        if (value != null) {
            // EnumUtil.intValue supplies the stored integer, and the enum getters read it back
            // through EnumUtil.enumOf.
            intValue = EnumUtil.intValue(value);
        } else {
            DrUtLogger.error(0, "null value");
        }
        setNumberPropertyForName(name, intValue, model);
    }

    //! Name文字列に対応する64bit整数型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する64bit整数型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setLongPropertyForName(String name, long value, IModel model) {
        setNumberPropertyForName(name, value, model);
    }

    //! Name文字列に対応する32bit浮動小数点型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する32bit浮動小数点型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setFloatPropertyForName(String name, float value, IModel model) {
        setNumberPropertyForName(name, value, model);
    }

    //! Name文字列に対応する64bit浮動小数点型プロパティを設定する
    /*!*********************************************************************************************
     * @discussion Name文字列に対応する64bit浮動小数点型プロパティを設定する
     * @param name 属性を意味する文字列
     * @param value プロパティ値
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setDoublePropertyForName(String name, double value, IModel model) {
        setNumberPropertyForName(name, value, model);
    }

    /*!*********************************************************************************************
     * @discussion モデルのプロパティを削除
     * @param name 削除するプロパティの名前
     * @param model 対象モデル
     ***********************************************************************************************/
    public static void removePropertyForName(String name, IModel model) {
        if (name == null) {
            DrUtLogger.error(0, null);
            return;
        }

        if (model == null) {
            DrUtLogger.error(1, null);
            return;
        }

        model.deleteProperty(name);
    }

    //! プロパティを全て削除する、!? で始まるものは除外する

    /*!*********************************************************************************************
     * @discussion モデルのプロパティを全て削除
     * @param model 対象モデル
     ***********************************************************************************************/
    public static void removeAllProperties(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // The name list is read once up front, and then names are deleted from the model one at a
        // time.
        List<String> allPropertyNames = model.getAllPropertyNames();
        if (allPropertyNames == null) {
            DrUtLogger.error(1, null);
            return;
        }

        // Names starting with '!' or '?' survive. For names ["!id", "color"], only "color" is
        // deleted.
        for (String name : allPropertyNames) {
            // !,?で始まる予約済みプロパティは消さない
            if (!checkReservedPropertyName(name)) {
                model.deleteProperty(name);
            }
        }
    }

    /*!*********************************************************************************************
     * @discussion モデルのすべてのプロパティ名を取得（予約済みプロパティも含む）
     * @param model 対象モデル
     ***********************************************************************************************/
    public static List<String> allPropertyNames(IModel model) {
        // This delegates with exclusion off, so reserved names are included.
        return allPropertyNames(model, false);
    }

    /*!*********************************************************************************************
     * @discussion モデルのすべてのプロパティ名を取得
     * @param model 対象モデル
     * @param excludeReservedProperties 予約済みプロパティを除く:YES 除かない:NO
     ***********************************************************************************************/
    public static List<String> allPropertyNames(IModel model, boolean excludeReservedProperties) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        List<String> propertyNames = model.getAllPropertyNames();
        // A null name list from the model is logged and turned into a new empty list, while a null
        // model returns null, so callers must handle both.
        if (propertyNames == null) {
            DrUtLogger.error(1, null);
            return new ArrayList<String>();
        }

        // With exclusion a new filtered list is built. Without it, the list from the model is
        // returned directly, with no copy made here.
        if (excludeReservedProperties) {
            List<String> propertyNamesClean = new ArrayList<String>();
            for (String name : propertyNames) {
                if (!checkReservedPropertyName(name)) { // 音引：!,疑問:?で始まるプロパティは除外する
                    propertyNamesClean.add(name);
                }
            }
            return propertyNamesClean;
        } else {
            return propertyNames;
        }
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応するIDプロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応するID(存在しなければnil)
     ***********************************************************************************************/
    public static DrUtId idForName(String name, IModel model) {
        // A missing property, a null name or a null model all return null through
        // stringPropertyForName before any parsing.
        String idString = stringPropertyForName(name, model);
        if (idString == null) {
            return null;
        }

        // The id is stored as a string. DrUtIdGenerator.idFromString turns it back into an id, and
        // setIdForName uses stringFromId for the reverse.
        return DrUtIdGenerator.idFromString(idString);
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応するIDプロパティを設定する
     * @param name 属性を意味する文字列
     * @param uid 設定するID
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setIdForName(String name, DrUtId uid, IModel model) {
        // If the id cannot be turned into a string, an error is logged and nothing is written.
        String idString = DrUtIdGenerator.stringFromId(uid);
        if (idString == null) {
            DrUtLogger.error(0, null);
            return;
        }

        setStringPropertyForName(name, idString, model);
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応する色プロパティを取得する
     * @param name 属性を意味する文字列
     * @param model 対象要素のモデルオブジェクト
     * @return Name文字列に対応する色(存在しなければnil)
     ***********************************************************************************************/
    public static Integer colorForName(String name, IModel model) {
        String colorString = stringPropertyForName(name, model);
        if (colorString == null) {
            return null;
        }

        // Colors are stored as hex strings and parsed back to an int by DrUtColorUtility.
        return DrUtColorUtility.colorFromHexColorString(colorString);
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応する色プロパティを設定する
     * @param name 属性を意味する文字列
     * @param color 色
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setColorForName(String name, int color, IModel model) {
        // This writes the hex string produced by DrUtColorUtility, the same form that colorForName
        // parses.
        setStringPropertyForName(name, DrUtColorUtility.hexColorStringFromColor(color), model);
    }

    /*!*********************************************************************************************
     * @discussion Name文字列に対応する色プロパティをRGB値から設定する
     * @param name 属性を意味する文字列
     * @param red 赤
     * @param green 緑
     * @param blue 青
     * @param model 対象要素のモデルオブジェクト
     ***********************************************************************************************/
    public static void setColorRGBForName(String name, int red, int green, int blue, IModel model) {
        // The three components are combined into the same hex string form, so colorForName can
        // read the result back.
        setStringPropertyForName(name, DrUtColorUtility.hexColorStringFromRGB(red, green, blue), model);
    }

    /*!*********************************************************************************************
     * @discussion モデルオブジェクトを破棄する
     * @param model 対象モデル
     ***********************************************************************************************/
    public static void destroy(IModel model) {
        if (model == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // No detaching from the parent happens here; only the model's own destroy is called.
        model.destroy();
    }

    /*!*********************************************************************************************
     * @discussion モデルの内容（プロパティ、子要素）をデバッグ用の文字列にする
     * @param model 対象モデル
     * @return モデルの内容を表す文字列
     ***********************************************************************************************/
    public static String toString(IModel model) {
        // A null model gives the text "null" instead of a log entry, which also covers null values
        // reached while recursing.
        if (model == null) {
            return "null";
        }

        // The dump starts with a newline. Nested child dumps rely on this so that each one begins
        // on its own line after the Children marker.
        StringBuilder builder = new StringBuilder("\n");
        builder.append("=====>> Model (");
        builder.append(model.getModelType());
        builder.append(")\n");

        List<String> propertyNames = model.getAllPropertyNames();
        if (propertyNames != null && propertyNames.size() > 0) {
            builder.append("----->> Properties\n");
            for (String propertyName : propertyNames) {
                // JSONObject.quote wraps each name in quotes and escapes special characters, so
                // names containing spaces or quotes stay readable.
                builder.append(JSONObject.quote(propertyName));
                builder.append(": ");
                // stringValue writes the value into the same builder, starting at nesting level 0.
                stringValue(builder, model.getPropertyAsObject(propertyName), 0);
                builder.append("\n");
            }
            builder.append("<<----- Properties\n");
        }

        // Children here come from getChildModels rather than the sibling walk used elsewhere in
        // this class.
        List<IModel> childModels = model.getChildModels();
        if (childModels != null && childModels.size() > 0) {
            builder.append("----->> Children");
            for (IModel child : childModels) {
                // Each nested dump has every newline replaced by a newline plus four spaces, so
                // its lines shift one step right. A grandchild is shifted twice, once per
                // enclosing level.
                builder.append(toString(child).replaceAll("\n", "\n" + singleIndent));
                builder.append("\n");
            }
            builder.append("<<----- Children");
        }

        // The closing marker repeats the model type, so the start and end of nested dumps can be
        // matched.
        return builder.append("<<===== Model (").append(model.getModelType()).append(")").toString();
    }

    // 値を型ごとの表記で sb に追記する（level はインデントの深さ）
    private static StringBuilder stringValue(StringBuilder sb, Object value, int level) {
        // Each branch appends a two-letter type tag before the value, such as (St) for strings and
        // (Nb) for numbers, and returns the same builder so callers can chain appends.
        if (value instanceof String) {
            sb.append("(St) ");
            sb.append(JSONObject.quote((String) value));
            return sb;
        }

        if (value instanceof Number) {
            sb.append("(Nb) ");
            sb.append(value.toString());
            return sb;
        }

        if (value instanceof byte[]) {
            sb.append("(Dt) <");
            byte[] data = (byte[]) value;
            int length = data.length;
            // The strict comparison in the loop below prints a word only while more than four
            // bytes remain. 6 bytes give one 8-digit word for bytes 0-3 and then two 2-digit
            // bytes; exactly 4 bytes print as four single bytes; 9 bytes give two words and one
            // byte.
            int index = 0;
            // 4バイトずつ32bit値として出力し、残りは1バイトずつ出力する
            while (index + 4 < length) {
                // Each byte is masked with 0xff before shifting, so a negative byte does not
                // sign-extend into the higher bits. The bytes 0x12 0x34 0x56 0x78 form 0x12345678.
                int word = (data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16
                        | (data[index + 2] & 0xff) << 8 | (data[index + 3] & 0xff);
                sb.append(String.format("%08x ", word));
                index += 4;
            }
            for (; index < length; index++) {
                // Formatter prints a negative Byte as its unsigned value, so -1 appears as ff.
                sb.append(String.format("%02x", data[index]));
            }
            sb.append(">");
            return sb;
        }

        if (value instanceof PointArray) {
            sb.append("(Pa) ");
            sb.append(value.toString());
            return sb;
        }

        int nextLevel = level + 1;
        // This builds nextLevel copies of four spaces by filling a char array with NUL characters
        // and replacing each one. Level 0 gives four spaces for the items and no indent for the
        // closing bracket; level 1 gives eight and four.
        String indent = new String(new char[nextLevel]).replace("\0", singleIndent);
        // The closing bracket sits one step left of the items, at the enclosing level's
        // indentation.
        String closingIndent = indent.substring(singleIndent.length());
        boolean first = true;

        if (value instanceof List) {
            sb.append("(Ar) (\n");
            for (Object item : (List<?>) value) {
                sb.append(indent);
                // Nested values recurse with nextLevel, so their items indent one step further.
                // The first flag makes the first item end with a plain newline and each later item
                // with a comma and a newline.
                stringValue(sb, item, nextLevel).append(first ? "\n" : ",\n");
                first = false;
            }
            sb.append(closingIndent);
            sb.append(")");
            return sb;
        }

        if (value instanceof Map) {
            sb.append("(Dc) {\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(indent);
                // Keys are printed through toString and then quoted, so non-string keys appear as
                // quoted text.
                sb.append(JSONObject.quote(entry.getKey().toString()));
                sb.append(": ");
                stringValue(sb, entry.getValue(), nextLevel).append(first ? "\n" : ",\n");
                first = false;
            }
            sb.append(closingIndent);
            sb.append("}");
            return sb;
        }

        if (value instanceof IModel) {
            // A nested model uses the full model dump, shifted by the closing indent so that it
            // lines up with the enclosing structure.
            sb.append(toString((IModel) value).replaceAll("\n", "\n" + closingIndent));
            return sb;
        }

        // Any other type, for example a Boolean, is tagged (??) and printed with its own toString.
        sb.append("(??) ");
        sb.append(value.toString());
        return sb;
    }

    private static IModelManager modelManager(IModel model) {
        // A null model yields null, so newModelWithType can treat a null parent and a missing
        // manager as one failure case.
        return (model != null) ? model.getModelManager() : null;
    }

    // !か?で始まる名前は予約済みプロパティ
    private static boolean checkReservedPropertyName(String key) {
        // Only the first character is inspected, so "!x" and "?x" are reserved but "x!" is not.
        char charAt = key.charAt(0);
        return charAt == '!' || charAt == '?';
    }

    //! 値の等価性
    /*!*********************************************************************************************
     * @discussion 値の等価性を型ごとに判定する（List, Map, IModel は再帰的に比較）
     * @param obj1 比較対象の値
     * @param obj2 比較対象の値
     * @param excludeReservedProperties 予約済みプロパティを除くか否か
     ***********************************************************************************************/
    private static boolean checkValueEquality(Object obj1, Object obj2, boolean excludeReservedProperties) {
        // A null on either side counts as unequal, even when both sides are null.
        if ((obj1 == null) || (obj2 == null)) {
            return false;
        }

        // Each branch requires both values to share obj1's kind. A mismatch falls through to the
        // final false, so a String "1" never equals an Integer 1.
        if (obj1 instanceof String) {
            if (obj2 instanceof String) {
                return ((String) obj1).equals(((String) obj2));
            }
        } else if (obj1 instanceof Number) {
            if (obj2 instanceof Number) {
                // Number.equals here is the boxed class's equals, which also requires the same
                // class. An Integer 1 against a Double 1.0 is unequal, and so is a Double 1.0
                // against a Float 1.0f.
                return ((Number) obj1).equals(((Number) obj2));
            }
        } else if (obj1 instanceof List) {
            if (obj2 instanceof List) {
                List<?> list1 = (List<?>) obj1;
                List<?> list2 = (List<?>) obj2;
                // Lists must match in size and then element by element in order, recursing so that
                // nested lists and maps are compared the same way.
                if (list1.size() != list2.size()) {
                    return false;
                }
                for (int i = 0; i < list1.size(); i++) {
                    if (!checkValueEquality(list1.get(i), list2.get(i), excludeReservedProperties)) {
                        return false;
                    }
                }
                return true;
            }
        } else if (obj1 instanceof Map) {
            if (obj2 instanceof Map) {
                Map<?, ?> collection1 = (Map<?, ?>) obj1;
                Map<?, ?> collection2 = (Map<?, ?>) obj2;
                // Equal sizes plus every key of the first map present with an equal value in the
                // second means the key sets match too. A key whose value is null on either side
                // makes the maps unequal.
                if (collection1.size() != collection2.size()) {
                    return false;
                }
                Set<?> keySet = collection1.keySet();
                for (Object key : keySet) {
                    Object value1 = collection1.get(key);
                    Object value2 = collection2.get(key);
                    if ((value1 == null) || (value2 == null) ||
                            !checkValueEquality(value1, value2, excludeReservedProperties)) {
                        return false;
                    }
                }
                return true;
            }
        } else if (obj1 instanceof Blob) {
            if (obj2 instanceof Blob) {
                Blob blob1 = (Blob) obj1;
                Blob blob2 = (Blob) obj2;
                String mimeType1 = blob1.getMimeType();
                String mimeType2 = blob2.getMimeType();
                // Blobs must have the same MIME type and equal data byte for byte. Arrays.equals
                // treats two null arrays as equal and arrays of different lengths as unequal.
                if (!mimeType1.equals(mimeType2)) {
                    return false;
                }

                byte[] data1 = blob1.getData();
                byte[] data2 = blob2.getData();
                return Arrays.equals(data1, data2);
            }
        } else if (obj1 instanceof PointArray) {
            if (obj2 instanceof PointArray) {
                PointArray list1 = (PointArray) obj1;
                PointArray list2 = (PointArray) obj2;
                // Point arrays are compared by DrUtMathUtility.checkEquality rather than by
                // equals.
                return DrUtMathUtility.checkEquality(list1, list2);
            }
        } else if (obj1 instanceof Boolean) {
            if (obj2 instanceof Boolean) {
                return ((Boolean) obj1).equals(obj2);
            }
        } else if (obj1 instanceof IModel && obj2 instanceof IModel) {
            // Nested models recurse into the full content comparison and carry
            // excludeReservedProperties down, so reserved names are skipped at every depth.
            return checkModelEquality((IModel) obj1, (IModel) obj2, excludeReservedProperties);
        }

        // Mismatched types, or any type not listed above, are never equal.
        return false;
    }

    //! モデルの内容が等しいか判定（各種プロパティ、Childrenも再帰的にチェック）
    private static boolean checkModelEquality(IModel model1, IModel model2, boolean excludeReservedProperties) {
        if (model1 == null || model2 == null) {
            return false;
        }

        // 同一モデルなら一致
        if(model1.equalsToModel(model2)){
            return true;
        }

        // Properties are checked before children, so a difference at this node stops the walk
        // before any descendants are visited.
        if (!checkPropertiesEquality(model1, model2, excludeReservedProperties)) {
            return false;
        }

        IModel firstChild1 = model1.getFirstChild();
        IModel firstChild2 = model2.getFirstChild();

        // Children are compared pairwise in sibling order with the same length rules as
        // equalChildren. A shorter model2 fails inside the recursive call, and a longer one fails
        // in the final check.
        while (firstChild1 != null) {
            // 同じかどうかを判定できず
            if (!checkModelEquality(firstChild1, firstChild2, excludeReservedProperties)) {
                return false;
            }
            firstChild1 = firstChild1.getNextSibling();
            firstChild2 = firstChild2.getNextSibling();
        }

        boolean ret = false;
        if (firstChild1 == null && firstChild2 == null) {
            ret = true;
        }
        return ret;
    }

    private static boolean checkPropertiesEquality(IModel model1, IModel model2, boolean excludeReservedProperties) {
        if (model1 == null || model2 == null) {
            return false;
        }

        // The names matched in the first pass are recorded here, so the second pass can spot names
        // that exist only in model2.
        Set<String> checkedPropertyNames = new HashSet<String>();

        // For each name of model1, model2's value under the same name must compare equal. If
        // model2's lookup yields null, checkValueEquality returns false and so does this method.
        for (String propertyName : model1.getAllPropertyNames()) {
            if (excludeReservedProperties && checkReservedPropertyName(propertyName)) {
                // 予約済みの名前は無視
                continue;
            }
            Object value1 = model1.getPropertyAsObject(propertyName);
            Object value2 = model2.getPropertyAsObject(propertyName);
            if (!checkValueEquality(value1, value2, excludeReservedProperties)) {
                return false;
            }
            checkedPropertyNames.add(propertyName);
        }

        // Example: model1 {a:1} and model2 {a:1, b:2} pass the first loop, but b was never
        // recorded, so this loop returns false.
        for (String propertyName : model2.getAllPropertyNames()) {
            if (excludeReservedProperties && checkReservedPropertyName(propertyName)) {
                // 予約済みの名前は無視
                continue;
            }
            if (!checkedPropertyNames.contains(propertyName)) {
                return false;
            }
        }

        // Reaching this point means both models have the same non-skipped names with equal values.
        return true;
    }
}
