/*
 * Plain public-field holder for one video's id, name, description and URL.
 */
package com.priralin.dailyconfesson.model;

public class VideoDetails {
    public String VideoId;
    public String VideoName;
    public String VideoDesc;
    public String video_url;
}
