/*
 * Tags controller undo models for video with a fixed type string and version number, and accepts a
 * model only when it carries both.
 */
package com.zenvitec.un.video

import com.zenvitec.df.controller.DfController
import com.zenvitec.df.model.IModel
import com.zenvitec.nt.NtControllerUndoPerformer

class UnVideoUndoPerformer : NtControllerUndoPerformer() {

    override fun checkUndoModelVersion(model: IModel): Boolean {
        val modelType = model.modelType
        val v = model.version
        // A model with the matching type but a different version, say 2, is rejected.
        return UndoModelType == modelType && Version == v
    }

    companion object {
        private const val UndoModelType = "video.undo"
        private const val Version = 1

        fun makeNewUndoModelForController(controller: DfController): IModel {
            return NtControllerUndoPerformer.makeNewUndoModelForController(controller, UndoModelType, Version)
        }
    }
}
