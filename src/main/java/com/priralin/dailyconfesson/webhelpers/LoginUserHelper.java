/*
 * Logs a user in against the server and, on success, stores that user in the local database before
 * notifying an Android Handler. run() posts the username and password as form fields to the
 * authorization endpoint. The nested response handler reads the JSON result and sends empty
 * message code 22 on success or 23 on failure. The database write is done before code 22 is sent.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.DatabaseHelper;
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

public class LoginUserHelper implements Runnable {

    private String mLogin;
    private String mPassword;
    private Handler mRespHandler;

    public LoginUserHelper(String login, String password, Handler handler) {
        mLogin = login;
        mPassword = password;
        mRespHandler = handler;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_AUTHORIZATION));

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", mLogin));
            nameValuePairs.add(new BasicNameValuePair("password", mPassword));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            LoginUserResponseHandler responseHandler = new LoginUserResponseHandler();
            // The reply is parsed on this thread inside execute. Exceptions thrown from that
            // parsing land in the catch and send code 23.
            httpClient.execute(httpPost, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(23);
        }
        httpClient.getConnectionManager().shutdown();
    }

    private class LoginUserResponseHandler implements ResponseHandler<Object> {
        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity httpEntity = response.getEntity();
            JsonParser jsonParser = new JsonParser(httpEntity);
            JSONObject jsonObject = jsonParser.getJSONObject();

            parseJSON(jsonObject);

            return null;
        }

        private void parseJSON(JSONObject jsonObject) {
            try {
                int result = jsonObject.getInt("result");
                // Result 1 means success and must come with user_id. Any other non-zero result
                // sends no message.
                if (result == 0) {
                    mRespHandler.sendEmptyMessage(23);
                } else if (result == 1) {
                    int userId = jsonObject.getInt("user_id");
                    // The reply carries no email, so one is built from the login name plus a fixed
                    // domain suffix.
                    String email = mLogin + "@mail.com";

                    CurrentUser currentUser = new CurrentUser(userId, mLogin, email);
                    // If reading user_id or saving the user throws, the catch sends code 23 even
                    // though the server accepted the login.
                    DatabaseHelper.getInstance().addNewUser(currentUser);

                    mRespHandler.sendEmptyMessage(22);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mRespHandler.sendEmptyMessage(23);
            }
        }
    }
}
