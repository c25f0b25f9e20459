/*
 * Click handler that closes the given menu popup and then asks the service to start the mushroom
 * feature with the text captured at construction.
 */
package com.zenvitec.mazec.ui;

import android.view.View;

import com.zenvitec.mazec.MazecIms;

class MushroomClickListener implements View.OnClickListener {

	final MenuPopupWindow menuWindow;
	final MazecIms ims;
	final String curText;

	MushroomClickListener(final MenuPopupWindow menuWindow,
			final MazecIms ims, final String curText) {
		this.menuWindow = menuWindow;
		this.ims = ims;
		this.curText = curText;
	}

	@Override
	public void onClick(View v) {
		menuWindow.dismiss();
		ims.startMushroom(curText);
	}
}
