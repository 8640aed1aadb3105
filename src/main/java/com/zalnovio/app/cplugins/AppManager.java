/*
 * Bridges the app's JavaScript side and the native shell, handling actions sent from script and
 * pushing page requests back to it. createApp is expected first: it records this plugin as the
 * shared instance, keeps its callback as a long-lived channel, loads localization, colors, app
 * data and pages, and then shows the application on the UI thread. Most replies keep their
 * callback open, so one script callback can receive many results over time. As the content getter
 * for PagesManager, it turns native page events into JSON messages carrying an actionType and a
 * requestId.
 */
package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.google.gson.Gson;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends CordovaPlugin implements PagesManager.ContentGetter{
	/**
	 * Stays null until a createApp action has been handled, so getInstance returns null before
	 * that.
	 */
	private static AppManager s_instance = null;
	public static final String TAG = AppManager.class.getName(); 
	
	private static final String ACTION_CREATE_APP = "createApp";
	private static final String ACTION_GET_PAGE_RESULT = "getPageResult";	
	private static final String ACTION_GET_ITEMS_RESULT = "getItemsResult";
	private static final String ACTION_SET_LOCALOZATION_DATA = "setLocalizationData";
	private static final String ACTION_ADD_REFRESH_BUTTON = "addRefreshButton";
	private static final String ACTION_REMOVE_REFRESH_BUTTON = "removeRefreshButton";
	private static final String ACTION_BACK_BUTTON_CLICKED = "backButtonClicked";
	private static final String ACTION_SHARE = "share";
	
	
	public static final String KEY_ACTION_TYPE = "actionType";
	public static final String KEY_REQUEST_TOKEN = "requestId";
	
	private static final String KEY_PAGE_ID = "pageId";
	private static final String KEY_TAB_INDEX = "tabIndex";
	private static final String KEY_LINK = "link";
	private static final String KEY_DATA = "data";
	
	private static final String KEY_REULT_TYPE = "resultType";
	
	public static final int RESULT_TYPE_SUCCESS = 1;
	
	public static final int PAGE_ACTIONS_SELECT_PAGE = 0; 
	public static final int PAGE_ACTIONS_REQUEST_PAGE_DATA = 1;
	public static final int PAGE_ACTIONS_SEND_USAGE = 2;
	public static final int PAGE_ACTIONS_REFRESH_PAGE = 11;
	public static final int PAGE_ACTIONS_GET_NEXT_ITEMS = 13;
	public static final int PAGE_ACTIONS_GET_SUB_DATA = 14;
	public static final int PAGE_ACTIONS_OPEN_NEW_PAGE = 15;
	public static final int PAGE_ACTIONS_REPORTS_UPLOAD_IMAGE = 20;
	public static final int PAGE_ACTIONS_REPORTS_SUBMIT_FORM = 21;
	
	/**
	 * Callback from createApp, reused by selectPage, requestPageInitialData and reportUsage to
	 * push messages; these throw if called before createApp has set it.
	 */
	private CallbackContext mCreateAppCallbackCtx;

	
	
	public static AppManager getInstance(){
		return s_instance;
	}
	
	/**
	 * Any exception inside a branch is logged and reported as error("Exception"), yet the method
	 * still returns true; only an unknown action returns false. Actions that reply later send
	 * NO_RESULT with keep-callback first, so the same callback stays usable.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		try{
			if(action.equals(ACTION_CREATE_APP)){
				s_instance = this;
				mCreateAppCallbackCtx = callbackContext;
				createApp(args.getJSONObject(0), callbackContext);
				// Runs after createApp has posted showApplication to the UI thread, so the
				// keep-alive reply does not wait for the UI.
				result = sendNoResult(callbackContext);		
			}
			else if(action.equals(ACTION_GET_ITEMS_RESULT)){	
				getItemsResult(args.getJSONObject(0), callbackContext);
				result = sendNoResult(callbackContext);		
			}
			else if(action.equals(ACTION_GET_PAGE_RESULT)){	
				getPageResult(args.getJSONObject(0), callbackContext);
				result = sendNoResult(callbackContext);		
			}
			else if(action.equals(ACTION_SET_LOCALOZATION_DATA)){	
				setLocalizationData(args.getJSONObject(0));
				// Success is sent straight away, before any UI work the call may cause.
				callbackContext.success();
			}
			else if(action.equals(ACTION_ADD_REFRESH_BUTTON)){	
				addRefreshButton(callbackContext);
				result = sendNoResult(callbackContext);	
			}
			else if(action.equals(ACTION_REMOVE_REFRESH_BUTTON)){	
				removeRefreshButton();	
				// The header change is only posted to the UI thread, so success can arrive before
				// the button is gone.
				callbackContext.success();
			}
			else if(action.equals(ACTION_BACK_BUTTON_CLICKED)){	
				backButtonClicked();	
				callbackContext.success();
			}
			else if(action.equals(ACTION_SHARE)){	
				share(callbackContext, args.getJSONObject(0));
			}
			else{
				result = false;
			}
		} catch(Exception ex) {
			Log.e("Conduit", "Exception on " + action + ": " + ex.toString());
        	Log.e("Conduit", Log.getStackTraceString(ex));
        	callbackContext.error("Exception");
        }
		return result;
	}
	
	/**
	 * Reports success once the chooser activity is started, or an error when the share data yields
	 * no intent.
	 */
	private void share(CallbackContext callbackContext, JSONObject shareInfo) {
		Intent chooserIntent = parseShareData(shareInfo);
		if (chooserIntent != null) {
			cordova.getActivity().startActivity(chooserIntent);
			callbackContext.success();
		} else {
			callbackContext.error("Invalid share data");
		}
	}

	/**
	 * Must run on the UI thread because the activity's back handling touches views; this call only
	 * posts it and returns.
	 */
	private void backButtonClicked() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ConduitFragAct) cordova.getActivity()).backButtonClicked();
			}
		});
	}
	
	
	private void removeRefreshButton(){
		cordova.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run(){
				HeaderFragment headerFrag = ((ConduitFragAct)cordova.getActivity()).getHeaderFrag();
				headerFrag.removeRefreshButton();
			}
		});
	}
	
	/**
	 * Each tap on the header's refresh button sends an OK result with keep-callback set, so the
	 * one callback from this action fires once per tap.
	 */
	private void addRefreshButton(final CallbackContext callbackContext){
		
		cordova.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run(){
				HeaderFragment headerFrag = ((ConduitFragAct)cordova.getActivity()).getHeaderFrag();
				headerFrag.addRefreshButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);
					}
				});
			}
		});
	}
	
	private void setLocalizationData(JSONObject localizationDataObj) throws JSONException{
		LocalizationManager.getInstance().setLocalizationData(localizationDataObj);
	}
	
	/**
	 * The data object is required even when the result is not a success; a missing resultType
	 * counts as RESULT_TYPE_SUCCESS (1).
	 */
	private void getPageResult(JSONObject jsonObject, CallbackContext callbackContext) throws JSONException{
		JSONObject pageObjectData = jsonObject.getJSONObject(KEY_DATA);
		int requestToken = jsonObject.getInt(KEY_REQUEST_TOKEN);
		int resultType = jsonObject.optInt(KEY_REULT_TYPE, RESULT_TYPE_SUCCESS);
		PagesManager.getInstance().getPageResult(requestToken, callbackContext, pageObjectData, resultType);
	}

	
	/**
	 * Marks the call as answered later: NO_RESULT with keep-callback leaves the script callback
	 * open for the results sent afterwards. Always returns true.
	 */
	private boolean sendNoResult(CallbackContext callbackContext){
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
		return true;
	}
	
	/**
	 * Unlike getPageResult, resultType is required here, and data is read only on success; for any
	 * other type a null data object goes on to PagesManager.
	 */
	private void getItemsResult(JSONObject result, CallbackContext callbackContext) throws JSONException{
		final int resultType = result.getInt(KEY_REULT_TYPE);
		JSONObject dataObject = null;
		if(resultType == RESULT_TYPE_SUCCESS){
			dataObject = result.getJSONObject(KEY_DATA);
		}
		int requestToken = result.getInt(KEY_REQUEST_TOKEN);

		PagesManager.getInstance().getItemsResult(requestToken, callbackContext, dataObject, resultType);
	}
	
    /**
     * The order matters: colors and layout are removed from appLayout, and pages from the root,
     * before the remaining JSON is parsed by Gson into AppData. Colors go through LayoutParser,
     * and pages are handed over separately with setPages.
     */
    private void createApp(JSONObject appDataJson, CallbackContext callbackContext) throws JSONException{  
    	mCreateAppCallbackCtx = callbackContext;
    	// Registers this plugin so PagesManager can call selectPage, getNextItems and the other
    	// request methods below.
    	PagesManager.getInstance().setContentGetter(this);
    	
        
    	Gson gson = new Gson();

        LocalizationManager.getInstance().setLocalizationData(appDataJson.getJSONObject("localization"));
        
        JSONObject appLayout = appDataJson.getJSONObject("appLayout");
        JSONObject colors = appLayout.getJSONObject("colors");
        appLayout.remove("colors");
        appLayout.remove("layout");
        HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> colorAppliersMap = LayoutParser.getInstance().parse(colors);
        LayoutApplier.getInstance().setColorAppliersMap(colorAppliersMap);
        
        // Taken out before the Gson parse so the page array is not mapped onto AppData fields.
        JSONArray pages = appDataJson.getJSONArray("pages");
        appDataJson.remove("pages");
        
        gson.fromJson(appDataJson.toString(), AppData.class);
        // On multipane (tablet) resources the navigation type is forced to the sliding menu,
        // overriding the parsed value.
        if (cordova.getActivity().getResources().getBoolean(R.bool.isMultipane)) {
        	AppData.getInstance().setNavigationType(AppData.NAV_SLIDING_MENU);
        }
        // Runs after the multipane override, so the navigation type is final before pages are set.
        AppData.getInstance().setPages(pages);
        
        // showApplication is skipped when the activity is already finishing.
        cordova.getActivity().runOnUiThread(new Runnable() {
        	public void run() {
        		if (!cordova.getActivity().isFinishing())
        			((ConduitFragAct)cordova.getActivity()).showApplication();
            }
        });
    }
	/**
	 * Sent over the createApp callback with keep-callback set, as {actionType:0, requestId,
	 * pageId, tabIndex}.
	 */
	@Override
	public void selectPage(String pageId, int tabIndex, int tokenId) {
		JSONObject actionData = createMessage(PAGE_ACTIONS_SELECT_PAGE, tokenId, pageId, tabIndex);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		mCreateAppCallbackCtx.sendPluginResult(pluginResult);
	}
	@Override
	public void requestPageInitialData(String pageId, int tabIndex, int tokenId) {
		JSONObject actionData = createMessage(PAGE_ACTIONS_REQUEST_PAGE_DATA, tokenId, pageId, tabIndex);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		mCreateAppCallbackCtx.sendPluginResult(pluginResult);
	}
	
	/**
	 * A null callback context means the message is built but never sent.
	 */
	@Override
	public void refreshPageTab(int tokenId, CallbackContext callbackContext) {
		JSONObject actionData = createMessage(PAGE_ACTIONS_REFRESH_PAGE, tokenId);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		if(null != callbackContext){
			callbackContext.sendPluginResult(pluginResult);
		}
	}
	@Override
	public void getNextItems(int tokenId, CallbackContext callbackContext) {
		JSONObject actionData = createMessage(PAGE_ACTIONS_GET_NEXT_ITEMS, tokenId);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	@Override
	public void openNewPage(int tokenId, CallbackContext callbackContext, String link) {
		JSONObject newPageData = new JSONObject();
		try {
			newPageData.putOpt(KEY_LINK, link);
		} catch (JSONException e) {}
		
		JSONObject actionData = createMessage(PAGE_ACTIONS_OPEN_NEW_PAGE, tokenId, null, -1, "newPageData", newPageData);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	@Override
	public void getPageSubData(int tokenId, CallbackContext callbackContext, String dataId) {
		JSONObject subListData = new JSONObject();
		try {
			subListData.putOpt("postId", dataId);
		} catch (JSONException e) {}
		JSONObject actionData = createMessage(PAGE_ACTIONS_GET_SUB_DATA, tokenId, null, -1, "subListData", subListData);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	/**
	 * The caller's requestType becomes the actionType as given, and the data is placed under
	 * "data"; with the PAGE_ACTIONS_REPORTS_* codes (20, 21) no pageId or tabIndex is added.
	 */
	@Override
	public void genericRequest(int tokenId, CallbackContext callbackContext, JSONObject data, int requestType) { 
		JSONObject actionData = createMessage(requestType, tokenId, null, -1, "data", data);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	/**
	 * Builds the message that goes to script. pageId and tabIndex are added only for actions 0 and
	 * 1; the extra payload only when postDataKey is non-null. putOpt skips null values, so
	 * createMessage(13, 7) gives {"actionType":13,"requestId":7}. A JSON error is logged, and the
	 * message built so far is returned.
	 */
	private JSONObject createMessage(int actionType, int requestId, String pageId, int tabIndex, String postDataKey, JSONObject postDataObject){
		JSONObject message = new JSONObject();
		try{
			message.putOpt(KEY_ACTION_TYPE, actionType);
			message.putOpt(KEY_REQUEST_TOKEN, requestId);
			if(actionType == PAGE_ACTIONS_SELECT_PAGE || actionType == PAGE_ACTIONS_REQUEST_PAGE_DATA){
				message.putOpt(KEY_PAGE_ID, pageId);
				message.putOpt(KEY_TAB_INDEX, tabIndex);
			}
			
			if(null != postDataKey){
				message.putOpt(postDataKey, postDataObject);
			}
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return message;
	}
	
	private JSONObject createMessage(int actionType, int requestId){
		return createMessage(actionType, requestId, null, -1);
	}
	
	private JSONObject createMessage(int actionType, int requestId, String pageId, int tabIndex){
		return createMessage(actionType, requestId, pageId, tabIndex, null, null);
	}

	/**
	 * Maps the share JSON onto SocialInfo by field name; Utils.Social decides whether it makes an
	 * intent or null.
	 */
	private Intent parseShareData(JSONObject shareInfo) {
		Gson gson = new Gson();
		SocialInfo socialInfo = gson.fromJson(shareInfo.toString(), SocialInfo.class);
        return Utils.Social.parseShareData(cordova.getActivity(), socialInfo);
	}
	
	/**
	 * Unlike the other messages, this one carries no requestId. It always goes through the
	 * createApp callback.
	 */
	@Override
	public void reportUsage(String pageId, String label){
		JSONObject actionData = new JSONObject();
		try {
			actionData.putOpt(KEY_ACTION_TYPE, PAGE_ACTIONS_SEND_USAGE);
			actionData.putOpt(KEY_PAGE_ID, pageId);
			// hardcoded value for usage events
			actionData.putOpt("usageEventType", 1);
			actionData.putOpt("meta", label);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, actionData);
		pluginResult.setKeepCallback(true);
		mCreateAppCallbackCtx.sendPluginResult(pluginResult);
	}
}
