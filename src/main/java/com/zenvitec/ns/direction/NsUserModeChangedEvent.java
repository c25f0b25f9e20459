/*
 * Immutable event carrying the user's new mode bits and whether a presenter exists.
 */
package com.zenvitec.ns.direction;

/**
 * コラボ 自分のユーザモード（NsCollaboManager.CollaboUserMode のビット）や発表者の有無が変わったことを知らせるイベント．
 ******************************************************************/
public class NsUserModeChangedEvent {
	private final int m_userMode;
	private final boolean m_existPresenter;

	public NsUserModeChangedEvent(int userMode, boolean existPresenter) {
		m_userMode = userMode;
		m_existPresenter = existPresenter;
	}

	public int getUserMode() {
		return m_userMode;
	}

	/**
	 * Returns the presenter flag; the method name is spelled as it stands.
	 */
	public boolean getExistPresneter() {
		return m_existPresenter;
	}
}
