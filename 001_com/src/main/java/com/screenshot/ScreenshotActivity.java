/*
 * Capturing one frame runs as a chain of callbacks on one activity instance. onCreate asks for
 * storage access first if a service has flagged it; otherwise, or once access is granted, it opens
 * the system capture prompt. onActivityResult points a mirroring virtual display at an
 * ImageReader, and the first frame that arrives is copied out and released before onFrame writes
 * it and finishes. The static fields outlive each instance: sCallback receives the path and
 * sStorageRequested carries the service's request to the next capture.
 */
package com.screenshot;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Window-less screen that captures one frame of the display through MediaProjection, saves it as
 * screenshot_<file_name>.jpg in ScreenshotManager.screenshotDir and hands the path to the running
 * ScreenshotService.
 */
public class ScreenshotActivity extends AppCompatActivity implements ImageReader.OnImageAvailableListener {

    /**
     * The two request codes tell the permission result and the capture result apart; results with
     * any other code are ignored.
     */
    private static final int REQUEST_CAPTURE = 2001;
    private static final int REQUEST_STORAGE = 2002;

    /**
     * The running ScreenshotService, set when it is created.
     */
    static ScreenshotCallback sCallback;
    /**
     * Static, so the flag set from a service reaches whichever instance starts next; it is cleared
     * only when a storage permission result arrives.
     */
    private static boolean sStorageRequested;

    /**
     * Taken from the "file_name" extra; when the extra is absent, string concatenation makes the
     * file screenshot_null.jpg.
     */
    private String mFileName;
    private MediaProjection mProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;

    public interface ScreenshotCallback {
        void onScreenshotSaved(String filepath);
    }

    /**
     * A service cannot ask for a permission, so when storage is missing the next ScreenshotActivity
     * asks for it before capturing.
     */
    public static void requestStoragePermission(Context context) {
        // True only while the permission is missing, so calling this after it was granted clears
        // an earlier request.
        sStorageRequested = !ScreenshotManager.hasStoragePermission(context);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileName = getIntent().getStringExtra("file_name");
        // Both conditions must hold: if the permission was granted after the flag was set, capture
        // starts without a prompt.
        if (sStorageRequested && !ScreenshotManager.hasStoragePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            startCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            // The flag is cleared whatever the answer, so later screenshots capture without asking
            // until requestStoragePermission sets it again.
            sStorageRequested = false;
            // An empty result array, as from an interrupted request, counts as a denial and closes
            // the screen without capturing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                finish();
            }
        }
    }

    /**
     * The user's answer to the system prompt comes back in onActivityResult under REQUEST_CAPTURE.
     */
    private void startCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A cancelled prompt or missing data leaves no projection, and the screen closes without
        // calling sCallback.
        mProjection = resultCode == RESULT_OK && data != null ? manager.getMediaProjection(resultCode, data) : null;
        if (mProjection == null) {
            finish();
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The reader matches the screen in pixels, and RGBA_8888 gives a single plane of 4 bytes
        // per pixel; room for two images lets acquireLatestImage skip a stale frame.
        mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // The main looper runs onImageAvailable, so the bitmap copy and the JPEG write in onFrame
        // also run on the main thread.
        mImageReader.setOnImageAvailableListener(this, new Handler(Looper.getMainLooper()));
        // AUTO_MIRROR makes the virtual display show the default display, and its frames are drawn
        // into the reader's surface.
        mVirtualDisplay = mProjection.createVirtualDisplay("screenshot", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Null means no new frame yet; the next callback tries again.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        // A row in the buffer can be longer than width times pixel size. For example, width 1080,
        // pixel stride 4 and row stride 4352 give 32 bytes of padding, so the bitmap is 1088
        // pixels wide.
        int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads the buffer row by row, which is why the bitmap includes the
        // padding columns.
        padded.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        // Releasing here closes the reader and stops the projection, so only the first frame is
        // ever used.
        release();
        // The crop drops the padding columns and keeps the true width.
        onFrame(Bitmap.createBitmap(padded, 0, 0, width, padded.getHeight()));
    }

    /**
     * Saves the captured frame and tells the service; the screen closes either way.
     */
    void onFrame(Bitmap frame) {
        // The result of mkdirs is not checked; if the folder is missing, FileOutputStream throws
        // and the IOException branch handles it.
        File dir = new File(ScreenshotManager.screenshotDir);
        dir.mkdirs();
        File file = new File(dir, "screenshot_" + mFileName + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (sCallback != null) {
                // Inside the try, so the service hears about the file only when opening and
                // writing raised no IOException.
                sCallback.onScreenshotSaved(file.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs on both paths, so every capture that reaches onFrame ends the activity.
        finish();
    }

    /**
     * Each field is nulled after release, so the second call from onDestroy after a frame has no
     * effect; the display goes before the reader so it stops drawing into the reader's surface
     * first.
     */
    private void release() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mProjection != null) {
            mProjection.stop();
            mProjection = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers a screen that closes before any frame arrives, which would otherwise leave the
        // display and projection running.
        release();
        super.onDestroy();
    }
}
