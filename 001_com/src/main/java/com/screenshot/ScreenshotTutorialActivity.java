/*
 * Shows the screenshot tutorial without a title bar and over a transparent background. Pressing
 * its button returns RESULT_OK with an empty intent and closes the screen.
 */
package com.screenshot;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.torvito.sdk.R;

public class ScreenshotTutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_screenshot_tutorial);
        Button btnOkay = findViewById(R.id.tutorial_button);
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The empty intent carries no data. The caller only learns that the tutorial was
                // acknowledged.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }
}
