/*
 * Tests reconnecting with a stored link. Pressing Start opens the guid check screen, which asks
 * the service about the link and then starts either the camera screen or a failure screen.
 * reconnect() drives that chain and returns the started intent, and failMessage() builds the
 * failure screen from it to read its text. A live link must reach the camera screen with the
 * service's channels and ICE server. A link deleted on the service clears the stored guid. A
 * service that can't be reached keeps it.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.bravaren.manycammobile.activities.CheckActivity;
import com.bravaren.manycammobile.activities.CheckFailActivity;
import com.bravaren.manycammobile.activities.ExtraTypes;
import com.bravaren.manycammobile.activities.StartActivity;
import com.bravaren.manycammobile.activities.ViewCameraActivity;
import com.bravaren.manycammobile.helpers.HttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReconnectTest extends AppTestBase {

    /**
     * Presses Start with the stored link and runs the guid check until it closes; the screen it
     * opens.
     */
    private Intent reconnect() throws Exception {
        // Robolectric only records the intent that a click starts, so the next line has to build
        // the check screen from that intent by hand.
        Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.buttonStart).performClick();
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, nextStartedActivity()).setup().get();
        // This runs right after setup, before the check has closed the screen, so it sees the text
        // shown while the check is still running.
        assertEquals(_context.getString(R.string.text_checking_guid), ((TextView) check.findViewById(R.id.textViewCheckMessage)).getText().toString());
        // The check's outgoing intent exists only once the screen is finishing, so reading it
        // before this wait could give null.
        waitFor(check::isFinishing);
        return nextStartedActivity();
    }

    private String failMessage(Intent fail) {
        // This makes sure the check really failed, because the failure screen would show some
        // message whatever intent it was built from.
        assertEquals(CheckFailActivity.class.getName(), fail.getComponent().getClassName());
        CheckFailActivity activity = Robolectric.buildActivity(CheckFailActivity.class, fail).setup().get();
        return ((TextView) activity.findViewById(R.id.textViewFailMessage)).getText().toString();
    }

    @Test
    public void liveLinkOpensTheCameraScreenWithItsChannels() throws Exception {
        // The server is added before the link is checked, because the service builds the servers
        // list when it answers the check.
        _service.addIceServer("turn:127.0.0.1:3478", "user", "secret");
        ConnectionInfo link = createLink();
        storeGuid(link.guid());

        Intent camera = reconnect();

        assertEquals(ViewCameraActivity.class.getName(), camera.getComponent().getClassName());
        ConnectionInfo info = camera.getParcelableExtra(ExtraTypes.CONNECTION_INFO_DATA);
        assertEquals(link.guid(), info.guid());
        assertEquals(link.urlReadData(), info.urlReadData());
        assertEquals(link.urlWriteData(), info.urlWriteData());
        // The service sends the address under "url", and it arrives in the parcel as uri.
        assertEquals("turn:127.0.0.1:3478", info.getIceServerList().get(0).uri);
        assertEquals("user", info.getIceServerList().get(0).username);
    }

    @Test
    public void linkDeletedOnTheServiceClearsTheStoredLink() throws Exception {
        ConnectionInfo link = createLink();
        // After this call the guid is still stored, but the service reports the link as not live.
        HttpHelper.deleteLink(link);
        storeGuid(link.guid());

        assertEquals(_context.getString(R.string.text_check_guid_link_deleted), failMessage(reconnect()));
        // The empty string shows that the stored link was cleared, so the next Start goes to
        // pairing.
        assertEquals("", storedGuid());
    }

    @Test
    public void unreachableServiceShowsTheGuidFailure() throws Exception {
        storeGuid("stored-guid");
        // With the service stopped, the request fails outright instead of returning a dead link.
        _service.stop();

        assertEquals(_context.getString(R.string.text_fail_check_guid), failMessage(reconnect()));
        // A failed request is not treated as a deleted link, so the guid survives.
        assertEquals("stored-guid", storedGuid());
    }
}
