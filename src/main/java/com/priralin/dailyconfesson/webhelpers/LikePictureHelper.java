/*
 * Registers a like of one picture by one user on the server and reports the outcome to an Android
 * Handler. run() posts the user id and the picture id as form fields to the add-like endpoint. The
 * nested response handler reads the numeric result from the JSON reply: 1 sends empty message code
 * 8 and 0 sends code 9. Request, transport and parse failures also send code 9.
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

public class LikePictureHelper implements Runnable {

    private Handler mResponseHandler;
    private BlessingPicture mBlessingPicture;
    private CurrentUser mCurrentUser;

    public LikePictureHelper(BlessingPicture blessingPicture, CurrentUser currentUser, Handler respHandler) {
        mBlessingPicture = blessingPicture;
        mResponseHandler = respHandler;
        mCurrentUser = currentUser;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_ADD_LIKE));

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The numeric user id is turned into a string for the form. A null user or picture
            // throws here and is reported as code 9 by the catch below.
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(mCurrentUser.getId())));
            nameValuePairs.add(new BasicNameValuePair("pic_id", mBlessingPicture.getId()));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            LikePictureResponseHandler responseHandler = new LikePictureResponseHandler();
            // The response handler runs on this thread inside execute. An exception it throws
            // lands in the catch below.
            httpClient.execute(httpPost, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
            mResponseHandler.sendEmptyMessage(9);
        }
        // Runs after both success and failure.
        httpClient.getConnectionManager().shutdown();
    }

    private class LikePictureResponseHandler implements ResponseHandler<Object> {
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
                // Any result other than 0 or 1 sends no message at all, so the Handler receives
                // nothing for that request.
                if (result == 0) {
                    mResponseHandler.sendEmptyMessage(9);
                } else if (result == 1) {
                    mResponseHandler.sendEmptyMessage(8);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mResponseHandler.sendEmptyMessage(9);
            }
        }
    }
}
