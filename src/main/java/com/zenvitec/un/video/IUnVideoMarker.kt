/*
 * A marker identified by a string id at a time value.
 */
package com.zenvitec.un.video

interface IUnVideoMarker {
    val id : String
    val time : Double
}
