/*
 * Shows a dialog listing media files, either local (offline movies plus a download cache) or on a
 * server, with two consumption totals, a sort-settings button and upload/delete edit modes.
 * onCreateDialog first runs preCreateDialog, then builds the base dialog and wraps it in Controls.
 * It then takes a local or server consumption view model from the activity and only after that
 * creates Bindings, which wires the buttons and feeds LiveData values into the Controls setters.
 * Results from the sort dialog and the item dialog come back through MfDialogResultViewModel
 * observers registered by tag, and detachObservers removes every observer when the view is
 * destroyed or the dialog is dismissed.
 */
package com.zenvitec.media.video.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenvitec.cm.CmContext
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.haunted.MediaFilesSettings
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.NtCommand
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.ui.common.UiButton
import com.zenvitec.ui.dialog.UiDialog
import com.zenvitec.video.AmvCacheManager
import java.text.DecimalFormat

open class MfFileListDialog : UiDialog() {
	companion object {
		protected const val KEY_MAINTENANCE_MODE = "maintenanceMode"
		protected const val KEY_USER_ID = "userId"
		protected const val KEY_FOR_LOCAL = "forLocal"

		/**
		 * The getters maintenanceMode, userId and forLocal read these keys back; a missing key
		 * falls back to false or an empty string.
		 */
		@JvmStatic fun createArgument(
			maintenanceMode: Boolean, userId: String, forLocal: Boolean
		) = Bundle().apply {
			putBoolean(KEY_MAINTENANCE_MODE, maintenanceMode)
			putBoolean(KEY_FOR_LOCAL, forLocal)
			putString(KEY_USER_ID, userId)
		}

		@JvmStatic fun newInstance(
			maintenanceMode: Boolean, userId: String, forLocal: Boolean
		) = MfFileListDialog().apply {
			arguments = createArgument(maintenanceMode, userId, forLocal)
		}

		/**
		 * Groups thousands and keeps at most three fraction digits, so 1.5 prints as "1.5" and 2.0
		 * as "2".
		 */
		private val bytesFormatter = DecimalFormat("#,###.###")
		/**
		 * Scales by powers of 1000, not 1024. For example, 1,500,000 gives 1500 (not below 1000),
		 * then 1.5, so the result is "1.5 MB". Values under 1000 stay in KB as fractions, so 500
		 * gives "0.5 KB".
		 */
		@JvmStatic fun formatConsumedString(consumed: Long): String = with(consumed / 1e3) {
			when {
				this < 1e3 -> "${bytesFormatter.format(this)} KB"
				this / 1e3 < 1e3 -> "${bytesFormatter.format(this / 1e3)} MB"
				this / 1e3 / 1e3 < 1e3 -> "${bytesFormatter.format(this / 1e3 / 1e3)} GB"
				else -> "${bytesFormatter.format(this / 1e3 / 1e3 / 1e3)} TB"
			}
		}
	}
	/**
	 * Its init reads controls and viewModel, so it must be constructed after both are assigned.
	 * Its observers use the activity as lifecycle owner, so they outlive this dialog unless unbind
	 * runs.
	 */
	inner class Bindings {
		/**
		 * Null emissions are ignored, so the last shown total stays in place.
		 */
		private val consumptionAObserver = Observer<Long> { consumptionA ->
			if (consumptionA != null) { controls.consumptionA = consumptionA }
		}
		private val consumptionBObserver = Observer<Long> { consumptionB ->
			if (consumptionB != null) { controls.consumptionB = consumptionB }
		}
		private val editModeObserver = Observer<MfConsumptionInfoViewModel.EditMode> { editMode ->
			if (editMode != null) { controls.editMode = editMode }
		}
		private val busynessObserver = Observer<Boolean> { b ->
			if (b != null) { controls.busy = b }
		}
		/**
		 * Clears selectedItem before opening the item dialog, so the same selection is not
		 * redelivered when an observer attaches again. The null emission this causes is ignored by
		 * the check above.
		 */
		private val selectedItemObserver = Observer<MfConsumptionInfoViewModel.SelectedItem?> { val selection = it ; if (selection != null) {
			viewModel.selectedItem.value = null
			onMovieItemSelected(selection.item)
		} }

		init {
			// The chosen SortParams come back through the "MfListModeDialog" result observer into
			// onOptionChanged.
			controls.settingButton.setOnClickListener {
				MfListModeDialog
					.newInstance(MfListModeDialog.SortParams(sortKey, sortOrder))
					.safeShow("MfListModeDialog")
			}
			controls.uploadButton.setOnClickListener {
				// Edit-mode buttons only write to the view model; editModeObserver then swaps the
				// button containers through Controls.editMode.
				viewModel.editMode.value = MfConsumptionInfoViewModel.EditMode.UPLOADING
			}
			controls.deleteButton.setOnClickListener {
				viewModel.editMode.value = MfConsumptionInfoViewModel.EditMode.DELETING
			}
			controls.endEditButton.setOnClickListener {
				viewModel.editMode.value = MfConsumptionInfoViewModel.EditMode.NONE
			}
			controls.doUploadButton.setOnClickListener {
				uploadSelectedItems()
			}
			controls.doDeleteButton.setOnClickListener {
				deleteSelectedItems()
			}
			controls.clearCacheButton.setOnClickListener {
				clearLocalCache()
			}
			with(activity as FragmentActivity) {
				viewModel.consumptionA.observe(this, consumptionAObserver)
				viewModel.consumptionB.observe(this, consumptionBObserver)
				viewModel.editMode.observe(this, editModeObserver)
				viewModel.busy.observe(this, busynessObserver)
				viewModel.selectedItem.observe(this, selectedItemObserver)
			}
		}
		fun unbind() {
			viewModel.consumptionA.removeObserver(consumptionAObserver)
			viewModel.consumptionB.removeObserver(consumptionBObserver)
			viewModel.editMode.removeObserver(editModeObserver)
			viewModel.busy.removeObserver(busynessObserver)
			viewModel.selectedItem.removeObserver(selectedItemObserver)
		}

		private fun uploadSelectedItems() {
			controls.fileListView.uploadSelectedItems()
		}
		private fun deleteSelectedItems() {
			// With nothing selected, no confirmation is shown.
			if (!controls.fileListView.isItemSelected()) return

			// The deletion runs only from the confirmation callback.
			MfFileItemDialog.showConfirmMessageToRemoveFile(
				activity as FragmentActivity, forLocal
			) { controls.fileListView.deleteSelectedItems() }
		}
		private fun clearLocalCache() {
			// On remote lists the clear button is hidden by initForRemote, and this guard also
			// ignores it.
			if (forLocal) {
				AmvCacheManager.sweep(0)
				// Reloads the totals so the display reflects the swept cache.
				viewModel.update()
			}
		}
	}
	/**
	 * Views are looked up lazily in the given dialog, so Controls must be built from an already
	 * created dialog.
	 */
	inner class Controls(val dialog: Dialog) {
		val fileListView: MfFileListView by lazy { dialog.findViewById<MfFileListView>(R.id.fileListView) }

		var editMode: MfConsumptionInfoViewModel.EditMode = MfConsumptionInfoViewModel.EditMode.NONE
			set (newValue) {
				// Unchanged values do nothing. The initial NONE matches the state set in init:
				// icon buttons visible, text buttons gone.
				if (newValue != field) {
					field = newValue
					when(newValue) {
						MfConsumptionInfoViewModel.EditMode.DELETING -> {
							iconButtons.visibility = View.GONE
							textButtons.visibility = View.VISIBLE
							doDeleteButton.visibility = View.VISIBLE
							doUploadButton.visibility = View.GONE
						}
						MfConsumptionInfoViewModel.EditMode.UPLOADING -> {
							iconButtons.visibility = View.GONE
							textButtons.visibility = View.VISIBLE
							doDeleteButton.visibility = View.GONE
							doUploadButton.visibility = View.VISIBLE
						}
						else -> {
							iconButtons.visibility = View.VISIBLE
							textButtons.visibility = View.GONE
						}
					}
				}
			}
		var busy = false
			set(newValue) {
				// Both action buttons are disabled for the whole busy period and re-enabled
				// together when it ends.
				if (newValue != field) {
					field = newValue
					if (newValue) {
						doDeleteButton.isEnabled = false
						doUploadButton.isEnabled = false
					}
					else {
						doDeleteButton.isEnabled = true
						doUploadButton.isEnabled = true
					}
				}
			}
		var consumptionA = 0L
			set (newValue) {
				// Because the field starts at 0 while the view shows "0", a first emission of 0
				// leaves "0" on screen rather than "0 KB".
				if (field != newValue) {
					field = newValue
					consumptionValueA.text = formatConsumedString(newValue)
				}
			}
		var consumptionB = 0L
			set (newValue) {
				if (field != newValue) {
					field = newValue
					consumptionValueB.text = formatConsumedString(newValue)
				}
			}

		private val fileListTitleView by lazy { dialog.findViewById<TextView>(R.id.fileListTitle) }
		private val iconButtons by lazy { dialog.findViewById<ViewGroup>(R.id.iconButtonContainer) }
		private val textButtons by lazy { dialog.findViewById<ViewGroup>(R.id.textButtonContainer) }
		val settingButton by lazy { dialog.findViewById<ImageButton>(R.id.settingButton) }
		val deleteButton by lazy { dialog.findViewById<ImageButton>(R.id.deleteButton) }
		val uploadButton by lazy { dialog.findViewById<ImageButton>(R.id.uploadButton) }
		val doUploadButton by lazy { dialog.findViewById<UiButton>(R.id.buttonDoUpload) }
		val doDeleteButton by lazy { dialog.findViewById<UiButton>(R.id.buttonDoDelete) }
		val endEditButton by lazy { dialog.findViewById<UiButton>(R.id.buttonEndEdit) }
		val clearCacheButton by lazy { dialog.findViewById<UiButton>(R.id.buttonClear) }

		private val consumptionLabelA by lazy { dialog.findViewById<TextView>(R.id.consumptionLabelA) }
		private val consumptionLabelB by lazy { dialog.findViewById<TextView>(R.id.consumptionLabelB) }
		private val consumptionValueA by lazy { dialog.findViewById<TextView>(R.id.consumptionValueA) }
		private val consumptionValueB by lazy { dialog.findViewById<TextView>(R.id.consumptionValueB) }

		/**
		 * The lazy delegates above are declared before this block, so they exist when it reads
		 * them.
		 */
		init {
			iconButtons.visibility = View.VISIBLE
			textButtons.visibility = View.GONE
			if (forLocal) initForLocal() else initForRemote()
		}

		private fun initForRemote() {
			fileListTitleView.text = resources.getString(R.string.MMJNT_LSTR_MF_MOVIES_LIST)
			consumptionLabelA.text = resources.getString(R.string.MMJNT_LSTR_MF_PERSONAL)
			consumptionLabelB.text = resources.getString(R.string.MMJNT_LSTR_MF_COMPANY)
			consumptionValueA.text = "0"
			consumptionValueB.text = "0"
			clearCacheButton.visibility = View.GONE
			// Remote lists show neither the upload nor the cache-clear button, so only delete mode
			// is reachable.
			uploadButton.visibility = View.GONE
		}
		private fun initForLocal() {
			fileListTitleView.text = resources.getString(R.string.MMJNT_LSTR_MF_OFFLINE_MOVIES_LIST)
			consumptionLabelA.text = resources.getString(R.string.MMJNT_LSTR_MF_OFFLINE_MOVIES)
			consumptionLabelB.text = resources.getString(R.string.MMJNT_LSTR_MF_DOWNLOAD_CACHE)
			consumptionValueA.text = "0"
			consumptionValueB.text = "0"
			clearCacheButton.visibility = View.VISIBLE
		}
	}
	private val maintenanceMode get() = arguments?.getBoolean(KEY_MAINTENANCE_MODE) ?: false
	private val userId get() = arguments?.getString(KEY_USER_ID) ?: ""
	private val forLocal get() = arguments?.getBoolean(KEY_FOR_LOCAL) ?: false
	/**
	 * Reads and writes go straight to MediaFilesSettings, so a sort choice persists beyond this
	 * dialog. The !! throws if no order is stored.
	 */
	private var sortKey: VfVideoFileManager.MediaFilesOrder get() = MediaFilesSettings.getInstance().getOrder()!!
		set(v) { MediaFilesSettings.getInstance().setOrder(v) }
	private var sortOrder: VfVideoFileManager.MediaFilesOrderDir get() = MediaFilesSettings.getInstance().getOrderDir()!!
		set(v) { MediaFilesSettings.getInstance().setOrderDir(v) }

