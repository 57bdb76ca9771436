/*
 * Collects form fields in a map and turns them into a UTF-8 url-encoded request body.
 */
package com.almero.app.serviceid.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import com.almero.app.serviceid.util.Logger;

public class QueryParams {
	private HashMap<String, String> params = new HashMap<String, String>();

	public Iterator<String> keyIterator() {
		return params.keySet().iterator();
	}
	
	public void put(String name, String value) {
		// A repeated name replaces the earlier value.
		params.put(name, value);
	}
	
	public UrlEncodedFormEntity toFormEntity() {
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>(params.size());
		Iterator<String> iter = keyIterator();
		// Fields come out in HashMap iteration order, not insertion order. A null value is sent as
		// an empty field, so put("a", null) yields "a=".
		while (iter.hasNext()) {
			String name = iter.next();
			String value = params.get(name);
			if (value == null) {
				nvps.add(new BasicNameValuePair(name, ""));
			} else {
				nvps.add(new BasicNameValuePair(name, value));
			}
		}
		
		try {
			return new UrlEncodedFormEntity(nvps, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.info("QueryString", e.toString());
		}
		// This line is reached only if UTF-8 is unsupported, in which case callers receive null.
		return null;
	}
	
}
