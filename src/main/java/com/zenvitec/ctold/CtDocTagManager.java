package com.zenvitec.ctold;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.NtPageController;

import java.util.List;
import java.util.Set;

/**
 * 個々のドキュメントにおけるTag管理クラスのインターフェース<br>
 * <br>
 * {@code CtTagManager}で定義された項目に加えて、個々のドキュメントで扱うべき項目について定義するインターフェース。<br>
 */
public interface CtDocTagManager extends CtTagManager, CtObjectListenerWithPage, INsDirectionHandler {

    /**
     * タグインスタンス削除のイベント名
     */
    public static final String MMJCT_EVENT_REMOVE_TAG_INSTANCES = "REMOVE_TAG_INSTANCES";

    // ------------------------------------------------------------------------------
    // Tag operations
    // ------------------------------------------------------------------------------

    /**
     * 指定された対象に紐付けられたTagInstanceのリストを返す。
     * 
     * @param object 対象
     * @return 対象に紐付けられたTagInstanceのリスト
     */
    public List<CtTagInstance> getTagInstances(CtTaggableObject object);

    /**
     * 指定されたsystemタグのtagInstanceを指定された対象に設定する。
     * 
     * @param tagInstance
     *            追加するtag instance
     * @param objectReference
     *            追加先
     * @param page
     *            ページのコントローラー
     * @param model
     *            データモデル
     */
    public void setSystemTagInstance(CtTagInstance tagInstance, CtObjectReference objectReference, NtPageController page, IModel model);

    /**
     * 指定されたsystemTagIdに合致するtagInstanceで指定された
     * objectに合致するものを削除します。
     * 
     * @param systemTagId
     *            削除対象となるTagInstanceのsystemTagId
     * @param objectReference
     *            削除対象のタグに紐づくオブジェクト
     * @param page
     *            ページのコントローラー
     * @param model
     *            データモデル
     */
    public void resetSystemTagInstance(CtSystemTagId systemTagId, CtObjectReference objectReference, NtPageController page, IModel model);

    /**
     * 指定されたオブジェクトにタグインスタンスのリストを付与する。
     * 
     * @param objectReference
     *            追加先
     * @param page
     *            ページのコントローラー
     * @param tagInstances
     *            追加するtag instanceのリスト
     * @param model
     *            データモデル
     */
    public void attachTags(CtObjectReference objectReference, NtPageController page, List<CtTagInstance> tagInstances, IModel model);

    /**
     * systemTagIdを指定してオブジェクトに対するsystemタグインスタンスが存在するかを返す。
     * 
     * @param systemTagId
     *            検索するシステムタグID
     * @param objectType
     *            対象オブジェクトの種別
     * @param objectId
     *            対象オブジェクトのID
     * @param ownerId
     *            対象オブジェクトのオーナーID
     * @return 一つでも存在すればtrue
     */
    public boolean hasSystemTagInstance(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String ownerId);

    /**
     * systemTagIdを指定してunitId内に指定されたsystemタグが存在するかを返す。
     * @param systemTagIdPlaceholder 対象のsystemタグID
     * @param unitId 対象のunitのID
     * @return true: 存在する false: 存在しない
     */
    public boolean hasSystemTagInstanceInUnit(CtSystemTagId systemTagIdPlaceholder, String unitId);

    /**
     * 指定されたオブジェクトからsystemTagIdを指定して対象のタグインスタンスを取得する。
     * 
     * @param systemTagId
     *            取得対象のタグのID
     * @param object
     *            対象のTaggableObject
     * @return 対象のタグインスタンス
     */
    public CtTagInstance getSystemTagInstance(CtSystemTagId systemTagId, CtTaggableObject object);

