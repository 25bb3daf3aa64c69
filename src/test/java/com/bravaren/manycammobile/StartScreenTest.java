/*
 * Tests the start screen and the menu items it shares with other screens. The camera choice is
 * saved in the app settings and restored, and a missing camera is disabled. Start leads to pairing
 * or to the guid check, depending on whether a guid is stored, and it only toasts when there is no
 * camera or no network. Unpair runs DeleteLinkActivity to success, to failure, or through a
 * rotation. Help opens the help URL when online and toasts when offline. Each started screen is
 * read back as an intent and built by hand when its behaviour matters.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravaren.manycammobile.activities.CheckActivity;
import com.bravaren.manycammobile.activities.CheckFailActivity;
import com.bravaren.manycammobile.activities.CheckSuccessActivity;
import com.bravaren.manycammobile.activities.ConnectActivity;
import com.bravaren.manycammobile.activities.DeleteLinkActivity;
import com.bravaren.manycammobile.activities.ExtraTypes;
import com.bravaren.manycammobile.activities.StartActivity;
import com.bravaren.manycammobile.helpers.UrlHelper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class StartScreenTest extends AppTestBase {

    /**
     * Each call builds a fresh screen through its whole startup, so it reads the settings as they
     * stand at that moment.
     */
    private StartActivity startScreen() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void cameraChoiceIsStoredAndRestored() {
        startScreen().findViewById(R.id.frontButton).performClick();
        // 1 is the front camera and 0 the back, matching Camera.CameraInfo's facing constants. The
        // -1 default shows whether anything was written at all.
        assertEquals(1, _context.getSharedPreferences(Settings.APP_SETTINGS_NAME, Context.MODE_PRIVATE).getInt(Settings.APP_CURRENT_CAMERA, -1));

        StartActivity again = startScreen();
        assertTrue(((RadioButton) again.findViewById(R.id.frontButton)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.backButton)).isChecked());

        again.findViewById(R.id.backButton).performClick();
        assertEquals(0, _context.getSharedPreferences(Settings.APP_SETTINGS_NAME, Context.MODE_PRIVATE).getInt(Settings.APP_CURRENT_CAMERA, -1));
    }

    @Test
    public void missingCameraIsDisabledAndTheOtherChecked() {
        // This empties the shadow's camera list, so the back camera given next is the only one.
        ShadowCamera.clearCameraInfo();
        giveCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The stored choice points at the front camera, which no longer exists, so the screen has
        // to fall back to the back one. commit() writes synchronously, before the screen starts.
        _context.getSharedPreferences(Settings.APP_SETTINGS_NAME, Context.MODE_PRIVATE).edit().putInt(Settings.APP_CURRENT_CAMERA, 1).commit();

        StartActivity activity = startScreen();

        RadioButton front = activity.findViewById(R.id.frontButton);
        assertFalse(front.isEnabled());
        // The front button is unchecked as well as disabled, so the stored choice is not shown.
        assertFalse(front.isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.backButton)).isChecked());
    }

    @Test
    public void startOpensPairingWithoutLinkAndCheckWithLink() {
        // Nothing is stored yet, so Start goes to pairing.
        startScreen().findViewById(R.id.buttonStart).performClick();
        assertEquals(ConnectActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        storeGuid("stored-guid");
        startScreen().findViewById(R.id.buttonStart).performClick();
        Intent check = nextStartedActivity();
        assertEquals(CheckActivity.class.getName(), check.getComponent().getClassName());
        // With a stored guid, Start goes to the check screen, and the check type tells it to
        // verify the guid rather than pair.
        assertEquals(ExtraTypes.CHECK_GUID, check.getIntExtra(ExtraTypes.CHECK_TYPE, 0));
        assertEquals("stored-guid", ((ConnectionInfo) check.getParcelableExtra(ExtraTypes.CONNECTION_INFO_DATA)).guid());
    }

    @Test
    public void startWithoutCameraOrNetworkOnlyToasts() {
        // With no camera at all, Start stops at the first guard.
        ShadowCamera.clearCameraInfo();
        startScreen().findViewById(R.id.buttonStart).performClick();
        assertEquals(_context.getString(R.string.text_camera_count_zero), ShadowToast.getTextOfLatestToast());

        giveCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // A camera exists again but the network is off, so the second guard is reached.
        goOffline();
        startScreen().findViewById(R.id.buttonStart).performClick();
        assertEquals(_context.getString(R.string.text_check_internet), ShadowToast.getTextOfLatestToast());
        // Neither click started a screen; they only toasted.
        assertNull(nextStartedActivity());
    }

    @Test
    public void unpairDeletesTheLinkAndShowsSuccess() throws Exception {
        // With no stored link, the unpair item is hidden.
        assertFalse(shadowOf(startScreen()).getOptionsMenu().findItem(R.id.itemMenuUnpair).isVisible());

        ConnectionInfo link = createLink();
        storeGuid(link.guid());
        StartActivity activity = startScreen();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.itemMenuUnpair).isVisible());
        // Unpair starts DeleteLinkActivity, and runDeleteLink checks that before running it.
        shadowOf(activity).clickMenuItem(R.id.itemMenuUnpair);

        Intent success = runDeleteLink(nextStartedActivity());
        assertEquals(CheckSuccessActivity.class.getName(), success.getComponent().getClassName());
        CheckSuccessActivity successScreen = Robolectric.buildActivity(CheckSuccessActivity.class, success).setup().get();
        assertEquals(_context.getString(R.string.text_unpair_success), ((TextView) successScreen.findViewById(R.id.textViewSuccessMessage)).getText().toString());
        // Both sides are cleared: the service no longer holds the link and the app no longer
        // stores its guid.
        assertFalse(_service.isLinkLive(link.guid()));
        assertEquals("", storedGuid());
    }

    @Test
    public void unpairOfAnUnknownLinkShowsFailure() throws Exception {
        storeGuid("unknown-guid");
        // This is built directly because the service knows no such guid, so its DeleteLink reply
        // carries packet_status false.
        Intent fail = runDeleteLink(new Intent(_context, DeleteLinkActivity.class));

        assertEquals(CheckFailActivity.class.getName(), fail.getComponent().getClassName());
        CheckFailActivity failScreen = Robolectric.buildActivity(CheckFailActivity.class, fail).setup().get();
        assertEquals(_context.getString(R.string.text_unpair_fail), ((TextView) failScreen.findViewById(R.id.textViewFailMessage)).getText().toString());
        // A failed unpair leaves the stored guid in place.
        assertEquals("unknown-guid", storedGuid());
    }

    @Test
    public void unpairRunningThroughARotationClosesTheNewScreen() throws Exception {
        storeGuid("stored-guid");
        ActivityController<DeleteLinkActivity> controller;
        // A service that takes the request and never answers keeps the unlink running until it
        // closes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // DELETE_LINK_URL is a writable static and is pointed at a socket that never accepts.
            // The connection sits in its backlog of 1, so the request goes out and is never
            // answered.
            UrlHelper.DELETE_LINK_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/Push/DeleteLink";
            controller = Robolectric.buildActivity(DeleteLinkActivity.class, new Intent(_context, DeleteLinkActivity.class)).setup();
            // The pause lets the request start before the rotation, so the screen is recreated
            // while it is still pending.
            Thread.sleep(300);
            // recreate() replaces the screen with a new instance, and controller.get() returns
            // that new instance from here on.
            controller.recreate();
        }

        // Leaving the try block closes the socket, which ends the pending request with an error.
        // The wait is on the new instance, not the destroyed one.
        waitFor(controller.get()::isFinishing);
        // The error is reported from the recreated screen as a failure.
        assertEquals(CheckFailActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks that the intent targets DeleteLinkActivity, runs that screen until it finishes, and
     * returns the screen it started.
     */
    private Intent runDeleteLink(Intent intent) throws Exception {
        assertEquals(DeleteLinkActivity.class.getName(), intent.getComponent().getClassName());
        DeleteLinkActivity deleteLink = Robolectric.buildActivity(DeleteLinkActivity.class, intent).setup().get();
        waitFor(deleteLink::isFinishing);
        return nextStartedActivity();
    }

    @Test
    public void helpOpensTheHelpPageWhenOnline() {
        // These four screens all carry the Help item.
        Activity[] screens = {
                startScreen(),
                Robolectric.buildActivity(ConnectActivity.class).setup().get(),
                Robolectric.buildActivity(CheckFailActivity.class).setup().get(),
                Robolectric.buildActivity(CheckSuccessActivity.class).setup().get() };
        for (Activity screen : screens) {
            // Each click is read back at once, so every screen's intent is checked on its own.
            shadowOf(screen).clickMenuItem(R.id.itemMenuHelp);
            Intent help = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, help.getAction());
            assertEquals(UrlHelper.HELP_URL, help.getDataString());
        }

        goOffline();
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.itemMenuHelp);
            // Offline, Help starts nothing and only toasts.
            assertNull(nextStartedActivity());
            assertEquals(_context.getString(R.string.text_check_internet), ShadowToast.getTextOfLatestToast());
            // Resetting clears the last toast, so the next screen's check can't pass on an earlier
            // screen's toast.
            ShadowToast.reset();
        }
    }
}
