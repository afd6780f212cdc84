/*
 * Checks that ProgressActivity shows a ProgressBar as the first child of its root view in a
 * bottom-gravity window and stays open until a content-provider call arrives. A "test.connect"
 * call to the b64 fileprovider authority returns a bundle with "test" under the package-path key.
 * Once the main looper idles, that call has made the activity finish.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    @Test
    public void showsProgressAtBottomAndFinishesAfterProviderCall() {
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof ProgressBar);
        assertEquals(Gravity.BOTTOM, activity.getWindow().getAttributes().gravity);
        assertFalse(activity.isFinishing());

        // The provider answers synchronously. The activity's finish is posted, which is why
        // isFinishing is checked only after idling the activity's looper.
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://com.mibelor.gspace.b64.fileprovider"), "test.connect", null, null);
        assertEquals("test", result.getString("extra.fp.result.packagepath"));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
