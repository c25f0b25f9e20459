/*
 * Copies the login parameters into a class-room login request, sends it through the cloud service
 * on a background dispatcher, and hands the response back to the base driver, after whose
 * post-login step a simple-login mode flag is saved to user defaults.
 */
package com.zenvitec.li.driver

import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsClassRoomLoginParam
import com.zenvitec.cs.dc.response.CsLoginResponse
import com.zenvitec.li.model.LoginParams
import com.zenvitec.lib.utils.onTrue
import com.zenvitec.nt.NtUserDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SimpleLoginDriver(loginParams: LoginParams) : LoginDriver(loginParams) {
  override suspend fun loginProc(): CsLoginResponse {
    val param = CsClassRoomLoginParam()
    param.coLoginId = loginParams.coLoginId
    param.classGroupId = loginParams.classGroupId
    param.idNumber = loginParams.idNumber
    param.password = loginParams.password
    // The login call runs on Dispatchers.Default so the caller's thread is not blocked while it
    // waits.
    return withContext(Dispatchers.Default) {
      CsCloudService.executeClassRoomLoginWithParam(param)
    }
  }

  override suspend fun afterLoginProc(response: CsLoginResponse): Boolean {
    // The flag is set in the block passed to onTrue on the base class's result.
    return super.afterLoginProc(response).onTrue {
      NtUserDefaults.getInstance().setValue("forSchoolSimpleLoginMode", true)
    }
  }
}
