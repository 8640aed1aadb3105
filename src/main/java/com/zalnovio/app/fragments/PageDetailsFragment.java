package com.zalnovio.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.BasePageController;

/**
 * The base of the detail screens: the entry of the page, tab and item that its arguments name,
 * taken from the page's controller.
 */
public abstract class PageDetailsFragment extends Fragment implements IMultiPaneSupport {

	protected Object mEntry;
	protected int mItemIndex;
	private boolean mMultiPaneDisplay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The arguments must hold the page, tab and item index. The activity must be a
		// ConduitFragAct, and that page's controller a BaseCmsPageController.
		mItemIndex = args.getInt(BaseCmsPageController.KEY_ITEM_INDEX);
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity())
				.getController(args.getInt(BasePageController.KEY_PAGE_INDEX));
		// The entry is read once, at creation. Later data changes do not replace it.
		mEntry = controller.getTabData(args.getInt(BasePageController.KEY_TAB_INDEX)).getItem(mItemIndex);
	}

	@Override
	public void setMultiPaneDisplay(boolean onOff) {
		mMultiPaneDisplay = onOff;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneDisplay;
	}
}
