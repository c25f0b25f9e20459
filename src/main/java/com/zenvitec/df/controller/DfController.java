/*
 * Base controller that pairs one model node with one sprite and sits in a controller tree
 * mirroring the model tree. The geometry getters and setters read and write the model's properties
 * directly, while setSpriteGeometry copies those values onto the sprite, shifting the position
 * when there is rotation. The life cycle runs in a fixed order: the constructor builds and
 * positions the sprite, initDescendants runs init, then the children, then initAfter, and
 * preDestroyController followed by destroyController tear down children before the controller
 * itself. Many hooks (page, viewport, layout, broadcast, undo and edit transactions) are empty or
 * forward to the parent, so subclasses override them and queries such as getStage bubble up until
 * an ancestor answers.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;

import java.util.ArrayList;
import java.util.List;

public class DfController
{
    /**
     * Set by ControllerFactory when demandChild returns true, meaning this controller's children
     * were not built when it was created.
     */
    protected boolean _purged;

    protected DfDocument _document;
    protected DfController _parent;
    /**
     * The list order is the order used for initialization, teardown, traversal, broadcasting and
     * sprite binding.
     */
    protected List<DfController> _children;
    protected IModel _model;
    protected String _type;
    protected Sprite _sprite;


    public Sprite getSprite()
    {
        return _sprite;
    }
    public DfDocument getDocument()
    {
        return _document;
    }
    public DfController getParent()
    {
        return _parent;
    }

    /** コントローラーの種類を取得する。
     * @return コントローラー種類	
     */
    public String getType()
    {
        return _type;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean isPurged()
    {
        return _purged;
    }
    public void setPurged(boolean value)
    {
        _purged = value;
    }

    public IModel getModel()
    {
        return _model;
    }
    
    public List<DfController> getChildren()
    {
        return _children;
    }

    public ControllerFactory getControllerFactory(){
        if (_document != null) {
            return _document.getControllerFactory();
        }
        return null;
    }

    public IModelManager getModelManager(){
        if (_document != null) {
            return _document.getModelManager();
        }
        return null;
    }

    /**
     * Requires _document to be set, which stops being true after destroyController; unlike
     * getControllerFactory there is no null check here.
     */
    public ISettings getDocumentSettings(String strSetting){
        return getDocument().getSettingsManager().getSettings(strSetting);
    }

    public static class ModelDef {
        public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String X = "x";
        public static final String Y = "y";
		public static final String ROTATION = "rotation";
		public static final String CONTENT_SCALE = "contentScale";
    }

    /** 幅。
     * 
     * スプライトではなくモデルのプロパティから取得する。
     * @return 幅
     */
    public float getWidth()
    {
        // A missing property reads as 0; the model's double value is narrowed to float.
        return (float)(_model.getPropertyAsDouble(ModelDef.WIDTH, 0.0));
    }
    public void setWidth(final float value)
    {
        _model.setProperty(ModelDef.WIDTH, value);
    }
    public float getHeight()
    {
        return (float)(_model.getPropertyAsDouble(ModelDef.HEIGHT, 0.0));
    }
    public void setHeight(final float value)
    {
        _model.setProperty(ModelDef.HEIGHT, value);
    }
    public float getX()
    {
        return (float)(_model.getPropertyAsDouble(ModelDef.X, 0.0));
    }
    public void setX(final float value)
    {
        _model.setProperty(ModelDef.X, value);
    }
    public float getY()
    {
        return (float)(_model.getPropertyAsDouble(ModelDef.Y, 0.0));
    }
    public void setY(final float value)
    {
        _model.setProperty(ModelDef.Y, value);
    }
    public double getRotation()
    {
        return _model.getPropertyAsDouble(ModelDef.ROTATION, 0.0);
    }
    public void setRotation(final double value)
    {
        _model.setProperty(ModelDef.ROTATION, value);
    }
    public double getContentScale()
    {
        // A missing property reads as 1.0, the neutral scale.
        return _model.getPropertyAsDouble(ModelDef.CONTENT_SCALE,	1.0);
    }
    public void setContentScale(final double value)
    {
        // Exactly 1.0 is stored by deleting the property, so the model keeps only non-default
        // scales; for example setContentScale(1.0) followed by getContentScale() still returns 1.0
        // from the getter's default.
        if(value != 1.0){
            _model.setProperty(ModelDef.CONTENT_SCALE, value);
        }
        else {
            _model.deleteProperty(ModelDef.CONTENT_SCALE);
        }
    }


    /**
     * context.parent becomes this controller's parent; ControllerFactory points it at the
     * enclosing controller before calling a creator.
     */
    public DfController(ControllerContext context, IModel model, String type)
    {
        this._document = context.document;
        this._parent = context.parent;
        this._children = new ArrayList<DfController>();
        this._model = model;
        this._type = type;
        this._sprite = null;

        // createBaseSprite is overridable and runs inside the constructor, before a subclass's own
        // field initializers, so an override must not rely on them.
        this._sprite = createBaseSprite();
        // Any origin, size or rotation left null in the props object is filled from the model's
        // properties, placing the sprite at the stored geometry.
        this.setSpriteGeometry(new GeometricProps());
    }

    /** 自身と子孫のコントローラーを初期化する。
     * init、子孫の初期化、initAfterの順に呼び出し、キャンセルされた時点で中断する。
     * @param context ControllerContext。
     *                コントローラーの初期化処理で使用するコンテキスト。
     * @param index 自身の子配列内での位置(最も左の場合は「0」)
     */
    public void initDescendants(final ControllerContext context, final int index)
    {
        init(context);
        // Each stage checks cancellation, so a cancelled context can leave a controller
        // initialized but its children, or its initAfter, skipped.
        if (context.isCancelled()) return;

        initChildrenDescendants(context);
        if (context.isCancelled()) return;

        initAfter(context, index);
    }

    protected void initChildrenDescendants(ControllerContext context){
        final DfController parent = context.parent;
        // Children see this controller as context.parent during their initialization; the previous
        // value is restored after the loop, including when cancellation breaks out early.
        context.parent = this;
        for(DfController child : _children){
           // Children always receive -1 rather than their position, so an initAfter override
           // cannot rely on the index being real when reached this way.
           child.initDescendants(context, -1);
            if(context.isCancelled()){
                break;
            }
        }
        context.parent = parent;
    }

    /**
     * Empty hooks for subclasses: init runs before any child is initialized, initAfter only after
     * all children finished.
     */
    protected void init(final ControllerContext context)
    {
    }
    protected void initAfter(final ControllerContext context, final int index)
    {
    }


    public void preDestroyController(final ControllerContext context)
    {
        // The default only recurses; a failure in one child is logged and its siblings are still
        // processed.
        for(DfController ctrl : _children){
            try {
                if(ctrl != null) {
                    ctrl.preDestroyController(context);
                }
            } catch (Exception ex){
                CmLog.error(ex, "preDestroyController");
            }
        }
    }
    
    /** コントローラーと所属ノードをすべて破棄する。
     * <p>
     * 参照の解除は、子供をすべて破棄してから行う。
     * @param	context	コントローラコンテキスト
     */
    public void destroyController(final ControllerContext context)
    {
        // Children are destroyed first, each isolated by its own try block so one failure does not
        // stop the rest.
        for(DfController ctrl : _children){
            try {
                if(ctrl != null) {
                    ctrl.destroyController(context);
                }
            } catch (Exception ex){
                CmLog.error(ex, "destroyController");
            }
        }
        // Removing the factory entry reads this controller's model ID, so it has to happen before
        // _model and _document are cleared below.
        _document.getControllerFactory().removeController(this);

        // Once these references are cleared, isValid returns false and methods that reach the
        // model or document will throw.
        _children.clear();
        _parent = null;
        _model = null;
        _sprite = null;
        _document = null;
    }
    
    public boolean isValid()
    {
        return _model != null ? true : false;
    }

    public Stage getStage()
    {
        // Walks up the parent chain until some ancestor overrides this; a root that does not
        // override it returns null.
        return _parent != null ? _parent.getStage() : null;
    }

    public Viewport getViewport()
    {
        return _parent != null ? _parent.getViewport() : null;
    }

    /** 子コントローラーの追加。
     * @param child 追加する子コントローラー
     */
    public void addChild(DfController child)
    {
        _children.add(child);
    }

    /** 指定した子コントローラーの指定した挿入位置に追加。
     * 「index」に負の値を指定した場合は最後に追加。
     * @param index 挿入する位置
     * @param child 挿入する子コントローラー。
     */
    public void insertChildAt(int index, DfController child)
    {
        // A negative index appends; an index larger than the list size makes ArrayList throw
        // IndexOutOfBoundsException.
        if(index < 0){
            _children.add(child);
        } else {
            _children.add(index, child);
        }
    }

    /** 指定した子コントローラーの削除
     * @param child 削除する子コントローラー
     */
    public void removeChild(DfController child)
    {
        _children.remove(child);
    }

    /** 子コントローラーを指定した添え字を指定して削除する。
     * @param index 削除する子コントローラーの添え字
     * @return 削除された子コントローラー
     */
    public DfController removeChildAt(int index)
    {
        // An index out of range returns null instead of throwing.
        if(index >= 0 && index < _children.size()){
            DfController child = _children.get(index);
            _children.remove(index);
            return child;
        }

        return null;
    }

    public DfController getChild(int index)
    {
        if(0 <= index && index < _children.size()){
            return _children.get(index);
        }
        return null;
    }

    /** 子コントローラーの配列内の添え字を取得する
     * @param	child 指定コントローラー
     * @return 指定コントローラーが見つかった場合は、そのコントローラーの添え字。<br>
     * 見つからない場合は「-1」。
     */
    public int getChildIndex(DfController child)
    {
        return _children.indexOf(child);
    }
    
    /** プログラムからコントローラーツリーにアタッチする。
     * @param context アタッチ時の初期化に使用するコントローラーコンテキスト
     * @param parent アタッチする親
     * @param index アタッチする位置
     * @param child アタッチする子
     */
    public static void attachToControllerTree(
                ControllerContext context,
                DfController parent,
                int index,
                DfController child)
    {
        // The child is in the parent's list before initialization starts, and the given index
        // reaches the child's initAfter.
        parent.insertChildAt(index, child);
        child.initDescendants(context, index);
    }

    /** プログラムからコントローラーツリーからデタッチする。
     * @param context デタッチするツリーのコントローラーコンテキスト
     * @param	parent	デタッチする親
     * @param	child	デタッチする子
     */
    public static void detachFromControllerTree(
                    ControllerContext context,
                    DfController parent,
                    DfController child)
    {
        // The sprite is unbound and the controller removed from the list before teardown, so the
        // parent no longer reaches the child while it is being destroyed.
        parent.unbindFromSpriteTree(child);
        parent.removeChild(child);


        child.preDestroyController(context);
        child.destroyController(context);
    }

    /** 再帰的にすべてのコントローラーに対してイベントを発行する。
     * IControllerEvaluateHandlerがnull以外を返したらトラバースを停止する。
     * @param handler 再帰的にトラバースし、各コントローラーに対して処理を行う関数オブジェクト
     * @return IControllerEvaluateHandlerが返した処理結果。
     * すべてのコントローラーでnullが返された場合は null を返す。
     */
    public Object traverse(IControllerEvaluateHandler handler)
    {
        // 自身に対して外部からの処理
        Object result = handler.Evaluate(this);
        // Pre-order search: the first non-null result, from this controller or any descendant,
        // ends the whole walk.
        if(result != null){
            return result;
        }

        for(DfController ctrl : _children){
            result = ctrl.traverse(handler);
            if(result != null){
                return result;
            }
        }

        return null;
    }

    /** 再帰的にすべてのコントローラーに対してイベントを発行する。戻り値は無視される。
     * @param handler コントローラーに対して再帰的にアクセスし、各コントローラーに対してなんらかのアクセスを行う関数オブジェクト
     */
    public void accessControllerTree(final IControllerAccessHandler handler)
    {
        // A failing handler is logged and the children are still visited.
        try {
            handler.Access(this);
        } catch (Exception ex){
            CmLog.error(ex, "accessControllerTree");
        }
        // The count is read once after this controller's handler runs, so children appended while
        // the loop is visiting are skipped.
        int count = _children.size();
        DfController child;
        for(int i = 0; i < count; i++){
            child = _children.get(i);
            child.accessControllerTree(handler);
        }
    }

    /** コントローラーコンテキストの生成。現時点では DfDocument のメソッドへの中継。
     * @param parent コンテキスト生成時の親コントローラー
     * @return 生成済みコントローラーコンテキスト
     */
    public ControllerContext createControllerContext(DfController parent)
    {
        return _document.createControllerContext(parent);
    }

    /** DfDocument への中継
     * @param model model
     * @return モデルに紐づくコントローラー
     */
    public DfController getControllerOf(IModel model)
    {
        return _document.getControllerOf(model);
    }

    /** 現在の表示モードに応じた、表示シーンを格納するスプライトを保持しているコントローラーを返す。
     * デフォルトの実装では親コントローラーの結果を返す。
     * @return 表示シーンを格納するスプライトを保持しているコントローラー
     */
    public DfController getCurrentUnitContainer()
    {
        return _parent != null ? _parent.getCurrentUnitContainer() : null;
    }

    public DfPageController pageController()
    {
        return _parent != null ? _parent.pageController() : null;
    }

    public IModel getRootModel()
    {
        return getModelManager().getRootModel();
    }

    public int getModelID()
    {
        return _model.getModelID();
    }

    public void pageActivated(DfPageController pageController) {
    }
    public void pageDeactivating(DfPageController pageController) {
    }
    public void paperSizeChanged(DfPageController pageController) {
    }
    public void workareaChanged(DfPageController pageController) {
    }

    ////////////////////////////////////////////////////////////////////////////
    // レイアウト系のオーバーライド

    public boolean demandChild(final int index)
    {
        // Returning false lets ControllerFactory build all children right away; returning true
        // marks this controller purged and skips them.
        return false;
    }
    public boolean geometricPropsChanged(GeometricProps props, DfController contorller, EditContext editContext)
    {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////

    public String loadResourceString(int resourceID)
    {
        return _document.loadResourceString(resourceID);
    }

    public AttachmentsManager attachmentsManager()
    {
        return _document.getAttachmentManager();
    }

    //! イベントリスナ。
    public boolean listenBroadcast(BroadcastContext context)
    {    //子コントローラー用の空オーバーライド
        // The default reports the event as not handled; broadcasting ignores the result either
        // way.
        return false;
    }

    public void onOrientationChange(CmContext context) {}
    public void onViewportScrollStart(CmContext context) {}
    public void onViewportScrollChanged(CmContext context) {}
    public void onViewportScrollEnd(CmContext context) {}
    public void onViewportZoomStart(CmContext context) {}
    public void onViewportZoomChanged(CmContext context) {}
    public void onViewportZoomEnd(CmContext context) {}
    public void onViewportSizeChanged(CmContext context) {}

    /**
     * アンドゥ／リドゥを実行する。デフォルトの実装では何もしない。
     * @param isUndo アンドゥの場合は true
     * @param operation 対象モデル
     */
    public void performUndoOrRedo(boolean isUndo, IModel operation) {
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // サブクラスオーバーライド可能編集スプライト関係

    /** 新規スプライトの生成
     * サブクラスで任意の種類、リソースなどを指定可能とするためのフックポイント
     * @return 作成したスプライト
     */
    protected Sprite createBaseSprite()
    {
        Sprite aSprite = new Sprite();
        aSprite.name = "defaultBaseSprite";
        return aSprite;
    }

    /// 基準スプライトの取得
    public Sprite getBaseSprite()
    {
        return _sprite;
    }

    /// スプライトの位置を変更
    public void setSpritePosition(float x, float y)
    {
        Sprite targetSprite = this.getBaseSprite();
        if (targetSprite != null) {
            targetSprite.setX(x);
            targetSprite.setY(y);
        }
    }

    /** スプライトの幾何系プロパティを更新する。
     * 省略されたパラメータは、以下のメソッドを通じて取得される。
     * <ul>
     * <li>{@link #getX()} 
     * <li>{@link #getY()} 
     * <li>{@link #getWidth()} 
     * <li>{@link #getHeight()} 
     * <li>{@link #getRotation()}
     * </ul>
     * 回転がある場合は、中心を軸に回転するよう位置を補正する。
     * @param props 幾何系プロパティ構造体。
     */
    protected void setSpriteGeometry(GeometricProps props)
    {
        Sprite sprite = this.getBaseSprite();
        if (sprite == null) return;

        // Each value given in props wins; only the missing ones come from the model, so a caller
        // can override, say, just the size.
        PointF origin = props.origin != null
                ? new PointF(props.origin.x, props.origin.y)
                : RectUtils.Point(this.getX(), this.getY());
        SizeF size = props.size != null
                ? new SizeF(props.size.width, props.size.height)
                : RectUtils.Size(this.getWidth(), this.getHeight());
        double rotation = props.rotation != null
                ? props.rotation.floatValue()
                : this.getRotation();

        // Rotation is fed to Math.cos and Math.sin, so it is in radians; the origin is moved so
        // that rotating about the origin leaves the box center where it was unrotated. Example:
        // size 100x50 at (0,0), rotation pi/2: center (50,25), shift (-25,50), origin becomes
        // (75,-25), and (75,-25)+(-25,50) is (50,25) again.
        if (0 != rotation) {
            PointF center = new PointF(size.width/2, size.height/2);
            PointF shift = RectUtils.Point(
                    center.x*Math.cos(rotation) - center.y*Math.sin(rotation),
                    center.x*Math.sin(rotation) + center.y*Math.cos(rotation));
            origin.x -= shift.x - center.x;
            origin.y -= shift.y - center.y;
        }

        sprite.setX(origin.x);
        sprite.setY(origin.y);
        sprite.setWidth(size.width);
        sprite.setHeight(size.height);
        // The rotation is narrowed to float for the sprite.
        sprite.setRotation((float)rotation);
    }

    /** 子コントローラーのスプライトを結合する先のスプライトを取得する。
     * デフォルトの実装では自身のBaseSpriteを返す。
     * @return 子スプライトの結合先となるスプライト。
     */
    public Sprite getBindSprite()
    {
        return _sprite;
    }


    /** スプライトツリーに子のスプライトを結合する。
     * bindの対象となるノードは {@link #getBindSprite()}に、子スプライトは 引数で指定されたコントローラーの {@link #getBaseSprite()}から
     * 取得したスプライトが使用される。
     * @param child スプライトツリーに結合する子コントローラー
     * @param index 挿入する位置。
     *        末尾であれば負の値を指定。
     */
    public void bindToSpriteTree(DfController child, int index)
    {
        // A negative index appends the child's sprite. Otherwise the child controller must already
        // sit at index in _children: its sprite goes just before the sprite of the controller at
        // index+1, e.g. with children [A,B,C] and B at 1, B's sprite lands at C's sprite position;
        // with no later sibling, or a sibling sprite not under the bind sprite, nothing is added.
        Sprite bindSprite = getBindSprite();
        if (index < 0) {
            bindSprite.addChild(child.getBaseSprite());
        } else {
            DfController siblingCtrl = getChild(index + 1);
            if (siblingCtrl != null) {
                int siblingIndex = bindSprite.getChildIndex(siblingCtrl.getBaseSprite());
                if (siblingIndex >= 0) {
                    bindSprite.addChildAt(child.getBaseSprite(), siblingIndex);
                }
            }
        }
    }

    /** スプライトツリーから子のスプライトを切り離す。
     * 引数をコントローラーにしているのは、切り離すスプライトの取得方法を
     * サブクラスで変えられるようにするためである。
     * @param child スプライトツリーから切り離す子コントローラー
     */
    public void unbindFromSpriteTree(DfController child)
    {
        getBindSprite().removeChild(child.getBaseSprite());
    }

    ////////////
    //  コントローラー連携のイベント
    ////////////
    
    /** 親コントローラーに対して、「幾何系プロパティ」の変更を通知する。
     *
     * @param props 親コントローラーに対して変更を通知するプロパティ。
     * @param editContext 編集コンテキスト
     * @return 親コントローラーの {@link #geometricPropsChanged} の結果。親がない場合は<code>false</code>。
     */
    public boolean notifyGeometricPropsChangedToParent(GeometricProps props, EditContext editContext)
    {
        // A root controller has no parent to notify and reports false.
        return (_parent != null) ? _parent.geometricPropsChanged(props, this, editContext) : false;
    }

    // 再帰的ブロードキャスト。
    /** 自身およびすべての子以下のコントローラーに対してイベントを再帰的に発行する。
     * 通常は下記手順で行う。
     * BroadcastContext context = new BroadcastContext("EventName-String");
     * context. ... // 指定必要があれば
     * 発信者Controller.broadcastEventToDescendent(context, true);
     *
     * @param context
     * @param self 送り元のコントローラーがイベントを受信するかどうか
     */
    public void broadcastEventToDescendent(BroadcastContext context, boolean self)
    {
        // selfが真なら自身にもイベント発行
        if(self == true){
            // The return value of listenBroadcast is ignored, so returning true does not stop
            // propagation.
            this.listenBroadcast(context);
        }
        broadcastDescendent(context);
    }

    private void broadcastDescendent(BroadcastContext eventContext){
        // Pre-order: each child hears the event before its own descendants, and siblings in list
        // order.
        for(DfController child : _children){
            // まず子にイベント発行
            child.listenBroadcast(eventContext);
            // その後配下が有れば
            child.broadcastDescendent(eventContext);
        }
    }
    
    //////////////////////////////////////

    // 編集トランザクションを開始する。開始時に指定する情報の型は各コントローラーで異なる。
    public EditContext beginEdit(Object origObject)
    {
        // Edit transactions bubble up to the first ancestor that overrides this; if none does,
        // beginEdit returns null.
        return _parent != null ? _parent.beginEdit(origObject) : null;
    }

    // 編集トランザクションを終了する。
    public void endEdit(EditContext editContext)
    {
        if (_parent != null) _parent.endEdit(editContext);
    }

}
