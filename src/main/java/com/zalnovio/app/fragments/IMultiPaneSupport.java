package com.zalnovio.app.fragments;

/**
 * A page fragment that can show beside another pane on a large screen.
 */
public interface IMultiPaneSupport {
	/**
	 * onOff is true while the fragment shares the screen with another pane.
	 */
	public void setMultiPaneDisplay(boolean onOff);

	public boolean isMultiPaneDisplay();
}
