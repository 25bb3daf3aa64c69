/*
 * Drives pairing end to end against the PushServiceStub. connect fills in and submits the pairing
 * form, check runs CheckActivity on the intent that came back until it finishes, and messageOf
 * rebuilds the resulting screen to read its text. The tests cover a plain token, a token that
 * opens the camera, an unknown token, a link from the service host, form errors, and cancelling a
 * check that hangs. Each pairing test reads the outcome from the service and from the guid stored
 * in the app's database.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.bravaren.manycammobile.activities.CheckActivity;
import com.bravaren.manycammobile.activities.CheckFailActivity;
import com.bravaren.manycammobile.activities.CheckSuccessActivity;
import com.bravaren.manycammobile.activities.ConnectActivity;
import com.bravaren.manycammobile.activities.ExtraTypes;
import com.bravaren.manycammobile.activities.ViewCameraActivity;
import com.bravaren.manycammobile.helpers.DeviceHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PairingTest extends AppTestBase {

    /**
     * Types the token on the pairing screen and presses Connect; the intent it starts.
     */
    private Intent connect(String token, String deviceName) {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        EditText deviceNameField = activity.findViewById(R.id.editTextDeviceName);
        // The name field starts with DeviceHelper.getDeviceName(); the test then replaces it so
        // the service records the typed name.
        assertEquals(DeviceHelper.getDeviceName(), deviceNameField.getText().toString());
        deviceNameField.setText(deviceName);
        ((EditText) activity.findViewById(R.id.editTextToken)).setText(token);
        activity.findViewById(R.id.buttonConnect).performClick();
        // This is null when the form refused the input and started nothing, as
        // pairingFormRejectsMistakesWithToasts expects.
        return nextStartedActivity();
    }

    /**
     * Runs the check screen until it closes; the screen it opens.
     */
    private Intent check(Intent intent) throws Exception {
        CheckActivity activity = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
        // The check's request runs off the main thread, so waitFor keeps idling the main looper
        // until the screen finishes.
        waitFor(activity::isFinishing);
        return nextStartedActivity();
    }

    private String messageOf(Intent result, Class<?> screen, int textViewId) {
        assertEquals(screen.getName(), result.getComponent().getClassName());
        // The screen is rebuilt from the result intent so that its onCreate reads the flag extra
        // and sets the message.
        android.app.Activity activity = screen == CheckFailActivity.class
                ? Robolectric.buildActivity(CheckFailActivity.class, result).setup().get()
                : Robolectric.buildActivity(CheckSuccessActivity.class, result).setup().get();
        return ((TextView) activity.findViewById(textViewId)).getText().toString();
    }

    @Test
    public void pairingByTokenStoresTheLinkAndShowsSuccess() throws Exception {
        // With false, the check ends on the success screen instead of the camera screen.
        _service.addToken("abc123", false);

        Intent success = check(connect("abc123", "Desk phone"));

        assertEquals(_context.getString(R.string.text_success_pair), messageOf(success, CheckSuccessActivity.class, R.id.textViewSuccessMessage));
        String guid = storedGuid();
        // The guid the app stored is the one the service made live, and the service holds the name
        // typed into the form under it.
        assertTrue(_service.isLinkLive(guid));
        assertEquals("Desk phone", _service.deviceName(guid));
    }

    @Test
    public void pairingWithStartP2POpensTheCameraScreen() throws Exception {
        _service.addToken("abc123", true);
        // This ICE server must come back in the ConnectionInfo handed to the camera screen, with
        // its uri and password.
        _service.addIceServer("stun:127.0.0.1:3478", "user", "secret");

        Intent camera = check(connect("abc123", "Desk phone"));

        assertEquals(ViewCameraActivity.class.getName(), camera.getComponent().getClassName());
        ConnectionInfo info = camera.getParcelableExtra(ExtraTypes.CONNECTION_INFO_DATA);
        assertEquals(storedGuid(), info.guid());
        // The read URL carries the guid, so the channel HttpReceiver polls belongs to this link.
        assertTrue(info.urlReadData().contains(info.guid()));
        assertEquals("stun:127.0.0.1:3478", info.getIceServerList().get(0).uri);
        assertEquals("secret", info.getIceServerList().get(0).password);
    }

    @Test
    public void unknownTokenShowsTheTokenFailure() throws Exception {
        // nope42 was never added to the service, so the check fails and no guid is stored.
        Intent fail = check(connect("nope42", "Desk phone"));

        assertEquals(ExtraTypes.CHECK_FAIL_TOKEN, fail.getIntExtra(ExtraTypes.CHECK_FAIL_FLAG, 0));
        assertEquals(_context.getString(R.string.text_fail_check_token), messageOf(fail, CheckFailActivity.class, R.id.textViewFailMessage));
        assertEquals("", storedGuid());
    }

    @Test
    public void pairingFromALinkOnTheServiceHost() throws Exception {
        String prefix = "http://" + _context.getString(R.string.url_server) + "/" + _context.getString(R.string.url_server_pathPrefix) + "/";
        // A link without a token, with the extra a browser adds, checks nothing and leaves the
        // next check free to run.
        Robolectric.buildActivity(CheckActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(prefix))
                .putExtra("com.android.browser.application_id", "browser")).setup();

        _service.addToken("abc123", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + "abc123"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(_context.getPackageName());
        // This proves that the manifest routes a browsable link with this prefix to CheckActivity,
        // not just that CheckActivity handles the link when started directly.
        assertEquals(CheckActivity.class.getName(), _context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Intent success = check(link);

        assertEquals(CheckSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(_service.isLinkLive(storedGuid()));
    }

    @Test
    public void pairingFormRejectsMistakesWithToasts() {
        // An empty token and a two-character token fail with different toasts before any screen is
        // started.
        assertNull(connect("", "Desk phone"));
        assertEquals(_context.getString(R.string.text_token_not_enter), ShadowToast.getTextOfLatestToast());

        assertNull(connect("ab", "Desk phone"));
        assertEquals(_context.getString(R.string.text_token_incorrect_length), ShadowToast.getTextOfLatestToast());

        // goOffline comes last, so the first two cases are judged with the network up.
        goOffline();
        assertNull(connect("abc123", "Desk phone"));
        assertEquals(_context.getString(R.string.text_check_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStopsTheCheckAndANewOneCanRun() throws Exception {
        // A service that takes the request and never answers keeps the check running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is bound with a backlog of 1 and is never accepted or read, so the
            // check's request gets no answer.
            UrlHelper.CHECK_LINK_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/Push/CheckLink";
            Intent intent = new Intent(_context, CheckActivity.class)
                    .putExtra(ExtraTypes.CHECK_TYPE, ExtraTypes.CHECK_GUID)
                    .putExtra(ExtraTypes.CONNECTION_INFO_DATA, new ConnectionInfo(null, null, null, "stored-guid"));
            CheckActivity activity = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
            // 300 ms lets the check send its request; the screen must still be open, because no
            // answer came.
            Thread.sleep(300);
            assertFalse(activity.isFinishing());

            // Back must stop the check and finish the screen without opening a result screen.
            activity.onBackPressed();
            waitFor(activity::isFinishing);
            assertNull(nextStartedActivity());
        }

        _service.addToken("abc123", false);
        // A fresh pairing afterwards must still reach the success screen, so the stopped check
        // left nothing in the way of the next one.
        assertEquals(CheckSuccessActivity.class.getName(), check(connect("abc123", "Desk phone")).getComponent().getClassName());
    }
}
