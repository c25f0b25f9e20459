/*
 * Declares LoginDef, an empty class with no members.
 */
package com.zenvitec.li

class LoginDef
