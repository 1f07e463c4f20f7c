/*
 * Credential part of NoticeResponse; success gates caching, app_key overrides the App-Key header.
 */
package com.torvito.sdk.video.backend.model;

public class NoticeCredential {

    public boolean success;
    public String app_key;
    public String msg;
}
