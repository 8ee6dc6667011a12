/*
 * Reads one product's variables from manifest JSON into a two-level map: product name to a map of
 * variable names and values.
 */
package com.sdk.core.engine.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductVariables implements Serializable {

	public HashMap<String, HashMap<String, String>> variables;

	public ProductVariables() {
		super();
	}

	/**
	 * A JSONException is printed and swallowed, so the object may be left partly filled or with
	 * null variables.
	 */
	public ProductVariables(JSONObject data) {

		try {
			readJson(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a "Product" key nothing is read and getVariables returns null. With it, "Vars" is
	 * required, and all its entries merge into one map for that product.
	 */
	public void readJson(JSONObject data) throws JSONException {
		if (data.has("Product")){

			String product = data.getString("Product");
			variables = new HashMap<String, HashMap<String, String>>();

			JSONArray jsonArray = data.getJSONArray("Vars");

			HashMap<String, String> product_variables = new HashMap<String, String>();
			getVariables().put(product, product_variables);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject new_kvp = jsonArray.getJSONObject(i);

				// Each Vars object is read as name/value pairs of keys in iteration order. The
				// value under the first key becomes the variable name and the value under the
				// second becomes its value. With keys k then v holding "color" and "red", the
				// entry is color=red.
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = new_kvp.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// an entry with a name and no value is skipped
					if (!iterator.hasNext()) {
						break;
					}
					String value = iterator.next();
					product_variables.put(new_kvp.getString(key),
							new_kvp.getString(value));

				}
			}

		}
	}

	public HashMap<String, HashMap<String, String>> getVariables() {
		return variables;
	}

}
