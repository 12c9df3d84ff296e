/* Stand-in for the Aviary image editor activity: returns the input image unedited, written to the "output" Uri in "output-format" and "output-quality". */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Uri input = request.getData();
            Uri output = request.getParcelableExtra("output");
            Bitmap image;
            try (InputStream in = input.getScheme() == null ? new FileInputStream(input.getPath()) : getContentResolver().openInputStream(input)) {
                image = BitmapFactory.decodeStream(in);
            }
            try (OutputStream out = new FileOutputStream(output.getPath())) {
                // A missing or unknown output-format makes valueOf throw, and the stub then
                // returns RESULT_CANCELED.
                if (!image.compress(Bitmap.CompressFormat.valueOf(request.getStringExtra("output-format")), request.getIntExtra("output-quality", 100), out))
                    throw new IOException("Unable to write " + output);
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
