/*
 * Lets the user add an organization by entering a login ID and picking a server URL, then checks
 * that ID on the chosen server before saving the pair to the stored list. The dialog fragment owns
 * the views and binds them to an activity-scoped view model, which keeps the typed values in a
 * SavedStateHandle so they outlive re-creation of the dialog. The positive button, and the command
 * on the ID field, call checkOrganization. On success addOrganization either appends the item or,
 * when an equal item is already stored, asks before overwriting it. Both paths end in
 * completeCallback, which the dialog turns into onFinish to set result and close. Child dialogs
 * report back through tagged receptors that queryDialogResultReceptor finds in the view model's
 * host manager.
 */
package com.zenvitec.li.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam
import com.zenvitec.cs.dc.response.CsGetClassRoomLoginInfoResponse
import com.zenvitec.li.LoginActivity
import com.zenvitec.lib.dialog.IUtDialogHost
import com.zenvitec.lib.dialog.IUtDialogResultReceptor
import com.zenvitec.lib.dialog.UtDialog
import com.zenvitec.lib.dialog.UtDialogHelper
import com.zenvitec.lib.dialog.UtDialogHostManager
import com.zenvitec.lib.dialog.UtMessageBox
import com.zenvitec.lib.utils.Callback
import com.zenvitec.lib.utils.UtLog
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.lib.utils.binding.impl.EditTextBinding
import com.zenvitec.lib.utils.binding.impl.TextBinding
import com.zenvitec.lib.utils.contentOrDefault
import com.zenvitec.lib.utils.mapEx
import com.zenvitec.lib.utils.px2dp
import com.zenvitec.lib.utils.utAssert
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.user.CabinetUserUtilsEx
import com.zenvitec.ui.cabinet.user.CabinetUserUtilsEx.ResolvedMessage
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *  ユーザー指定のサーバにある組織を追加するダイアログ
 */
class AddOrganizationDialog : UtDialog(), IUtDialogHost {
    companion object {
        val logger: UtLog = LoginActivity.logger
    }

    /**
     * Assigned only in onFinish, just before complete() closes the dialog.
     */
    var result: OrganizationItem? = null;

