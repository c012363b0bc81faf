/*
 * Loads all comments for one picture id and delivers them to the caller's Handler. run posts
 * pic_id. The response handler reads the body as UTF-8 text, parses it with JsonParserRegister and
 * builds a Comment, with its CommentUser, for each array entry. A result of 1 sends the whole list
 * with what 7. A result of 0, a network error or any malformed comment sends an empty 10.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParserRegister;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentsForPicHelper implements Runnable {
	private String mPicId;
	private Handler mResponseHandler;
	
	public GetCommentsForPicHelper(String mPicId, Handler mResponseHandler) {
		this.mPicId = mPicId;
		this.mResponseHandler = mResponseHandler;
	}
	
	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		String url = Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_COMMENTS_FOR_PIC);
		HttpPost httpPost = new HttpPost(url);
		
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("pic_id", mPicId));
			
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			ResponseHandler gCommentsForPicRespHandler = new GetCommentsForPicResponseHandler();
			httpClient.execute(httpPost, gCommentsForPicRespHandler);
		} catch (Exception e) {
			e.printStackTrace();
			mResponseHandler.sendEmptyMessage(10);
		}
		// Shuts the client down after each request, successful or not, because the whole response
		// is handled inside execute.
		httpClient.getConnectionManager().shutdown();
	}

	private class GetCommentsForPicResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			// If reading the body throws an IOException, the exception propagates out of execute
			// into run's catch, which sends 10.
			parseJSON(new JsonParserRegister(EntityUtils.toString(response.getEntity(), "UTF-8")).getJSONObject());
			return null;
		}
		
		private void parseJSON(JSONObject jObj) {
			try {
				int result = jObj.getInt("result");
				
				// 0 sends 10 and 1 sends the list. Any other result value sends no message.
				if (result == 0) {
					mResponseHandler.sendEmptyMessage(10);
				} else if (result == 1) {
					ArrayList<Comment> comments = new ArrayList<Comment>();
					// A bad or missing field in any one comment fails the whole request. The
					// return after sending 10 keeps a partial list from also going out as 7.
					try {
						JSONArray commentsArray = jObj.getJSONArray("comments");
						for (int i = 0; i < commentsArray.length(); i++) {
							JSONObject commentJObj = commentsArray.getJSONObject(i);
							String content = commentJObj.getString("content");
							String create_time = commentJObj.getString("create_time");
							String status = commentJObj.getString("status");
							
							JSONObject userJObj = commentJObj.getJSONObject("user");
							String username = userJObj.getString("username");
							String avatar = userJObj.getString("avatar");
							// Avatar file names from the server are joined to AVATARS_URL, so the
							// list holds full URLs.
							CommentUser commentUser = new CommentUser(username, Utils.getCorrectURL(Constants.AVATARS_URL + avatar));
							Comment comment = new Comment(content, create_time, status, commentUser);
							
							comments.add(comment);
						}
					} catch (Exception e) {
						mResponseHandler.sendEmptyMessage(10);
						e.printStackTrace();
						return;
					}
					Message msg = mResponseHandler.obtainMessage();
					msg.what = 7;
					// An empty comments array still counts as success and sends an empty list.
					msg.obj = comments;
					mResponseHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mResponseHandler.sendEmptyMessage(10);
			}
		}

	}
}
