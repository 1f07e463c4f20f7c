/*
 * Public fields of a reply: success flag, gid, int ts and page info.
 */
package com.torvito.sdk.video.backend.model;

public class AutoRedirectGigsResponse {

    public boolean success;
    public String gid;
    public int ts;
    public EmbedVideoInfo page_info;
}
