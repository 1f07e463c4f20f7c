/*
 * Holds one public flag, enable_gigs, and nothing else.
 */
package com.torvito.sdk.video.backend.model;

public class NoticeEnable {

    public boolean enable_gigs;
}
