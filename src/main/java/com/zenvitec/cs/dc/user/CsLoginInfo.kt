package com.zenvitec.cs.dc.user

import android.os.Parcel
import android.os.Parcelable

/**
 * @suppress
 *
 * A container storing login information of the cloud storage used to access one organization
 * to which the user belongs.
 */
class CsLoginInfo(): Parcelable {
    /**
     * The URL of the server for that organization.
     */
    @JvmField var serverUrl: String? = null
    /**
     * Whether the on-premise installed server.
     */
    @JvmField var isOnPremise: Boolean = false
    /**
     * Whether the classroom work flow.
     */
    @JvmField var isClassRoom: Boolean = false
    /**
     * The Co-login ID of the user on that organization.
     */
    @JvmField var coLoginId: String? = null
    /**
     * The user ID which has access to that organization.
     */
    @JvmField var userId: String? = null
    /**
     * The password for that user ID to authenticate.
     */
    @JvmField var qwd: String? = null
    /**
     * The name of that organization.
     */
    @JvmField var companyName: String? = null

    @Suppress("unused")
    constructor(parcel: Parcel) : this() {
        // Fields are read in exactly the order writeToParcel writes them; reordering either side
        // without the other shifts every later value.
        serverUrl = parcel.readString()
        // Booleans travel as one byte each, where any nonzero byte reads as true.
        isOnPremise = parcel.readByte() != 0.toByte()
        isClassRoom = parcel.readByte() != 0.toByte()
        coLoginId = parcel.readString()
        userId = parcel.readString()
        qwd = parcel.readString()
        companyName = parcel.readString()
    }

    /**
     * The order here must match the Parcel constructor field for field, including the two flag
     * bytes after serverUrl.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serverUrl)
        parcel.writeByte(if (isOnPremise) 1 else 0)
        parcel.writeByte(if (isClassRoom) 1 else 0)
        parcel.writeString(coLoginId)
        parcel.writeString(userId)
        parcel.writeString(qwd)
        parcel.writeString(companyName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static CREATOR field to rebuild instances, so this companion keeps that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<CsLoginInfo> {
        override fun createFromParcel(parcel: Parcel): CsLoginInfo {
            return CsLoginInfo(parcel)
        }

        override fun newArray(size: Int): Array<CsLoginInfo?> {
            return arrayOfNulls(size)
        }
    }
}
