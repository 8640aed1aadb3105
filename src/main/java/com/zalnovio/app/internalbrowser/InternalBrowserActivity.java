/*
 * Loads one url in a WebView and mirrors its state in the controls: the WebViewClient callbacks
 * show or hide the progress bar and re-enable back and forward from the WebView's history, while
 * the chrome client feeds load progress into the bar. Button clicks act on the same WebView, and
 * the last button hands its current url to an outside app through ACTION_VIEW.
 */
package com.zalnovio.app.internalbrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalnovio.app.R;

/**
 * The app's own browser: shows the "url" extra in a web view, with a progress bar while a page
 * loads and a bar of back, forward, refresh, stop and open-in-the-phone's-browser buttons, hidden
 * when "is_hide_nav_bar" is true.
 */
public class InternalBrowserActivity extends Activity implements View.OnClickListener {
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private View mBackButton;
	private View mForwardButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_brower_act);
		
		mProgressBar = (ProgressBar) findViewById(R.id.internal_browser_progress_bar);
		mBackButton = findViewById(R.id.internal_browser_back_button);
		mForwardButton = findViewById(R.id.internal_browser_forward_button);
		mBackButton.setOnClickListener(this);
		mForwardButton.setOnClickListener(this);
		findViewById(R.id.internal_browser_refresh_button).setOnClickListener(this);
		findViewById(R.id.internal_browser_stop_button).setOnClickListener(this);
		findViewById(R.id.internal_browser_open_in_native_browser).setOnClickListener(this);
		// GONE, so the hidden bar takes no room in the layout.
		if (getIntent().getBooleanExtra("is_hide_nav_bar", false)) {
			findViewById(R.id.internal_browser_navigation_bar).setVisibility(View.GONE);
		}
		
		mWebView = (WebView) findViewById(R.id.internal_browser_webView);
		// JavaScript is off by default in a WebView; pages that need it would not run without
		// this.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The history can change at each page start or finish, so both callbacks refresh
				// the button states.
				updateButtons();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
				updateButtons();
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			}
		});
		// Before the first load the history is empty, so back and forward start disabled.
		updateButtons();
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
	
	private void updateButtons() {
		// Each button is enabled only while the WebView has a history entry in its direction, e.g.
		// forward turns on after going back.
		mBackButton.setEnabled(mWebView.canGoBack());
		mForwardButton.setEnabled(mWebView.canGoForward());
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.internal_browser_back_button) {
			mWebView.goBack();
		} else if (id == R.id.internal_browser_forward_button) {
			mWebView.goForward();
		} else if (id == R.id.internal_browser_refresh_button) {
			mWebView.reload();
		} else if (id == R.id.internal_browser_stop_button) {
			mWebView.stopLoading();
		} else if (id == R.id.internal_browser_open_in_native_browser) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl())));
		}
	}
}
