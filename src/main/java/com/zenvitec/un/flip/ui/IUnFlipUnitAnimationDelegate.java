/*
 * Callback that receives the list of units once their flip animation has ended.
 */
package com.zenvitec.un.flip.ui;

import com.zenvitec.un.flip.UnFlipUnit;

import java.util.List;

public interface IUnFlipUnitAnimationDelegate {
	public void	animationEnded(List<UnFlipUnit> units);
}