    class AddOrganizationViewModel(val savedStateHandle: SavedStateHandle)
    : ViewModel() {
        companion object {
            @JvmStatic
            fun instanceFor(owner: FragmentActivity)
            : AddOrganizationViewModel {
                // The provider is keyed to the activity, so a re-created dialog gets the same
                // instance. activityRef is reassigned on every call so that it follows the current
                // activity without keeping it alive.
                val factory = SavedStateViewModelFactory(owner.application, owner);
                val result = ViewModelProvider(owner, factory).get(AddOrganizationViewModel::class.java);
                result.activityRef = WeakReference<FragmentActivity>(owner);
                return result;
            }
        }

        /**
         * Both must be set, by instanceFor and createBodyView, before checkOrganization or any
         * receptor runs. The error path dereferences fragmentRef with !!.
         */
        lateinit var activityRef: WeakReference<FragmentActivity>;
        lateinit var fragmentRef: WeakReference<AddOrganizationDialog>;

// ダイアログでうごく要素たちを、こいつに加工させる
        val serverUrl =
            savedStateHandle.getLiveData<String>("serverUrl");
        /**
         * Stored as typed. It is uppercased only when checked or sent.
         */
        val coLoginId =
            savedStateHandle.getLiveData<String>("coLoginId");
        /**
         * True while the cloud query runs. onPositive, onServerUrl and checkOrganization all
         * return early while it is set, which blocks double submission.
         */
        val isBusy =
            MutableLiveData<Boolean>(false);

        val serverUrlCommand = Command();
        val addCommand = Command();

        val dialogHostManager = UtDialogHostManager();

        /**
         * clientData carries the AfterMessageAction name that checkOrganization passes to
         * showDialog. When doAction returns true, every dialog on the activity is cancelled, this
         * one included.
         */
        val cabinetErrorReceptor
        = dialogHostManager.register("cabinetErrorReceptor") { it: UtDialogHostManager.ISubmission<UtMessageBox> ->
            val nextActionName = it.clientData as? String;
            if (nextActionName != null) {
                val nextAction = CabinetUserUtilsEx.AfterMessageAction.valueOf(nextActionName);
                if (CabinetUserUtilsEx.ResolvedMessage.doAction(nextAction)) {
                    activityRef.get()?.let {
                        UtDialogHelper.cancelAllDialogs(it);
                    }
                }
            }
        }

        // 上書き確認中の項目
        var appendedItem: OrganizationItem? = null;

        /**
         * Runs only when the user confirms. The list is reloaded rather than cached, and the
         * confirmed item replaces the equal entry at its existing index, so the order is kept.
         */
        val overwriteConfirmReceptor
        = dialogHostManager.register("overwriteConfirmReceptor") { it: UtDialogHostManager.ISubmission<UtMessageBox> ->
            if (it.dialog.status.ok) {
                // Local copy of the property gives a non-null snapshot; with nothing pending the
                // confirmation is ignored.
                var appendedItem = appendedItem
                    ?: return@register;

                var items = OrganizationItem.loadFromUserDefaults().toMutableList();
                var i = items.indexOf(appendedItem);
                if (0 <= i && i <= items.size - 1) {
                    items[i] = appendedItem;
                } else {
                //## 確認中に一覧から消えていた場合は追加する
                    utAssert(false) { "いや、おかしいやろ、ある言うたやん" };
                    items.add(appendedItem);
                }
                OrganizationItem.saveToUserDefaults(items);
                completeCallback(appendedItem);
            }
        }

        /**
         * Trims the entered URL and forces a trailing slash, e.g. "server" becomes "server/",
         * while "server/" stays unchanged.
         */
        val getServerUrlReceptor
        = dialogHostManager.register("getServerUrlReceptor") { it: UtDialogHostManager.ISubmission<GetServerUrlDialog> ->
            if (it.dialog.status.ok) {
                val s = it.dialog.result?.trim()
                    ?.toString() ?: return@register;
                serverUrl.value = if (s.endsWith("/")) s else (s + "/");
            }
        }

        /**
         * Bound in createBodyView to the current dialog's onFinish. Both the plain add and the
         * overwrite path invoke it.
         */
        val completeCallback = Callback<OrganizationItem, Unit>();

        fun reset() {
            serverUrl.value = "";
            coLoginId.value = "";
            isBusy.value = false;
        }

// checkOrganization - coLoginId をクラウドに問い合わせる
        fun checkOrganization() {
            if (isBusy.value == true) {
                return;
            }
            isBusy.value = true;

            val p = CsGetClassRoomLoginInfoParam();
            // The ID is uppercased with the default locale. The root server is set on the shared
            // context before the request is built on another thread.
            p.coLoginId = coLoginId.value?.uppercase(Locale.getDefault());
            CsCloudServiceContext.getInstance().setRootServer(serverUrl.value);
            viewModelScope.launch {
                // The request runs on Dispatchers.Default inside WaitScreenInvoker's use block.
                // The coroutine resumes on viewModelScope's main dispatcher, so the LiveData
                // writes below happen on the main thread.
                val jor = WaitScreenInvoker().use {
                    withContext(Dispatchers.Default) {
                        CsCloudService.executeGetClassRoomLoginInfoWithParam(p)
                    }
                };
                isBusy.value = false;

                // Success means a response exists and its errorCode is 0.
                if (jor != null && jor.errorCode == 0) {
                    addOrganization();
                } else {
                    // A non-empty message is shown in a box whose closing is handled by
                    // cabinetErrorReceptor with the follow-up action name. An empty message runs
                    // its action directly without showing anything.
                    val message = resolveErrorMessage(jor);
                    if (!message.message.isNullOrEmpty()) {
                        cabinetErrorReceptor.showDialog(fragmentRef.get()!!, message.nextAction.toString()) {
                            UtMessageBox.createForConfirm(null, message.message,);
                        }
                    } else {
                        message.doAction();
                    }
                }
            }
        }

        private fun resolveErrorMessage(jor: CsGetClassRoomLoginInfoResponse?)
        : ResolvedMessage {
            // An empty message is returned when the activity is gone or no response came back.
            // Codes 103 and -102 get the dialog's own strings; every other code goes to the shared
            // cabinet resolver.
            val activity = activityRef.get()
                ?: return ResolvedMessage.empty;
            if (jor == null) {
                return ResolvedMessage.empty;
            }
            return when (jor.errorCode) {
            103 -> ResolvedMessage(
                activity.getString(R.string.School_SimpleLogin_Msg_Invalid_Organization_Id)
                )
            -102 -> ResolvedMessage(
                activity.getString(R.string.ForBiz_Add_Organization_Msg_Network_Error)
                )
            else ->
                CabinetUserUtilsEx.resolveCabinetUserErrorMessage(activity, jor);
            }
        }

        private fun addOrganization() {
        //## 重複がなければ追加して完了、重複していれば上書きを確認する
            val items = OrganizationItem.loadFromUserDefaults().toMutableList();

            // Built with an empty second field; the ID and URL are taken from the current inputs,
            // with null treated as "". It is remembered as appendedItem before branching so the
            // overwrite receptor can find it.
            val newItem =
                OrganizationItem(coLoginId.value?:"", "", serverUrl.value?:"");
            val i = items.indexOf(newItem);
            this.appendedItem = newItem;
            // For a duplicate, saving and completion wait for the yes/no answer. If the fragment
            // is already gone, nothing is shown and the callback never fires.
            if (i >= 0) {
                fragmentRef.get()?.let { dialog ->
                    overwriteConfirmReceptor.showDialog(dialog) {
                        UtMessageBox.createForYesNo(null, dialog.getString(R.string.ForBiz_Add_Organization_Msg_Same_Id_And_Url))
                    }
                };
            } else {
                items.add(newItem);
                OrganizationItem.saveToUserDefaults(items);
                completeCallback(newItem);
            }
        }
    }
    lateinit private var viewModel: AddOrganizationViewModel;
    private val binder = Binder();

