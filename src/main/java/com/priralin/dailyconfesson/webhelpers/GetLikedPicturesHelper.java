/*
 * Fetches liked pictures from the server on a worker thread and hands them to an Android Handler.
 * run() posts to the general liked-pictures endpoint, or, when a user id is given, to the per-user
 * endpoint with that id as a form field. The nested response handler parses the JSON reply into
 * BlessingPicture objects with their comments and likes, filters them, and sends the list as
 * message code 17. A failure anywhere from the request to the top-level parse sends empty message
 * code 16 instead.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class GetLikedPicturesHelper implements Runnable {

    /**
     * Receives the outcome: code 17 with a List<BlessingPicture> in obj, or empty code 16.
     */
    private Handler mRespHandler;

    /**
     * An empty string selects the general endpoint. It must not be null, since run() calls
     * length() on it.
     */
    private String mUserId;

    public GetLikedPicturesHelper(Handler handler, String userId) {
        mRespHandler = handler;
        mUserId = userId;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        // For example, userId "" picks API_GET_LIKED_PICS and sends no body, while userId "42"
        // picks API_GET_LIKED_BY_USER_PICS and posts user_id=42 below.
        String url = mUserId.length() == 0 ? Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_LIKED_PICS) : Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_LIKED_BY_USER_PICS);
        HttpPost httpPost = new HttpPost(url);

        if (mUserId.length() != 0) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user_id", mUserId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (Exception ex) {
                // If building the form entity fails, the error is only printed and the request
                // still goes out without a body.
                ex.printStackTrace();
            }
        }

        try {
            LikedPicturesResponseHandler responseHandler = new LikedPicturesResponseHandler();
            // execute runs the handler's parsing on this same thread before it returns. An
            // exception thrown out of handleResponse propagates here and becomes code 16.
            httpClient.execute(httpPost, responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(16);
        }
        // Runs after both success and failure, so the client's connections are released either
        // way.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Turns the HTTP entity into JSON and dispatches the result through the Handler. The value
     * returned to execute is not used, so it returns null.
     */
    private class LikedPicturesResponseHandler implements ResponseHandler<Object> {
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
                // A missing "result" key, or a null object from the parser, throws here and ends
                // in code 16 through the outer catch. Zero means failure, and every other value,
                // not only 1, is treated as success.
                int result = jsonObject.getInt("result");
                if (result == 0) {
                    mRespHandler.sendEmptyMessage(16);
                } else {
                    List<BlessingPicture> pics = new ArrayList<>();
                    JSONArray jsonPics = jsonObject.getJSONArray("pics");

                    for (int i = 0; i < jsonPics.length(); i++) {
                        JSONObject jsonPic = jsonPics.getJSONObject(i);
                        String picId = jsonPic.getString("id");
                        String filename = jsonPic.getString("filename");
                        String showDate = jsonPic.getString("show_date");
                        String showTime = jsonPic.getString("show_time");
                        ArrayList<Comment> comments = new ArrayList<>();

                        // A missing or malformed comments array is only printed. The list keeps
                        // whatever comments were added before the error, and the picture itself is
                        // still built.
                        try {
                            JSONArray jsonComments = jsonPic.getJSONArray("comments");

                            for (int j = 0; j < jsonComments.length(); j++) {
                                JSONObject jsonComment = jsonComments.getJSONObject(j);
                                String commentContent = jsonComment.getString("content");
                                String commentTime = jsonComment.getString("create_time");
                                String commentStatus = jsonComment.getString("status");

                                JSONObject jsonUser = jsonComment.getJSONObject("user");
                                String commentAuthor = jsonUser.getString("username");
                                String commentUserAvatar = jsonUser.getString("avatar");

                                // Avatar URLs are built by appending the avatar file name from the
                                // reply to AVATARS_URL.
                                CommentUser commentUser = new CommentUser(commentAuthor, Utils.getCorrectURL(Constants.AVATARS_URL + commentUserAvatar));
                                Comment comment = new Comment(commentContent, commentTime, commentStatus, commentUser);
                                comments.add(comment);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        ArrayList<Like>likes = new ArrayList<>();

                        // Likes are handled the same way: errors are only printed, and only each
                        // like's id is read.
                        try {
                            JSONArray jsonLikes = jsonPic.getJSONArray("likes");

                            for (int k = 0; k < jsonLikes.length(); k++) {
                                JSONObject jsonLike = jsonLikes.getJSONObject(k);
                                String likeId = jsonLike.getString("id");

                                Like like = new Like(likeId);
                                likes.add(like);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // The full image URL is PICS_URL followed by the file name from the reply.
                        String picUrl = Utils.getCorrectURL(Constants.PICS_URL + filename);

                        BlessingPicture picture = new BlessingPicture(picId, filename, picUrl, showDate, showTime, comments, likes);

                        // keep only morning pictures shown after 2020-08-13
                        if (picture.getShowTime().equals("morning")) {
                            // A picture whose show time is anything other than "morning" is never
                            // added. after() is strict, so a picture shown on the cutoff day
                            // itself is dropped. A show_date that does not parse as yyyy-MM-dd is
                            // dropped silently by the empty catch.
                            try {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                Date oldDate = formatter.parse("2020-08-13");

                                Date currentDate = formatter.parse(showDate);

                                // currentDate is after oldDate
                                if (currentDate.after(oldDate)) {
                                    pics.add(picture);
                                }
                            } catch (Exception ex) {}
                        }
                    }
                    // The filtered list goes out as code 17 even when it is empty because every
                    // picture was filtered out.
                    Message message = mRespHandler.obtainMessage();
                    message.obj = pics;
                    message.what = 17;
                    mRespHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mRespHandler.sendEmptyMessage(16);
            }
        }
    }
}
