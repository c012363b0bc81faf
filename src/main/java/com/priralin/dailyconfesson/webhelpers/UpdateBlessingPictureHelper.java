/*
 * Fetches the blessing picture for a show date and time and hands it to a Handler. run() posts
 * show_date and show_time as a form, and the inner response handler builds a BlessingPicture with
 * its comments and likes from the JSON reply, sent as the obj of message 24. A "result" of 0, a
 * request exception, or a failure reading the picture's id or filename sends message 25. Errors
 * inside the comments or likes arrays only shorten those lists.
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

public class UpdateBlessingPictureHelper implements Runnable {

	private String mShowDate;
	private String mShowTime;
	private Handler mRespHandler;

	/**
	 * The picture built later carries these requested values, not values read from the reply.
	 */
	public UpdateBlessingPictureHelper(String showDate, String showTime, Handler handler) {

		mShowDate = showDate;
		mShowTime = showTime;
		mRespHandler = handler;

	}

	@Override
	public void run() {

		HttpClient hc = new DefaultHttpClient();
		HttpPost hp = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_BLESSING_PICTURE));

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("show_date", mShowDate));
			nameValuePairs.add(new BasicNameValuePair("show_time", mShowTime));
			hp.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			hc.execute(hp, new BlessingPictureResponseHandler());

		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(25);
		}
		// Reached whether or not the request threw, since every Exception is caught above.
		hc.getConnectionManager().shutdown();

	}

	private class BlessingPictureResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			HttpEntity httpEntity = response.getEntity();
			JsonParser jsonParser = new JsonParser(httpEntity);
			parseJSON(jsonParser.getJSONObject());

			return null;
		}

		private void parseJSON(JSONObject jsonObj) {

			try {
				int result = jsonObj.getInt("result");

				// Only 0 counts as failure; any other value, for example 2, is parsed as success.
				if (result == 0) {
					// Failure
					mRespHandler.sendEmptyMessage(25);
				} else {

					JSONObject imageObject = jsonObj.getJSONObject("pic");

					// Image ID
					String imageId = imageObject.getString("id");

					// Image Filename
					String filename = imageObject.getString("filename");

					// Comments on Image
					ArrayList<Comment> comments = new ArrayList<Comment>();
					// A separate try block, so a missing or malformed comments array keeps the
					// comments read before the error; with three entries where the second lacks
					// "status", only the first is kept.
					try {
						JSONArray commentsArray = imageObject.getJSONArray("comments");

						for (int i = 0; i < commentsArray.length(); i++) {
							JSONObject commentObject = commentsArray.getJSONObject(i);

							// Content
							String content = commentObject.getString("content");

							// Created Time
							String createdTime = commentObject.getString("create_time");

							// Status
							String status = commentObject.getString("status");

							// User
							JSONObject userObject = commentObject.getJSONObject("user");

							// Username
							String username = userObject.getString("username");

							// Avatar URL
							String avatarUrl = userObject.getString("avatar");
							// The avatar value is appended to AVATARS_URL and the joined string
							// passed through Utils.getCorrectURL.
							avatarUrl = Utils.getCorrectURL(Constants.AVATARS_URL + avatarUrl);

							CommentUser commentUser = new CommentUser(username, avatarUrl);
							Comment comment = new Comment(content, createdTime, status, commentUser);
							comments.add(comment);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Likes on Image
					ArrayList<Like> likes = new ArrayList<Like>();
					// As with comments, an error here keeps the likes read so far and the picture
					// is still delivered.
					try {
						JSONArray likesArray = imageObject.getJSONArray("likes");

						for (int i = 0; i < likesArray.length(); i++) {
							JSONObject likeObject = likesArray.getJSONObject(i);
							String likeId = likeObject.getString("id");
							Like like = new Like(likeId);
							likes.add(like);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Blessing Picture
					BlessingPicture blessingPicture = new BlessingPicture(imageId, filename, Utils.getCorrectURL(Constants.PICS_URL + filename),
							mShowDate, mShowTime, comments, likes);

					// Display current result to user
					Message message = mRespHandler.obtainMessage();
					message.obj = blessingPicture;
					message.what = 24;
					mRespHandler.sendMessage(message);
				}

			} catch (Exception e) {
				// Covers a null parser result and missing "result", "pic", "id" or "filename", all
				// reported as message 25.
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(25);
			}
		}
	}

}
