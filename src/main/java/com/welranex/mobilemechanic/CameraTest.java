/*
 * Opens the device camera as soon as the screen is created and shows the returned thumbnail in an
 * ImageView. If no app can take the capture intent, a short toast is shown instead and the image
 * stays empty.
 */
package com.welranex.mobilemechanic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

public class CameraTest extends AppCompatActivity {
    //capture image code
    final int CAMERA_CAPTURE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_test);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //check if Camera is supported on device
        try
        {
            // Request code CAMERA_CAPTURE ties the reply to this launch, and onActivityResult
            // ignores any other code. This runs on every onCreate, so a recreated screen launches
            // the camera again.
            startActivityForResult(intent, CAMERA_CAPTURE);
        }
        catch (ActivityNotFoundException anfe)
        {
            String errorMessage = "Whoops - your device doesn't support capturing images!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera app returns a thumbnail of the capture as a Bitmap under "data".
        if (requestCode == CAMERA_CAPTURE && resultCode == RESULT_OK) {
            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
            ((ImageView) findViewById(R.id.capturedImage)).setImageBitmap(thumbnail);
        }
    }
}
