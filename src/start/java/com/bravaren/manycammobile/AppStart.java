/*
 * Builds the launcher screen once under Robolectric and prints its visible text for a person to
 * read, with no assertions. The service, the URLs and the cameras are all set up before the
 * activity is built, and the service is stopped only after the print.
 */
package com.bravaren.manycammobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravaren.manycammobile.helpers.UrlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import pushservice.PushServiceStub;

/**
 * The app's start under Robolectric: the push-service stand-in on a loopback port, the app's
 * service URLs pointed at it, a phone with a back and a front camera, and the launcher's intent
 * resolved through the manifest, so MobileSourceApplication runs first. Prints the start screen.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PushServiceStub service = new PushServiceStub(25000);
        service.start();
        // These are static fields, so the new URLs hold for the rest of the run; AppTestBase sets
        // the same four before each test.
        UrlHelper.GET_LINK_URL = service.url("Push/GetLink");
        UrlHelper.CHECK_LINK_URL = service.url("Push/CheckLink");
        UrlHelper.DELETE_LINK_URL = service.url("Push/DeleteLink");
        UrlHelper.DELETE_CHANNEL_URL = service.url("Push/DeleteChannel");

        // Each camera is registered with its facing constant as its id, which makes back 0 and
        // front 1, the same ids AppTestBase gives them.
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager reads the launch activity from the manifest, so
        // the print follows whichever activity is declared there.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        // setup() runs create, start and resume, so the layout is in place before it is printed.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        System.out.println("Push service stand-in at " + service.url(""));
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        // Starting from the content view leaves the window's own decor out of the print.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        service.stop();
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with every child
     * under it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String state = view.isEnabled() ? "" : " (disabled)";
            // Only a CompoundButton, such as the camera radio buttons, can show as checked.
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) state += " (checked)";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
