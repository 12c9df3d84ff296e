/*
 * Network and XML helpers. FileGrab makes a blocking HTTP request for a DataRequest and posts its
 * data as multipart/form-data; GenericViewController calls it from a background thread.
 * FileGrabTempFile streams a URL to disk. XMLParser flattens a document into one list of attribute
 * maps per requested tag, and the result stays in responseHashMap until cleanup or the next parse.
 */
package com.minevel.DataManagement;

import android.util.Xml;

import com.minevel.CoreServices.DebugClass;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* Fetches files from the server and parses the app's XML documents */
public class XMLGetter {

	/**
	 * Marks the boundaries between the parts of the posted body.
	 */
	private static final String BOUNDARY = "----MinevelFormBoundary";

	// tag name -> list of the attribute maps of the elements with that tag
	public HashMap<String, Object> responseHashMap = null;

	// Fetches req.url synchronously, posting req.data when it is set; response stays null on failure
	public DataRequest FileGrab(DataRequest req, Object progressDelegate) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(req.url).openConnection();
			// Without data the request stays a plain GET.
			if (req.data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				for (Map.Entry<String, Object> field : req.data.entrySet()) {
					// Null values are skipped, and no part is written for them.
					if (field.getValue() == null)
						continue;
					out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"");
					// byte[] values become file parts named after their key. Any other value is
					// sent as the UTF-8 text of its toString().
					if (field.getValue() instanceof byte[]) {
						out.writeBytes("; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
						out.write((byte[]) field.getValue());
					} else {
						out.writeBytes("\r\n\r\n");
						out.write(field.getValue().toString().getBytes("UTF-8"));
					}
					out.writeBytes("\r\n");
				}
				// The closing delimiter ends with two dashes. For data {a=1} the body is the
				// boundary line, the a part header, a blank line, 1, then the closing delimiter.
				out.writeBytes("--" + BOUNDARY + "--\r\n");
				out.close();
			}
			// Any status other than 200 leaves response null, the same as an exception does.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				copy(connection.getInputStream(), bytes);
				req.response = bytes.toByteArray();
			}
		} catch (Exception e) {
			DebugClass.Log("FileGrab failed for " + req.url + ": " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Returns the same request object, now filled in.
		return req;
	}

	// Downloads into a temporary file beside the destination, then moves it there
	public boolean FileGrabTempFile(String url, String path) {
		File destination = new File(path);
		// Writing to a .tmp file first means a failed download never leaves a partial file at
		// path.
		File temp = new File(path + ".tmp");
		try {
			// A bare file name has no parent, so getParentFile gives null and the resulting
			// exception makes the method return false.
			destination.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			OutputStream out = new FileOutputStream(temp);
			copy(connection.getInputStream(), out);
			out.close();
			connection.disconnect();
			// The result is whether the move to path succeeded.
			return temp.renameTo(destination);
		} catch (Exception e) {
			DebugClass.Log("FileGrabTempFile failed for " + url + ": " + e);
			temp.delete();
			return false;
		}
	}

	// Copies the stream and closes it
	public static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		// Only the input is closed here; the caller closes out.
		in.close();
	}

	// Collects the attributes of each element whose tag is one of tags; an empty text gives an empty document
	public XMLGetter XMLParser(String name, String xml, ArrayList<String> tags) {
		// Every requested tag gets a list up front, so callers always find one for each tag, even
		// if it is empty.
		responseHashMap = new HashMap<String, Object>();
		for (String tag : tags)
			responseHashMap.put(tag, new ArrayList<HashMap<String, Object>>());
		if (xml == null || xml.trim().length() == 0)
			return this;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// Walks every event. Elements match by tag at any depth, and only their attributes are
			// read, not their text or children.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && tags.contains(parser.getName())) {
					HashMap<String, Object> attributes = new HashMap<String, Object>();
					for (int i = 0; i < parser.getAttributeCount(); i++)
						attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					((ArrayList<HashMap<String, Object>>) responseHashMap.get(parser.getName())).add(attributes);
				}
			}
		} catch (Exception e) {
			// A parse error keeps the elements collected before it.
			DebugClass.Log("Unable to parse " + name + ": " + e);
		}
		return this;
	}

	public void cleanup() {
		responseHashMap = null;
	}
}
