/*
 * Holds the state of a class-and-ID-number login form. It fetches an organization's class list
 * from a cloud service, parses it into ClassInfo entries and exposes the selection and
 * login-button state as LiveData, derived from its own fields and from values on the root
 * LoginViewModel. loadClassList runs the fetch on the root model's viewModelScope, then calls
 * setAllList, which rebuilds the list and clears the selection, and then
 * applyPreviousSimpleUserInfo, which restores a remembered selection. pushCurrentInfo saves the
 * selection into the root model's SavedStateHandle, and popCurrentInfoToPrevInfo reads it back.
 * The root model is held weakly, so these calls return early once it is gone.
 */
package com.zenvitec.li.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam
import com.zenvitec.cs.dc.response.CsGetClassRoomLoginInfoResponse
import com.zenvitec.li.dialog.CompanyInfo
import com.zenvitec.li.driver.LoginError
import com.zenvitec.li.driver.NullResponse
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.lib.utils.combineLatest
import com.zenvitec.noteanytime.R
import com.zenvitec.ns.NsCollaboUtils

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SimpleLoginViewModel (rootModel: LoginViewModel){
    /**
     * A weak reference, so this object does not keep the root model alive. Every use goes through
     * the getter below and can yield null.
     */
    private val rootModelRef = WeakReference(rootModel)
    private val rootModel get() = rootModelRef.get()

    /**
     * toString returns only the name, so anything that renders the object as text shows just the
     * class name.
     */
    data class ClassInfo(val name: String, val classGroupId: String, val idNumberList: List<String>) {
        override fun toString(): String {
            return name
        }
    }
    /**
     * Both null and an empty list count as "no classes" in isEmptyClasses.
     */
    val classList = MutableLiveData<List<ClassInfo>?>(emptyList())
    val currentSelectedClass = MutableLiveData<ClassInfo?>(null)
    val currentIdNumber = MutableLiveData<String?>(null)
    /**
     * These three follow currentSelectedClass, so changing the selection updates the ID list, the
     * name and the group id together.
     */
    val idNumberList = currentSelectedClass.map { it?.idNumberList }
    val currentClassName = currentSelectedClass.map { it?.name ?: "" }
    val currentClassGroupId = currentSelectedClass.map { it?.classGroupId }
    val isEmptyClasses = classList.map { it == null || it.isEmpty() }
    val isEmptyIdNumbers = idNumberList.map { it == null || it.isEmpty() }
    /**
     * True only when isBusy is not true (null counts as not busy) and all four strings are
     * non-empty. The "" that the reset code writes to currentIdNumber therefore keeps the button
     * disabled.
     */
    val isLoginButtonEnabled =
        combineLatest(
            rootModel.isBusy,
            rootModel.coLoginId,
            currentClassGroupId,
            currentIdNumber,
            rootModel.password
        ) { isBusy, coLoginId, classGroupId, idNumber, password ->
            isBusy != true && !coLoginId.isNullOrEmpty() && !classGroupId.isNullOrEmpty() && !idNumber.isNullOrEmpty() && !password.isNullOrEmpty()
        }

    /**
     * Each read writes the current class group id and ID number into the normal model's
     * LoginParams object before returning it. It falls back to LoginParams.empty when the root or
     * normal model is missing, and a set is dropped in that case.
     */
    var loginParams: LoginParams
        get() = (rootModel?.normalModel)?.loginParams?.also {
            it.classGroupId = currentClassGroupId.value
            it.idNumber = currentIdNumber.value
        } ?: LoginParams.empty
        set(value) {
            (rootModel?.normalModel)?.setLoginParams(value)
        }

    /**
     * Company whose list was last loaded successfully. loadClassList compares against it with !=
     * and skips a fetch for an equal company.
     */
    var cachedCompany: CompanyInfo? = null

    data class PrevInfo(
        val coLoginId: String,
        val classGroupId: String,
        val idNumber: String?
    )

    private var previousUserInfo: PrevInfo? = null
    public fun setPreviousSimpleUserInfo(
        coLoginId: String?,
        classGroupId: String?,
        idNumber: String?
    ) {
        // Values stored in saved state take precedence over the arguments. If neither has a
        // non-empty coLoginId and classGroupId, previousUserInfo becomes null.
        previousUserInfo =
            popCurrentInfoToPrevInfo() ?: run {
                if (!coLoginId.isNullOrEmpty() && !classGroupId.isNullOrEmpty()) {
                    PrevInfo(coLoginId, classGroupId, idNumber)
                } else null
            }
    }

    internal fun applyPreviousSimpleUserInfo() {
        val prevInfo = previousUserInfo ?: return
        // Applies only while the root's coLoginId still matches. Otherwise the info is kept for a
        // later attempt.
        if (rootModel?.coLoginId?.value == prevInfo.coLoginId) {
            currentSelectedClass.value = null
            currentIdNumber.value = ""
            // Consumed here, so a remembered selection is applied at most once.
            previousUserInfo = null
            classList.value?.find { it.classGroupId == prevInfo.classGroupId }?.let { classInfo ->
                currentSelectedClass.value = classInfo
                // The ID number is restored only if the restored class actually lists it.
                prevInfo.idNumber?.let { idNumber ->
                    if (classInfo.idNumberList.contains(idNumber)) {
                        currentIdNumber.value = idNumber
                    }
                }
            }
        }
    }

    /**
     * The unchecked casts below are guarded by takeIf checks that every element or key is a
     * String.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun setAllList(allList: Map<String, Any>?) {
        // The selection is cleared first, so a class from an older list never stays selected.
        currentSelectedClass.value = null
        currentIdNumber.value = ""

        if (allList == null) {
            classList.value = emptyList()
            return
        }

        // If nameList is missing or holds any non-String element, it becomes null and classList is
        // set to null.
        val nameList = (NsCollaboUtils.GetValue(allList, SIMPLE_LOGIN_KEY_NAMELIST) as? List<*>)
            ?.takeIf { it.all { it is String } } as List<String>?
        val detailList =
            (NsCollaboUtils.GetValue(
                allList,
                SIMPLE_LOGIN_KEY_DETAILLIST
            ) as? Map<*, *>)?.takeIf { it.keys.all { it is String } && it.values.all { it != null } }
        // One entry per name, in nameList order; entries whose details lack an id are dropped by
        // the filter. Example: nameList ["A","B"], with detailList holding only A with id "g1",
        // gives [ClassInfo(A, g1, ...)].
        classList.value = nameList?.let { nameList ->
            nameList.map { key ->
                val classDetail =
                    (NsCollaboUtils.GetValue(
                        detailList,
                        key
                    ) as? Map<*, *>)?.takeIf { it.keys.all { it is String } && it.values.all { it != null } }
                val classGroupId =
                    (NsCollaboUtils.GetValue(classDetail, SIMPLE_LOGIN_KEY_ID) as? String) ?: ""
                val idNumberList =
                    ((NsCollaboUtils.GetValue(classDetail, SIMPLE_LOGIN_KEY_IDNUMBERLIST) as? List<*>)
                        ?.takeIf { it.all { it is String } } as List<String>?)
                        ?: emptyList()

                ClassInfo(name = key, classGroupId = classGroupId, idNumberList = idNumberList)
            }
                .filter { it.classGroupId.isNotEmpty() }
        }

        // Restores the remembered selection against the new list without consuming
        // previousUserInfo. That is left to applyPreviousSimpleUserInfo.
        previousUserInfo?.let {
            if (it.coLoginId == rootModel?.coLoginId?.value) {
                classList.value?.find { classInfo ->
                    classInfo.classGroupId == it.classGroupId
                }?.let { classInfo ->
                    currentSelectedClass.value = classInfo
                    // The ID number is set only when idNumberList contains it; a null idNumber
                    // never matches.
                    if (idNumberList.value?.contains(
                            it.idNumber
                        ) == true
                    ) {
                        currentIdNumber.value = it.idNumber
                    }
                }
            }
        }
    }

    /**
     * Re-entry guard: calls made during a fetch only set tryAgain, so any number of them collapse
     * into one extra load after the current one finishes.
     */
    var retrievingClassList = false
    var tryAgain = false
    fun loadClassList() {
        if (retrievingClassList) {
            tryAgain = true
            return
        }

        val rootModel = rootModel ?: return

        val companyInfo = rootModel.companyInfo
        // A fetch happens only for a company with a non-empty coLoginId that differs from
        // cachedCompany. Otherwise nothing happens and busy is left untouched.
        if (companyInfo.coLoginId?.isNotEmpty() == true && cachedCompany != companyInfo) {
            rootModel.isBusy.value = true
            retrievingClassList = true
            rootModel.viewModelScope.launch {
                try {
                    val param = CsGetClassRoomLoginInfoParam()
                    param.coLoginId = companyInfo.coLoginId
                    // The root server is set on the shared service context before the request. The
                    // blocking call runs on Dispatchers.Default.
                    CsCloudServiceContext.getInstance().setRootServer(companyInfo.rootServer)
                    val result: CsGetClassRoomLoginInfoResponse? = withContext(Dispatchers.Default) {
                        CsCloudService.executeGetClassRoomLoginInfoWithParam(param)
                    }
                    // errorCode 0 means success. cachedCompany is updated only then, so a failed
                    // company is fetched again on the next call.
                    if (result != null && result.errorCode == 0) {
                        setAllList(result.allList)
                        cachedCompany = companyInfo
                        applyPreviousSimpleUserInfo()
                    } else {
                        val error = LoginError.errorWithResponse(
                            result?.let { it } ?: NullResponse.instance,
                            { CmUtils.loadString(R.string.School_SimpleLogin_Msg_Invalid_Organization_Id) })
                        rootModel.showErrorMessage(error)
                    }
                } finally {
                    // Busy stays true while an external task is still running. retrievingClassList
                    // is cleared before the retry, so the recursive call is not itself blocked.
                    rootModel.viewModelScope.launch {
                        if (LoginViewModel.isExternalTaskBusy()) {
                            rootModel.isBusy.value = true
                        } else {
                            // not to be busy
                            rootModel.isBusy.value = false
                        }
                        retrievingClassList = false
                        if (tryAgain) {
                            tryAgain = false
                            loadClassList()
                        }
                    }
                }
            }
        }
    }

    val loginCommand = Command()
    val selectClassCommand = Command()
    val selectIdNumberCommand = Command()

    companion object {
        // Keys into the response's allList map and its per-class detail maps.
        private const val SIMPLE_LOGIN_KEY_NAMELIST = "nameList"
        private const val SIMPLE_LOGIN_KEY_DETAILLIST = "detailList"
        private const val SIMPLE_LOGIN_KEY_ID = "id"
        private const val SIMPLE_LOGIN_KEY_IDNUMBERLIST = "idNumberList"
        // Keys in the root model's SavedStateHandle for the remembered selection.
        private const val SSKEY_CO_LOGIN_ID = "simple.coLoginId"
        private const val SSKEY_CLASS_GROUP_ID = "simple.classGroupId"
        private const val SSKEY_ID_NUMBER = "simple.idNumber"
    }

    fun pushCurrentInfo() {
        val rootModel = rootModel ?: return
        rootModel.savedStateHandle.set(SSKEY_CO_LOGIN_ID, rootModel.coLoginId.value)
        // Reads go through rootModel.simpleModel rather than this instance's own fields.
        rootModel.savedStateHandle.set(SSKEY_CLASS_GROUP_ID, rootModel.simpleModel.currentClassGroupId.value)
        rootModel.savedStateHandle.set(SSKEY_ID_NUMBER, rootModel.simpleModel.currentIdNumber.value)
    }
    fun popCurrentInfoToPrevInfo(): PrevInfo? {
        val rootModel = rootModel ?: return null
        val coLoginId: String? = rootModel.savedStateHandle.get(SSKEY_CO_LOGIN_ID)
        val classGroupId: String? = rootModel.savedStateHandle.get(SSKEY_CLASS_GROUP_ID)
        val idNumber: String? = rootModel.savedStateHandle.get(SSKEY_ID_NUMBER)
        // Both the login id and the class group id must be non-empty. The ID number may be null.
        return if (!coLoginId.isNullOrEmpty() && !classGroupId.isNullOrEmpty()) PrevInfo(
            coLoginId,
            classGroupId,
            idNumber
        )
        else {
            return null
        }
    }
}
