/*
 * Fills {key} placeholders in URL templates from JSON parameters, through one lazily created
 * shared instance. Default parameters are applied first and per-call ones second. A placeholder
 * already filled by a default can't be filled again by a call parameter with the same name.
 */
package com.zalnovio.app.core.services;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlGenerator {
	
	/* SingleTon */
	private static UrlGenerator mInstance;
	public static UrlGenerator getInstance(){
		if (mInstance == null){
			mInstance = new UrlGenerator();
		}
		
		return mInstance;
	}
	
	/* Members */
	private JSONObject mDefaultParams;
	
	/* Ctor */
	public UrlGenerator(){
		mDefaultParams = new JSONObject();
	}
	
	public void setDefaultParams(JSONObject params){
		
		try {
			Iterator<?> iterator =  params.keys();
			while (iterator.hasNext()){
				String key = (String) iterator.next();
				String value = params.getString(key);
				// Merges rather than replaces: earlier defaults stay, and a repeated key takes the
				// new value.
				mDefaultParams.put(key, value);
			}
		} catch (JSONException e) {
			// do nothing
		}
	}
	
	public String generateUrl(String srcUrl, JSONObject params){
		// for now implements default place holder i.e {Key} format.
		String urlWithDeviceParams = innerGenerateUrl(srcUrl, mDefaultParams);
		String urlWithAllParams = innerGenerateUrl(urlWithDeviceParams, params);
		
		return urlWithAllParams;
	}
	
	private String innerGenerateUrl(String srcUrl, JSONObject params){
		StringBuilder newUrl = new StringBuilder(srcUrl);
		
		try {
			Iterator<?> iterator =  params.keys();
			while (iterator.hasNext()){
				String key = (String) iterator.next();
				String value = params.getString(key);
				
				String macro = "{" + key + "}";
				
				String strNewUrl = newUrl.toString();
				// Replaces every occurrence, so "/{lang}/items/{id}" with default lang=en and call
				// param id=5 becomes "/en/items/5" after both passes.
				strNewUrl = newUrl.toString().replace(macro, value);
				newUrl = new StringBuilder(strNewUrl);
			}
		} catch (JSONException e) {
			// do nothing
		}
		
		return newUrl.toString();
	}
}