    /**
     * Seeds GetServerUrlDialog's activity-scoped model with the current URL before that dialog is
     * created, so it opens pre-filled.
     */
    private fun onServerUrl(view: View?) {
        if (viewModel.isBusy.value == true) {
            return;
        }
        viewModel.getServerUrlReceptor.showDialog(this) {
            val model = GetServerUrlDialog.ServerUrlViewModel.instanceFor(requireActivity());
            model.serverUrl.value = this@AddOrganizationDialog.viewModel.serverUrl.value;
            GetServerUrlDialog();
        }
    }

    fun onFinish(item: OrganizationItem) {
        result = item;
        complete();
    }

    /**
     * The dialog cannot be cancelled by touching outside it. On a phone in portrait it takes full
     * height, otherwise compact height. Its width is capped at the common dialog width converted
     * to dp.
     */
    override fun preCreateBodyView() {
        setTitle(getString(R.string.ForBiz_Add_Organization_Title));
        setCancellable(false);
        setLeftButton(BuiltInButtonType.CANCEL);
        setRightButton(BuiltInButtonType.DONE);
        setLimitWidth(px2dp(requireContext(), resources.getDimensionPixelSize(com.zenvitec.lib.dialog.R.dimen.dlg_common_width)));
        setHeightOption((if (isPhone && isPortrait) HeightOption.FULL else HeightOption.COMPACT));
        setParentVisibilityOption(ParentVisibilityOption.HIDE_AND_SHOW);
    }

    override
    fun createBodyView(savedInstanceState: Bundle?, inflater: UtDialog.IViewInflater)
    : View {
        // The weak fragment reference and the callback target are rebound each time the body is
        // created, so results after re-creation reach the live dialog instead of a destroyed one.
        val model = AddOrganizationViewModel.instanceFor(requireActivity()).also {
            it.fragmentRef = WeakReference(this);
            it.completeCallback.set(this) {
                onFinish(it);
            }
        }
        this.viewModel = model;

        val view: View;
        view = inflater.inflate(R.layout.dialog_add_organization);

//## wire to UI Events
        binder.register(
            EditTextBinding.create(this,
            view.findViewById(R.id.add_organization_txt_id),
            model.coLoginId,
            BindingMode.TwoWay),

            TextBinding.create(this,
            view.findViewById(R.id.add_organization_lbl_url),
            mapEx(model.serverUrl){ it.contentOrDefault { getString(R.string.ForBiz_Add_Organization_Url_Comment) } }),

            model.serverUrlCommand.connectAndBind(this, view.findViewById(R.id.add_organization_btn_url)) {
                onServerUrl(it)
            },

            model.addCommand.connectAndBind(this, view.findViewById(R.id.add_organization_txt_id)) {
                onPositive()
            }
        );

        return view;
    }

    override
    fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logs whether the view is being rebuilt from saved state.
        logger.debug("re-create:" + (savedInstanceState != null));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    override
    fun onDestroyView() {
        logger.debug();
        super.onDestroyView();
    }

    override
    fun onPositive() {
        logger.debug();
        if (viewModel.isBusy.value == true) {
            return;
        }

        // The check uppercases first, so null and empty IDs are both rejected. Focus moves back to
        // the ID field and a message box explains why.
        if (viewModel.coLoginId.value?.uppercase(Locale.getDefault()).isNullOrEmpty()) {
            dialog?.findViewById<View>(R.id.add_organization_txt_id)?.requestFocus();
            
            UtMessageBox.createForConfirm(null,
                getString(R.string.ForBiz_Add_Organization_Msg_No_Id))
                .show(this, null);
            return;
        }

        viewModel.checkOrganization();
    }

    override
    /**
     * Receptors are registered in the view model's host manager, so results from child dialogs
     * still arrive after this fragment is re-created.
     */
    fun queryDialogResultReceptor(tag: String): IUtDialogResultReceptor? {
        return viewModel.dialogHostManager.queryDialogResultReceptor(tag);
    }

}
