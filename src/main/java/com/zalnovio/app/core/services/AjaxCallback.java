/*
 * Wraps an AQuery request that fetches a URL as a JSONObject and reports to the given callback:
 * success with the parsed object, or fail with the fixed message "Error" whenever no object came
 * back, whatever the status.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class AjaxCallback {
	
	private AQuery mAq;
	
	public AjaxCallback(Context context){
		mAq = new AQuery(context);
	}
	
	public void ajax(String url, final CallBack<JSONObject> callBack){
		mAq.ajax(url, JSONObject.class, new com.androidquery.callback.AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null){
					callBack.success(json);
				} else {
					callBack.fail("Error");
				}
			}});
	}

}
