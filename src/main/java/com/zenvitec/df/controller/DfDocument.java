/*
 * Owns one document's managers and the root of its controller tree, built from the model manager's
 * root model. init wires the model manager and factories, creates the settings and attachment
 * managers, then builds the whole controller tree depth-first through the factory and initializes
 * it, so a factory with creators installed must be passed in. createControllerContext and
 * updateControllerContext hand out contexts pointing back to this document, which controllers use
 * to reach its managers. destroy tears the tree down children first and releases the managers, and
 * dump writes the controller, model and sprite trees to the debug log.
 */
package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;

public abstract class DfDocument
{
    protected DfNoteController _rootController;		///< ルートコントローラー。
    protected IModelManager _modelManager;			///< モデルマネージャー。
    protected SettingsManager _settingsManager;		///< 設定マネージャ。
    protected AttachmentsManager _attachmentManager;///< アタッチメントマネージャ。
    protected ControllerFactory _controllerFactory;	///< コントローラーファクトリ。
    protected SettingsFactory _settingsFactory;		///< 設定のファクトリ。
    protected SizeF _displaySize;                   ///< 表示サイズ。
    /**
     * Stays false unless a subclass assigns it.
     */
    protected boolean _fromTemplate = false;

    public abstract Context getAndroidContext();

    public void init(
            final IOwnerView ownerView,
            IModelManager document,
            final ControllerFactory factory,
            final SettingsFactory settingsFactory,
            final SizeF displaySize,
            final ControllerContext context)
    {
        _modelManager = document;

        _controllerFactory = factory;
        _settingsFactory = settingsFactory;

        IModel rootModel = _modelManager.getRootModel();

        _settingsManager = new SettingsManager();
        // Settings and attachments are created from the root model before any controller, so
        // controller constructors and init can already reach them through the document.
        _settingsManager.init(rootModel, _settingsFactory);
        _attachmentManager = new AttachmentsManager(rootModel);

        // Reuses the caller's context if one is given, or creates a new one, always with a null
        // parent so the root controller has no parent.
        ControllerContext childContext = updateControllerContext(context, null);
        // The viewport is placed on the context before the tree is built, so controllers can read
        // it while they are created.
        childContext.setViewport(ownerView.getViewport());
        // The cast requires the root model's creator to produce a DfNoteController, and a null
        // result from an unregistered type or a failing creator makes the next line throw.
        _rootController = (DfNoteController) _controllerFactory.createAsDepthFirst(childContext, rootModel, 0);
        _rootController.initDescendants(childContext, -1);

        // Assigned only after the tree is built and initialized, so during init getDisplaySize
        // still returns the previous value, null on a first init.
        _displaySize = displaySize;
    }

    public boolean isFromTemplate()
    {
        return _fromTemplate;
    }

    public void bindToWindow()
    {
        _rootController.bindToWindow();
    }
    /// ルートコントローラーを取得する。
    public DfController getRootController()
    {
        return _rootController;
    }
    public SettingsManager getSettingsManager()
    {
        return _settingsManager;
    }
    public AttachmentsManager getAttachmentManager()
    {
        return _attachmentManager;
    }
    
    // 保持しているコントローラー、モデルをすべて破棄。
    public void destroy() {
        if (_rootController != null) {
            // A fresh context flagged closed is used for both passes; preDestroyController runs
            // over the whole tree before any destroyController, and the factory is cleared last
            // because destroyController still uses it.
            ControllerContext context = createControllerContext(null);
            context.setClosed(true);

            //破棄時の処理とか逐次。
            _rootController.preDestroyController(context);

            //破棄時の処理とか逐次。
            _rootController.destroyController(context);
            _rootController = null;
        }
        if (_modelManager != null) {
            // The model manager is only dropped here, not destroyed.
            _modelManager = null;
        }
        if (_attachmentManager != null) {
            _attachmentManager.destroy();
            _attachmentManager = null;
        }
        if(_settingsManager != null) {
            _settingsManager.destroy();
            _settingsManager = null;
        }
        _controllerFactory = null;
        _settingsFactory = null;
    }

