/*
 * Carries what an attachment visitor needs during a traversal: a command plus either a ticket set
 * to fill or an old-to-new ticket table. Each constructor sets only its own collection, so the
 * other getter returns null unless its setter is called; AttachmentsManager builds one of these
 * for collectTicket or replaceTicket.
 */
package com.zenvitec.df.controller;

import java.util.Map;
import java.util.Set;

public class AttachmentsModelVisitContext extends ModelVisitContext {
	
	private Set<String> tickets;
	private Map<String,String> replaceTable;
	private VisitorCommand command;
	
	public enum VisitorCommand {
		/**
		 * Attachmentsのtickeを収集するcommand。visitor内でticketのリストに追加する。
		 */
		CollectTicket,
		/**
		 * Modelのticketを置き換えるcommand。visitor内ではreplace tableを元にmodelのticketを置き換える。
		 */
		ReplaceTicket,
	};
	

	
	public AttachmentsModelVisitContext(IModelVisitor visitor, VisitorCommand command, Set<String> tickets){
		super(visitor);
		this.command = command;
		this.tickets = tickets;
	}
	public AttachmentsModelVisitContext(IModelVisitor visitor, VisitorCommand command, Map<String,String> replaceTable){
		super(visitor);
		this.command = command;
		this.replaceTable = replaceTable;
	}
	
	
	public VisitorCommand getCommand() {
		return command;
	}
	public void setCommand(VisitorCommand command) {
		this.command = command;
	}

	public Set<String> getTickets() {
		return tickets;
	}
	public void setTickets(Set<String> tickets) {
		this.tickets = tickets;
	}

	public Map<String, String> getReplaceTable() {
		return replaceTable;
	}
	public void setReplaceTable(Map<String, String> replaceTable) {
		this.replaceTable = replaceTable;
	}
	
}
