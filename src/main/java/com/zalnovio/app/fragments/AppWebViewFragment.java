/*
 * Fragment that hosts a Cordova web view and serves as its CordovaInterface. onCreateView builds a
 * fresh web view each time, destroying the previous one, makes it transparent and
 * software-rendered, and installs a client that ignores a second tap on the same link within 500
 * ms. The lifecycle callbacks pass pause, resume and destroy on to the web view. Destroying or
 * hiding the fragment also removes buttons from the host activity's HeaderFragment.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class AppWebViewFragment extends Fragment implements CordovaInterface{
	
	private CordovaWebView mCordovaWebView ;
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	
	/**
	 * Works only after onCreateView; before that mCordovaWebView is null.
	 */
	public void setArgUrl(String pageUrl)
	{
		this.mCordovaWebView.loadUrl(pageUrl);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (mCordovaWebView != null){
			// When the view is recreated, the old web view is destroyed so only one stays live per
			// fragment.
			mCordovaWebView.destroy();
		}
		mCordovaWebView = (CordovaWebView)inflater.inflate(R.layout.cordova_webview, container, false);
		mCordovaWebView.bindButton(true);
		
		mCordovaWebView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11, hence this guard and the NewApi suppression.
		if (Build.VERSION.SDK_INT >= 11){
			mCordovaWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		
		mCordovaWebView.setWebViewClient(new CordovaWebViewClient(this, mCordovaWebView) {
			
			// Tap state lives in the client, so each newly created web view starts with no
			// previous link.
			private long mPrevPressedTime = 0;
			private String mPrevPressedLink = null;
						
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				long pressedTime = System.currentTimeMillis();
				
				// Swallow a repeated tap on the same link within 500 ms
				if ((url.equalsIgnoreCase(mPrevPressedLink)) && ((pressedTime - mPrevPressedTime) < 500)) {
					return true;
				}else {
					// Times update only on accepted taps: accepted at 1000 ms, swallowed at 1400,
					// then a tap at 1600 passes since 600 is not under 500.
					mPrevPressedTime = pressedTime;
					mPrevPressedLink = url;
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		return mCordovaWebView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Assumes onCreateView has run; the web view field is not null-checked here.
		mCordovaWebView.handlePause(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the Cordova page after a pause, not on the first show.
		if (mCordovaWebView.isPaused()) {
			mCordovaWebView.handleResume(true, false);
		}
	}
	
	
	@Deprecated
	@Override
	public void cancelLoadUrl() {}

	@Deprecated
	@Override
	public Context getContext() {
		// Returns the host activity, which is null while the fragment is detached.
		return getActivity();
	}

	@Override
	public ExecutorService getThreadPool() {
		// One cached pool per fragment, handed to plugins that ask for background threads.
		return mThreadPool;
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Plugin messages get no reply and no handling from this host.
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
	}
	
	@Override
	public void onDestroy() {
		
		// Requires the host to be a ConduitFragAct; the home button is removed before the web view
		// is torn down.
		HeaderFragment headerFrag = ((ConduitFragAct)getActivity()).getHeaderFrag();
    	if (headerFrag != null)
    		headerFrag.removeHomeButton();
		
		mCordovaWebView.handleDestroy();
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
        	// Only hiding clears the refresh button; the activity may already be gone, hence the
        	// null check.
        	FragmentActivity activity = getActivity();
        	if (activity != null) {
        		HeaderFragment headerFrag = ((ConduitFragAct)activity).getHeaderFrag();
				if (headerFrag != null)
					headerFrag.removeRefreshButton();
			}
        }
    }
}