    /**
     * systemTagIdで指定したタグのインスタンス一覧を取得する。
     * 
     * @param systemTagId
     *            取得対象のタグのID
     * @return 対象のリスト
     */
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId);

    /**
     * 指定しているtaggable objectからsystemTagIdを指定してタグインスタンスを取得する。
     * 
     * @param systemTagId
     *            取得対象のタグのID
     * @param taggableObjects
     *            取得したいTaggableObjectのリスト
     * @param forEdit
     *            編集時に用いるかどうか
     * @return 対象のリスト
     */
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> taggableObjects, boolean forEdit);

    /**
     * 指定しているtaggable objectからsystemTagIdを指定してタグインスタンスを取得する。
     * stopAtFirstInstanceにより最初のインスタンスで打ち切るかを指定する。
     */
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> taggableObjects, boolean forEdit,
        boolean stopAtFirstInstance);

    /**
     * Returns the object IDs held inside the given taggable object, as a list of strings.
     */
    public List<String> getObjectIdsInTaggableObject(CtTaggableObject tagObject);

    /**
     * 指定されたTagInstanceを削除する。
     * 
     * @param tagInstance
     *            削除対象のTagInstance
     * @param model
     *            データモデル
     */
    public void removeTagInstance(CtTagInstance tagInstance, IModel model);

    /**
     * 指定された対象を削除する。
     * 
     * @param objects 対象となるObject格納された配列
     * @param model データモデル
     */
    public void removeObjects(List<CtTaggableObject> objects, IModel model);

    /**
     * ディレクションマネージャーに登録する。
     * @param directionManager 登録先のディレクションマネージャー
     * @param idForUnsavedNonInstancedSystemTagInstances ObjectのID
     */
    public void makeDirectable(NsDirectionManager directionManager, String idForUnsavedNonInstancedSystemTagInstances);

    /**
     * ディレクションマネージャーへの登録を解除する。
     */
    public void unmakeDirectable();

    /**
     * 指定されたページ内のObjectを削除する。
     * 
     * @param pageId
     *            対象とする、削除したいObjectのページID
     * @param model
     *            データモデル
     */
    public void removeObjectsInPage(String pageId, IModel model);

    /**
     * 指定されたunitＩＤを持つObjectを削除する
     *
     * @param unitId
     *            対象とする、削除したいObjectのunitID
     * @param controller
     *            ページのコントローラー
     * @param model
     *            データモデル
     */
    public void removeObjectsInUnit(String unitId, NtPageController controller, IModel model);


    // ------------------------------------------------------------------------------
    // undo or redo operations
    // ------------------------------------------------------------------------------

    /**
     * undoまたはredoを行う。
     * @param isUndo (true : undo) (false : redo)
     * @param model データモデル
     */
    public void performUndoOrRedo(boolean isUndo, IModel model);

    // ------------------------------------------------------------------------------
    // Event Handling
    // ------------------------------------------------------------------------------

    /**
     * インスタンス変更イベントリスナー種別:{@code CT_EVENT_TAG_CHANGED}のハンドラの追加を行う。
     * <p>
     * ハンドラの引数にはCtEventTagChangedのリストが使用できる。
     * </p>
     * 
     * @param handler 利用したいイベントリスナー。
     */
    public void addTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> handler);

    /**
     * インスタンス変更イベントリスナー種別:{@code CT_EVENT_TAG_CHANGED}のハンドラの削除を行う。
     * 
     * @param handler 削除したいイベントリスナー。
     */
    public void removeTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> handler);

    /**
     * Tag削除イベントリスナーのハンドラの追加を行う。
     * @param handler 利用したいイベントリスナー。
     */
    public void addTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> handler);

    /**
     * Tag削除イベントリスナーのハンドラの削除を行う。
     * @param handler 削除したいイベントリスナー。
     */
    public void removeTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> handler);

    // ------------------------------------------------------------------------------
    // Other operations
    // ------------------------------------------------------------------------------

    /**
     * 対象の図形編集が行われた際に通知を受け取る。
     * @param object
     * @param page
     * @param editContext
     * @param model
     */
    // 音声タグは横・縦サイズ に依存した配置を行うため、外部からObjectのサイズ変更をTagManagerへ通知する。
    public void geometricPropsChanged(CtTaggableObject object, NtPageController page, EditContext editContext, IModel model);
}
