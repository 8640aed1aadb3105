/*
 * Hosts the app's main screen. It shows a splash dialog and hides the embedded web view fragment,
 * then waits for showApplication to build the header, one page controller per configured page,
 * colors, the background and the navigation style chosen in AppData. Navigation fragments and the
 * sliding menu report taps through onPageClicked, which indexes into the controller list, so list
 * positions must match AppData page order. The activity also acts as the Cordova host: it forwards
 * the thread pool, messages and load cancelation to the web view fragment, and routes activity
 * results to the plugin that registered for them. Lifecycle flags track whether the activity is
 * resumed, so that showApplication is deferred until onResume, and a broadcast receiver with a
 * stored preference shows pushed notifications as dialogs.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.cplugins.Ads;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.fragments.AdsFragment;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.GridFragment;
import com.zalnovio.app.fragments.nav.ListNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.NavigationAdapter;
import com.zalnovio.app.fragments.nav.TabsFragment;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.audio.AudioPanelFragment;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.pages.inbox.InputBoxFrag;
import com.zalnovio.app.pages.map.MapsActivity;
import com.zalnovio.app.pages.map.MapsActivityAmazon;
import com.zalnovio.app.social.LinkedInSocialProvider;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class ConduitFragAct extends FragmentActivity implements Ads.AdsListener, NavigationListener, CordovaInterface {
	
	/**
	 * Page position handed to initialPageIndex when the sliding menu picks its first page; it is
	 * static and not final, so other code can change it before showApplication runs.
	 */
	public static int INIT_PAGE_INDEX = 0;
	private static final String ALERT_DIALOG_TITLE = "dialogTitle";
	/**
	 * Request code used for every map launch in showMap; FACEBOOK_ACTIVITY_CODE is the only code
	 * that onActivityResult routes somewhere else.
	 */
	private static final int MAP_ACTIVITY_CODE = 1;
	
	public static final int FACEBOOK_ACTIVITY_CODE = 32665;
	
	/**
	 * Stored by showInputBox and called by inputSendClicked; hideInputBox leaves it in place.
	 */
	private InputBoxFrag.InputBoxListener mInputBoxListener;
	
	/**
	 * Created only when the navigation type is NAV_SLIDING_MENU and null otherwise;
	 * setSlidingMenuOffset checks for null, while onHomePageButtonPressed needs it to be set.
	 */
	private SlidingMenu mSlidingMenu;
	
	private Dialog mSplashDialog;
	
	/**
	 * Holds one controller per AppData page, in the same order, so a navigation position doubles
	 * as an index here; it stays null until showApplication runs.
	 */
	private ArrayList<BasePageController> mPageControllers;
	/**
	 * Last sliding-menu position whose controller accepted the selection; it is used to check that
	 * row again when a later tap is refused.
	 */
	private int mPrevPage;
	private static LinkedInSocialProvider mLinkedInSocialProvider;
	/**
	 * Called from the global layout listener whenever the visible frame shows no keyboard; when
	 * null, nobody is notified.
	 */
	private SoftKeyboardListener mSoftKeyboardListener = null;
	
	private RelativeLayout mMapRoot;	
	
	private AppWebViewFragment mCordovaWvFragment;
	
	private ImageView mCustomBackground;
	
	public interface SoftKeyboardListener
	{
		public void onKeyboardHidden(); 
	}
	
	/**
	 * True only between onResume and onPause; showApplication checks it to decide whether it can
	 * build the UI now.
	 */
	private boolean mIsActive = false;
	
	/**
	 * Set when showApplication is called while paused, so that onResume calls it once and then
	 * clears the flag.
	 */
	private boolean mShouldShowAppOnResume = false;
	
	/**
	 * Points at this activity while resumed and is null while paused, so getAdsListener returns
	 * null between onPause and onResume.
	 */
	private Ads.AdsListener mAdsListener;
	
	/**
	 * Plugin that receives onActivityResult for every request code except FACEBOOK_ACTIVITY_CODE;
	 * each new registration replaces the previous one.
	 */
	private CordovaPlugin mActivityResultCallback;
	/**
	 * Assigned by loadSharedPref; removeSharedPref uses it, so at least one load must come before
	 * any removal.
	 */
	private static SharedPreferences mSharedPreferences;
	
	/**
	 * True when com.amazon.geo.maps.MapView could be loaded at startup; showMap then prefers
	 * MapsActivityAmazon.
	 */
	boolean mAmazonMapsAvailable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Pages are registered first so that PagesRegistery can map page data to controllers
		// later, in createPageControllers.
		PagesRegistery.getInstance().registerPages(this);

	    Utils.init(this);
	    
	    // Listens for the gotNotification broadcast so that a stored notification message is shown
	    // as a dialog while this activity is running.
	    IntentFilter filter = new IntentFilter("gotNotification");
		registerReceiver(mReceiveNotification, filter);
				
		final View contentView = getLayoutInflater().inflate(R.layout.main, null);		
		setContentView(contentView);
		mCustomBackground = (ImageView)  findViewById(R.id.custom_page_background);
        // The custom page background starts hidden, and onNavigationPageDisplay hides it again.
        mCustomBackground.setVisibility(View.GONE);
        
        mAmazonMapsAvailable = false;
        // Class.forName succeeds only when the class is on the classpath; any exception leaves the
        // flag false.
        try
        {
        	Class.forName("com.amazon.geo.maps.MapView");
        	mAmazonMapsAvailable = true;
        }
        catch (Exception e)
        {}
        
		// On each layout pass, compares the root view height with the visible frame height to
		// decide whether the soft keyboard has closed.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Example: a 1920 px root with a visible frame from 50 to 1920 gives 1920 - 1870 =
                // 50, which is at most 100, so the listener is told the keyboard is hidden. A
                // frame ending at 1100 gives 870, and nothing is called. The listener can be
                // called on many layout passes in a row.
                if (keypadHeight <= 100) {                
                    if(null != mSoftKeyboardListener)
                    {
                    	mSoftKeyboardListener.onKeyboardHidden();
                    }
                } 
            }
        });
		
		// Universal Image configuration - Start
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.memoryCacheSize(2 * 1024 * 1024)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.imageDownloader(new BaseImageDownloader(getApplicationContext()))
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.enableLogging()
		.build();
		// Initialize ImageLoader with configuration
		ImageLoader.getInstance().init(config);
		// Universal Image configuration - End
		
		showSplashScreen();
		
		// The web view loads the bundled index page unless the launching intent carries a url
		// extra.
		String url = "file:///android_asset/www/index.html"; // Default value
		String appId = getIntent().getStringExtra("appId");
		if (appId != null) {
			// An appId extra, when present, is stored in AppData before any page data is read.
			AppData.getInstance().setAppId(appId);
		}
		
		String tempUrl = getIntent().getStringExtra("url");
		if (tempUrl != null) {
			url = tempUrl;
		}
		
		// The web view fragment is declared in the main layout, so it exists once setContentView
		// returns; here it only receives its URL and is hidden at once.
		mCordovaWvFragment = (AppWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_container);
		mCordovaWvFragment.setArgUrl(url);
		
		// Immediately hide the webview fragment
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.hide(mCordovaWvFragment);
		trans.commit();
	}
	public void closeApp() {
    	// The splash is dismissed before finishing so that its dialog does not outlive the
    	// activity.
    	removeSplashScreen();
    	finish();
    }

	private void showSplashScreen() {
		ImageView mSplashImage = new ImageView(this);
		mSplashImage.setBackgroundColor(Color.BLACK);
		mSplashImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
		mSplashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The splash drawable is looked up by the name splash_screen at run time rather than
		// through a generated R field.
		mSplashImage.setImageResource(getResources().getIdentifier("splash_screen", "drawable", getPackageName()));
		
		mSplashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		// The dialog copies the activity's fullscreen flag, so the splash covers the status bar
		// only when the app itself does.
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
			mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mSplashDialog.setContentView(mSplashImage);
		// Cancelling the splash, for example with Back, ends the whole activity through closeApp.
		mSplashDialog.setCancelable(true);
		mSplashDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			 public void onCancel(DialogInterface dialog){
				 closeApp();
		 }});
		mSplashDialog.show();
		
	}
	
	private void removeSplashScreen() {
		// Does nothing when the splash is already gone; the field is cleared only after a dismiss.
		if (mSplashDialog != null && mSplashDialog.isShowing()) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}
	
	private void showMusicControls() {
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		Fragment frag = new AudioPanelFragment();
		// Replaces whatever is in the music container with a new audio panel; showApplication
		// calls this when the launch intent carries the music flag.
		trans.replace(R.id.music_layout_container, frag);
		trans.commit();
	}
	
	private void createPageControllers() {
		mPageControllers = new ArrayList<BasePageController>();
		// Controllers are built in AppData page order so that every navigation position maps to
		// the controller at the same index.
		List<BasePageData> pages = AppData.getInstance().getPages();
		for(BasePageData pageData : pages) { 
			mPageControllers.add(PagesRegistery.getInstance().getPageController(pageData, this));
		} 
	}
	
	/**
	 * Sets up the navigation matching the app's navigation type.
	 */
	private void setNavigationView() {
		int navigationType = AppData.getInstance().getNavigationType();
		
		Fragment navigationFrag = null;
		// List and grid types replace the app content with a navigation fragment, and tab types
		// add a tabs fragment to the top or bottom container. The sliding menu builds itself and
		// selects its first page. Any other value adds nothing.
		switch(navigationType) {
		case AppData.NAV_TAB:
			setTabsNavigation(R.id.bottom_tabs_container);
			break;
		case AppData.NAV_TOP_TAB:
			setTabsNavigation(R.id.top_tabs_container);
			break;
		case AppData.NAV_LIST:
			navigationFrag = new ListNavigationFragment(this);
			break;
		case AppData.NAV_GRID:
			navigationFrag = new GridFragment(this);
			break;
		case AppData.NAV_SLIDING_MENU:
			setSlidingMenu();
			break;
		}
		
		if (navigationFrag != null) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.app_content, navigationFrag);
			trans.commit();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so the menu offset is recomputed; nothing happens when
		// no sliding menu exists.
		setSlidingMenuOffset(mSlidingMenu);
	}
	
	/**
	 * Builds the sliding menu with the list of pages and selects the
	 * initial page.
	 */
	private void setSlidingMenu() {
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		
		mSlidingMenu = new SlidingMenu(this);
		// RTL layouts use mode 1 instead of 0, and their list rows use the matching RTL item
		// layout.
		mSlidingMenu.setMode(isRtl ? 1 : 0);
		mSlidingMenu.setTouchModeAbove(0);
		mSlidingMenu.setShadowWidth(10);
		setSlidingMenuOffset(mSlidingMenu);
		mSlidingMenu.attachToActivity(this, 1);
		
		int customLayout = isRtl ? R.layout.sliding_menu_list_item_view_rtl : R.layout.sliding_menu_list_item_view_ltr;
		
		LinearLayout list = (LinearLayout) getLayoutInflater().inflate(R.layout.sliding_menu_list_layout, null, false);
		NavigationAdapter adapter = new NavigationAdapter(ConduitFragAct.this.getActivity(),
				customLayout, R.id.list_item_text, AppData.getInstance().getPages(), Utils.LIST_PLACEMENT);
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// A tap selects the page. If the controller refuses it, the previously accepted row is
		// checked again. The menu is toggled in both cases.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				if(onPageClicked(pos)) {
					mPrevPage = pos;
				} else {
					((ListView)parent).setItemChecked(mPrevPage, true);
				}
				mSlidingMenu.toggle(true);
			}
		});
		listView.setAdapter(adapter);
		LayoutApplier.getInstance().applyColors(list);
		mSlidingMenu.setMenu(list);
		// The start page goes through initialPageIndex so a subclass can override it, and it is
		// selected right away without any tap.
		int initialPage = initialPageIndex(INIT_PAGE_INDEX);
		onPageClicked(initialPage);
		listView.setItemChecked(initialPage, true);
		mPrevPage = initialPage;
		
	}
	
	private void setSlidingMenuOffset(SlidingMenu slidingMenu) {
		if(null != slidingMenu)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			Point size = new Point();
	
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			// Display.getSize exists from API 14 on; older versions read the deprecated width and
			// height instead.
			if (Build.VERSION.SDK_INT >= 14) {
				display.getSize(size);
			} else {
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
	
			// Example: a screen 1440 px wide at 320 dpi gives 1440 - 800 = 640 px; 1080 px at 400
			// dpi gives 80, which is raised to the 100 px floor.
			int offset = (int) (size.x - (2.5 * metrics.xdpi));
			if (offset < 100) {
				offset = 100;
			}
			// Leave about 2.5 inches of menu visible, with an offset of at least 100px.
			slidingMenu.setBehindOffset(offset);
		}
	}
	
	
	private void setTabsNavigation(int layoutId) {
		// The tabs fragment is given this activity; onPageClicked later finds it again by the same
		// container id.
		Fragment menuFrag = new TabsFragment(this);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.add(layoutId, menuFrag);
		trans.commit();
	}
	
	private void setBackgroundImage() {
		AQuery aq = new AQuery(this);
		// AQuery loads the layout's background image into the background view.
		aq.id(findViewById(R.id.background_img)).image(AppData.getInstance().getAppLayout().getBackgroundImage());
	}
	
	@Override
	public void onNewAd(int type, String content) {
		// The first ad creates an AdsFragment with the type and content as arguments; later ads go
		// to the fragment already in the container.
		Fragment adsFroag = getSupportFragmentManager().findFragmentById(R.id.ads_container);
		if (adsFroag != null) {
			((AdsFragment) adsFroag).onNewAd(type, content);
		} else { // First Ad view
			Bundle args = new Bundle();
			args.putInt(Ads.DISPLAY_TYPE, type);
			args.putString("content", content);
			Fragment f = new AdsFragment();
			f.setArguments(args);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.ads_container, f);
			trans.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Audio controllers are unbound before the activity is torn down; unBindAudio does nothing
		// if showApplication never ran.
		unBindAudio();
		super.onDestroy();
	}
	
	public RelativeLayout getMapRoot(){
		return mMapRoot;
	}
	
	private void unBindAudio() {
		if(null != mPageControllers)
		{
			for(BasePageController controller : mPageControllers) {
				// Only controllers whose type equals TYPE_AUDIO are cast and unbound.
				if(controller.getControllerType().equals(AppData.TYPE_AUDIO)) {
					((AudioController)controller).unbindAudioService(this);
				} 
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for FACEBOOK_ACTIVITY_CODE go to FacebookRequest. Any other request code goes to
		// the plugin registered last, and exceptions it throws are caught and dropped.
		if (requestCode == FACEBOOK_ACTIVITY_CODE) {
			FacebookRequest.getInstance().onAuthrizationDone(requestCode, resultCode, data);
		} 
		else if(mActivityResultCallback != null) {
			try {
				mActivityResultCallback.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				
			}
		}
	}
	
	@Override
	public boolean onPageClicked(int pos) {
		// For tab navigation, the tabs fragment is told to select pos before the controller runs,
		// so selections that come from other sources keep the tabs in sync.
		int navType = AppData.getInstance().getNavigationType();
		int tabsId = -1;
		if(navType == AppData.NAV_TOP_TAB) {
			tabsId = R.id.top_tabs_container;
		} else if(navType == AppData.NAV_TAB) {
			tabsId = R.id.bottom_tabs_container;
		}
		if(tabsId != -1) {
			TabsFragment tabsFrag = (TabsFragment) 
					getSupportFragmentManager().findFragmentById(tabsId);
			tabsFrag.selectPage(pos);
		}
		// Returns the controller's selectPage result, which setSlidingMenu uses to decide whether
		// to keep the previous row checked; requires showApplication to have built the list.
		BasePageController controller = mPageControllers.get(pos);
		return controller.selectPage(this);
	}
	
	@Override
	public void onNavigationPageDisplay() {
		// Showing a navigation page hides the per-page custom background.
		mCustomBackground.setVisibility(View.GONE);
        
	}
	
	public BasePageController getController(int pagePosition) {
		return mPageControllers.get(pagePosition);
	}
	
	public void showGallery(int selectedImageIndex, String[] imageUrls, String[] titles, String[] times,
			String[] shareInfoTitles, String[] shareInfoSubjects, String[] shareInfoTexts) {

		// The parallel arrays and the selected index travel to the gallery as named extras.
		Intent i = new Intent(this, PhotoGalleryActivity.class);   
		
		i.putExtra("SelectedImageIndex", selectedImageIndex);
		i.putExtra("ImageUrls", imageUrls);
		i.putExtra("Titles", titles);
		i.putExtra("TimesArr", times);
		i.putExtra("ShareInfoTitles", shareInfoTitles);
		i.putExtra("ShareInfoSubjects", shareInfoSubjects);
		i.putExtra("ShareInfoTexts", shareInfoTexts);
		startActivity(i);
		
	}
	
	public void openInternalBrowser(String urlStr, boolean isHideNavBar) {
		Intent i = new Intent(this, InternalBrowserActivity.class);
		// The URL and the hide-nav-bar flag are passed as the extras url and is_hide_nav_bar.
		i.putExtra("url", urlStr);
		i.putExtra("is_hide_nav_bar", isHideNavBar);
		startActivity(i);
	}
	
	public boolean isSelectable(int pos) {
		String overriddenType = mPageControllers.get(pos).getControllerType();
		// Call-us and mail-us pages report false. Any other type, including null, reports true,
		// because the constants are the receivers of equals.
		return !AppData.TYPE_CALL_US.equals(overriddenType) && !AppData.TYPE_MAIL_US.equals(overriddenType);
	}
	
	@Override
	@Deprecated
	public void cancelLoadUrl() {
		// Cordova host calls are forwarded to the web view fragment found in onCreate.
		mCordovaWvFragment.cancelLoadUrl();
	}

	@Override
	public Activity getActivity() {
		return this;
	}
	@Deprecated
	@Override
	public Context getContext() {
		return this;
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		return mCordovaWvFragment.onMessage(id, data);
	}
	
	@Override
	public void setActivityResultCallback(CordovaPlugin command) {
		mActivityResultCallback = command;
	}
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is stored before launching so that onActivityResult can hand it the result
		// for this request.
		mActivityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}
	
	public void showApplication() {
		// If called while paused, the build is postponed and onResume calls this method again.
		if (!mIsActive) {
			mShouldShowAppOnResume = true;
		} else {
			// Order matters: the splash goes first, and the controllers exist before the
			// navigation is set, because the sliding menu selects a page immediately. Colors are
			// applied before the application view becomes visible.
			removeSplashScreen();
			showHeader();
			createPageControllers();
			LayoutApplier.getInstance().applyColors(findViewById(R.id.application));
			setBackgroundImage();
			setNavigationView();
			findViewById(R.id.application).setVisibility(View.VISIBLE);
			
			// The music panel appears only when the launching intent carries
			// AudioService.MUSIC_INTENT set to true.
			boolean isMusicIntent = getIntent().getBooleanExtra(AudioService.MUSIC_INTENT, false);
			if (isMusicIntent) {
				showMusicControls();
			}
		}
	}
	
	private void showHeader() {
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		HeaderFragment headerFrag = new HeaderFragment();
		trans.replace(R.id.header_container, headerFrag);
		trans.commit();
	}
	
	public HeaderFragment getHeaderFrag() {
		// Returns null until the header transaction from showApplication has been executed.
		return (HeaderFragment) ConduitFragAct.this.getSupportFragmentManager().
				findFragmentById(R.id.header_container);
	}
	
	@Override
	public ExecutorService getThreadPool() {
		return mCordovaWvFragment.getThreadPool();
	}
	
	public void backButtonClicked() {
    	// Back pops one fragment back-stack entry if there is one; otherwise the activity
    	// finishes.
    	if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
    		getSupportFragmentManager().popBackStack();
    	} else {
    		finish();
    	}
    }
	
	public AppWebViewFragment getWebViewFrag() {
		return mCordovaWvFragment;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean stat;
		
		int id = item.getItemId();
		// Only the settings item is handled here; it opens SettingsScreen with the EULA URL from
		// AppData. Every other item falls through to the framework.
		if (id == R.id.menu_settings) {
			Intent i = new Intent(this, SettingsScreen.class);
			i.putExtra("eulaUrl", AppData.getInstance().getEulaUrl());
			startActivity(i);
			stat = true;
		} 
		else
		{
			stat = super.onOptionsItemSelected(item);
		}
		
		return stat;
	}

	
	
	/**
	 * Shows the image at url in a translucent full-screen dialog. Tapping it reports success to
	 * the plugin callback, Back dismisses it, and it closes itself after timeout milliseconds.
	 */
	public void showFullScreenAd(String url, long timeout, final CallbackContext callbackContext){
		Point size = new Point();

		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 14) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		final LinearLayout layout = new LinearLayout(this);
		// The black layout is sized at least to the full display, using the same API 14 split as
		// the sliding-menu offset.
		layout.setMinimumHeight(size.y);
        layout.setMinimumWidth(size.x);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
        
		final ImageView mProgImage = new ImageView(this);	
		mProgImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
        
		layout.addView(mProgImage);
		layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// A tap calls success but does not close the dialog; only cancel or the timeout
            	// closes it.
            	callbackContext.success();
            }

        });
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(url, mProgImage);
		
		final Dialog progDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		if ((this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
			progDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        progDialog.setContentView(layout);
        progDialog.setCancelable(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			 public void onCancel(DialogInterface dialog){
				 dialog.dismiss();
		 }});
        progDialog.show();
        // A Handler built with no arguments binds to the calling thread's looper, so this method
        // must run on a thread that has one, normally the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            
            progDialog.dismiss();
          }
        }, timeout);
	}
	
	public static void registerLinkedinProvider( LinkedInSocialProvider linkedInSocialProvider )
	{
		mLinkedInSocialProvider = linkedInSocialProvider;
	}
	
	public void onHomePageButtonPressed() {
		// Requires the sliding menu, which exists only for NAV_SLIDING_MENU navigation.
		mSlidingMenu.showMenu(true);
	}
	
	public boolean showMap(double lat, double lon, String title, String address) {
		
		boolean stat;
		
		// The header plus top tabs, and the ads plus bottom tabs, are measured so that the map
		// screen can fit between them; the third dimension is the top of the visible frame.
		int headerHeight = getHeaderHeight();
		int footerHeight = getFooterHeight();
		
		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		
		// Map choice: MapsActivityAmazon when its maps class loaded, an external geo: intent for
		// sliding-menu apps, and otherwise the built-in MapsActivity. Only the last branch returns
		// true.
		if(mAmazonMapsAvailable)
		{
			Intent intent = new Intent(this, MapsActivityAmazon.class);
			intent.putExtra("dimensions", new int[] { headerHeight, footerHeight, rectgle.top } );
			intent.putExtra("location", new double[] { lat, lon });
			if(title != null) {intent.putExtra("title_key", title); }
			if(address != null) {intent.putExtra("address_key", address); }
			startActivityForResult(intent, MAP_ACTIVITY_CODE);
			stat = false;
		}
		else if(AppData.NAV_SLIDING_MENU == AppData.getInstance().getNavigationType()) {
			String scheme = "geo:";
			StringBuilder strBuilder = new StringBuilder(scheme);
			strBuilder.append(lat).append(",").append(lon);
			
			// Example: latitude 1.5, longitude 2.5 and title Park give geo:1.5,2.5?q= followed by
			// Uri.encode of 1.5,2.5(Park). A blank title leaves just geo:1.5,2.5.
			if(!Utils.Strings.isBlankString(title)) {
				String info = lat+","+lon+"("+title+")";
				String encodedInfo = Uri.encode(info);
				strBuilder.append("?q=").append(encodedInfo);
			}
			
			Uri geoLocation = Uri.parse(strBuilder.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
			startActivityForResult(intent, MAP_ACTIVITY_CODE);
			stat = false;			
		}
		else
		{
			Intent intent = new Intent(this, MapsActivity.class);
			intent.putExtra("dimensions", new int[] { headerHeight, footerHeight, rectgle.top } );
			intent.putExtra("location", new double[] { lat, lon });
			if(title != null) {intent.putExtra("title_key", title); }
			if(address != null) {intent.putExtra("address_key", address); }
			startActivityForResult(intent, MAP_ACTIVITY_CODE);
			stat = true;
		}
		
		return stat;
		
	}
	
	private int getHeaderHeight() {
		
		// Sums only visible heights: a fragment that is absent or hidden adds 0, so with no header
		// and no top tabs the result is 0.
		int retVal = 0;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.header_container);
		if((null != fragment) && fragment.isVisible())
		{
			View v = fragment.getView();
			retVal += v.getHeight();
		}
		// Top tabs count toward the header height only when the navigation type is NAV_TOP_TAB.
		if(AppData.NAV_TOP_TAB == AppData.getInstance().getNavigationType()) {
			fragment = fragmentManager.findFragmentById(R.id.top_tabs_container);
			if((null != fragment) && fragment.isVisible())
			{
				View v = fragment.getView();
				retVal += v.getHeight();
			}
		}
		
		return retVal;
	}
	
	private int getFooterHeight() {
		// Mirrors getHeaderHeight for the bottom edge: the ad fragment height, plus the bottom
		// tabs when the navigation type is NAV_TAB.
		int retVal = 0;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.ads_container);
		if((null != fragment) && fragment.isVisible())
		{
			View v = fragment.getView();
			retVal += v.getHeight();
		}
		if(AppData.NAV_TAB == AppData.getInstance().getNavigationType()) {
			fragment = fragmentManager.findFragmentById(R.id.bottom_tabs_container);
			if((null != fragment) && fragment.isVisible())
			{
				View v = fragment.getView();
				retVal += v.getHeight();
			}
		}

		return retVal;
	}
	
	public void showInputBox(String hintTxt, String initialTxt, String sendBtnTxt,
			InputBoxFrag.InputBoxListener listener) {
		
		// The listener is kept for inputSendClicked, and the three texts reach InputBoxFrag as
		// fragment arguments.
		mInputBoxListener = listener;
		Bundle args = new Bundle();
		args.putString("hintTxt", hintTxt);
		args.putString("initialTxt", initialTxt);
		args.putString("sendBtnTxt", sendBtnTxt);
		
		Fragment f = new InputBoxFrag();
		f.setArguments(args);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.add(R.id.input_box_container, f);
		trans.commit();
		
	}
	
	public void hideInputBox() {

		Fragment inputBoxFrag = getSupportFragmentManager().findFragmentById(R.id.input_box_container);
		// Does nothing when no input box is in the container.
		if ((null != inputBoxFrag)) {
			
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.remove(inputBoxFrag);
			trans.commit();
		}
		
	}
	
	public void displayCustomBackground(String pageBackgroundImage) {
	}
	
	public void setSoftKeyboardListener(SoftKeyboardListener listener)
	{
		mSoftKeyboardListener = listener;
	}
	
	public void inputSendClicked(String text) {
		// Requires an earlier showInputBox call to have stored a listener.
		mInputBoxListener.sendButtonClicked(text);
	}
	
	public Ads.AdsListener getAdsListener() {
		return mAdsListener;
	}
	
	// Used to override the initial page.
	public int initialPageIndex(int index) {
		// Returns the given index unchanged; setSlidingMenu passes INIT_PAGE_INDEX here.
		return index;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground stops notification broadcasts, detaches from NotificationHandler
		// and drops the ads listener, mirroring onResume.
		mIsActive = false;
		unregisterReceiver(mReceiveNotification);
		NotificationHandler.getInstance().setMainActivity(null);
		mAdsListener = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("gotNotification");
		registerReceiver(mReceiveNotification, filter);
		// Once back in the foreground, any message stored while paused is shown at once by
		// displayNotificationDialog.
		NotificationHandler.getInstance().setMainActivity(this);
		displayNotificationDialog();
		mAdsListener = this;
		mIsActive = true;
		// A showApplication request that arrived while paused runs now, after mIsActive is true,
		// so it is not deferred again.
		if (mShouldShowAppOnResume) {
			mShouldShowAppOnResume = false;
			showApplication();
		}
	}
	private final BroadcastReceiver mReceiveNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				displayNotificationDialog();
		}
	};
	
	private void displayNotificationDialog() {
		// The message is read from the preference key msg; null means nothing is pending.
		String dialogMessage = loadSharedPref("msg"); //Loading notifications screen message
		String title = "New Notification";
		
		if(dialogMessage!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dialogMessage).setTitle(title);
			
			builder.setNegativeButton("Thanks!", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.dismiss();
	           }
	       });	
			// Both msg and id are removed before the dialog shows, so each message is displayed
			// once, whether it arrives by broadcast or is found in onResume.
			removeSharedPref("msg");
			removeSharedPref("id");
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Loads the shared preferences. Used mainly to check if the notification
	 * arrived.
	 */
	public String loadSharedPref(String key){
		// Reopens the preferences on every call and keeps them in the static field that
		// removeSharedPref relies on; returns null when the key is absent.
		mSharedPreferences = this.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		String message = mSharedPreferences.getString(key, null);
		return message;
	}
	
	public void removeSharedPref(String key) {
		// commit writes the change synchronously on the calling thread.
		mSharedPreferences.edit().remove(key).commit();
	}
	
}
