package com.zenvitec.un.draw2.module.collaboration;

import com.zenvitec.df.model.IModel;

/**
 * Sends executed directions to the other members of a collaboration.
 */
public interface DrCollaborationManager {
	/**
	 * @param model		direction model to send; the caller removes its temporary properties after the call
	 * @param type		how the receivers apply it
	 * @param target	who receives it
	 */
	void sendModel(IModel model, DrCollaborationType type, DrCollaborationTarget target);
}
