/*
 * Sends a message again to the chat service's sendMessage endpoint on a worker thread, with
 * sender, receiver, text and date. When the reply's result is "delivered", it posts a
 * MarkResentRunnable to the tick view to show the delivered icon.
 */
package com.renvivan.home;

import android.widget.ImageView;

import com.lorrivex.utils.URL;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.web.WebServicesCall;

import org.json.JSONObject;

class ResendMessageRunnable implements Runnable {
	private final String message;
	private final String deliveredDate;
	private final ImageView tick;

	ResendMessageRunnable(String message, String deliveredDate, ImageView tick) {
		this.message = message;
		this.deliveredDate = deliveredDate;
		this.tick = tick;
	}

	public void run() {
		try {

			JSONObject obj = new JSONObject();
			// Dashes and spaces are removed from both numbers, so "555-12 34" is sent as
			// "5551234".
			obj.put("SENDER", BaseActivity.regNumber
					.replaceAll("-", "").replaceAll(" ", ""));
			obj.put("RECIEVER", ChatActivity.reciver
					.replaceAll("-", "").replaceAll(" ", ""));
			obj.put("MESSAGE", message);
			obj.put("DATE", deliveredDate);
			String response = WebServicesCall.executeHttpPost(URL.serviceDomen
					+ URL.serviceName + "/chat/sendMessage", obj.toString());
			System.out.println("MYWORLD response " + response);
			JSONObject jObj = new JSONObject(response);
			String result = jObj.getString("result");
			// Any other result or a failed request leaves the tick as it was.
			if (result.equals("delivered")) {
				tick.post(new MarkResentRunnable(this, tick));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
