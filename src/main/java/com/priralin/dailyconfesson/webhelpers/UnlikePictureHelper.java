/*
 * Sends an unlike request for one picture on behalf of the current user and reports the outcome to
 * a Handler. run() posts the user ID and picture ID as a URL-encoded form, and the inner response
 * handler reads the integer "result" from the JSON body: 1 sends message 28, 0 sends message 29,
 * and any other value sends nothing. Exceptions while sending or while parsing the reply also send
 * message 29.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UnlikePictureHelper implements Runnable {

	private BlessingPicture mBlessingPicture;
	private CurrentUser mCurrentUser;
	private Handler mResponseHandler;

	public UnlikePictureHelper(BlessingPicture blessingPicture, CurrentUser currentUser, Handler responseHandler) {
		mBlessingPicture = blessingPicture;
		mResponseHandler = responseHandler;
		mCurrentUser = currentUser;
	}

	@Override
	public void run() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_UNLIKE));

		try {
			// Add your data
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// User ID
			params.add(new BasicNameValuePair("user_id", String.valueOf(mCurrentUser.getId())));

			// Image ID
			params.add(new BasicNameValuePair("pic_id", mBlessingPicture.getId()));

			httppost.setEntity(new UrlEncodedFormEntity(params));

			// Execute HTTP Post Request
			httpclient.execute(httppost, new UnlikePictureResponseHandler());

		} catch (Exception e) {
			e.printStackTrace();
			mResponseHandler.sendEmptyMessage(29);
		}
		// Reached after success and after a caught exception alike, so each run releases its
		// client's connections.
		httpclient.getConnectionManager().shutdown();

	}

	private class UnlikePictureResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity httpEntity = response.getEntity();
			JsonParser jsonParser = new JsonParser(httpEntity);

			// A null object from the parser makes getInt throw, which parseJSON turns into message
			// 29.
			parseJSON(jsonParser.getJSONObject());

			return null;
		}

		private void parseJSON(JSONObject jsonObj) {

			try {
				// getInt throws when "result" is missing or not numeric, which also ends in
				// message 29.
				int result = jsonObj.getInt("result");

				if (result == 0) {
					// Failed
					mResponseHandler.sendEmptyMessage(29);
				} else if (result == 1) {
					// Success
					mResponseHandler.sendEmptyMessage(28);
				}

			} catch (Exception e) {
				e.printStackTrace();
				mResponseHandler.sendEmptyMessage(29);
			}
		}
	}

}
