/*
 * Plain data holder for one video's details, nested in EmbedGigsResponse.video_info; public fields
 * only.
 */
package com.torvito.sdk.video.backend.model;

public class EmbedVideoInfo {

    public String type;
    public String id;
    public String title;
    public String url;
    public String channel_title;
    public String ourl;
    public int min_watch_time;
    public int max_error_time;
}
