/*
 * Reads the bundled video list once in onCreate into mVideos, which both the inner list adapter
 * and the tap handler index by position. A tap checks Utils.isYoutubeIndoDialogOpen: when it
 * returns true the video opens at once; otherwise a dialog is shown, and only its OK button
 * records the flag through Utils.setYoutubeIndoDialogOpen and opens the video.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.VideoDetails;
import com.priralin.dailyconfesson.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Lists the prayer videos shipped with the app (assets/videos.json) and opens the chosen one
 * in YouTube; the first time, a notice says that the video opens outside the app.
 */
public class PrayerForHusbandActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Filled only by loadVideos. If parsing stops part way, the entries added before the failure
     * stay, so the list shows a prefix of the file.
     */
    private ArrayList<VideoDetails> mVideos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_for_husband);
        // Must run before setAdapter: nothing calls notifyDataSetChanged afterwards, so videos
        // loaded later would not appear.
        loadVideos();
        ListView videosList = (ListView) findViewById(R.id.videos_list);
        videosList.setAdapter(new VideosAdapter());
        videosList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter has no headers, so the list position is the index in mVideos. The variable
        // is final so the dialog's listener can capture it.
        final VideoDetails video = mVideos.get(position);
        if (Utils.isYoutubeIndoDialogOpen(this)) {
            openVideo(video);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.youtube_dialog_title)
                .setMessage(R.string.youtube_dialog_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set only on OK; Cancel leaves it unset, so the next tap
                        // shows the notice again.
                        Utils.setYoutubeIndoDialogOpen(PrayerForHusbandActivity.this, true);
                        openVideo(video);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openVideo(VideoDetails video) {
        // The system picks the app that handles the URL, for example the YouTube app or a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.video_url)));
    }

    private void loadVideos() {
        // Try-with-resources closes the Scanner, and with it the asset stream, on success or
        // failure.
        try (Scanner scanner = new Scanner(getAssets().open("videos.json"), "UTF-8")) {
            // "\A" matches only at the start of input, so next() returns the whole file as one
            // token.
            JSONArray videosArray = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < videosArray.length(); i++) {
                JSONObject videoObj = videosArray.getJSONObject(i);
                VideoDetails video = new VideoDetails();
                // getString throws JSONException when a key is missing, which ends the loop at
                // that entry.
                video.VideoId = videoObj.getString("VideoId");
                video.VideoName = videoObj.getString("VideoName");
                video.VideoDesc = videoObj.getString("VideoDesc");
                video.video_url = videoObj.getString("video_url");
                mVideos.add(video);
            }
        } catch (IOException | JSONException e) {
            // Errors are only logged; the screen still opens with whatever was loaded.
            e.printStackTrace();
        }
    }

    /**
     * Reads mVideos on every call rather than keeping its own copy.
     */
    private class VideosAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mVideos.size();
        }

        @Override
        public Object getItem(int position) {
            return mVideos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.video_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.video_name_tv)).setText(mVideos.get(position).VideoName);
            ((TextView) convertView.findViewById(R.id.video_desc_tv)).setText(mVideos.get(position).VideoDesc);
            return convertView;
        }
    }
}
