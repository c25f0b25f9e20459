/*
 * Passes each non-null login-info list to the activity for selection and ignores null changes.
 */
package com.zenvitec.ui.cabinet.user

import com.zenvitec.cs.dc.user.CsLoginInfo

class LoginInfoListObserver(owner: OldLoginPageActivity) : LoginDriverObserver<List<CsLoginInfo>?>(owner) {

    override fun onChanged(list: List<CsLoginInfo>?) {
        if (list == null) { return }
        activity?.selectFromLoginInfoList(list)
    }
}
