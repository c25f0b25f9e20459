/*
 * Callback a flip view makes when its fade animation has ended.
 */
package com.zenvitec.un.flip.ui;

public interface IUnFlipViewAnimationDelegate {
	void	animationDidStop(UnFlipView sender);

}
