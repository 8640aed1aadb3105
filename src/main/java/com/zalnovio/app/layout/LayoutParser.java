/*
 * Turns a nested JSON color description into a map from flattened path keys to per-state
 * ColorApplier maps. parse replaces the result map and walks the JSON recursively. An object with
 * no "type" key is descended into, and its key is appended to a path that starts at "clr". An
 * object whose type has a registered ColorParser has its "data" object parsed once for each state
 * it holds. The four inner parsers share the outer instance's parseColor and parsePixelSize
 * helpers, and the single instance is created lazily by getInstance.
 */
package com.zalnovio.app.layout;

import android.graphics.Color;
import android.util.Log;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier.BorderColorApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutApplier.GradientBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.IconColorApplier;
import com.zalnovio.app.layout.LayoutApplier.SolidBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.TextColorApplier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutParser
{
    private static final String KEY_COLOR = "color";
    private static final String KEY_SHADOW = "shadow";
    private static final String TYPE = "type";
    private static final String TYPE_BACKGROUND = "background";
    private static final String TYPE_BORDER = "border";
    private static final String TYPE_TEXT = "text";
    private static final String TYPE_ICON = "icon";
    private static final String DATA = "data";
    public static final String STATE_CLICKED = "clicked";
    public static final String STATE_SELECTED = "selected";
    public static final String STATE_DEFAULT = "default";
    public static final String STATE_DISABLED = "disabled";
    public static final String STATE_CHECKED = "checked";
    private static final String KEY_DELIMETER = "_";
    /**
     * Result of the latest parse call: a path key such as "clr_header_title" maps to a state name
     * ("default", "clicked", "selected", "disabled", "checked") and then to its applier. A new map
     * is assigned at the start of every parse, so a map returned earlier is not changed by later
     * calls.
     */
    HashMap <String, HashMap <String, ColorApplier >> mColorAppliersMap;

    private static final String TAG = LayoutParser.class.getName();
    private static LayoutParser mInstance;
    /**
     * Maps each leaf "type" value to its parser and is built once in the constructor. A leaf whose
     * type is not one of the four keys put here yields no entry.
     */
    private HashMap<String, LayoutParser.ColorParser> mParsersMap;

    private LayoutParser() {
	createParsersMap();
    }

    private void createParsersMap() {
	mParsersMap = new HashMap<String, ColorParser>();
	mParsersMap.put(TYPE_BACKGROUND, new BackgroundColorParser());
	mParsersMap.put(TYPE_BORDER, new BorderColorParser());
	mParsersMap.put(TYPE_TEXT, new TextColorParser());
	mParsersMap.put(TYPE_ICON, new IconColorParser());
    }

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static LayoutParser getInstance() {
	if (mInstance == null) {
	    mInstance = new LayoutParser();
	}
	return mInstance;
    }
    
    //first param is the  colors obj
    public HashMap <String, HashMap <String, ColorApplier >> parse(JSONObject colors) throws JSONException {
	// Example: {"header":{"title":{"type":"text","data":{"default":{...}}}}} yields one entry
	// under the key "clr_header_title", holding a "default" applier.
	mColorAppliersMap = new HashMap <String, HashMap <String, ColorApplier >>();
	parseRecursice(colors,"clr");
	return mColorAppliersMap;
    }
    
    /**
     * Every value under every key must be a JSON object, or getJSONObject throws JSONException and
     * the whole parse aborts. Entries put before the failure stay in mColorAppliersMap, but parse
     * does not return them.
     */
    private void parseRecursice(JSONObject colors,String colorKey) throws JSONException{
	Iterator<?> iter = colors.keys();
	while (iter.hasNext()) {
	    String key = (String) iter.next();
	    JSONObject colorObj = colors.getJSONObject(key);
	    // The path grows by one segment per level, for example "clr" plus "header" gives
	    // "clr_header".
	    String newColorKey = colorKey + KEY_DELIMETER + key;
	    // The presence of "type" alone decides leaf or branch. A leaf with an unknown type or no
	    // "data" object adds nothing and is not descended into.
	    if(colorObj.has(TYPE)){
		String type = colorObj.optString(TYPE);
		ColorParser colorParser;
		HashMap <String, ColorApplier > colorAppliers = null;
		colorParser = mParsersMap.get(type);
		if (colorParser != null) {
		    JSONObject colorData = colorObj.optJSONObject(DATA);
		    if (colorData != null) {
			colorAppliers = new HashMap <String, ColorApplier >();
			parseState(STATE_DEFAULT, colorParser, colorData, colorAppliers);
			parseState(STATE_CLICKED, colorParser, colorData, colorAppliers);
			parseState(STATE_SELECTED, colorParser, colorData, colorAppliers);
			parseState(STATE_DISABLED, colorParser, colorData, colorAppliers);
			
			// The "selected" data is parsed a second time and stored under "checked" with the
			// state_checked attribute, so checked views get the same colors as selected ones.
			JSONObject stateColor = colorData.optJSONObject(STATE_SELECTED);
			if (stateColor != null) {
			    colorAppliers.put(STATE_CHECKED, colorParser.parse(stateColor, convertToStateInt(STATE_CHECKED)));
			}
		    }
		}
		// The map is added whenever the type is known and "data" exists, even when it is empty
		// because no state key matched. Its values can also be null when a parser returns null, as
		// IconColorParser does for an empty color.
		if(colorAppliers!=null){
		    mColorAppliersMap.put(newColorKey, colorAppliers);	
		}
		
	    }else{
		//doesn't have type tag, go deeper
		parseRecursice(colorObj,newColorKey);
	    }
	
	}
    }

    /**
     * A missing state, or one whose value is not an object, leaves colorAppliers unchanged.
     */
    private void parseState(String state, ColorParser colorParser, JSONObject colorObj, HashMap <String, ColorApplier > colorAppliers) throws JSONException {
	JSONObject stateColor = colorObj.optJSONObject(state);
	if (stateColor != null) {
	    colorAppliers.put(state, colorParser.parse(stateColor, convertToStateInt(state)));
	}
    }

    /**
     * Only "default", "clicked", "selected" and "checked" have their own attribute. Any other
     * name, including "disabled", falls through to state_empty.
     */
    private int convertToStateInt(String state) {
	return state.equals(STATE_DEFAULT) ? 
		android.R.attr.state_enabled :
		    state.equals(STATE_CLICKED) ? 
			    android.R.attr.state_pressed :
				state.equals(STATE_SELECTED) ?
					android.R.attr.state_selected :
					    state.equals(STATE_CHECKED) ? 
						    android.R.attr.state_checked : android.R.attr.state_empty;
    }

    /**
     * A missing "#" is added, so "ff0000" is parsed as "#ff0000". Blank or unparsable input
     * returns 0, which as an ARGB color int is fully transparent.
     */
    private int parseColor(String color) {
	int c = 0;
	if (!Utils.Strings.isBlankString(color)) {
	    String s = color.startsWith("#") ? color : "#" + color;
	    try {
		c = Color.parseColor(s);
	    } catch (Exception e) {
		Log.e(TAG, e.getMessage());
	    }
	}
	return c;
    }

    /**
     * "12px" is taken as 12 raw pixels, and "12" is taken as dp and passed to
     * Utils.UI.convertDpToPx. Any failure returns -1: an empty string, "12.5px" (Integer.valueOf
     * rejects the fraction) and null all fail.
     */
    public float parsePixelSize(String width) {
	float result = -1;
	try {
	    if (width.endsWith("px")) {
		width = width.substring(0, width.length() - 2);
		result = Integer.valueOf(width);
	    } else {
		result = Utils.UI.convertDpToPx(Float.valueOf(width));
	    }
	} catch (Exception e) {
	    Log.e(TAG, e.getMessage());
	}
	return result;
    }

    // =========================== parse color ========================//
    private interface ColorParser {
	/**
	 * Gets one state's JSON object and the Android state attribute from convertToStateInt, and
	 * returns the applier for that state or null.
	 */
	public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException;
    }

    // "type":"border",
    class BorderColorParser implements ColorParser {
	private static final String KEY_WIDTH = "width";
	/**
	 * Marks a side with no entry in the color array; the width array uses -1 for the same purpose.
	 */
	static final int NO_BORDER = -1;

	/**
	 * Fixes the index meaning for both arrays passed to BorderColorApplier: 0 top, 1 bottom, 2
	 * right, 3 left.
	 */
	private final String[] KEY_BORDRES = { "top", "bottom", "right",
		"left" };

	@Override
	public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
	    BorderColorApplier colorApplier = null;
	    if (colorJsonObj != null) {
		int[] colors = { NO_BORDER, NO_BORDER, NO_BORDER, NO_BORDER };
		float[] widths = { -1, -1, -1, -1 };

		for (int i = 0; i < 4; i++) {
		    // isNull is true for a missing key or a JSON null. A side that is present must hold an
		    // object with "color" and "width" strings, or getString throws JSONException.
		    if (!colorJsonObj.isNull(KEY_BORDRES[i])) {
			JSONObject border = colorJsonObj.getJSONObject(KEY_BORDRES[i]);
			colors[i] = parseColor(border.getString(KEY_COLOR));
			widths[i] = parsePixelSize(border.getString(KEY_WIDTH));
			// A width that parses to exactly 1 becomes 2, so "1px" gives 2. Larger or dp-converted
			// values are left unchanged.
			if (widths[i] == 1) {
			    widths[i]++;
			}
		    }
		}
		colorApplier = new BorderColorApplier(colors, widths, state);
	    }
	    return colorApplier;
	}
    }

    // "type":"text",
    private class TextColorParser implements ColorParser {
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";
	private static final String KEY_BLUR = "blur";

	@Override
	public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
	    ColorApplier colorApplier = null;
	    if (colorJsonObj != null) {
		// The -1 defaults stay in place for the shadow values when there is no "shadow" object.
		int textColor = -1, shadowColor = -1;
		float x = -1, y = -1, blur = -1;
		textColor = parseColor(colorJsonObj.optString(KEY_COLOR));
		JSONObject shadow = colorJsonObj.optJSONObject(KEY_SHADOW);
		if (shadow != null) {
		    shadowColor = parseColor(shadow.optString(KEY_COLOR));
		    // A missing "x" gives "", which does not end with "px" and makes Float.valueOf throw,
		    // so x becomes -1. The same holds for "y" and "blur".
		    x = parsePixelSize(shadow.optString(KEY_X));
		    y = parsePixelSize(shadow.optString(KEY_Y));
		    blur = parsePixelSize(shadow.optString(KEY_BLUR));
		}
		colorApplier = new TextColorApplier(textColor, blur, shadowColor, x, y, state);
	    }
	    return colorApplier;
	}
    }

    // "type":"icon",
    private class IconColorParser implements ColorParser {

	@Override
	public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
	    ColorApplier colorApplier = null;
	    // colorJsonObj is non-null here because parseState only calls with an object. A missing
	    // "color" gives "", which returns null instead of an applier.
	    String color = colorJsonObj.optString(KEY_COLOR);
	    if (!"".equals(color)) {
		colorApplier = new IconColorApplier(parseColor(color), state);
	    }
	    return colorApplier;
	}
    }

    // "type":"background",
    private class BackgroundColorParser implements ColorParser {
	private static final String KEY_LOCATION = "location";
	private static final String KEY_DIAGONAL = "diagonal";
	private static final String KEY_DIAGONAL2 = "diagonal2";
	private static final String KEY_RADIAL = "radial";
	private static final String KEY_HORIZONTAL = "horizontal";
	private static final String KEY_ORIENTATION = "orientation";

	private static final String BG_TYPE_SOLID = "solid";
	private static final String BG_TYPE_GRADIENT = "gradient";

	@Override
	public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
	    ColorApplier colorApplyer = null;
	    // This nested "type" (solid or gradient) is a separate key from the outer
	    // "type":"background". Any other value, or none, returns null.
	    String backGroundType = colorJsonObj.optString(TYPE);
	    if (BG_TYPE_SOLID.equals(backGroundType)) {
		colorApplyer = parseSolidMetaData(colorJsonObj, state);
	    } else if (BG_TYPE_GRADIENT.equals(backGroundType)) {
		colorApplyer = parseGradientMetaData(colorJsonObj, state);
	    }
	    return colorApplyer;
	}

	/**
	 * A shadowed applier is built only when "shadow" has a non-empty color. Otherwise the check at
	 * the fallback below builds a plain solid one, and an empty main color returns null.
	 */
	private ColorApplier parseSolidMetaData(JSONObject colorData, int state)
		throws JSONException {
	    ColorApplier colorApplier = null;
	    String color = colorData.optString(KEY_COLOR);
	    if (!"".equals(color)) {
		JSONObject shadow = colorData.optJSONObject(KEY_SHADOW);
		if (shadow != null) {
		    String shadowColor = shadow.optString(KEY_COLOR);
		    if (!"".equals(shadowColor)) {
			colorApplier = new SolidBgColorApplier(
				LayoutParser.this.parseColor(color),
				LayoutParser.this.parseColor(shadowColor), state);
		    }
		}
		if(colorApplier == null){
		    colorApplier = new SolidBgColorApplier(LayoutParser.this.parseColor(color), state);	
		}
		
	    }
	    return colorApplier;
	}

	/**
	 * "orientation" and the "color" array are required, and getString or getJSONArray throw if
	 * either is missing. Each array item needs "color" and a numeric "location". For
	 * [{"color":"ff0000","location":0},{"color":"0000ff","location":1}] the two parallel arrays
	 * get length 2, with positions 0.0 and 1.0.
	 */
	private ColorApplier parseGradientMetaData(JSONObject colorData, int state)
		throws JSONException {
	    String orientationStr = colorData.getString(KEY_ORIENTATION);
	    JSONArray colorsAndPositions = colorData.getJSONArray(KEY_COLOR);
	    int length = colorsAndPositions.length();
	    int[] gradientColors = new int[length];
	    float[] gradientpositions = new float[length];
	    for (int i = 0; i < length; i++) {
		JSONObject singleItem = colorsAndPositions.getJSONObject(i);
		gradientColors[i] = parseColor(singleItem.getString(KEY_COLOR));
		gradientpositions[i] = (float) singleItem.getDouble(KEY_LOCATION);
	    }
	    // Any orientation not listed below is drawn as vertical.
	    int orientation = GradientBgColorApplier.ORIENTATION_VERTICAL;// any other value
	    if (KEY_HORIZONTAL.equals(orientationStr)) {
		orientation = GradientBgColorApplier.ORIENTATION_HORIZONTAL;
	    } else if (KEY_DIAGONAL.equals(orientationStr)) {
		orientation = GradientBgColorApplier.ORIENTATION_DIAGONAL;
	    }else if (KEY_DIAGONAL2.equals(orientationStr)) {
		orientation = GradientBgColorApplier.ORIENTATION_DIAGONAL2;
	    }else if (KEY_RADIAL.equals(orientationStr)) {
		orientation = GradientBgColorApplier.ORIENTATION_RADIAL;
	    } 
		    

	    return new GradientBgColorApplier(gradientColors, gradientpositions,
		    orientation, state);
	}
    }
}
