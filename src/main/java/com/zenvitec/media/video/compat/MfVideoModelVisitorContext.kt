/*
 * A visit context that carries one command and a set into which tickets are collected during a
 * model visit, so duplicates collapse.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.df.controller.IModelVisitor
import com.zenvitec.df.controller.ModelVisitContext

class MfVideoModelVisitorContext(visitor: IModelVisitor, val command: VisitorCommand): ModelVisitContext(visitor){

    enum class VisitorCommand {
        CollectTicket
    }

    val tickets = HashSet<String>()
}
