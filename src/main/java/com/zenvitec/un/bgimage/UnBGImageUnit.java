/*
 * Paints a page background from a unit model: an optional fill colour and an optional attached
 * image, drawn in one of four layouts, each with its own opacity. Settings are stored as model
 * properties, and a property holding its default value is left out of the model; the getters
 * supply the default when it is absent. Edits go through setParameters, which records the old and
 * new values in an undo model, then _setAttributes writes the model and updateSprite redraws. Undo
 * and redo read one side of that record back through the same two calls. The bitmap is loaded
 * lazily from the document's attachments and held as a shared reference, which is closed whenever
 * the attributes change or the controller is destroyed.
 */
package com.zenvitec.un.bgimage;

import android.graphics.Color;
import android.graphics.RectF;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SharedReference;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

public class UnBGImageUnit extends NtUnitController {

   public static final String MODELTYPE = "$bgimage";
   
   /**
    * The integer values are what gets stored under BGSTYLE and in the undo model; NONE (-1) means
    * no stored style, which getBGStyle reads back as CENTER.
    */
   public enum Style {
      CENTER(0),
      FIT_TO_PAPER(1),
      TILED(2),
      FIT_TO_WHOLE_PAPER(3),
      
      NONE(-1);
      
      private int _intValue;
      
      private Style(int intValue) {
         _intValue = intValue;
      }
      
      public int intValue() {
         return _intValue;
      }
      
      /**
       * This overloads the enum's built-in valueOf(String) to look a style up by its stored
       * integer; an unknown value such as 7 is logged and mapped to NONE, so callers never receive
       * null.
       */
      static public Style valueOf(int intValue) {
         for (Style style : Style.values()) {
            if (style.intValue() == intValue) {
               return style;
            }
         }
         CmLog.error("Unknown value of UnBGImageUnit.Style (%d)", intValue);
         return Style.NONE;
      }
   }
   
   /**
    * Property keys of the undo record: each setting is kept twice, once as it was before an edit
    * and once as it is after, so a single record serves both undo and redo.
    */
   class UndoModelDef {

      public static final String MODELTYPE = "bgimageundo";
      public static final int VERSION_LATEST = 1;
      
      public static final String OLD_TICKET = "ot";
      public static final String NEW_TICKET = "nt";
      public static final String OLD_STYLE = "os";
      public static final String NEW_STYLE = "ns";
      public static final String OLD_BGCOLOR = "oc";
      public static final String NEW_BGCOLOR = "nc";
      public static final String OLD_OPACITY = "oo";
      public static final String NEW_OPACITY = "no";
      public static final String OLD_COLOR_OPACITY = "oco";
      public static final String NEW_COLOR_OPACITY = "nco";
   }

   public class ModelDef extends NtUnitController.ModelDef {
      public final static int     VERSION_LATEST = 1;

      public final static String  IMAGE_TICKET = "imageTicket";  // 添付画像のあるticket
      public final static String  BGSTYLE      = "bgStyle";      // 画像の表示状態
      public final static String  BGCOLOR     = "bgColor";      // 背景色
      public final static String  OPACITY      = "opacity";      // 画像の不透明度
      public final static String  COLOR_OPACITY = "colorOpacity"; // 背景色の不透明度
   }

   public UnBGImageUnit(ControllerContext context, IModel unitModel, String unitId) {
      super(context, unitModel, unitId);
   }

