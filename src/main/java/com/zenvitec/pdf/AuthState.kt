package com.zenvitec.pdf

/**
 * Result of checking a password against the document's Encrypt dictionary.
 */
enum class AuthState {
    /** not encrypted */
    NONE,
    /** loaded, not yet checked */
    UNCHECKED,
    /** the password was wrong */
    REJECT,
    /** opened with the user password */
    USER,
    /** opened with the owner password */
    OWNER,
    /** a security handler or algorithm this parser cannot read */
    UNSUPPORTED
}
