/*
 * Stand-in for the Facebook SDK's old Facebook class (a sign-in service, not rebuilt): Graph
 * requests go over HTTP to the address in the setting "facebook.graph" (a system property), which
 * runs and tests point at the replacement server in stubs/server.
 */
package com.facebook.android;

import android.os.Bundle;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	private static final String GRAPH = System.getProperty("facebook.graph", "http://localhost:8080/graph/");

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public void setSession(Session session) {
		accessToken = session == null ? null : session.getAccessToken();
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath) throws Exception {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws Exception {
		StringBuilder query = new StringBuilder("access_token=" + URLEncoder.encode(String.valueOf(accessToken), "UTF-8"));
		for (String key : parameters.keySet())
			query.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		boolean post = "POST".equals(httpMethod);
		HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH + graphPath + (post ? "" : "?" + query)).openConnection();
		if (post) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		in.close();
		return body.toString("UTF-8");
	}
}
