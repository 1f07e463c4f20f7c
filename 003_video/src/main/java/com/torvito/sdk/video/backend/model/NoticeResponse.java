/*
 * Notice reply that NoticeApi parses with Gson, caches as raw JSON and re-reads on every Http
 * request.
 */
package com.torvito.sdk.video.backend.model;

public class NoticeResponse {

    public NoticeCredential credential;
    public String vc;
    public String coin;
    public NoticeEnable enable;
    public boolean is_police;
    public boolean video_webview_control;
    public boolean double_video;
    public int passive_video_interval;
}
