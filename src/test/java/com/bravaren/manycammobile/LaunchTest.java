/*
 * Checks that the manifest's launcher intent opens the start screen with a Start button, the back
 * camera selected and the front camera offered.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherIntentOpensTheStartScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(_context.getPackageName());
        // The activity comes from the manifest rather than from a class named in the test.
        ResolveInfo resolved = _context.getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);

        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        // The application is MobileSourceApplication, not Robolectric's default, and its static
        // context is that same object.
        assertTrue(_context instanceof MobileSourceApplication);
        assertEquals(_context, MobileSourceApplication.getContext());
        assertEquals("Start", ((Button) activity.findViewById(R.id.buttonStart)).getText().toString());
        RadioButton back = activity.findViewById(R.id.backButton);
        // Back is checked when both cameras from AppTestBase are present.
        assertTrue(back.isEnabled() && back.isChecked());
        assertTrue(activity.findViewById(R.id.frontButton).isEnabled());
    }
}
