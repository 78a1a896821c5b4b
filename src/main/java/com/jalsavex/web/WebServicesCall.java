/*
 * Delegates to RestClient.post with the JSON content type, so connection and HTTP errors reach the
 * caller as exceptions.
 */
package com.jalsavex.web;

import com.lorrivex.utils.RestClient;

/**
 * Posts JSON bodies to the My World server.
 */
public class WebServicesCall {

	/**
	 * Sends json as the request body and returns the response body.
	 */
	public static String executeHttpPost(String url, String json) throws Exception {
		return RestClient.post(url, "application/json", json);
	}
}
