/*
 * Plain data holder with public fields and no behavior; video_info nests an EmbedVideoInfo, unset
 * numbers stay 0.
 */
package com.torvito.sdk.video.backend.model;

public class EmbedGigsResponse {

    public boolean success;
    public int ts;
    public String gid;
    public int coin;
    public int coin_dp;
    public String video_type;
    public boolean continuous;
    public String video_html;
    public boolean enable_touch;
    public double coins_converted;
    public EmbedVideoInfo video_info;
}