	private lateinit var dialogResultViewModel : MfDialogResultViewModel
	private lateinit var customizeResultObserver : Observer<MfDialogResultViewModel.DialogResult>
	private lateinit var itemActionObserver : Observer<MfDialogResultViewModel.DialogResult>

	internal lateinit var controls : Controls
	private lateinit var viewModel : MfConsumptionInfoViewModel
	private lateinit var bindings : Bindings

	/**
	 * Runs before super.onCreateDialog so the base dialog is built with these layout, title and
	 * button settings. In maintenance mode, cancel is turned off and back is turned on.
	 */
	open fun preCreateDialog() {
		mViewId = R.layout.dialog_media_files_list
		mTitleId = when (forLocal) {
			true -> R.string.MMJ_LSTR_MF_MOVIE_FILE_TITLE
			else -> R.string.MMJ_LSTR_MF_SERVER_FILE_TITLE
		}
		mDone = false
		if (maintenanceMode) {
			mCancel = false
			mBack = true
		}
	}
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		preCreateDialog()

		val dialog = super.onCreateDialog(savedInstanceState)

		controls = Controls(dialog)
		// The adapter starts with the persisted sort order; onOptionChanged rebuilds it with the
		// same arguments.
		controls.fileListView.setAdapter(forLocal, userId, sortKey, sortOrder)

