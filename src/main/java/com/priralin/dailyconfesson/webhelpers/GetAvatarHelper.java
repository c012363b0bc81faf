/*
 * Fetches the current user's avatar file name from the server and saves the image on the device,
 * reporting through the Handler passed in. run posts the user id, and AvatarResponseHandler reads
 * the JSON reply. On success it starts an ImageDownloader with the full avatar URL. The downloader
 * saves web_avatar.png through SaveMediaUtil on API levels above Q, or by streaming the bytes to
 * external storage otherwise, and then sends message 34 carrying the absolute path. A network
 * error, bad JSON or a failed save sends an empty message 33 instead.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.FileHelper;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.SaveMediaUtil;
import com.priralin.dailyconfesson.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetAvatarHelper implements Runnable {
	private Handler mRespHandler;
	/**
	 * Shared by the ImageDownloader callbacks: onPreExecute obtains it, doInBackground puts the
	 * saved file path in obj, and onPostExecute sends it with what 34. It stays null until
	 * onPreExecute runs.
	 */
	Message msg;
	
	public GetAvatarHelper(Handler mRespHandler) {
		this.mRespHandler = mRespHandler;
	}
	@Override
	public void run() {
		// If no current user is returned, user.getId() below throws inside the try, so the caller
		// receives message 33 instead of a crash.
		CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
		HttpClient httpClient = new DefaultHttpClient();
		String url = Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_AVATAR);
		HttpPost httpPost = new HttpPost(url);
		
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			
			postParams.add(new BasicNameValuePair("user_id", String.valueOf(user.getId())));
			
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			ResponseHandler responseHandler = new AvatarResponseHandler();
			httpClient.execute(httpPost, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(33);
		}
		// This runs after the try whether the request succeeded or failed. The avatar download
		// started by the response handler opens its own connection, so shutting down this client
		// does not stop it.
		httpClient.getConnectionManager().shutdown();
	}
	
	private class AvatarResponseHandler implements ResponseHandler<Object> {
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
				
				// Result 0 reports failure with 33. Result 1 starts the download, which reports
				// later on its own. Any other value sends no message.
				if (result == 0) {
					mRespHandler.sendEmptyMessage(33);
				} else if (result == 1) {
					String avatar = jObj.getString("avatar");
					// The server sends only a file name, so it is appended to AVATARS_URL and
					// passed through getCorrectURL. A missing avatar key throws and ends in the
					// catch below as 33.
					String avatarUrl = Constants.AVATARS_URL + avatar;
					avatarUrl = Utils.getCorrectURL(avatarUrl);
					ImageDownloader downloader = new ImageDownloader();
					downloader.execute(avatarUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(33);
			}
		}
	}
	
	private class ImageDownloader extends AsyncTask<String, Void, Boolean> {
		String pathOnDevice;
		
		@Override
		protected Boolean doInBackground(String... params) {
			String srcUrl = params[0];
			// Newer Android versions save the avatar through SaveMediaUtil
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				try {
					URL url = new URL(srcUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					Bitmap avatarBitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();

					Uri uri = SaveMediaUtil.saveImage(DailyVersesApplication.getContext(), avatarBitmap, "web_avatar.png");
					if (uri != null) {
						FileHelper fileHelper = new FileHelper(DailyVersesApplication.getContext());
						String realPath = fileHelper.getRealPathFromUri(uri);
						// If the Uri cannot be resolved and realPath is null, the File constructor
						// throws a NullPointerException, which the catch below turns into false.
						File finalFile = new File(realPath);
						msg.obj = finalFile.getAbsolutePath();
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			} else {
				return downloadBitmap(srcUrl);
			}
		}
		
		@Override
		protected void onPreExecute() {
			msg = mRespHandler.obtainMessage();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On failure msg is dropped and a fresh empty 33 is sent, so any path downloadBitmap
			// already stored in msg.obj is never delivered.
			if (!result) {
				mRespHandler.sendEmptyMessage(33);
				return;
			}
			
			msg.what = 34;
			mRespHandler.sendMessage(msg);
		}
		
		/**
		 * Used up to API level Q. It copies the raw response bytes, without decoding them, to
		 * DailyConfession/web_avatar.png under the external storage root and replaces any earlier
		 * file. It returns false for a non-200 status, a null entity or any I/O error.
		 */
		private boolean downloadBitmap(String url) {
			final HttpClient client = new DefaultHttpClient();
			final HttpGet getRequest = new HttpGet(url);
			 
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode =  response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					return false;
				}
				
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						inputStream =  entity.getContent();
						
						String storagePath = Environment.getExternalStorageDirectory() + File.separator + "DailyConfession";
						File mediaStorageDir = new File(storagePath);
						if (!mediaStorageDir.exists()) {
							mediaStorageDir.mkdir();
						}
						
						File outputFile = new File(mediaStorageDir.getAbsolutePath() + File.separator + "web_avatar.png");
						msg.obj = outputFile.getAbsolutePath();
						pathOnDevice = outputFile.getAbsolutePath();
						outputStream = new FileOutputStream(outputFile);
						
						try {
							int nRead;
							byte[] data = new byte[1024];
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							// The inner finally closes the output file even when a read or write
							// throws.
							while ((nRead = inputStream.read(data)) != -1) {
								outputStream.write(data, 0, nRead);
							}
							outputStream.flush();
						} finally {
							outputStream.close();
						}
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
