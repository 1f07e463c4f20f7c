package com.torvito.sdk.video;

/**
 * The video screen that offers picture-in-picture (CustomVideoUIController shows its button only
 * here); otherwise the same screen as EmbedDoubleVideoActivity.
 */
public class EmbedVideoActivity extends EmbedDoubleVideoActivity {
}
