/*
 * Fetches every picture from the server's all-pictures endpoint and turns the reply into a
 * per-year archive for the caller's Handler. The result is message 20 with a list of
 * YearArchiveHolder as obj, or empty message 19 on result 0 or any exception. The parse keeps only
 * "morning" pictures shown after 2020-09-08 that Helper.picNeedToBeAddedToArchive accepts, and
 * groups them into one holder per month and year. Those holders are sorted by date and grouped by
 * year, with empty holders added for months that have no pictures. minDate and the month holder
 * list are shared state, filled by parseJSON before makeYearArchiveHolderList reads them.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetArchivePicturesHelper implements Runnable {

    private Handler mRespHandler;
    /**
     * Show date of the picture that wins the Helper.compareDate checks in parseJSON; it is taken
     * over all pictures in the reply, including ones not archived.
     */
    private String minDate;
    /**
     * Month holders built during one parse; parseJSON replaces the list each time a result of 1
     * arrives.
     */
    private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;

    public GetArchivePicturesHelper(Handler respHandler)
    {
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_ALL_PICS));
            httpClient.execute(httpPost, new GetArchiveResponseHandler());
            // Shutdown is inside the try, so it runs only when execute returns normally.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(19);
        }
    }

    private class GetArchiveResponseHandler implements ResponseHandler {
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
                if (result == 0) {
                    mRespHandler.sendEmptyMessage(19);
                } else if (result == 1) {

                    mArchivePictureHolderList = new ArrayList<>();
                    JSONArray picArray = jsonObject.getJSONArray("pics");
                    for (int i=0; i<picArray.length(); i++) {
                        JSONObject picObj = picArray.getJSONObject(i);
                        String picId = picObj.getString("id");
                        String picFile = picObj.getString("filename");
                        String picDate = picObj.getString("show_date");
                        String picTime = picObj.getString("show_time");

                        // minDate starts as the first picture's show date and is replaced whenever
                        // Helper.compareDate(minDate, picDate, null) returns false.
                        if (i == 0)
                            minDate = picDate;
                        if (!Helper.compareDate(minDate, picDate, null))
                            minDate = picDate;

                        ArrayList<Comment> commentsList = new ArrayList<>();
                        // A missing or malformed comments array is only logged. Comments parsed
                        // before the failure stay in the list, and the picture is still built.
                        try {
                            JSONArray commentsArray = picObj.getJSONArray("comments");
                            for (int j = 0; j < commentsArray.length(); j++) {
                                JSONObject commentObj = commentsArray.getJSONObject(j);
                                String content = commentObj.getString("content");
                                String createTime = commentObj.getString("create_time");
                                String status = commentObj.getString("status");

                                JSONObject userObj = commentObj.getJSONObject("user");
                                String username = userObj.getString("username");
                                String profileImage = userObj.getString("avatar");

                                // The avatar field is a file name, turned into a full URL by
                                // prefixing AVATARS_URL and passing it through
                                // Utils.getCorrectURL.
                                CommentUser commentUser = new CommentUser(username, Utils.getCorrectURL(Constants.AVATARS_URL + profileImage));
                                Comment comment = new Comment(content, createTime, status, commentUser);
                                commentsList.add(comment);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayList<Like> likesList = new ArrayList<>();
                        // Likes get the same tolerant handling as comments: a failure keeps the
                        // likes parsed so far.
                        try {
                            JSONArray likesArray = picObj.getJSONArray("likes");
                            for (int j = 0; j < likesArray.length(); j++) {
                                JSONObject likeObj = likesArray.getJSONObject(j);
                                String likeId = likeObj.getString("id");
                                Like like = new Like(likeId);
                                likesList.add(like);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        BlessingPicture blessingPicture = new BlessingPicture(picId, picFile, Utils.getCorrectURL(Constants.PICS_URL + picFile), picDate, picTime, commentsList, likesList);
                        if (blessingPicture.getShowTime().equals("morning")) {
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date firstReleaseDate = simpleDateFormat.parse("2020-09-08");
                                Date showDate = simpleDateFormat.parse(picDate);
                                // after is strict, so a picture shown on 2020-09-08 itself is
                                // dropped while one on 2020-09-09 is kept. An unparsable show date
                                // throws into the empty catch below, which skips just that
                                // picture.
                                if (showDate.after(firstReleaseDate)) {
                                    addArchivePictureToHolder(blessingPicture);
                                }
                            } catch (Exception e) {
                                // pictures with an unparsable show date are skipped
                            }
                        }
                    }

                    // Sorting the month holders by date before grouping means
                    // makeYearArchiveHolderList meets the years in ascending order.
                    Collections.sort(mArchivePictureHolderList, new ArchiveHolderComparator());
                    ArrayList<YearArchiveHolder> yearArchiveHolders = makeYearArchiveHolderList(mArchivePictureHolderList);
                    Message message = mRespHandler.obtainMessage();
                    message.what = 20;
                    message.obj = yearArchiveHolders;
                    mRespHandler.sendMessage(message);
                }
            } catch (Exception e) {
                mRespHandler.sendEmptyMessage(19);
                e.printStackTrace();
            }
        }

        /**
         * Finds the holder for this picture's month and year by a linear scan of monthText and
         * year, and creates a new holder when none matches.
         */
        private void addArchivePictureToHolder(BlessingPicture blessingPicture) {
            if (!Helper.picNeedToBeAddedToArchive(blessingPicture))
                return;

            int showMonth = Helper.getMonthFromString(blessingPicture.getShowDate());
            String showYear = Helper.getYearFromDateStr(blessingPicture.getShowDate());
            String monthText = Helper.monthToString(showMonth);
            String monthShort = Helper.getMonthShortStrFromDate(blessingPicture.getShowDate());

            boolean append = false;
            if (mArchivePictureHolderList.size() != 0) {
                for (ArchivePictureHolder archivePictureHolder:mArchivePictureHolderList) {
                    if (archivePictureHolder.getMonthText().equals(monthText) && archivePictureHolder.getYear().equals(showYear)) {
                        archivePictureHolder.addBlessingPicture(blessingPicture);
                        append = true;
                        break;
                    }
                }
            }
            if (!append)
            {
                ArchivePictureHolder newArchivePictureHolder = new ArchivePictureHolder(monthText, showYear, monthShort);
                newArchivePictureHolder.addBlessingPicture(blessingPicture);
                mArchivePictureHolderList.add(newArchivePictureHolder);
            }
        }

        private ArrayList<YearArchiveHolder> makeYearArchiveHolderList(ArrayList<ArchivePictureHolder> archivePictureHolders) {
            ArrayList<YearArchiveHolder> yearArchiveHolders = new ArrayList<>();
            // Years are collected in order of first appearance, without duplicates.
            ArrayList<String> years = new ArrayList<>();
            for (ArchivePictureHolder archivePictureHolder:archivePictureHolders) {
                if (!years.contains(archivePictureHolder.getYear()))
                    years.add(archivePictureHolder.getYear());
            }
            for (String year:years) {
                ArrayList<ArchivePictureHolder> archivePicsInYear = new ArrayList<>();
                for (ArchivePictureHolder archivePictureHolder:archivePictureHolders)
                {
                    if (year.equals(archivePictureHolder.getYear())) {
                        archivePicsInYear.add(archivePictureHolder);
                    }
                }
                // For each month name in Helper.months, shortMonth is parsed as a number and
                // compared with the month of minDate, but only in minDate's own year. For example,
                // with minDate "2020-09-09" and year "2020", months numbered below 9 get no
                // placeholder. Holders that already have pictures for those months stay in the
                // list.
                for (String month:Helper.months) {
                    String shortMonth = Helper.monthToShortMonth(month);
                    if (Integer.parseInt(shortMonth) < Helper.getMonthFromString(minDate)
                            && Integer.parseInt(Helper.getYearFromDateStr(minDate)) == Integer.parseInt(year))
                        continue;
                    boolean needToStack = true;
                    for (ArchivePictureHolder archivePictureHolder:archivePicsInYear) {
                        // A month counts as present when a holder's monthText contains the month
                        // name, not only when it is equal to it.
                        if (archivePictureHolder.getMonthText().contains(month)) {
                            needToStack = false;
                            break;
                        }
                    }
                    if (needToStack) {
                        // Placeholder holder with no pictures, keyed by shortMonth so the
                        // comparator can still date it.
                        ArchivePictureHolder stackPictureHolder = new ArchivePictureHolder(month, year, shortMonth);
                        archivePicsInYear.add(stackPictureHolder);
                    }
                }
                // Sorting again moves the placeholders into calendar order among the holders that
                // have pictures.
                Collections.sort(archivePicsInYear, new ArchiveHolderComparator());
                YearArchiveHolder yearArchiveHolder = new YearArchiveHolder(year, archivePicsInYear);
                yearArchiveHolders.add(yearArchiveHolder);
            }
            return yearArchiveHolders;
        }

        /**
         * Orders month holders by building a "year-monthShort-1" string for each and comparing the
         * parsed dates. For example, year 2020 with monthShort "09" gives "2020-09-1", which comes
         * before "2021-1-1".
         */
        class ArchiveHolderComparator implements Comparator<ArchivePictureHolder>{

            @Override
            public int compare(ArchivePictureHolder archivePictureHolder, ArchivePictureHolder t1) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    String date1 = archivePictureHolder.getYear() + "-" + archivePictureHolder.getMonthShort() + "-1";
                    String date2 = t1.getYear() + "-" + t1.getMonthShort() + "-1";
                    Date firstDate = simpleDateFormat.parse(date1);
                    Date secondDate = simpleDateFormat.parse(date2);
                    return firstDate.compareTo(secondDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When either date fails to parse, the first holder is ranked after the second,
                // whatever order they are passed in.
                return 1;
            }
        }
    }
}
