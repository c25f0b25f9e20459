package com.zenvitec.video

import android.view.View

/**
 * A player controller whose markers (positions in milliseconds) the user can add and remove.
 */
interface IAmvMarkerEditableController {
    /**
     * Told of marker changes. clientData is what the change was made with: null for changes made
     * by the program through IMarkerEditor, the editor itself for changes made by the user.
     */
    interface IMarkerListener {
        fun onMarkerAdded(sender: IMarkerEditor, marker: Double, clientData: Any?)
        fun onMarkerRemoved(sender: IMarkerEditor, marker: Double, clientData: Any?)
        /**
         * The user asked for the menu of a marker; x is where it was touched in sender.view.
         */
        fun onMarkerContextMenu(sender: IMarkerEditor, marker: Double, x: Float, clientData: Any?)
    }

    interface IMarkerEditor {
        /**
         * The view that shows the markers.
         */
        val view: View
        val markers: Collection<Double>
        fun setMarkers(markers: Collection<Double>)
        fun addMarker(marker: Double, clientData: Any?)
        fun removeMarker(marker: Double, clientData: Any?)
        /**
         * Draws one marker highlighted; null clears the highlight.
         */
        fun setHighLightMarker(marker: Double?)
        fun setMarkerListener(listener: IMarkerListener?)
    }

    val markerEditor: IMarkerEditor
    var isReadOnly: Boolean
}