   @Override
   public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
      // Undo models of any other type are ignored here.
      if (UndoModelDef.MODELTYPE.equals(undoModel.getModelType())) {
         performBGImageUndoUndoOrRedo(isUndo, undoModel);
      }
   }

   public static void registerPerformer(IModelManager targetModelManager) {
      targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE, new UnBGImageUndoPerformer());
   }
   
   public static void unregisterPerformer(IModelManager targetModelManager) {
      // Registering null under the same type is how the performer is taken off again.
      targetModelManager.registerUndoPerformer(UndoModelDef.MODELTYPE, null);
   }
   
   private void performBGImageUndoUndoOrRedo(boolean isUndo, IModel undoModel) {
      String ticket;
      Style style;
      String color;
      float opacity;
      float colorOpacity;
      
      // Undo restores the old side and redo the new; a key missing from the record falls back to
      // NONE or 1.0, which _setAttributes then turns into a deleted property.
      if (isUndo) {
         ticket  = undoModel.getPropertyAsString(UndoModelDef.OLD_TICKET);
         style   = Style.valueOf(undoModel.getPropertyAsInt(UndoModelDef.OLD_STYLE, Style.NONE.intValue()));
         color   = undoModel.getPropertyAsString(UndoModelDef.OLD_BGCOLOR);
         opacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.OLD_OPACITY, 1.0);
         colorOpacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.OLD_COLOR_OPACITY, 1.0);
      }
      else {
         ticket  = undoModel.getPropertyAsString(UndoModelDef.NEW_TICKET);
         style   = Style.valueOf(undoModel.getPropertyAsInt(UndoModelDef.NEW_STYLE, Style.NONE.intValue()));
         color   = undoModel.getPropertyAsString(UndoModelDef.NEW_BGCOLOR);
         opacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.NEW_OPACITY, 1.0);
         colorOpacity = (float)undoModel.getPropertyAsDouble(UndoModelDef.NEW_COLOR_OPACITY, 1.0);
      }
      _setAttributes(ticket, style, color, opacity, colorOpacity);
      updateSprite();
   }
   
   // for undo performer
   static class UnBGImageUndoPerformer extends NtControllerUndoPerformer {
      /**
       * Accepts only records of this unit's undo type at VERSION_LATEST, so a record with another
       * version number is refused.
       */
      @Override
      public boolean checkUndoModelVersion(IModel undoModel) {
         String name = undoModel.getModelType();
         int version = undoModel.getVersion();
         return UndoModelDef.MODELTYPE.equals(name) && UndoModelDef.VERSION_LATEST == version;
      }
   }

   /**
    * BGImage モデルを生成する。
    * 
    * @param modelManager newModel()を呼び出すmodelManager
    * @param ticket （添付画像のticket）
    * @param style （描画方法）
    * @param color （背景色）
    * @param opacity
    * @param colorOpacity
    */
   public static IModel createBGImageModel(IModelManager modelManager, String ticket, Style style,
         String color, double opacity, double colorOpacity) {
      // Default values are skipped below so a fresh model stores only what differs from the
      // defaults the getters assume; a null ticket, NONE style or null colour leaves the key
      // absent.
      IModel bgImage = modelManager.newModel(MODELTYPE);
      
      // UnitController の持つ属性を設定
      bgImage.setProperty("!version", ModelDef.VERSION_LATEST);
      // A fresh sub-id is generated on each call, so two models created with the same arguments
      // still get distinct unit ids.
      bgImage.setProperty("unitId", CmLocalIdManager.getInstance().generateSubIdWithType("unit"));
      
      // 既定値の場合は setProperty を呼ばない
      if (ticket != null) {
         bgImage.setProperty(ModelDef.IMAGE_TICKET, ticket);
      }
      if (Style.NONE != style) {
         bgImage.setProperty(ModelDef.BGSTYLE, style.intValue());
      }
      if (color != null) {
         bgImage.setProperty(ModelDef.BGCOLOR, color);
      }
      if (opacity != 1.0) {
         bgImage.setProperty(ModelDef.OPACITY, opacity);
      }
      if (colorOpacity != 1.0) {
         bgImage.setProperty(ModelDef.COLOR_OPACITY, colorOpacity);
      }      
      return bgImage;
   }
   
   @Override
   protected void init(ControllerContext controllerContext) {
      
      // Both sprites clip, so an image larger than the paper or drawn at a negative offset is cut
      // at the paper edge.
      super.init(controllerContext);
      
      // 位置を原点に設定
      _sprite.setX(0);
      _sprite.setY(0);
      _sprite.setClipping(true);

      // 画像用の Sprite を追加
      m_imageSprite = new Sprite();
      m_imageSprite.setClipping(true);
      _sprite.addChild(m_imageSprite);
      
      updateSprite();
   }

   private void initImage() {
      // A non-null _image means the bitmap is already loaded; _setAttributes calls releaseImage
      // first, so a changed ticket is loaded again on the next redraw.
      if (_image != null) {
         return; // 読み込み済み
      }

      AttachmentsManager attachmentsManager = getDocument().getAttachmentManager();
      String imageTicket = getAttachmentTicket();
      if (imageTicket == null) {
         return; // 画像なし
      }

      // If no bitmap comes back, _image stays null and the next call tries again. _imageSize is
      // read from the raw attachment data and can differ from the decoded bitmap's size;
      // updateSprite uses that difference as a scale.
      _image = attachmentsManager.getBitmapAttachment(imageTicket);
      Blob imageData = attachmentsManager.getAttachment(imageTicket);
      if (imageData != null) {
         _imageSize = ImageUtils.getBitmapSizeFromBlob(imageData);
      }
   }

   /**
    * 画像だけリリース
    */
   private void releaseImage() {
      // Closing the shared reference gives back this unit's hold on the bitmap; dropping the field
      // without close would keep the reference count raised.
      if (_image != null) {
         _image.close();
         _image = null;
      }
      _imageSize = null;
   }

   @Override
   public void destroyController(ControllerContext controllerContext) {
      // The image is released after the base class has torn down the controller.
      super.destroyController(controllerContext);
      releaseImage();
   }

   /**
    * 用紙サイズが変わったので表示し直す
    */
   @Override
   public void paperSizeChanged(DfPageController pageController) {
      updateSprite();
   }

   @Override
   public void workareaChanged(DfPageController pageController) {
      // Redraws only when the sprite's size no longer matches the paper, so workarea changes that
      // keep the paper size cost nothing.
      if (_sprite.getWidth() != pageController.getPaperWidth()
         || _sprite.getHeight() != pageController.getPaperHeight()) {
         updateSprite();
      }
   }

   public static void visitModelForAttachments(IModel oldModel, AttachmentsModelVisitContext visitContext) {
      switch(visitContext.getCommand()) {
      // Collects this model's image ticket, if any, so the caller can tell which attachments are
      // in use.
      case CollectTicket: {
         String oldValue = oldModel.getPropertyAsString(ModelDef.IMAGE_TICKET);
         if (oldValue != null) {
            visitContext.getTickets().add(oldValue);
         }
         break;
      }
      case ReplaceTicket: {
         String oldValue = oldModel.getPropertyAsString(ModelDef.IMAGE_TICKET);
         if (oldValue != null) {
            // A ticket with no entry in the replace table is left as it is.
            String newValue = visitContext.getReplaceTable().get(oldValue);
            if (newValue != null) {
               oldModel.setProperty(ModelDef.IMAGE_TICKET, newValue);
            }
         }
         break;
      }
      default:
         CmLog.error("UnBGImageUnit.visitModelForAttachments: unknown command.");
      }
   }

   //----------------------------------------------------------------------
   // public メソッド
   //----------------------------------------------------------------------

   /**
    * 画像データを取得
    */
   public Blob getImageData() {
      // Returns the raw attachment data rather than the decoded bitmap; null means no image is
      // set.
      final String ticket = getAttachmentTicket();
      if (ticket == null) {
         return null;
      }
      final AttachmentsManager attachmentsManager = getDocument().getAttachmentManager();
      return attachmentsManager.getAttachment(ticket);
   }

   /**
    * 表示状態を返す（描画時に利用）
    */
   public Style getBGStyle() {
      // An absent style property reads as CENTER, not NONE.
      return Style.valueOf(getModel().getPropertyAsInt(ModelDef.BGSTYLE, Style.CENTER.intValue()));
   }

   /**
    * 背景色を返す（描画時に利用）
    */
   public String getBgColor() {
      return getModel().getPropertyAsString(ModelDef.BGCOLOR);
   }
   
   /**
    * 不透明度を返す（描画時に利用）
    */
   public float getOpacity() {
      return (float)getModel().getPropertyAsDouble(ModelDef.OPACITY, 1.0);
   }
   
   /**
    * 背景色の不透明度を返す（描画時に利用）
    */
   public float getColorOpacity() {
      return (float)getModel().getPropertyAsDouble(ModelDef.COLOR_OPACITY, 1.0);
   }

   /**
    * 添付画像のTicketを取得
    */
   public String getAttachmentTicket() {
      return getModel().getPropertyAsString(ModelDef.IMAGE_TICKET);
   }

   /**
    * エディタからのパラメータセット。 attributes の value が null の場合は、プロパティ自体を delete する。
    */
   public void setParameters(String imageTicket, Style bgStyle, String bgColor, float opacity, float colorOpacity,
                             EditContext context) {

      // potential undo --- set as BGImage attributes to undo model.
      IModel undoModel = UnBGImageUndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE, UndoModelDef.VERSION_LATEST);
      // The old side is read with the same defaults _setAttributes uses, so an absent style is
      // stored as NONE (-1) and undoing it deletes the property again.
      undoModel.setProperty(UndoModelDef.OLD_TICKET, getModel().getPropertyAsString(ModelDef.IMAGE_TICKET));
      undoModel.setProperty(UndoModelDef.OLD_STYLE, getModel().getPropertyAsInt(ModelDef.BGSTYLE, Style.NONE.intValue()));
      undoModel.setProperty(UndoModelDef.OLD_BGCOLOR, getModel().getPropertyAsString(ModelDef.BGCOLOR));
      undoModel.setProperty(UndoModelDef.OLD_OPACITY, getModel().getPropertyAsDouble(ModelDef.OPACITY, 1.0));
      undoModel.setProperty(UndoModelDef.OLD_COLOR_OPACITY, getModel().getPropertyAsDouble(ModelDef.COLOR_OPACITY, 1.0));
      undoModel.setProperty(UndoModelDef.NEW_TICKET, imageTicket);
      undoModel.setProperty(UndoModelDef.NEW_STYLE, bgStyle.intValue());
      undoModel.setProperty(UndoModelDef.NEW_BGCOLOR, bgColor);
      undoModel.setProperty(UndoModelDef.NEW_OPACITY, opacity);
      undoModel.setProperty(UndoModelDef.NEW_COLOR_OPACITY, colorOpacity);
      // The record is handed to the edit context before the model changes, so it holds the values
      // from before this edit.
      context.addUndo(undoModel, true);

      // Writes the new values to the model, then redraws from them.
      _setAttributes(imageTicket, bgStyle, bgColor, opacity, colorOpacity);
      updateSprite();
   }
   
   void _setAttributes(String imageTicket, Style bgStyle, String bgColor, float opacity, float colorOpacity) {
      
      // Releasing first forces initImage to load the bitmap for the new ticket; otherwise the old
      // image would keep being drawn.
      releaseImage();
      
      IModel model = getModel();

      if (imageTicket == null) {
         model.deleteProperty(ModelDef.IMAGE_TICKET);
      }
      else {
         model.setProperty(ModelDef.IMAGE_TICKET, imageTicket);
      }
      if (bgStyle == Style.NONE) {
         model.deleteProperty(ModelDef.BGSTYLE);
      }
      else {
         model.setProperty(ModelDef.BGSTYLE, bgStyle.intValue());
      }
      if (bgColor == null) {
         model.deleteProperty(ModelDef.BGCOLOR);
      }
      else {
         model.setProperty(ModelDef.BGCOLOR, bgColor);
      }
      // Opacity is compared with exactly 1.0, so 0.999f is stored while 1.0f deletes the key;
      // stored values are widened to double to match the getPropertyAsDouble reads.
      if (opacity == 1.0) {
         model.deleteProperty(ModelDef.OPACITY);
      }
      else {
         model.setProperty(ModelDef.OPACITY, (double)opacity);
      }
      if (colorOpacity == 1.0) {
         model.deleteProperty(ModelDef.COLOR_OPACITY);
      }
      else {
         model.setProperty(ModelDef.COLOR_OPACITY, (double)colorOpacity);
      }

   }
   
   //----------------------------------------------------------------------
   // private メソッド
   //----------------------------------------------------------------------

   /**
    * 用紙の色と画像を描画し直す。
    */
   private void updateSprite() {
      
      // Loading is lazy; when the ticket is absent or nothing loads, _image stays null and only
      // the colour is drawn.
      initImage();
      
      String bgColor = getBgColor();
      Style style = getBGStyle();
      float opacity = getOpacity();
      float colorOpacity = getColorOpacity();

      NtPageController pc = getPageController();
      float width = pc.getPaperWidth();
      float height = pc.getPaperHeight();
      
      // Both graphics are cleared before drawing, so repeated redraws replace the old output
      // rather than stacking on top of it.
      _sprite.getGraphics().clear();
      m_imageSprite.getGraphics().clear();
      _sprite.setWidth(width);
      _sprite.setHeight(height);

      // 用紙の色
      if (bgColor != null) {
         // The colour's own opacity is set as the fill alpha, independent of the image sprite's
         // alpha.
         _sprite.getGraphics().setFillAlpha(colorOpacity);
         _sprite.getGraphics().setLinePaint(null);
         _sprite.getGraphics().setFillPaint(new PaintSolid(WebColor.colorWithString(bgColor, Color.BLACK)));
         _sprite.getGraphics().drawRect(0, 0, width, height);
      }
      
      // 用紙の画像
      BitmapEx bitmap = (_image != null) ? _image.get() : null;
      if (bitmap != null) {
         int intBitmapWidth = bitmap.getBitmap().getWidth();
         int intBitmapHeight = bitmap.getBitmap().getHeight();
         // Without _imageSize the target size equals the bitmap size, so scale is 1.
         int intDestWidth = (_imageSize != null) ? _imageSize.width : intBitmapWidth;
         int intDestHeight = (_imageSize != null) ? _imageSize.height : intBitmapHeight;
         // The scale uses width alone and is applied to both axes; for example, a 500-pixel-wide
         // bitmap whose data reports 1000 gives a scale of 2.
         float scale = (intBitmapWidth != 0) ? ((float)intDestWidth/(float)intBitmapWidth) : 1.0f;

         m_imageSprite.setWidth(width);
         m_imageSprite.setHeight(height);
         m_imageSprite.setAlpha(opacity);
         
         // A zero-sized bitmap is skipped, which keeps the divisions below from dividing by zero.
         if (intBitmapWidth != 0 && intBitmapHeight != 0) {
            if (style == Style.FIT_TO_PAPER) {
               
               // 用紙へのフィット
               boolean fittedWidth = true;
               // Fits the width first and switches to the height if the image would overflow it.
               // Example: paper 800x600 and bitmap 400x400 give 2.0, and 2.0*400=800 > 600, so the
               // scale becomes 1.5 and drawX is (800-600)/2=100.
               float fitScale = width/(float)intBitmapWidth;
               if (fitScale*intBitmapHeight > height) {
                  fittedWidth = false;
                  fitScale = height/(float)intBitmapHeight;
               }
               // 画像の描画
               if (fittedWidth) {
                  float drawY = (height - fitScale*intBitmapHeight) / 2.0f;
                  m_imageSprite.getGraphics().drawImage(0, drawY, bitmap.getBitmap(), fitScale, fitScale);
               }
               else {
                  float drawX = (width - fitScale*intBitmapWidth) / 2.0f;
                  m_imageSprite.getGraphics().drawImage(drawX, 0, bitmap.getBitmap(), fitScale, fitScale);
               }
            }
            else if (style == Style.TILED) {
               // 1/4 の倍率でタイル表示
               float tileScale = scale/4;
               RectF rect = RectEx.newRectF(0, 0, width, height);
               m_imageSprite.getGraphics().drawTiledImage(rect, bitmap.getBitmap(), tileScale, tileScale);
            }
            else if (style == Style.FIT_TO_WHOLE_PAPER) {      // 「ピッタリ」
               // Width and height are scaled separately, so the image fills the paper exactly and
               // its aspect ratio can change.
               m_imageSprite.getGraphics().drawImage(0.0f, 0.0f, bitmap.getBitmap(), width/(float)intBitmapWidth, height /(float)intBitmapHeight);
            }
            else {   // CENTER ほか
               // Any style not handled above, NONE included, is centred at its target size; a
               // 1000-wide target on 800-wide paper gives destX = -100, and the clipping cuts off
               // the overflow.
               float destX = (width - intDestWidth) / 2.0f;
               float destY = (height - intDestHeight) / 2.0f;
               m_imageSprite.getGraphics().drawImage(destX, destY, bitmap.getBitmap(), scale, scale);
            }
         }
      }
   }
   
   @Override
   public boolean canFocus() {
      // A background unit never takes focus.
      return false;
   }

   //----------------------------------------------------------------------
   // フィールド
   //----------------------------------------------------------------------
   protected Sprite m_imageSprite;
   /**
    * A plain size value; releaseImage only nulls it.
    */
   Size _imageSize = null; // 参照＆リリースは不要
   SharedReference<BitmapEx> _image = null; // 解放しないと参照カウントが残ってメモリを解放しない
}
