/*
 * Keeps the first failure reported, with separate slots for one exception and one message; each
 * setError fills its slot only while it is empty, and reset clears both.
 */
package com.zenvitec.video

class AmvError {
    private var mException: Throwable? = null
    private var mMessage: String? = null

    val hasError: Boolean
        get() = mMessage != null || mException != null

    val message: String
        get() {
            if (mMessage != null) {
                return mMessage!!
            }
            return mException?.message ?: ""
        }

    fun reset() {
        mException = null
        mMessage = null
    }

    fun setError(e: Throwable) {
        if (mException == null) {
            mException = e
        }
    }

    fun setError(message: String) {
        if (mMessage == null) {
            mMessage = message
        }
    }

    fun copyFrom(e: AmvError) {
        // Copies both slots only when this holds no error, so an existing error is never
        // overwritten; clone works because its new instance starts empty.
        if (!hasError) {
            mException = e.mException
            mMessage = e.mMessage
        }
    }

    fun clone(): AmvError {
        val err = AmvError()
        err.copyFrom(this)
        return err
    }

    override fun toString(): String =
        when {
            mException != null -> mException.toString()
            mMessage != null -> message
            else -> "No error."
        }
}
