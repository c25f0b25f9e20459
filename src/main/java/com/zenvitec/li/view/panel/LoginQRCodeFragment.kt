/*
 * Drives a camera-based QR login: a ZXing DecoratedBarcodeView decodes frames, and each decoded
 * text is parsed into LoginParams. On resume the camera permission is checked, the scanner is
 * configured once per view, and the camera starts unless the named login task is already running.
 * A complete code starts a login through the shared LoginViewModel; a partial one fills the normal
 * login form and navigates back; anything else shows a timed error hint. The parsing flag blocks
 * further results until an outcome clears it, and the task-state observer either reopens scanning
 * on ERROR or goes back on COMPLETED.
 */
package com.zenvitec.li.view.panel

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.zenvitec.cm.CmUtils
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.LoginPanelIndex
import com.zenvitec.li.driver.NormalLoginDriver
import com.zenvitec.li.model.LoginParams
import com.zenvitec.li.model.LoginViewModel
import com.zenvitec.li.view.qr.QRCodeParser
import com.zenvitec.lib.dialog.UtMessageBox
import com.zenvitec.lib.dialog.task.UtImmortalTaskManager
import com.zenvitec.lib.dialog.task.UtImmortalTaskState
import com.zenvitec.lib.utils.UtLog
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.lib.utils.binding.impl.VisibilityBinding
import com.zenvitec.noteanytime.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginQRCodeFragment : Fragment(), BarcodeCallback {

    /**
     * Only Mixed is used, by passing its code as the SCAN_TYPE extra that initializeFromIntent
     * reads.
     */
    enum class ScanType(val code: Int) {
        Straight(0),
        Inverted(1),
        Mixed(2)
    }

    /**
     * Only Init triggers a permission check; in every other state requestPermissionIfNeed returns
     * true without checking again.
     */
    enum class PermissionCheckState {
        Init,
        Checking,
        Grunted,
        Denied
    }

    companion object {
        /**
         * Seconds the bad-QR hint stays up, because the countdown loop decrements once per 1000 ms
         * delay.
         */
        const val ERROR_MESSAGE_INTERVAL = 3
        val logger by lazy { UtLog("QR", LoginActivity.logger) }
        val MSG_TAG: String = LoginQRCodeFragment::class.java.name
    }

    private lateinit var viewModel: LoginViewModel
    private lateinit var barCodeView: DecoratedBarcodeView
    private lateinit var beepManager: BeepManager
    /**
     * Set while a scanned code is being handled or a login task runs; barcodeResult ignores every
     * result while it is true.
     */
    private var parsing = false
    /**
     * Ensures only one countdown coroutine runs at a time; repeated invalid scans just reset
     * showingErrorTimer.
     */
    private var showingErrorMessage = false
    private var showingErrorTimer = 0
    private val binder = Binder()
    /**
     * Reset in onCreateView, so each newly inflated scanner view is configured exactly once.
     */
    private var needsToInitializeQRCodeView = true
    private var permissionCheckState = PermissionCheckState.Init

    private fun requestCameraPermission() {
        requestPermissionLauncher.launch(android.Manifest.permission.CAMERA)
    }

    /**
     * Returns false only when a permission request was just launched; the launcher callback then
     * does the initialize and resume that onResume skipped.
     */
    private fun requestPermissionIfNeed(): Boolean {
        logger.debug()

        if (permissionCheckState == PermissionCheckState.Init) {
            permissionCheckState = PermissionCheckState.Checking
            logger.debug("permission checking")
            if (requireContext().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                logger.debug("permission requesting")
                requestCameraPermission()
                return false
            }
            logger.debug("permission granted")
            permissionCheckState = PermissionCheckState.Grunted
        }

        return true
    }

    /**
     * Registered as a property initializer because the launcher must exist before the fragment is
     * started.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                logger.debug("permission granted")
                permissionCheckState = PermissionCheckState.Grunted
                initializeQRCodeView()
                barCodeView.resume()
            } else {
                logger.debug("permission denied. return to portal automatically.")
                permissionCheckState = PermissionCheckState.Denied
                // The dialog is tagged with MSG_TAG, and onStop clears the view model's dialog
                // entry for that tag.
                UtMessageBox.createForConfirm(
                    this.getString(R.string.MMJNT_LSTR_CANT_USE_CAMERA),
                    this.getString(R.string.MMJNT_LSTR_ERROR_CAMERA_PRIVACY)
                ).show(requireActivity(), MSG_TAG)
            }

        }

    /**
     * フラグメント生成.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logger.debug()
        // barCodeView is replaced with every inflation, so the new view needs its own
        // initialization and a fresh error countdown.
        needsToInitializeQRCodeView = true
        showingErrorTimer = 0
        val view = inflater.inflate(R.layout.fragment_login_q_r_code, container, false)
        barCodeView = view.findViewById(R.id.barcode_scanner)
        beepManager = BeepManager(requireActivity())

        view.apply {
            val model = LoginViewModel.instanceFor(requireActivity())
            // All bindings go through binder, so onDestroyView can release them with one reset.
            binder.register(
                model.qrCodeModel.swichCameraCommand.connectAndBind(
                    this@LoginQRCodeFragment,
                    findViewById(R.id.camera_switching_btn),
                    ::onSwitchCamera),
                VisibilityBinding.create(
                    this@LoginQRCodeFragment,
                    findViewById(R.id.camera_switching_btn),
                    model.qrCodeModel.hasMultiCamera
                ),
                VisibilityBinding.create(
                    this@LoginQRCodeFragment,
                    findViewById(R.id.qr_progress_ring),
                    model.isBusy
                )
            )

            viewModel = model
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binder.reset()
    }

    override fun onStart() {
        super.onStart()
        // Raised only between onStart and onStop.
        viewModel.fullScreenFragmentActivated.value = true
    }

    override fun onStop() {
        super.onStop()
        viewModel.fullScreenFragmentActivated.value = false
        viewModel.dialogHostManager[MSG_TAG] = null
    }

    /**
     * フラグメント再開.
     */
    override fun onResume() {
        logger.debug()
        super.onResume()

        if (!requestPermissionIfNeed()) {
            return
        }

        initializeQRCodeView()

        // If no task with this name exists, the camera simply resumes and no observer is attached.
        val task = UtImmortalTaskManager.taskOf("LoginDriverTask")
        val taskState = task?.state?.value
        // A login started before this resume is still running, so scanning stays blocked and the
        // camera is not resumed until the task reports its result.
        if (taskState === UtImmortalTaskState.RUNNING) {
            parsing = true
        } else {
            barCodeView.resume()
        }
        // Removing first keeps repeated resumes from stacking observers on the same state.
        task?.state?.removeObservers(this)
        task?.state?.observe(this) { state -> onTaskState(state) }

    }

    private fun onTaskState(taskState: UtImmortalTaskState?) {
        // Events are ignored unless the QR panel is current. Example: ERROR clears parsing and
        // restarts the camera that onLogin paused.
        if (viewModel.currentPanelIndex.value == LoginPanelIndex.QRCODE) {
            when (taskState) {
                UtImmortalTaskState.ERROR -> {
                    parsing = false
                    barCodeView.resume()
                }

                UtImmortalTaskState.COMPLETED -> goBack()

                else -> {}
            }
        }
    }

    override fun onPause() {
        logger.debug()
        super.onPause()
        barCodeView.pause()
    }

    private fun initializeQRCodeView() {
        logger.debug()

        // 繰り返し初期化しないためのガード
        if (!needsToInitializeQRCodeView) {
            logger.debug("already initialized")
            return
        } else {
            logger.debug("initializing")
            needsToInitializeQRCodeView = false
        }

        // Restricting the decoder to QR codes keeps other barcode types from reaching
        // barcodeResult.
        val formats = listOf(BarcodeFormat.QR_CODE)
        val intent = Intent().apply {
            putExtra("PROMPT_MESSAGE", CmUtils.loadString(R.string.MMJNT_LSTR_LOGIN_QRCODE_HINT))
            putExtra("CHARACTER_SET", "UTF-8")
            putExtra("SCAN_TYPE", ScanType.Mixed.code)
            putExtra("SCAN_CAMERA_ID", viewModel.qrCodeModel.initialCameraId)
        }

        barCodeView.apply {
            barcodeView.decoderFactory = DefaultDecoderFactory(formats)
            initializeFromIntent(intent)
            // The callback fires for every decoded frame, which is why barcodeResult needs the
            // parsing guard.
            decodeContinuous(this@LoginQRCodeFragment)
        }

    }

    override fun barcodeResult(result: BarcodeResult?) {

        if (parsing) {
            return
        }

        // Null or blank results return before parsing is set, so scanning continues.
        val qrCode = result?.text ?: return

        if (qrCode.isBlank()) {
            return
        }

        // 解析中の再入を防ぐ
        parsing = true

        logger.debug("captured QR code")

        // COMPLETION logs in, PARTIAL fills the form; every other status counts as invalid.
        val lp = QRCodeParser.parseQRCode(qrCode)
        when (QRCodeParser.checkParams(lp)) {
            QRCodeParser.QRParamStatus.COMPLETION -> onLogin(lp)
            QRCodeParser.QRParamStatus.PARTIAL -> onPartial(lp)
            else -> onInvalidQRCode()
        }
    }

    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
    }

    private fun onInvalidQRCode() {
        logger.debug()

        // Scanning resumes immediately, since the camera was never paused for an invalid code.
        parsing = false

        // Restarting the countdown extends a message already shown. Example: an invalid scan with
        // 1 second left resets the timer to 3, and the running loop keeps the hint about 3 more
        // seconds.
        showingErrorTimer = ERROR_MESSAGE_INTERVAL
        if (showingErrorMessage) {
            return
        }

        showingErrorMessage = true
        barCodeView.setStatusText(CmUtils.loadString(R.string.School_Msg_Bad_QRCode))
        logger.debug("Showing QRCode error message.")

        // Runs in the view model's scope; when the counter reaches zero, the hint text is
        // restored.
        viewModel.viewModelScope.launch {
            while (showingErrorTimer > 0) {
                --showingErrorTimer
                delay(1000L)
            }
            logger.debug("Hiding QRCode error message.")
            barCodeView.setStatusText(CmUtils.loadString(R.string.MMJNT_LSTR_LOGIN_QRCODE_HINT))
            showingErrorMessage = false
        }
    }

    private fun onLogin(lp: LoginParams) {
        logger.debug()

        // Zero makes a running countdown exit at its next check, so the error hint disappears
        // within a second.
        showingErrorTimer = 0

        // parsing stays true here, so scanning reopens only through onTaskState on ERROR.
        barCodeView.pause()
        beepManager.playBeepSoundAndVibrate()

        viewModel.executeLogin(NormalLoginDriver(lp))
    }

    private fun onPartial(lp: LoginParams) {
        logger.debug()

        showingErrorTimer = 0

        beepManager.playBeepSoundAndVibrate()

        // The partial parameters go to the normal login model before the normal login command
        // runs.
        viewModel.normalModel.setLoginParams(lp)

        goBack(viewModel.normalLoginCommand)
    }


    private fun onSwitchCamera(view: View?) {
        barCodeView.pause()

        // A camera change is applied by pausing, setting the requested id and resuming, so the new
        // id takes effect on reopening.
        val cameraSettings = barCodeView.barcodeView.cameraSettings
        cameraSettings.requestedCameraId = viewModel.qrCodeModel.nextCameraId()

        barCodeView.resume()
    }


    /**
     * 戻る操作を実行し、指定があればコマンドを続けて実行する.
     */
    private fun goBack(cmd: Command? = null) {
        // Navigation back runs before the optional command.
        viewModel.backCommand.onClick(null)
        // コマンドは改めて追加で実行する
        cmd?.onClick(null)
    }
}
