/*
 * Callbacks notified when a marker is added, moved or removed.
 */
package com.zenvitec.un.video

interface IUnVideoMarkerPresenter {
    fun markerAdded(marker: IUnVideoMarker)
    fun markerMoved(marker: IUnVideoMarker)
    fun markerRemoved(marker: IUnVideoMarker)
}
