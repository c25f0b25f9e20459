package com.zenvitec.ctold;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.search.CtSearchCondition;
import com.zenvitec.ctold.search.CtSearchResult;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagClass;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtPageController;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * CtPreOwlDocTagManagerクラス.<br>
 * Pre OWL文書のタグ付加管理の実装クラス.
 */
public class CtPreOwlDocTagManagerImpl implements CtDocTagManager
{
    /**
     * Package-private, so instances come only from code in com.zenvitec.ctold. Every query below
     * returns an empty or negative result and every mutation does nothing.
     */
    CtPreOwlDocTagManagerImpl()
    {
    }

    /**
     * OWL文書に存在する全てのタグ名を返す.
     * @return タグ名のリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.
     */
    @Override
    public List<String> getAllUsedTagNames()
    {
        // Collections.emptyList() is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

    /**
     * OWL文書に存在する全てのタグクラスを返す.
     * @return タグクラスのリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.<br>
     *         重複するタグクラスあり.<br>
     */
    @Override
    public List<CtTagClass> getAllUsedTagClasses()
    {
        // Immutable empty list; callers that want to collect tag classes must copy it first.
        return Collections.emptyList();
    }

    /**
     * 指定したオブジェクトに付加されているタグインスタンスを全て取得する.
     * @param ref OWL文書管理でのオブジェクト参照情報
     * @return タグインスタンスのリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.
     */
    @Override
    public List<CtTagInstance> getTagInstances(CtObjectReference ref)
    {
        // An empty result here means "no tags". Callers cannot tell it apart from an error, which
        // the interface also reports as an empty list.
        return Collections.emptyList();
    }

    /**
     * 内容に付加されているシステムタグインスタンスを取得する.
     * @param id タグID.
     * @param obj オブジェクトのリスト.
     * @param doesContainContent オブジェクト自身にマッチする場合に、内容を含めるか.
     * @return タグインスタンスのリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.
     */
    @Override
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId id, List<CtTaggableObject> obj, boolean doesContainContent)
    {
        // Both arguments are ignored; the result is always an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * 指定したオブジェクトに対して、子孫のインスタンスを取得する.
     * @param id タグID.
     * @param obj オブジェクトのリスト.
     * @param ancestorOnUnit 単元に付加されたインスタンスを継承する.
     * @param ancestorOnPage 頁に付加されたインスタンスを継承する.
     * @return 当てはまるインスタンス集合.
     */
    @Override
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId id, List<CtTaggableObject> obj, boolean ancestorOnUnit, boolean ancestorOnPage)
    {
        // The inheritance flags have no effect here; the result is always empty.
        return Collections.emptyList();
    }

