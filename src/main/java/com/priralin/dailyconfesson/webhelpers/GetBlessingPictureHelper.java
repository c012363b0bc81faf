/*
 * Requests the blessing picture scheduled for a given show date and time and hands the parsed
 * result to the caller's Handler. run posts both values, and BlessingPictureResponseHandler builds
 * a BlessingPicture from the JSON reply, with its full image URL, comments and likes. Success
 * sends the picture with what 4, or with 18 once setupForDetailPicture has been called. A result
 * of 0, a network error or a malformed picture object sends an empty 5.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GetBlessingPictureHelper implements Runnable {
	private String mShowDate;
	private String mShowTime;
	private Handler mRespHandler;
	
	/**
	 * Chooses the success message code: false, the constructor default, gives 4, and true gives
	 * 18.
	 */
	private boolean isForDetailPicture;
	
	public GetBlessingPictureHelper(String mShowDate, String mShowTime, Handler mRespHandler) {
		this.mShowDate = mShowDate;
		this.mShowTime = mShowTime;
		this.mRespHandler = mRespHandler;
		this.isForDetailPicture = false;
	}
	
	/**
	 * Takes effect only if called before the response is parsed, because parseJSON reads the flag
	 * at that point.
	 */
	public void setupForDetailPicture() {
		isForDetailPicture = true;
	}
	
	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		String url = Utils.getCorrectURL(Constants.HOST_URL + Constants.API_BLESSING_PICTURE);
		HttpPost httpPost = new HttpPost(url);
		
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
			postParams.add(new BasicNameValuePair("show_date", mShowDate));
			postParams.add(new BasicNameValuePair("show_time", mShowTime));
			
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			ResponseHandler responseHandler = new BlessingPictureResponseHandler();
			httpClient.execute(httpPost, responseHandler);
			
			// These logs run only when execute returned normally. A failed request jumps straight
			// to the catch.
			Utils.printLog("=== mShowDate : " + mShowDate);
			Utils.printLog("=== mShowTime : " + mShowTime);
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(5);
		}
		httpClient.getConnectionManager().shutdown();
	}
	
	private class BlessingPictureResponseHandler implements ResponseHandler<Object> {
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
				
				// Only 0 counts as failure here. Any other result value is treated as success, and
				// the pic object is parsed.
				if (result == 0) {
					mRespHandler.sendEmptyMessage(5);
				}
				
				else {
					JSONObject picJSONObject = jObj.getJSONObject("pic");
					String id = picJSONObject.getString("id");
					String filename = picJSONObject.getString("filename");
					ArrayList<Comment> comments = new ArrayList<Comment>();
					// Comments and likes each have their own try. A missing or malformed array
					// leaves its list holding only the entries parsed before the error, possibly
					// none, and the picture is still sent.
					try {
						JSONArray commentsArray = picJSONObject.getJSONArray("comments");
						for (int i = 0; i < commentsArray.length(); i++) {
							JSONObject commentJObj = commentsArray.getJSONObject(i);
							String content = commentJObj.getString("content");
							String create_time = commentJObj.getString("create_time");
							String status = commentJObj.getString("status");
							
							JSONObject userJObj = commentJObj.getJSONObject("user");
							String username = userJObj.getString("username");
							String avatar = userJObj.getString("avatar");
							// Each commenter's avatar arrives as a bare file name, so it is joined
							// to AVATARS_URL to give a loadable URL.
							CommentUser commentUser = new CommentUser(username, Utils.getCorrectURL(Constants.AVATARS_URL + avatar));
							Comment comment = new Comment(content, create_time, status, commentUser);
							
							comments.add(comment);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList<Like> likes = new ArrayList<Like>();
					try {
						JSONArray likesArray = picJSONObject.getJSONArray("likes");
						
						for (int i=0; i<likesArray.length(); i++) {
							JSONObject likeJObj = likesArray.getJSONObject(i);
							String likeId = likeJObj.getString("id");
							Like like = new Like(likeId);
							likes.add(like);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The image URL is PICS_URL plus the file name. The picture keeps the
					// request's own date and time, not values from the reply.
					BlessingPicture blessingPic = new BlessingPicture(id, filename, Utils.getCorrectURL(Constants.PICS_URL + filename), mShowDate, mShowTime, comments, likes);
					
					Message msg = mRespHandler.obtainMessage();
					msg.obj = blessingPic;
					
					if (!isForDetailPicture) {
						msg.what = 4;
					} else {
						msg.what = 18;
					}
					
					mRespHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				mRespHandler.sendEmptyMessage(5);
				e.printStackTrace();
			}
		}
	}
}
