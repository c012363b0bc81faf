/*
 * Registers a new account on the server and, on success, saves the new user locally and reports to
 * an Android Handler. run() builds a multipart form with username, password, email and an avatar
 * image, then executes the POST. The avatar is either the picked image or a default image file in
 * the app's external-storage folder. The nested response handler parses the reply: success sends
 * empty message code 1, and a server-side rejection sends code 21 with the server's error text in
 * obj. Other failures send code -2, and the progress dialog is dismissed before each of these
 * messages.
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
import com.priralin.dailyconfesson.util.JsonParserRegister;
import com.priralin.dailyconfesson.util.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterUserHelper implements Runnable {

    private String mUsername;
    /**
     * Held as a field so the shutdown at the end of run() reaches the client created there.
     */
    private DefaultHttpClient mHttpClient;
    private Handler mRespHandler;
    private ProgressDialog mProgressDialog;
    /**
     * Null means no image was picked, and a default avatar is sent instead.
     */
    private Uri mImageUri;
    private String mPassword;
    private String mEmail;

    public RegisterUserHelper(String username, String password, String email, Uri imageUri, ProgressDialog progressDialog, Handler respHandler) {
        mUsername = username;
        mPassword = password;
        mEmail = email;
        mImageUri = imageUri;
        mProgressDialog = progressDialog;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        mHttpClient = new DefaultHttpClient();

        try {
            HttpPost post = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_REGISTRATION));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // Browser-compatible mode writes the part headers the way a browser form post does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addTextBody("User[username]", mUsername);
            builder.addTextBody("User[password]", mPassword);
            builder.addTextBody("User[email]", mEmail);

            // With a picked image, that file is uploaded. The default avatar file is also written
            // to the app folder if it is absent, but it is not attached in this branch.
            if (mImageUri != null) {
                String imagePath =  Helper.uriToPath(mImageUri);
                File photoFile = new File(imagePath);
                FileBody photoFileBody = new FileBody(photoFile);
                builder.addPart("User[avatar]", photoFileBody);

                File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + "DailyConfession");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }

                File avatarImage = new File(appDir.getAbsolutePath() + File.separator + "user_default.png");

                if (!avatarImage.exists()) {
                    Helper.saveDefaultAvatar(avatarImage.getAbsolutePath());
                }
            } else {
                File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + "DailyConfession");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                File defaultAvatar = new File(appDir.getAbsolutePath() + File.separator + "user_default.png");
                FileBody defaultAvatarFileBody = new FileBody(defaultAvatar);

                // An existing default file is attached directly. Otherwise it is written first and
                // the returned path is attached. If that write yields null, the form goes out with
                // no avatar part at all.
                if (defaultAvatar.exists()) {
                    builder.addPart("User[avatar]", defaultAvatarFileBody);
                } else {
                    String imagePath = Helper.saveDefaultAvatar(defaultAvatar.getAbsolutePath());
                    if (imagePath != null) {
                        File photoFile = new File(imagePath);
                        FileBody photoFileBody = new FileBody(photoFile);
                        builder.addPart("User[avatar]", photoFileBody);
                    }
                }
            }

            post.setEntity(builder.build());
            UserRegisterResponseHandler responseHandler = new UserRegisterResponseHandler();
            // The response handler runs on this thread inside execute. An IOException from reading
            // the body propagates to the catch below and sends -2.
            mHttpClient.execute(post, responseHandler);
        } catch (Exception ex) {
            mProgressDialog.dismiss();
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(-2);
        }
        mHttpClient.getConnectionManager().shutdown();
    }

    private class UserRegisterResponseHandler implements ResponseHandler<Object> {
        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // The body is read as UTF-8 text and logged before parsing.
            String resposnseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            Utils.printLog("=== resposnseStr : " + resposnseStr);
            JsonParserRegister jsonParser = new JsonParserRegister(resposnseStr);
            JSONObject jsonObject = jsonParser.getJSONObject();

            // A null object from the parser is reported the same way as a transport failure, with
            // code -2.
            if (jsonObject != null) {
                parseJson(jsonObject);
            } else {
                mProgressDialog.dismiss();
                mRespHandler.sendEmptyMessage(-2);
            }

            return null;
        }

        private void parseJson(JSONObject jsonObject) {
            Utils.printLog("==== parseJson REsponse : " + jsonObject.toString());

            try {
                int result = jsonObject.getInt("result");
                // Only result 1 counts as success. Any other value is a rejection that must carry
                // error_msg, or else the catch sends -2.
                if (result == 1) {
                    int userId = jsonObject.getInt("user_id");
                    // save user to the local database
                    CurrentUser registeredUser = new CurrentUser(userId, mUsername, mEmail);
                    DatabaseHelper.getInstance().addNewUser(registeredUser);
                    mProgressDialog.dismiss();
                    mRespHandler.sendEmptyMessage(1);
                } else {
                    String error = jsonObject.getString("error_msg");
                    mProgressDialog.dismiss();
                    Message message = mRespHandler.obtainMessage();
                    // Code 21 carries the server's error string in obj, not an empty message.
                    message.what = 21;
                    message.obj = error;
                    mRespHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                mProgressDialog.dismiss();
                ex.printStackTrace();
                mRespHandler.sendEmptyMessage(-2);
            }
        }
    }
}
