/*
 * Picks, for each service name, an override made of a locally registered executor and parameters
 * from a JSON array passed in. The constructor parses the array into per-name version lists and
 * builds the fixed client-side table. It then keeps only names present in both, at the highest
 * version number both sides list. Lookups afterwards are plain map reads that return that executor
 * and its params, or null when no override applies.
 */
package com.zalnovio.app.core.services.override;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles logic around service overrides.
 */
public class OverrideServicesManager {
	
	/* Consts */
	private static final int NO_OVERRIDE_VERSION = -1;
	
	/* Members */
	private HashMap<String, Pair<ServiceExecutor, JSONObject>> mOverrideServices;

	/* Ctor */
	public OverrideServicesManager(JSONArray overrideServices){
		mOverrideServices = new HashMap<String, Pair<ServiceExecutor,JSONObject>>();
		
		// Each array entry needs a string key, an int version and an object params; a null array
		// yields an empty map and so no overrides.
		HashMap<String, ArrayList<Pair<Integer, JSONObject>>> amsOverrideServices = parseAmsOverrideServices(overrideServices);
		HashMap<String, ArrayList<Pair<Integer, ServiceExecutor>>> clientOverrideServices = createClientOverrideServices();
		createFinalOverrideServices(amsOverrideServices, clientOverrideServices);
		
	}
	
	public Pair<ServiceExecutor, JSONObject> getServiceOverride(String serviceName){
		return mOverrideServices.get(serviceName);
	}
	
	private void createFinalOverrideServices(HashMap<String, ArrayList<Pair<Integer, JSONObject>>> amsOverrideServices,
			HashMap<String, ArrayList<Pair<Integer, ServiceExecutor>>> clientOverrideServices){
		
		Set<String> serviceNames = amsOverrideServices.keySet();
		for (String name : serviceNames){
			if (clientOverrideServices.containsKey(name)){
				ArrayList<Pair<Integer, JSONObject>> amsVersionsList = amsOverrideServices.get(name);
				ArrayList<Pair<Integer, ServiceExecutor>> clientVersionsList = clientOverrideServices.get(name);
				
				// Starting at -1 means only versions of 0 or more can be picked, and the strict
				// comparison keeps the first entry when the array lists one version twice.
				int maxVer = NO_OVERRIDE_VERSION;
				Pair<Integer, JSONObject> maxAmsVersion = null;
				Pair<Integer, ServiceExecutor> maxClientVer = null;
				for (Pair<Integer, JSONObject> amsVersion : amsVersionsList){
					for (Pair<Integer, ServiceExecutor> clientVersion : clientVersionsList){
						// Example: array versions 1 and 3 against client versions 1 and 2 match
						// only at 1, so the version-1 params are paired with the executor.
						if (amsVersion.first == clientVersion.first){
							if (amsVersion.first > maxVer){
								maxVer = amsVersion.first;
								maxAmsVersion = amsVersion;
								maxClientVer = clientVersion;
							}
						}
					}
				}
				
				if (maxVer != NO_OVERRIDE_VERSION){
					mOverrideServices.put(name, new Pair<ServiceExecutor, JSONObject>(maxClientVer.second, maxAmsVersion.second));
				}
				
			}
		}
	}
	
	private HashMap<String, ArrayList<Pair<Integer, ServiceExecutor>>> createClientOverrideServices(){
		HashMap<String, ArrayList<Pair<Integer, ServiceExecutor>>> clientOverrideServices = new HashMap<String, ArrayList<Pair<Integer,ServiceExecutor>>>();
		// One executor instance serves both registered service names at versions 1 and 2, and both
		// keys share the same list object.
		ServiceExecutor twitterExecutor = new TwitterExecutor();
		
		ArrayList<Pair<Integer, ServiceExecutor>> twitterArrayList = new ArrayList<Pair<Integer, ServiceExecutor>>();
		twitterArrayList.add(new Pair<Integer, ServiceExecutor>(1, twitterExecutor));
		twitterArrayList.add(new Pair<Integer, ServiceExecutor>(2, twitterExecutor));
		
		clientOverrideServices.put("CMS_TWITTER_USER_GET", twitterArrayList);
		clientOverrideServices.put("CMS_TWITTER_QUERY_GET", twitterArrayList);
		
		return clientOverrideServices;
 	}
	
	private HashMap<String, ArrayList<Pair<Integer, JSONObject>>> parseAmsOverrideServices(JSONArray overrideServices){
		HashMap<String, ArrayList<Pair<Integer, JSONObject>>> amsOverrideServices = new HashMap<String, ArrayList<Pair<Integer, JSONObject>>>();
		
		if (overrideServices != null){
			// parse overridesServices array
			int arrLen = overrideServices.length();
			for (int i = 0; i < arrLen; ++i){
				try {
					JSONObject overrideServiceObj = overrideServices.getJSONObject(i);
					String key = overrideServiceObj.getString("key");
					
					ArrayList<Pair<Integer, JSONObject>> list;
					// Entries sharing a key gather into one list in array order, and that order
					// decides which duplicate version the search above keeps.
					if (amsOverrideServices.containsKey(key)){
						list = amsOverrideServices.get(key);
					} else {
						list = new ArrayList<Pair<Integer, JSONObject>>();
					}
					
					list.add(new Pair<Integer, JSONObject>(overrideServiceObj.getInt("version"), overrideServiceObj.getJSONObject("params")));
					amsOverrideServices.put(key, list);
					
				} catch (JSONException e) {
					// stop parsing at the first entry that fails to parse, keeping what was parsed so far
					break;
				}
			}
		}
		
		return amsOverrideServices;
	}
	
}
