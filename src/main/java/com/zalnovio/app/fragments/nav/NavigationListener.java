package com.zalnovio.app.fragments.nav;

/**
 * Told by the navigation of the page the user chose, and when the navigation page shows.
 */
public interface NavigationListener {
	/**
	 * @return whether the shown page changed
	 */
	public boolean onPageClicked(int pos);

	/**
	 * Called when the navigation page itself shows, not when a page is clicked.
	 */
	public void onNavigationPageDisplay();
}
