/*
 * Keeps a lock-guarded dictionary of video markers, restored from the unit's "markers" sub-model,
 * and writes committed changes back to that model as properties mapping id to seconds. The public
 * add and remove calls only reserve ids or gather matching markers, then hand the work to
 * UnVideoMarkerOperation. The perform* methods update the dictionary under the lock, write the
 * model, and then notify a weakly held presenter on the UI thread.
 */
package com.zenvitec.un.video

import android.util.Base64
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.df.model.IModel
import com.zenvitec.un.video.operation.UnVideoMarkerOperation
import java.lang.ref.WeakReference
import java.util.UUID

class UnVideoMarkerManager(private val videoUnit: UnVideoUnit) {

    /**
     * Placeholder with an empty id and zero time that holds a newly generated id until
     * performAddMarker replaces it with a Marker.
     */
    data class ProvisionalMarker(override val id : String = "", override val time : Double = 0.0) : IUnVideoMarker   // 未確定マーカ用

    data class Marker(override val id : String, override val time : Double) : IUnVideoMarker

    private var markerModel : IModel? = null
    private val markerDic = HashMap<String, IUnVideoMarker>()

    val count : Int
        get() = synchronized(markerDic) { markerDic.size }

    operator fun get(id : String) : IUnVideoMarker? = synchronized(markerDic) { markerDic[id] }

    operator fun set(id : String, m : IUnVideoMarker) = synchronized(markerDic) { markerDic[id] = m }


    init {
        val model = videoUnit.model.getPropertyAsModel("markers")
        if(model != null){
            markerModel = model
            restoreFromModel(model)
        }
    }

    private fun getOrCreateMarkerModel() : IModel {
        val mm = markerModel ?: UnVideoUnit.createMarkerModel(videoUnit.model)
        markerModel = mm
        return mm
    }

    private fun restoreFromModel(markerModel : IModel){

        // names are read from the stored model, values from the given one
        this.markerModel?.allPropertyNames?.forEach { id ->
            if(id[0] != '!') {  // 予約(システム用)
                val t = markerModel.getPropertyAsDouble(id, Double.NaN)   // 秒
                // Only finite, strictly positive times are restored, so a stored 0.0 or a negative
                // value is dropped.
                if (!t.isNaN() && !t.isInfinite() && t > 0.0) { // サニティチェック
                    markerDic[id] = Marker(id, t)
                }
            }
        }
    }

    /**
     *
     *
     *
     *  接続
     *
     *
     *
     */




    private var presenterRef: WeakReference<IUnVideoMarkerPresenter>? = null

    /**
     * The presenter is held through a WeakReference, so setting it does not keep it alive, and
     * reads yield null once it has been collected.
     */
    var presenter: IUnVideoMarkerPresenter?
        get() = presenterRef?.get()
        set(v) {
            presenterRef = v?.let { WeakReference(it) }
        }

    fun getMarkersForView(): Collection<Double> {
        val markers = ArrayList<Double>(count)
        markerDic.forEach {
            // Times are stored in seconds and reported in milliseconds, so 2.5 becomes 2500.0.
            markers.add(it.value.time * 1000)
        }
        return markers
    }

    fun addMarker(time: Double) {
        val markerId = synchronized(markerDic) {
            // make markerId
            var markerId: String
            do {
                val uuidStr = UUID.randomUUID().toString()
                val base64Str = Base64.encodeToString(uuidStr.toByteArray(), Base64.DEFAULT)
                // The id is the first 22 Base64 characters of the UUID's text, and it is
                // regenerated until no existing entry uses it.
                markerId = base64Str.substring(0, 22)
            } while (get(markerId) != null)

            // add
            this[markerId] = ProvisionalMarker()
            markerId
        }

        UnVideoMarkerOperation(videoUnit, UnVideoMarkerOperation.Subtype.Add, markerId, time).perform()
    }

    private fun removeMarker(marker: IUnVideoMarker?) {
        if (marker != null) {
            UnVideoMarkerOperation(videoUnit, UnVideoMarkerOperation.Subtype.Remove, marker.id, marker.time).perform()
        }
    }

    fun removeMarker(time: Double) {
        val removeMarkers = ArrayList<IUnVideoMarker>(count)
        markerDic.forEach { entry ->
            if (entry.value.time == time) {
                removeMarkers.add(entry.value)
            }
        }

        removeMarkers.forEach { removeMarker(it) }
    }

    fun performAddMarker(markerId: String, time: Double) {

        // null means an existing marker has to be moved
        val marker = synchronized(markerDic) {
            val alreadyMarker = this[markerId]
            // A missing or provisional entry becomes a new Marker, and an existing Marker at
            // another time is moved. For example, a stored 3.0 with a requested 5.0 yields null
            // and goes to performMoveMarker. The same time changes nothing.
            when {
                alreadyMarker == null || alreadyMarker is UnVideoMarkerManager.ProvisionalMarker -> {
                    val m = UnVideoMarkerManager.Marker(markerId, time)
                    this[markerId] = m
                    m
                }
                alreadyMarker.time != time -> null
                else -> return  // return if same time
            }
        }

        if(marker == null) {
            performMoveMarker(markerId, time)
        }else {
            getOrCreateMarkerModel().setProperty(markerId, time)
            presenter?.let { presenter ->
                CmTaskManager.getInstance().runOnUIThread {
                    presenter.markerAdded(marker)
                }
            }
        }
    }

    fun performRemoveMarker(markerId: String) {
        // 1. remove marker
        val marker = synchronized(markerDic) {
            val m = this[markerId]

            // With no stored model, or no entry for the id, the method returns without removing
            // anything or notifying.
            markerModel?.apply {
                if (m != null) {
                    markerDic.remove(markerId)
                    deleteProperty(markerId)
                } else {
                    return
                }
            } ?: return

            m
        } ?: return

        presenter?.let { presenter ->
            CmTaskManager.getInstance().runOnUIThread {
                presenter.markerRemoved(marker)
            }
        }
    }

    fun performMoveMarker(markerId : String, time : Double) {

        // 1. add marker
        val marker = synchronized(markerDic) {
            val m = this[markerId]

            // A missing id or an unchanged time ends the call with no model write and no
            // notification.
            if (m != null && m.time != time) {
                val mm = UnVideoMarkerManager.Marker(m.id, time)
                this[markerId] = mm // add new
                mm
            } else {
                return  // return if missing or same time
            }
        }

        getOrCreateMarkerModel().setProperty(markerId, time)

        presenter?.let { presenter ->
            CmTaskManager.getInstance().runOnUIThread {
                presenter.markerMoved(marker)
            }
        }
    }
}
