/*
 * Robolectric test that the home screen, once storage is granted and the main looper has drained,
 * shows its four tiles, the Options button and a non-empty footer.
 */
package com.sytetra.android.FacyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void homeScreenStartsWithItsTiles() {
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(main.getApplication()).grantPermissions(storage);
        // The grant is recorded on the shadow application before the callback is invoked by hand
        // with request code 2001, so the activity sees the permission as held.
        main.onRequestPermissionsResult(2001, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.vFacyCam, R.id.vSelfieBety, R.id.vBetyEditor, R.id.vMyGallery, R.id.btOptions}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        TextView footer = main.findViewById(R.id.tvFooter);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(footer.getText().length() > 0);
    }
}