		(activity as FragmentActivity).let { activity ->
			viewModel = if (forLocal) ViewModelProvider(
				activity, ViewModelProvider.NewInstanceFactory()
			).get(MfLocalConsumptionInfoViewModel::class.java)
			else ViewModelProvider(
				activity, ViewModelProvider.NewInstanceFactory()
			).get(MfServerConsumptionInfoViewModel::class.java)
			// On recreation the activity-scoped view model keeps its state, so it is initialized
			// only on a fresh start.
			if (savedInstanceState == null) viewModel.initialize()
			// Must follow both the controls and viewModel assignments, because Bindings' init uses
			// them.
			bindings = Bindings()

			dialogResultViewModel = MfDialogResultViewModel.getInstance(activity)
			// The returned observers are kept so detachObservers can unregister them.
			customizeResultObserver = dialogResultViewModel.registerObserver(
				activity, "MfListModeDialog"
			) { this.onOptionChanged(it) }
			itemActionObserver = dialogResultViewModel.registerObserver(
				activity, "MfFileItemDialog"
			) { this.onItemAction(it) }
		}
		return dialog
	}
	/**
	 * Can run twice during one teardown, from onDestroyView and from onDismiss. Removing an
	 * observer that LiveData no longer holds has no effect.
	 */
	private fun detachObservers() {
		bindings.unbind()
		dialogResultViewModel.unregisterObserver(customizeResultObserver)
		dialogResultViewModel.unregisterObserver(itemActionObserver)
	}
	override fun onDestroyView() {
		detachObservers()
		super.onDestroyView()
	}
	override fun onDismiss(dialog: DialogInterface) {
		// Clears the list before the observers are detached.
		controls.fileListView.clear()
		detachObservers()
		super.onDismiss(dialog)
	}
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true)
	}

	private fun onMovieItemSelected(item: IFileItem) {
		// The item dialog's result returns through the "MfFileItemDialog" observer into
		// onItemAction.
		MfFileItemDialog.newInstance(maintenanceMode, item).safeShow("MfFileItemDialog")
	}
	private fun onOptionChanged(result: MfDialogResultViewModel.DialogResult?) {
		// Cancelled or empty results change nothing.
		if (result == null || !result.ok) return

		// A result of any other type is ignored.
		val params = result.value as? MfListModeDialog.SortParams ?: return
		// These assignments persist through MediaFilesSettings before the list is rebuilt with the
		// new order.
		sortKey = params.sortKey
		sortOrder = params.sortOrder

		controls.fileListView.setAdapter(forLocal, userId, sortKey, sortOrder)
	}
	private fun onItemAction(result: MfDialogResultViewModel.DialogResult?) {
		if (result == null || !result.ok) return

		val action = result.value as? MfFileItemDialog.ItemAction ?: return
		when (action.action) {
			// Delete needs both the server id and the ticket, while upload needs only the ticket.
			MfFileItemDialog.ItemAction.Action.DELETE -> { controls.fileListView.deleteItem(action.serverId, action.ticket) }
			MfFileItemDialog.ItemAction.Action.UPLOAD -> { controls.fileListView.uploadItem(action.ticket) }
			MfFileItemDialog.ItemAction.Action.SELECTED -> {
				// The editor command runs in the background. forRemote is checked first, so if
				// both flags are set only the server id is passed. If neither is set, the command
				// runs with no extra data.
				CmTaskManager.getInstance().ensureRunOnBackground(Runnable {
					CmContext().apply {
						when {
							action.forRemote -> setExtData("videoServerId", action.serverId)
							action.forLocal -> setExtData("videoTicket", action.ticket)
						}
						NtEditorWindowController.getInstance()?.commandManager?.execCommand(
							NtCommand.CMD_VIDEO_INTERNAL_ADD_UNIT_FROM_SERVER, this
						)
					}
				}, null, null)
				// Dismisses at once, without waiting for the background command to finish.
				dismissAllowingStateLoss()
			}
			else -> {}
		}
	}

}
