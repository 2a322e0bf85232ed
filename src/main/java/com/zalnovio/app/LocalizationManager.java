/*
 * Process-wide singleton holding a dictionary of translated strings, number-format separators and
 * a right-to-left flag. setLocalizationData must run first to load the dictionary and symbols.
 * overrideTranslation then merges extra entries into that dictionary. getTranslatedString looks a
 * key up in a per-call override, then the dictionary, then falls back to the key, and fills {name}
 * placeholders. The formatNumber overloads use the loaded separators.
 */
package com.zalnovio.app;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager {

	private JSONObject mStringsDictionary;
	private static final String DECIMAL_SYMBOL = "_decimalSymbol";
	private static final String DIGIT_GROUP_SYMBOL = "_digitGroupingSymbol";
	private static final String IS_RTL = "isRtl";
	private DecimalFormatSymbols mDecimalFormatSymbols;
	private static LocalizationManager sInstance;
	private boolean mIsRtl;

	private LocalizationManager() {}

	/**
	 * Creates the instance on first call.
	 */
	public static LocalizationManager getInstance() {
		if (sInstance == null) {
			sInstance = new LocalizationManager();
		}
		return sInstance;
	}

	/**
	 * Throws JSONException if "items", either separator key or "isRtl" is missing. Only the first
	 * character of each separator string is used, so an empty string throws. The dictionary is
	 * replaced before the separators are read, so a failure midway leaves the new dictionary with
	 * the old symbols.
	 */
	public void setLocalizationData(JSONObject localizationData) throws JSONException {
		mStringsDictionary = localizationData.getJSONObject("items");
		mDecimalFormatSymbols = new DecimalFormatSymbols();
		mDecimalFormatSymbols.setDecimalSeparator(mStringsDictionary.getString(DECIMAL_SYMBOL).charAt(0));
		mDecimalFormatSymbols.setGroupingSeparator(mStringsDictionary.getString(DIGIT_GROUP_SYMBOL).charAt(0));
		mIsRtl = localizationData.getBoolean(IS_RTL);
	}

	/**
	 * Null input is ignored; each override key replaces any existing dictionary entry with the
	 * same key.
	 */
	public void overrideTranslation(JSONObject overrideValues) {
		if (overrideValues != null) {
			Iterator<String> iter = overrideValues.keys();
			if (iter != null) {
				while (iter.hasNext()) {
				    try {
				        String key = iter.next();
				        mStringsDictionary.putOpt(key, overrideValues.opt(key));
				        
				    } catch (JSONException ignored) {}
				}
			}
		}
	}

	public String getTranslatedString(String key,JSONObject  overrideTranslation, HashMap<String, String> params) {
		try {
			String value = null;
			// Unwraps placeholder-style keys, for example "{$title}" becomes "title".
			if (key != null && key.startsWith("{$") && key.endsWith("}")) {
				key = key.substring(2, key.length() - 1);
			}
			if (overrideTranslation != null && overrideTranslation.has(key)) {
				value = overrideTranslation.optString(key);
			} 
			// value is still null only when the per-call override lacks the key; a missing
			// dictionary entry returns the key itself.
			if (value == null) {
				if (mStringsDictionary.has(key)) {
					value = mStringsDictionary.optString(key);
				} else {	
					value = key;
				}
			}
			if (value != null && params != null) {
				for (String curKey : params.keySet()) {
					// Example: value "Hi {name}" with params name→"Ann" gives "Hi Ann". The
					// quoting makes regex characters in keys and $ or \ in values literal; a null
					// param value throws, which ends in the "" return.
					value = value.replaceAll("\\{"+ Pattern.quote(curKey) +"\\}", Matcher.quoteReplacement(params.get(curKey)));
				}
			}

			return value;
		} catch(Exception e) {
                    Utils.Log.e("LocalizationManager", "exception in getTranslatedString", e);               
		}
		return "";
	}

	public String formatNumber(float number) {
		// Groups digits by three and keeps at most three decimals; with '.' and ',' as separators,
		// 12345.25 formats as "12,345.25".
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
		return formatter.format(number); 
	}

	public String formatNumber(int number) {
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
		return formatter.format(number); 
	}

	public boolean isRtl() {
		return mIsRtl;	
	}
}
