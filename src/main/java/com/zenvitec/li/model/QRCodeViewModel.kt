/*
 * Tracks which device camera a QR scanner uses, through the legacy Camera API. The camera utility
 * counts cameras and picks a starting one by facing. The view model exposes availability flags and
 * a current ID that initialCameraId resolves and nextCameraId cycles through.
 */
package com.zenvitec.li.model

import android.hardware.Camera
import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.utils.binding.impl.Command

class QRCodeViewModel {
    companion object {
        /**
         * When false, the initial choice takes the first back-facing camera rather than a
         * front-facing one.
         */
        val FRONT_CAMERA_FIRST = false
    }

    ///// Camera utility

    object CompatCameraUtil {
        fun getNumberOfCameras(): Int {
            return Camera.getNumberOfCameras()
        }

        fun isCameraAvailable(): Boolean {
            return getNumberOfCameras() > 0
        }

        fun getInitialCameraId(): Int {
            val numberOfCameras = getNumberOfCameras()
            // With no camera the result is -1, and a single camera is always index 0.
            if(numberOfCameras == 0) {
                return -1
            }
            if(numberOfCameras == 1) {
                return 0
            }

            val cameraInfo = Camera.CameraInfo()
            for(index in 0 until numberOfCameras) {
                Camera.getCameraInfo(index, cameraInfo)
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && FRONT_CAMERA_FIRST) {
                    return index
                }
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !FRONT_CAMERA_FIRST) {
                    return index
                }
            }
            // Reached only when no camera has the preferred facing.
            return 0
        }
    }

    val available = MutableLiveData(CompatCameraUtil.isCameraAvailable())

    val hasMultiCamera = MutableLiveData(CompatCameraUtil.getNumberOfCameras() > 1)

    val swichCameraCommand = Command()

    var currentCameraId = -1

    fun nextCameraId(): Int {
        // Wraps around: with three cameras, 2 advances to 0, and from the starting -1 it gives 0.
        ++currentCameraId
        if(currentCameraId >= CompatCameraUtil.getNumberOfCameras()) {
            currentCameraId = 0
        }
        return currentCameraId
    }

    val initialCameraId: Int get() {
        if(currentCameraId < 0 || currentCameraId >= CompatCameraUtil.getNumberOfCameras()) {
            currentCameraId = CompatCameraUtil.getInitialCameraId()
        }
        return currentCameraId
    }
}
