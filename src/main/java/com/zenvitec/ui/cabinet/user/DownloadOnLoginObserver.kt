/*
 * Relays each non-null download event to the activity, then removes the activity's observers from
 * the driver's event LiveData once END arrives.
 */
package com.zenvitec.ui.cabinet.user

class DownloadOnLoginObserver(owner: OldLoginPageActivity) : LoginDriverObserver<SmallLoginDriver.DLInfo.Event>(owner) {
    override fun onChanged(ev: SmallLoginDriver.DLInfo.Event?) {
        ev ?: return
        val activity = this.activity ?: return

        activity.downloadStateChanged(ev)
        if (ev == SmallLoginDriver.DLInfo.Event.END) {
            driver?.dlInfo?.event?.removeObservers(activity)
        }
    }
}
