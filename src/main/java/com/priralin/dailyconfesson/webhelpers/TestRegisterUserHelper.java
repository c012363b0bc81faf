/*
 * Registers an account by posting the username, password, email and an avatar as a multipart form
 * to the registration endpoint from a Runnable. run picks the avatar: the chosen image when a URI
 * is given, or else a default image kept under a DailyConfession folder in external storage. The
 * inner response handler parses the JSON reply and stores the new user locally on success. It then
 * dismisses the progress dialog and reports to mRespHandler: what 1 for success, 21 with the
 * server's error text, and -2 for any failure.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class TestRegisterUserHelper implements Runnable{
	private String mUsername;
	private String mPassword;
	private String mEmail;
	private Uri mImageUri;
	/**
	 * Dismissed by whichever path ends the request, before its result message is sent.
	 */
	private ProgressDialog mProgressDialog; 
	/**
	 * Created fresh in each run call and shut down at its end.
	 */
	private DefaultHttpClient mHttpClient;
	/**
	 * Receives the outcome as Message.what: 1, 21 or -2.
	 */
	private Handler mRespHandler;
	
	public TestRegisterUserHelper(String username, String pass, String email, Uri imageUri, ProgressDialog dialog, Handler respHandler)
	{
		mUsername = username;
		mPassword = pass;
		mEmail = email;
		mImageUri = imageUri;
		mProgressDialog = dialog;
		mRespHandler = respHandler;
	}
	
	@Override
	public void run()
	{
		mHttpClient = new DefaultHttpClient();
		try{
			HttpPost httpPost = new HttpPost(Constants.HOST_URL+ Constants.API_REGISTRATION);
			
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			// Browser-compatible mode writes only Content-Disposition and Content-Type headers for
			// each part.
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			multipartEntityBuilder.addTextBody("User[username]", mUsername);
			multipartEntityBuilder.addTextBody("User[password]", mPassword);
			multipartEntityBuilder.addTextBody("User[email]", mEmail);
			if(mImageUri != null)
			{
				String imagePath = Helper.uriToPath(mImageUri);
				multipartEntityBuilder.addBinaryBody("User[avatar]", new File(imagePath));
				
				// The default avatar is still written to disk here if absent, but only the picked
				// image is uploaded.
				File dir = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+"DailyConfession");
				// mkdir creates only the last folder level, so the external storage root must
				// already exist.
				if(!dir.exists())
					dir.mkdir();
				
				File defaultAvatar = new File(dir.getAbsolutePath()+File.separator+"user_default.png");
				if(!defaultAvatar.exists())
					Helper.saveDefaultAvatar(defaultAvatar.getAbsolutePath());
			}
			else{
				File dir = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+"DailyConfession");
				if(!dir.exists())
					dir.mkdir();
				
				File defaultAvatar = new File(dir.getAbsolutePath()+File.separator+"user_default.png");
				if(defaultAvatar.exists()){
					multipartEntityBuilder.addBinaryBody("User[avatar]", defaultAvatar);
				}
				else{
					// If saveDefaultAvatar returns null, the request goes out with no avatar part
					// at all.
					String imagePath = Helper.saveDefaultAvatar(defaultAvatar.getAbsolutePath());
					if (imagePath != null)
						multipartEntityBuilder.addBinaryBody("User[avatar]", new File(imagePath));
				}
			}
			
			HttpEntity reqEntity = multipartEntityBuilder.build();
			httpPost.setEntity(reqEntity);
			// The response handler runs on this thread inside execute, and any exception escaping
			// it is caught below.
			mHttpClient.execute(httpPost, new UserRegisterResponseHandler());
		}
		catch(Exception e)
		{
			mProgressDialog.dismiss();
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(-2);
		}
		// Runs after both success and the caught failure, releasing the client's connections.
		mHttpClient.getConnectionManager().shutdown();
	}
	
	private class UserRegisterResponseHandler implements ResponseHandler<Object>
	{
		@Override
		public Object handleResponse(HttpResponse httpReponse) throws ClientProtocolException, IOException 
		{
			HttpEntity resEntity = httpReponse.getEntity();
			JsonParser parser = new JsonParser(resEntity);
			JSONObject response = parser.getJSONObject();
			
			// A null parse result is reported as the generic failure -2.
			if(response != null)
				parseJson(response);
			else{
				mProgressDialog.dismiss();
				mRespHandler.sendEmptyMessage(-2);
			}
			
			return null;
		}
		
		private void parseJson(JSONObject response)
		{
				System.out.println("==== parseJson REsponse : "+response.toString());
			try{
				int responseCode = response.getInt("result");
				// Any result value other than 1 is treated as a server-reported error.
				if(responseCode == 1) // Ok
				{
					int user_id = response.getInt("user_id");
					CurrentUser user = new CurrentUser(user_id, mUsername, mEmail);
					// Only the returned id, the username and the email are stored, and the
					// password is not kept locally.
					DatabaseHelper.getInstance().addNewUser(user);
					mProgressDialog.dismiss();
					mRespHandler.sendEmptyMessage(1);
				}
				else{ // Error
					String error_msg = response.getString("error_msg");
					mProgressDialog.dismiss();
					Message msg = mRespHandler.obtainMessage();
					// Code 21 carries the server's error_msg text in msg.obj for the receiver to
					// show.
					msg.what = 21;
					msg.obj = error_msg;
					mRespHandler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				// A missing result, user_id or error_msg key throws a JSONException, which ends
				// here as -2.
				mProgressDialog.dismiss();
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(-2);
			}
			
		}
	}
}
