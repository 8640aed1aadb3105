/*
 * Shows one blog entry in full: title, relative time, HTML body in a WebView, an optional link to
 * the original post, a map control and a share button. On onCreate it looks up the entry through
 * the host activity's page controller, using indexes from its arguments, and onCreateView then
 * binds that entry to an inflated layout. The host sets multi-pane mode through
 * setMultiPaneDisplay before the view is built, and that flag enlarges the body text.
 */
package com.zalnovio.app.pages.blog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;

public class BlogDetailsFragment extends Fragment implements IMultiPaneSupport {
	
	private BlogPageData.BlogEntry mEntry = null;
	protected boolean mMultiPaneSupport;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setData(getArguments());
	}
	
	/**
	 * The arguments must hold page_index, tab_index and item_index, the host must be a
	 * ConduitFragAct, and the item found must be a BlogEntry. This runs in onCreate, so mEntry is
	 * set before onCreateView reads it.
	 */
	private void setData(Bundle bundle) {
		int pageIndex = bundle.getInt("page_index");
		int tabIndex = bundle.getInt("tab_index");
		int itemIndex = bundle.getInt("item_index");
		BaseCmsPageController controller = (BaseCmsPageController)
				((ConduitFragAct)getActivity()).getController(pageIndex);
		mEntry = (BlogPageData.BlogEntry)controller.getTabData(tabIndex).getItem(itemIndex);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An RTL app layout picks the mirrored layout resource; both must hold the same view ids
		// used below.
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		View v = inflater.inflate(isRtl ? R.layout.blog_page_details_view_rtl : R.layout.blog_page_details_view, container, false);
		AQuery aq = new AQuery(getActivity(),v);
		aq.id(R.id.blog_detail_page_title).text(mEntry.getTitle());
		aq.id(R.id.blog_detail_page_date).text(Utils.DateTime.toTimeAgo(mEntry.getTime()));
		WebView wv = aq.id(R.id.blog_detail_page_description).getWebView();
		wv.setHorizontalScrollBarEnabled(false);
		// The cache and history are cleared before content is loaded, so earlier pages are neither
		// reused nor reachable through back navigation.
		wv.clearCache(true);
		wv.clearHistory();
		wv.getSettings().setFixedFontFamily("DroidSansHebrew.ttf");
		
		// In multi-pane display the body text is scaled to 120 percent.
		if(isMultiPaneDisplay()){
			wv.getSettings().setTextZoom(120);
		}
		
		// The HTML comes as a string with a null base URL, so the WebView fetches no page for it.
		wv.loadDataWithBaseURL(null, mEntry.getManipulatedHtml(),
				"text/html", "UTF-8", null);
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		// setLayerType exists only from API level 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 11) {
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		AQuery urlLinkLabel = aq.id(R.id.blog_detail_page_url_link);
		// The link row is shown only for a non-blank http or https URL, and is hidden otherwise.
		// Tapping it opens the URL in an external app through ACTION_VIEW.
		if (!Utils.Strings.isBlankString(mEntry.getLink()) &&
				URLUtil.isNetworkUrl(mEntry.getLink())) {
			urlLinkLabel.text(LocalizationManager.getInstance().
					getTranslatedString("HtmlTextBlogViewOriginalPost", null)).clicked(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(mEntry.getLink()));
							startActivity(nativeBrowserIntent);
						}
					});
		} else {
			urlLinkLabel.gone();
		}
		
		Utils.UI.addShowOnMap(mEntry.getGeo(), (ConduitFragAct) getActivity(), aq, 
				mEntry.getTitle());
		Utils.UI.addShareButton(mEntry.getSocialInfo(), aq, getActivity());
		
		// Theme colors are applied to the whole view tree once all content is bound.
		LayoutApplier.getInstance().applyColors(v);
		
		return v;
	}

	@Override
	public void setMultiPaneDisplay(boolean value) {
		mMultiPaneSupport = value;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}
}
