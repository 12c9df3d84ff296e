/*
 * A mutable value object: XMLGetter.FileGrab reads url and data from it and writes the response
 * bytes into it. A null response after the call means the fetch failed.
 */
package com.minevel.DataManagement;

import java.util.HashMap;

/* One request to the server: the url, the fields to post (byte[] values go as file parts) and the answer */
public class DataRequest {

	public enum APSHudType {
		kAPSHudTypeRegular,
		kAPSHudTypeNone
	}

	public String url;
	public Object delegate;
	public String hudText;
	public HashMap<String, Object> data = null;
	public byte[] response = null;

	public DataRequest(String url, Object delegate, String hudText) {
		this.url = url;
		this.delegate = delegate;
		this.hudText = hudText;
	}
}