    /**
     * システムタグインスタンスを取得する.
     * @param id タグID.
     * @return インスタンス集合.
     */
    @Override
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId id)
    {
        // Always empty, whatever the id.
        return Collections.emptyList();
    }

    /**
     * 指定したオブジェクトに付加されているタグインスタンスを全て取得する.
     * @param object 対象のオブジェクト
     * @return タグインスタンスのリスト、若しくは該当無しもしくはエラーの時は長さ0のリスト.
     */
    @Override
    public List<CtTagInstance> getTagInstances(CtTaggableObject object)
    {
        // Always empty, so no object is ever reported as tagged.
        return Collections.emptyList();
    }

    /**
     * obj で指定したオブジェクトに付加されているシステムタグインスタンスを取得する.
     * @param id システムタグID
     * @param obj 対象のオブジェクト
     * @return タグインスタンス、若しくはnull
     */
    @Override
    public CtTagInstance getSystemTagInstance(CtSystemTagId id, CtTaggableObject obj)
    {
        // Returns null, the interface's documented "not found" value, so callers must null-check.
        return null;
    }

    /**
     * タグ、コメントの検索を実行する.
     * @param cond 検索条件オブジェクト.
     * @return CtSearchResult 検索結果オブジェクト.
     */
    @Override
    public CtSearchResult searchTaggedObjects(CtSearchCondition cond)
    {
        // Returns null rather than an empty CtSearchResult, so callers must handle a null result.
        return null;
    }

    /**
     * 指定したオブジェクトがタグ付けされているか確認する.
     * @param targetId システムタグID
     * @param objectType オブジェクトのタイプ
     * @param objectId オブジェクト識別子
     * @param unitId 単元識別子
     * @return タグ付けされていれば true
     */
    @Override
    public boolean hasSystemTagInstance(CtSystemTagId targetId, CtObjectType objectType, String objectId, String unitId)
    {
        // Always false, consistent with the empty tag queries above.
        return false;
    }

    /**
     * 指定した単元にタグ付けされているか確認する.
     * @param targetId システムタグID
     * @param unitId 単元ID
     * @return タグ付けされていれば true
     */
    @Override
    public boolean hasSystemTagInstanceInUnit(CtSystemTagId targetId, String unitId)
    {
        // Always false for every unit.
        return false;
    }

    /**
     * 指定したオブジェクトに対して、タグインスタンスを付加する.
     * @param objectRef OWL文書管理でのオブジェクト参照情報.
     * @param page 頁のコントローラ.
     * @param tags 付加するタグインスタンスのリスト.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void attachTags(CtObjectReference objectRef, NtPageController page, List<CtTagInstance> tags, IModel undoModel)
    {
        // 何もしない
    }

    /**
     * tagInstance が与えるインスタンスと一致するインスタンスを削除する.
     * @param tagInstance 削除対象.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void removeTagInstance(CtTagInstance tagInstance, IModel undoModel)
    {
        // 何もしない
    }

    /**
     * インスタンスを削除する.
     * @param objects オブジェクトリスト
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void removeObjects(List<CtTaggableObject> objects, IModel undoModel)
    {
        // 何もしない
    }

    /**
     * 指定された頁内のタグを全て削除する.
     * @param pageID 頁識別子.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void removeObjectsInPage(String pageID,IModel undoModel)
    {
    }

    /**
     * 指定された単元内のタグを全て削除する.
     * @param unitID 単元識別子.
     * @param pageController 頁のコントローラ.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void removeObjectsInUnit(String unitID,NtPageController pageController,IModel undoModel)
    {
    }

    /**
     * システムタグインスタンスを設定する.
     * @param tagInstance 設定するタグインスタンス
     * @param objectRef オブジェクト
     * @param pageController 頁のコントローラ.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void setSystemTagInstance(CtTagInstance tagInstance, CtObjectReference objectRef, NtPageController pageController, IModel undoModel)
    {
    }

    /**
     * 指定したシステムタグの付加を解除する.
     * @param attachedSystemTagClass システムタグID.
     * @param objectRef OWL文書管理でのオブジェクト参照情報.
     * @param pageController 頁のコントローラ.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void resetSystemTagInstance(CtSystemTagId attachedSystemTagClass, CtObjectReference objectRef, NtPageController pageController, IModel undoModel)
    {
        // 何もしない
    }

    /**
     * オブジェクトが削除される旨通知する.
     * @param object 通知対象のオブジェクト.
     */
    @Override
    public void notifyObjectRemoving(CtTaggableObject object)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが削除される旨通知する.
     * @param objects 通知対象のオブジェクトリスト.
     */
    @Override
    public void notifyObjectsRemoving(List<CtTaggableObject> objects)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが移行された旨通知する.
     * @param fromObject 移行前のオブジェクト.
     * @param toObject 移行後のオブジェクト.
     */
    @Override
    public void notifyObjectTransferred(CtTaggableObject fromObject, CtTaggableObject toObject)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが移行された旨通知する.
     * @param fromObject 移行前のオブジェクト.
     * @param toObject 移行後のオブジェクト.
     * @param toPage 移行先の頁.
     */
    @Override
    public void notifyObjectTransferred(CtTaggableObject fromObject, CtTaggableObject toObject, NtPageController toPage)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが分解された旨通知する.
     * @param fromObject 分解前のオブジェクト.
     * @param toObjects 分解後のオブジェクト.
     */
    @Override
    public void notifyObjectDivided(CtTaggableObject fromObject, List<CtTaggableObject> toObjects)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが分解された旨通知する.
     * @param fromObject 分解前のオブジェクト.
     * @param toObjects 分解後のオブジェクト.
     * @param toPage 分解先の頁.
     */
    @Override
    public void notifyObjectDivided(CtTaggableObject fromObject, List<CtTaggableObject> toObjects, NtPageController toPage)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが統合された旨通知する.
     * @param fromObjects 統合前のオブジェクト.
     * @param toObject 統合後のオブジェクト.
     */
    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fromObjects, CtTaggableObject toObject)
    {
        // 何もしない.
    }

    /**
     * オブジェクトが統合された旨通知する.
     * @param fromObjects 統合前のオブジェクト.
     * @param toObject 統合後のオブジェクト.
     * @param toPage 統合先の頁.
     */
    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fromObjects, CtTaggableObject toObject, NtPageController toPage)
    {
        // 何もしない.
    }

    /**
     * 幾何学的プロパティが変更された旨通知する.
     * @param object 通知対象のオブジェクト.
     */
    @Override
    public void notifyObjectGeometricChanged(CtTaggableObject object)
    {
        // 何もしない.
    }

    /**
     * 幾何学的プロパティが変更された旨通知する.
     * @param object 通知対象のオブジェクト.
     * @param pageController 頁のコントローラ.
     * @param context 編集コンテキスト.
     * @param undoModel undo 処理用モデル.
     */
    @Override
    public void geometricPropsChanged(CtTaggableObject object, NtPageController pageController, EditContext context, IModel undoModel)
    {
        // 何もしない.
    }

    /**
     * 幾何学的プロパティが変更された旨通知する.
     * @param objects 通知対象のオブジェクトリスト.
     */
    @Override
    public void notifyObjectsGeometricChanged(List<CtTaggableObject> objects)
    {
        // 何もしない.
    }

    /**
     * 終了処理.
     */
    @Override
    public void close()
    {
        // 何もしない.
    }

    /**
     * undo / redo 実行時の処理.
     * @param isUndo Undo操作の場合は true, Redo 操作の場合は false.
     * @param model 対象のモデル.
     */
    @Override
    public void performUndoOrRedo(boolean isUndo,IModel model)
    {
        // 何もしない.
    }

    /**
     * タグのコレクションが変化した場合のイベント.
     * @param eventHandler コレクションが変化した場合に呼ばれるイベントハンドラ.
     */
    @Override
    public void addTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler)
    {
        // Handlers are only stored here; no method of this class raises the event.
        tagChangedEventListener.add(eventHandler);
    }

    /**
     * イベントリスナーからイベントハンドラを削除する.
     * @param eventHandler 削除するイベントハンドラ.
     */
    @Override
    public void removeTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler)
    {
        // Removing a handler that was never added goes through CmEventListener.remove as is.
        tagChangedEventListener.remove(eventHandler);
    }

    /**
     * タグのコレクションから削除された場合のイベント.
     * @param eventHandler コレクションから削除された場合に呼ばれるイベントハンドラ.
     */
    @Override
    public void addTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler)
    {
        // Stored like the tag-changed handlers; this class never raises the event.
        tagRemovedEventListener.add(eventHandler);
    }

    /**
     * イベントリスナーからイベントハンドラを削除する.
     * @param eventHandler 削除するイベントハンドラ.
     */
    @Override
    public void removeTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler)
    {
        // Counterpart of addTagRemovedEventHandler.
        tagRemovedEventListener.remove(eventHandler);
    }

    /**
     * コマンドを処理する
     * @param handleDirectionList 処理したいコマンド
     * @param observer オブザーバー
     * @param completion 処理完了時に呼ばれる
     */
    @Override
    public void handleDirections(List<NsReceivedDirection> handleDirectionList, INsDirectionObserver observer, Runnable completion)
    {
        // 何もしない
        completion.run();
    }

    /**
     * 操作コマンドを受け取れるようにディレクションマネージャーに登録する.
     * @param directionManager ディレクションマネージャー
     * @param directionHandlerId 受け取り対象を識別するID
     */
    @Override
    public void makeDirectable(NsDirectionManager directionManager, String directionHandlerId)
    {
        // Re-registering first detaches from any previous manager, so this object is never
        // registered with two managers at once.
        if (this.directionManager != null) this.unmakeDirectable();

        // The fields are set before registerHandler, so getDirectionHandlerID already returns the
        // new id if the manager queries it during registration.
        this.directionManager = directionManager;
        this.directionHandlerId = directionHandlerId;

        // A null directionManager throws here, after the fields have already been overwritten.
        directionManager.registerHandler(this);
    }

    /**
     * makeDirectable()の解除をする.関連情報の削除
     */
    @Override
    public void unmakeDirectable()
    {
        // Safe to call repeatedly: when no manager is held, only the fields are cleared.
        if (this.directionManager != null) this.directionManager.unregisterHandler(this);

        // Clearing both fields lets makeDirectable tell that nothing is currently registered.
        this.directionManager = null;
        this.directionHandlerId = null;
    }

    /**
     * オブジェクトに属するオブジェクトのIDリストを返す.
     * @param taggableObject 対象のオブジェクト.
     * @return オブジェクトのIDリスト.
     */
    @Override
    public List<String> getObjectIdsInTaggableObject(CtTaggableObject taggableObject)
    {
        // Always an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * directionHandlerId を返す
     * @return directionHandlerId
     */
    @Override
    public String getDirectionHandlerID()
    {
        // Null until makeDirectable is called, and again after unmakeDirectable.
        return this.directionHandlerId;
    }

    /** ディレクションマネージャ */
    private NsDirectionManager directionManager;
    /** ディレクション通知ハンドラID */
    private String directionHandlerId;
    /**
     * タグのコレクションが変化したときのイベント
     */
    private CmEventListener<List<CtEventTagChanged>> tagChangedEventListener = new CmEventListener<List<CtEventTagChanged>> ();
    /**
     * タグのコレクションから削除されたときのイベント
     */
    private CmEventListener<Set<CtTagInstance>> tagRemovedEventListener = new CmEventListener<Set<CtTagInstance>> ();
}
// CtPreOwlDocTagManagerImpl
