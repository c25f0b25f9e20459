/*
 * Finds every sound unit model under a root model and either removes its recording references or
 * reports whether any unit still holds them. Both public methods gather the units through
 * soundUnitIdentifiers, which runs an identifier traverser with a visitor that passes '$soundunit'
 * models to UnSoundUnit.visitModelForUnitID, collecting them into a string-keyed map.
 */
package com.zenvitec.un.sound;

import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtIdentifiersModelVisitContext;

import java.util.HashMap;
import java.util.Map;

public class UnSoundUtil {

    /**
     * model に含まれる全サウンドユニットが保持する情報をクリアする。
     */
    public static void removeSoundFromUnit(IModel rootModel) {
        Map<String, Object> soundUnits = soundUnitIdentifiers( rootModel, NtFactoryMaps.createIdentifierModelTraverser(), new IModelVisitor() {
            @Override
            public void visit( IModel model, ModelVisitContext context ) {
                if (model.getModelType().equals("$soundunit")) {
                    UnSoundUnit.visitModelForUnitID(model, context);
                }
            }
        } );

        // Properties are deleted only from units that hold a record id or a media id. A unit that
        // has only a ticket or a URL keeps them.
        for( String key : soundUnits.keySet() ){
            IModel soundUnit = (IModel)NsCollaboUtils.GetValue( soundUnits, key );

            //チケット、音声ファイルID、URL、録音者情報の削除
            String recordId = soundUnit.getPropertyAsString("recordId");
            String mediaId = soundUnit.getPropertyAsString("mediaId");

            if( mediaId != null || recordId != null ){
                soundUnit.deleteProperty("ticket");
                soundUnit.deleteProperty("recordId");
                soundUnit.deleteProperty("mediaId");
                soundUnit.deleteProperty("url");
                soundUnit.deleteProperty("authorInfo");
            }
        }
    }

    /**
     * model に含まれる全サウンドユニットが保持する情報に有効な音声ファイルIDがあるかを返す。
     */
    public static boolean hasSoundUnit(IModel rootModel) {
        Map<String, Object> soundUnits = soundUnitIdentifiers( rootModel, NtFactoryMaps.createIdentifierModelTraverser(), new IModelVisitor() {
            @Override
            public void visit( IModel model, ModelVisitContext context ) {
                if (model.getModelType().equals("$soundunit")) {
                    UnSoundUnit.visitModelForUnitID(model, context);
                }
            }
        } );

        for( String key : soundUnits.keySet() ){
            IModel soundUnit = (IModel)NsCollaboUtils.GetValue( soundUnits, key );

            //チケットと音声ファイルIDの存在を確認
            String ticket = soundUnit.getPropertyAsString("ticket");

            // A unit counts only if it has a ticket and at least one of a media id or a record id.
            // The first such unit ends the search with true, and an empty map gives false.
            if( ticket != null ){
                String recordId = soundUnit.getPropertyAsString("recordId");
                String mediaId = soundUnit.getPropertyAsString("mediaId");

                if( mediaId != null || recordId != null ){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new map filled during the traversal; the CollectModel command tells the visit
     * context to store the visited models in modelsMap.
     */
    public static Map<String, Object> soundUnitIdentifiers( IModel model, ModelTraverser modelTraverser, IModelVisitor identifierModelVisitor ) {
        Map<String, Object> modelsMap = new HashMap<String, Object>();
        modelTraverser.traverse( model, new NtIdentifiersModelVisitContext(identifierModelVisitor, modelsMap, NtIdentifiersModelVisitContext.Command.CollectModel ) );
        return modelsMap;
    }
}
