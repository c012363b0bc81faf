/*
 * Asks the server about a like for one user and one picture and reports the outcome to the
 * caller's Handler as an empty message. run posts user_id and pic_id. The response handler maps
 * result 1 to 30 and result 0 to 31, and a network or parse error sends 32.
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

public class GetLikeHelper implements Runnable {
	private BlessingPicture mBlessingPicture;
	private Handler mResponseHandler;
	/**
	 * Only getId is read, when the request is built. A null user throws inside run's try and ends
	 * as message 32.
	 */
	private CurrentUser mCurrentUser;
	
	public GetLikeHelper(BlessingPicture mBlessingPicture, CurrentUser mCurrentUser, Handler mResponseHandler) {
		this.mBlessingPicture = mBlessingPicture;
		this.mResponseHandler = mResponseHandler;
		this.mCurrentUser = mCurrentUser;
	}
	
	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		String url = Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_LIKE);
		HttpPost httpPost = new HttpPost(url);
		
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("user_id", String.valueOf(mCurrentUser.getId())));
			postParams.add(new BasicNameValuePair("pic_id", mBlessingPicture.getId()));
			
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			ResponseHandler responseHandler = new GetLikeResponseHandler();
			httpClient.execute(httpPost, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			mResponseHandler.sendEmptyMessage(32);
		}
		// This is outside the try, so the connection manager is shut down after both success and
		// failure.
		httpClient.getConnectionManager().shutdown();
	}

	private class GetLikeResponseHandler implements ResponseHandler<Object> {
		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			JsonParser jParser = new JsonParser(entity);
			JSONObject jSon = jParser.getJSONObject();
			
			parseJSON(jSon);
			return null;
		}
		
		private void parseJSON(JSONObject jObj) {
			try {
				int result = jObj.getInt("result");
				
				// Any result other than 0 or 1 sends no message at all.
				if (result == 0) {
					mResponseHandler.sendEmptyMessage(31);
				} else if (result == 1) {
					mResponseHandler.sendEmptyMessage(30);
				}
			} catch (Exception e) {
				// Catches a missing or non-integer result field, and a null parsed object, and
				// reports both as 32.
				e.printStackTrace();
				mResponseHandler.sendEmptyMessage(32);
			}
		}
		
	}
}
