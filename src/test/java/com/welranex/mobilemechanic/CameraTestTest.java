/*
 * Checks, under Robolectric, that the camera screen asks for a picture as soon as it starts and
 * shows the thumbnail that comes back. One test takes the launched request and feeds a cancelled
 * result, then a successful one, back through the activity shadow while watching the image view.
 * The other makes activity resolution strict so no camera app is found, and checks the toast.
 */
package com.welranex.mobilemechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTestTest {

    @Test
    public void capturedThumbnailIsShownAndACancelShowsNothing() {
        CameraTest activity = Robolectric.setupActivity(CameraTest.class);
        // The request is read right after setup, so the screen must fire the capture intent during
        // its own start-up, with request code 1.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        ImageView image = activity.findViewById(R.id.capturedImage);

        // The cancel comes first and must leave the view empty, so the later success is the only
        // thing that can fill it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(image.getDrawable());

        // The 4 by 3 bitmap travels in the "data" extra, the key under which the screen must look
        // for the thumbnail.
        Bitmap thumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", thumbnail));
        assertEquals(thumbnail, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void withoutACameraAppAToastSaysSo() {
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // so start-up reaches the no-camera case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.setupActivity(CameraTest.class);
        assertEquals("Whoops - your device doesn't support capturing images!",
                ShadowToast.getTextOfLatestToast());
    }
}
