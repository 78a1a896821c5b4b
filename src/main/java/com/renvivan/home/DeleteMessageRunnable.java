/*
 * Sends a delete request for one message to the chat service on a worker thread. When the reply's
 * result is "ok", it raises the shared ChatActivity.deleted flag, which MessageOptionsListener
 * polls to decide whether to remove the row.
 */
package com.renvivan.home;

import com.lorrivex.utils.URL;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.web.WebServicesCall;

import org.json.JSONObject;

class DeleteMessageRunnable implements Runnable {
	final MessageOptionsListener messageOptionsListener;
	private final String message;
	private final String deliverDate;

	DeleteMessageRunnable(MessageOptionsListener messageOptions, String message,
			String deliverDate) {
		this.messageOptionsListener = messageOptions;
		this.message = message;
		this.deliverDate = deliverDate;
	}

	public void run() {
		try {
			JSONObject obj = new JSONObject();
			// The sender number goes out as stored, without the dash and space stripping that the
			// send runnables apply.
			obj.put("SENDER", BaseActivity.regNumber);
			obj.put("MESSAGE", message);
			obj.put("DATE", deliverDate);
			String response = WebServicesCall.executeHttpPost(
					URL.serviceDomen + URL.serviceName + "/chat/deleteMessage",
					obj.toString());
			System.out.println("response is--" + response);
			JSONObject jobj = new JSONObject(response);
			String result = jobj.getString("result");
			// Any other result, or any exception, leaves the flag unset, so the waiting listener
			// sees the thread end and reports failure.
			if (result.equals("ok")) {
				ChatActivity.deleted = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
