/*
 * Builds its view in code as a single ImageView, with no layout file, and fills it through Picasso
 * from the URL in its arguments.
 */
package com.torvito.sdk.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the picture at "image_url" in full.
 */
public class ImageViewerFragment extends Fragment {

    public static final String IMAGE_URL = "image_url";

    public static ImageViewerFragment newInstance(Bundle args) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        // A null args becomes an empty bundle, so getArguments in onCreateView is never null for a
        // fragment made here.
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = getArguments().getString(IMAGE_URL);
        // A null or empty URL leaves the view blank instead of asking Picasso to load it.
        if (url != null && !url.isEmpty()) {
            // A new Picasso instance is built for each view from the inflater's context.
            new Picasso.Builder(inflater.getContext()).build().load(url).into(imageView);
        }
        return imageView;
    }
}
