/*
 * Hosts one page in a Cordova web view and serves as the CordovaInterface that the view and its
 * client call back into. createFragment stores the URL and whether the page type matches the
 * web-module type id. onCreateView configures the view, installs the client, loads the URL and
 * adds header buttons. After each finished load the client reveals the page, hides the progress
 * bar, injects the PhoneGap script for web modules and sets the home button from the web history.
 * The header buttons live on the activity's shared HeaderFragment, so onHiddenChanged and
 * onDestroyView remove what this fragment added.
 */
package com.zalnovio.app.pages.webmodule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.HeaderFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class WebModuleFragment extends Fragment implements CordovaInterface {

    private static final String ARG_URL = "ArgUrl";
    private static final String ARG_IS_WEB_MODULE = "IS_WEB_MODULE";
    private static final String PHONE_GAP_SCRIPT_URL = "https://cdn.example/storage/mobile/client/pg/1.0/phonegap-android.js";
    /**
     * Compared case-insensitively with the page type in createFragment; a null type yields false.
     */
    private static String WEB_MODULE_TYPE_ID = "9eea8149-956c-46f9-8597-167401c63cd7";

    private CordovaWebView mCordovaWebView;
    private View mProgressBar;
    /**
     * Returned by getThreadPool for Cordova plugins; a cached pool creates threads on demand and
     * reuses idle ones.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    private String lastLoadedUrl = null;

    public static WebModuleFragment createFragment(String url, String type) {
        WebModuleFragment f = new WebModuleFragment();
        Bundle args = new Bundle();

        args.putString(ARG_URL, url);
        // Computed once here and read on every finished load to decide whether to inject the
        // script.
        args.putBoolean(ARG_IS_WEB_MODULE,
                        WEB_MODULE_TYPE_ID.equalsIgnoreCase(type));

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A web view left from an earlier onCreateView on this instance is destroyed before the
        // field points at the new one.
        if (mCordovaWebView != null) {
            mCordovaWebView.destroy();
        }
        
        // With sliding-menu navigation, the header home button opens the sliding menu rather than
        // stepping back through web history.
        if (AppData.getInstance().getNavigationType() == AppData.NAV_SLIDING_MENU) {
            HeaderFragment headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();
            headerFrag.addHomeButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button outlives this page, so the activity is the button's own.
                    ((ConduitFragAct) v.getContext()).onHomePageButtonPressed();
                }
            });
        }

        View root = inflater.inflate(R.layout.web_module, container, false);

        mCordovaWebView = (CordovaWebView)root.findViewById(R.id.web_module_web_view);
        mProgressBar = root.findViewById(R.id.web_module_progress_bar);
        mCordovaWebView.getSettings().setJavaScriptEnabled(true);
        mCordovaWebView.getSettings().setBuiltInZoomControls(true);
        mCordovaWebView.getSettings().setDomStorageEnabled(true);
        mCordovaWebView.getSettings().setLoadWithOverviewMode(true);
        mCordovaWebView.getSettings().setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= 11) {
            // API 11 is Android 3.0; on-screen zoom buttons are shown only when the device lacks
            // multitouch, since pinch zoom covers it otherwise.
            mCordovaWebView.getSettings().setDisplayZoomControls(isMultiTouchSupported()==false);
        } else {
            // this functionality was moved to a setting (setDisplayZoomControls) only in Android 3.0 and up.
            // Lower than that was always ON.
            mCordovaWebView.requestFocus(View.FOCUS_DOWN);

            // Requests focus on press and release but returns false, so the web view still handles
            // every touch itself.
            mCordovaWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        // The client is installed before the first load so that load's finish callback and link
        // overriding already go through it.
        mCordovaWebView.setWebViewClient(new WebModuleWebViewClient(this, mCordovaWebView));
        mCordovaWebView.loadUrl(getArguments().getString( ARG_URL ));

        HeaderFragment headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();
        // Reload refreshes whatever page the web view currently shows, not necessarily the
        // argument URL.
        headerFrag.addRefreshButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCordovaWebView.reload();
            }
        });

        return root;
    }

    @SuppressLint("NewApi")
	private boolean isMultiTouchSupported() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every fragment pause is forwarded so the page and its plugins pause with it.
        mCordovaWebView.handlePause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the page and its plugins after a pause, not on the first show.
        if (mCordovaWebView.isPaused()) {
            mCordovaWebView.handleResume(true, false);
        }
    }

    @Override
    @Deprecated
    public void cancelLoadUrl() {
    }

    @Override
    @Deprecated
    public Context getContext() {
        // The hosting activity, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public ExecutorService getThreadPool() {
        return mThreadPool;
    }
    
    @Override
    public Object onMessage(String id, Object data) {
        // Messages from the web view are not acted on; each gets null.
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
        // Cordova cleanup runs first, then the custom client is replaced, so later callbacks no
        // longer reach this fragment's header code.
        mCordovaWebView.handleDestroy();
        mCordovaWebView.setWebViewClient(null);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding removes the refresh button; showing again does not restore it here.
        if (hidden) {
            HeaderFragment headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();
            if (headerFrag != null) {
                headerFrag.removeRefreshButton();
            }
        }
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The header buttons this fragment may have added are removed when it leaves the
        // activity, as its view goes: before the page change's animation, not after the next
        // page has added its own. With sliding-menu navigation the home button stays: it opens the
        // sliding menu, as the header's own menu button that it replaced did.
        HeaderFragment headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();
        if (headerFrag != null) {
            headerFrag.removeRefreshButton();
            if (AppData.getInstance().getNavigationType() != AppData.NAV_SLIDING_MENU) {
                headerFrag.removeHomeButton();
            }
        }
    }
    
    private class WebModuleWebViewClient extends CordovaWebViewClient {

        public WebModuleWebViewClient(CordovaInterface ctx, CordovaWebView view) {
            super(ctx, view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A load finishing while hidden or after the view is gone returns before touching
            // views or header buttons.
            if (isHidden() || getView() == null) {
                return;
            }

            mCordovaWebView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            // no need to inject if no web module
            if (getArguments().getBoolean(ARG_IS_WEB_MODULE)) {
                // Runs in the current page as a javascript: URL: it sets _nativeReady and appends
                // a script element that loads the PhoneGap script.
                String phoneGapInjectionScript =
                        ("javascript:" + "var _nativeReady=true;var phoneGapScriptElement=document.createElement('script');phoneGapScriptElement.src='" + PHONE_GAP_SCRIPT_URL + "';document.body.appendChild(phoneGapScriptElement);");

                view.loadUrl(phoneGapInjectionScript);
            }


            final HeaderFragment headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();

            // With sliding-menu navigation the home button set in onCreateView is left as it is.
            if (AppData.getInstance().getNavigationType() == AppData.NAV_SLIDING_MENU) {
                if (!mCordovaWebView.canGoBack() && headerFrag != null){

                } else {
                }
            } else if (mCordovaWebView.canGoBack()) {
                if (headerFrag != null){
                    headerFrag.addHomeButton(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mCordovaWebView.goBack();
                            headerFrag.removeHomeButton();
                        }
                    });
                }
            } else {
                if (headerFrag != null) {
                    headerFrag.removeHomeButton();
                }

            }


           
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            // Market links and Play Store web links open through an ACTION_VIEW intent and return
            // true so the web view does not load them; all other URLs get Cordova's own handling.
            if (url.startsWith("market://")
                    || url.startsWith("https://play.google.com")) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(marketIntent);
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

    }

}