    /// モデルの保存
    public void saveModels()
    {
        if(_modelManager != null){
            _modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
        }
    }


    /// ルートステートコントローラーを自動生成、初期化する場合に
    public ControllerContext createControllerContext(DfController parent)
    {
        // A new context starts with no cancellation key, no viewport, no page and MEDIATYPE_NONE.
        ControllerContext context = new ControllerContext();
        context.parent = parent;
        context.factory = _controllerFactory;
        context.settingsFactory = _settingsFactory;
        context.document = this;
        context.modelManager = _modelManager;

        context.setPurged(false);
        context.setClosed(false);
        context.setRestored(false);

        return context;
    }

    /// コントローラーコンテキストの更新
    public ControllerContext updateControllerContext(ControllerContext context, DfController parent)
    {
        if(context == null){
            return createControllerContext(parent);
        }

        context.parent = parent;
        context.factory = _controllerFactory;
        context.settingsFactory = _settingsFactory;
        context.document = this;
        context.modelManager = _modelManager;

        context.setPurged(false);
        context.setClosed(false);
        context.setRestored(false);
        // Unlike a new context, a reused one also has its extension data cleared, while its
        // cancellation flag, cancel key and viewport keep their old values.
        context.clearExtData();

        return context;
    }

    public Viewport getMainView() {
        return _rootController != null ? _rootController.getViewport() : null;
    }

    public DfController getControllerOf(IModel model)
    {
        return _controllerFactory.getControllerOf(model);
    }

    public ISettings getDocumentSettingsForType(String strSetting)
    {
        return _settingsManager != null ? _settingsManager.getSettings(strSetting) : null;
    }

    public ControllerFactory getControllerFactory()
    {
        return _controllerFactory;
    }

    public SizeF getDisplaySize()
    {
        return _displaySize;
    }
    
    public IModelManager getModelManager()
    {
        return _modelManager;
    }

    private void dumpSprite(StringBuilder buffer, Sprite node, String indent) {
        buffer.append(indent).append(node).append("\n");
        for (Sprite child: node.getChildren()) {
            dumpSprite(buffer, child, indent + "--");
        }
    }

    private void dumpModel(StringBuilder buffer, IModel model, String indenet) {
        buffer.append(indenet).append(String.format("Model=%s (%d)%n", model.getModelType(), model.getModelID()));
        for (IModel childModel: model.getChildModels()) {
            dumpModel(buffer, childModel, indenet + "--");
        }
    }

    private void dumpController(StringBuilder buffer, DfController ctr, String indent) {
        buffer.append(indent)
            .append("Class=").append(ctr.getClass().getName())
            .append(" Type=").append(ctr.getType())
            .append(" Model=");
        IModel model = ctr.getModel();
        if (model != null)
            buffer.append(model.getModelType()).append(String.format(" (%d)", model.getModelID()));
        else
            buffer.append("(null)");
        buffer.append(String.format(" x=%4.4f, y=%4.4f, width=%4.4f, height=%4.4f rotation=%4.4f%n",
                ctr.getX(), ctr.getY(), ctr.getWidth(), ctr.getHeight(), ctr.getRotation()));

        for (DfController child: ctr.getChildren()) {
            dumpController(buffer, child, indent + "--");
        }
    }

    public void dump() {
        StringBuilder buffer;

        buffer = new StringBuilder();
        buffer.append("Dump Controllers...\n");
        // Requires a root controller; dumping after destroy fails on the null root.
        dumpController(buffer, getRootController(), "--");
        CmLog.debug(buffer.toString());

        buffer = new StringBuilder();
        buffer.append("Dump Models...\n");
        dumpModel(buffer, getRootController().getRootModel(), "--");
        CmLog.debug(buffer.toString());

        buffer = new StringBuilder();
        buffer.append("Dump Sprites...\n");
        dumpSprite(buffer, getRootController().getBaseSprite(), "--");
        CmLog.debug(buffer.toString());
    }

	/**
	 * Resolves the resource ID through the Android Context supplied by the subclass.
	 */
	String loadResourceString(int resourceId) {
		return this.getAndroidContext().getString(resourceId);
	}
}
