/*
 * Offers two ways to POST: an instance collects form parameters and Execute sends them URL-encoded
 * to its URL, while the static post sends any body and returns the reply as text. Both use one
 * connection per call and UTF-8 for body and reply.
 */
package com.lorrivex.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Sends the added parameters to one URL as a form.
 */
public class RestClient {

	public enum RequestMethod { POST }

	private final String url;
	/**
	 * addParams appends, so parameters from several calls are all sent in order, with duplicates
	 * kept.
	 */
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	public RestClient(String url) {
		this.url = url;
	}

	public void addParams(ArrayList<NameValuePair> params) {
		this.params.addAll(params);
	}

	public String Execute(RequestMethod method) throws Exception {
		// The method argument is not read; POST is its only value. A parameter CONTACT with "1 2"
		// goes out as "CONTACT=1+2".
		return post(url, "application/x-www-form-urlencoded", URLEncodedUtils.format(params, "UTF-8"));
	}

	/**
	 * Posts body with the given content type and returns the response body.
	 */
	public static String post(String url, String contentType, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// A 4xx or 5xx reply throws an IOException here instead of returning the body.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
