package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priralin.dailyconfesson.model.VideoDetails;
import com.priralin.dailyconfesson.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the prayer videos shipped with the app (assets/videos.json) and opens the chosen one
 * in YouTube; the first time, a notice says that the video opens outside the app.
 */
public class PrayerForHusbandActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String VIDEOS_FILE = "videos.json";

    private ListView mVideosList;
    private ArrayList<VideoDetails> mVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_for_husband);
        setTitle(R.string.prayer_videos_title);

        mVideosList = (ListView) findViewById(R.id.videos_list);
        mVideosList.setEmptyView(findViewById(R.id.videos_empty_tv));

        mVideos = loadVideos();
        mVideosList.setAdapter(new VideosAdapter());
        mVideosList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoDetails video = mVideos.get(position);
        if (Utils.isYoutubeIndoDialogOpen(this)) {
            openVideo(video);
        } else {
            showYoutubeInfoDialog(video);
        }
    }

    private void showYoutubeInfoDialog(final VideoDetails video) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.youtube_dialog_title)
                .setMessage(R.string.youtube_dialog_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.setYoutubeIndoDialogOpen(PrayerForHusbandActivity.this, true);
                        openVideo(video);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void openVideo(VideoDetails video) {
        if (video.video_url == null || video.video_url.length() == 0) {
            Toast.makeText(this, getString(R.string.text_video_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.video_url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.text_video_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private ArrayList<VideoDetails> loadVideos() {
        ArrayList<VideoDetails> videos = new ArrayList<>();
        try {
            JSONArray videosArray = new JSONArray(readAsset(VIDEOS_FILE));
            for (int i = 0; i < videosArray.length(); i++) {
                JSONObject videoObj = videosArray.getJSONObject(i);
                VideoDetails video = new VideoDetails();
                video.VideoId = videoObj.optString("VideoId");
                video.VideoName = videoObj.optString("VideoName");
                video.VideoDesc = videoObj.optString("VideoDesc");
                video.video_url = videoObj.optString("video_url");
                videos.add(video);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return videos;
    }

    private String readAsset(String fileName) throws IOException {
        InputStream input = getAssets().open(fileName);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(PrayerForHusbandActivity.this)
                        .inflate(R.layout.video_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.video_name_tv);
                holder.desc = (TextView) convertView.findViewById(R.id.video_desc_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VideoDetails video = mVideos.get(position);
            holder.name.setText(video.VideoName);
            holder.desc.setText(video.VideoDesc);
            holder.desc.setVisibility((video.VideoDesc == null || video.VideoDesc.length() == 0) ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView name;
        TextView desc;
    }
}
