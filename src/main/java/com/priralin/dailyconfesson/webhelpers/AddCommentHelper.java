/*
 * Posts a comment for a picture to the server's add-comment endpoint on whatever thread runs it,
 * and reports back to the caller's Handler with empty messages. The three constructor strings
 * become a form-encoded POST, and the inner response handler parses the JSON reply inside execute
 * and sends the message. The result is 7 when the reply's result is 1, and 6 when it is 0 or when
 * sending or parsing throws.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;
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
import org.json.JSONObject;

public class AddCommentHelper implements Runnable {

    private String mUserId;
    private String mPictureId;
    private String mComment;
    private Handler mRespHandler;

    public AddCommentHelper(String userId, String pictureId, String comment, Handler respHandler)
    {
        mUserId = userId;
        mPictureId = pictureId;
        mComment = comment;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_ADD_COMMENT));
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user_id", mUserId));
            nameValuePairs.add(new BasicNameValuePair("pic_id", mPictureId));
            nameValuePairs.add(new BasicNameValuePair("content", mComment));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // The response is parsed and the Handler is notified inside execute, so the handler's
            // null return value is never used here.
            httpClient.execute(httpPost, new AddCommentResponseHandler());
        } catch (Exception e) {
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(6);
        }
        // This sits after the catch, so the connection manager is shut down both after a reply and
        // after a failure reported as 6.
        httpClient.getConnectionManager().shutdown();
    }

    private class AddCommentResponseHandler implements ResponseHandler {
        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

            JsonParser jsonParser = new JsonParser(response.getEntity());
            final JSONObject jsonObject = jsonParser.getJSONObject();
            parseJSON(jsonObject);
            return null;
        }

        private void parseJSON(JSONObject jsonObject) {
            try {
                int result = jsonObject.getInt("result");
                // A result other than 0 or 1 sends no message at all, so the caller hears nothing
                // for it.
                if (result == 0) {
                    mRespHandler.sendEmptyMessage(6);
                } else if (result == 1) {
                    mRespHandler.sendEmptyMessage(7);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRespHandler.sendEmptyMessage(6);
            }
        }
    }
}
