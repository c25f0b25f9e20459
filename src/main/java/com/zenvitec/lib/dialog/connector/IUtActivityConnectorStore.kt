/*
 * Lets callers look up a connector by task and connector name, possibly null.
 */
package com.zenvitec.lib.dialog.connector

interface IUtActivityConnectorStore {
    fun getActivityConnector(immortalTaskName: String, connectorName: String) : UtActivityConnector<*, *>?
}
