/*
 * Drives the camera screen through a real signalling exchange with the push service. The test
 * posts packets to the link's read URL and long-polls its write URL. connect() sends an offer and
 * then checks the phone's answer, where ISAC is moved first, and one host candidate for each media
 * line. It then sends a candidate and waits until the status panel hides. Other tests cover
 * reconnecting on the same MobileSource, toggling the tracks, leaving after the back dialog, the
 * desktop closing the channel, and a phone without a camera. Private fields are reached by
 * reflection, so renaming them breaks these tests.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravaren.manycammobile.activities.ExtraTypes;
import com.bravaren.manycammobile.activities.ViewCameraActivity;
import com.bravaren.manycammobile.helpers.UrlHelper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.MediaStreamTrack;

/**
 * The camera screen against the push-service stand-in, with the test as the desktop side: it
 * writes the phone's inbox (get_url) and reads the phone's outbox (set_url).
 */
public class StreamingTest extends AppTestBase {

    /**
     * Audio lists opus (111) before ISAC (103), so the answer can show the reorder. Video is
     * receive-only VP8.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=recvonly\r\na=rtpmap:100 VP8/90000\r\n";

    /**
     * Set by openCameraScreen, so every helper that talks to the channels needs that call to run
     * first.
     */
    private ConnectionInfo _link;
    /**
     * Starts null, so the first read asks with no condition and the service gives the oldest
     * message.
     */
    private String _lastEtag;

    /**
     * Each call creates a new link on the service and passes it to the screen as a parcelable
     * extra.
     */
    private ActivityController<ViewCameraActivity> openCameraScreen() throws Exception {
        _link = createLink();
        Intent intent = new Intent(_context, ViewCameraActivity.class).putExtra(ExtraTypes.CONNECTION_INFO_DATA, _link);
        return Robolectric.buildActivity(ViewCameraActivity.class, intent).setup();
    }

    private static void post(String url, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The service answers 404 for an unknown or deleted link's channel, so a bad URL fails
        // here.
        assertEquals(200, connection.getResponseCode());
    }

    private void sendToPhone(String packetId, JSONObject data) throws Exception {
        // The read URL is the phone's inbox. Every packet is wrapped as packet_id with
        // packet_data.
        post(_link.urlReadData(), "application/json", new JSONObject().put("packet_id", packetId).put("packet_data", data).toString());
    }

    /**
     * The phone's next packet, long-polled from its outbox.
     */
    private JSONObject readFromPhone() throws Exception {
        // Each GET waits up to the service's poll time and returns 304 if nothing comes, so this
        // gives the phone 20 poll times in all.
        for (int i = 0; i < 20; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(_link.urlWriteData()).openConnection();
            // Sending back the last Etag asks for the message after it, so successive calls return
            // successive packets instead of the same one.
            if (_lastEtag != null) connection.setRequestProperty("If-None-Match", _lastEtag);
            if (connection.getResponseCode() == 200) {
                // The Etag keeps its quotes; the service strips them when it parses the number.
                _lastEtag = connection.getHeaderField("Etag");
                return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        fail("the phone sent nothing");
        // fail() throws, so this return only satisfies the compiler.
        return null;
    }

    private static String statusText(ViewCameraActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewCameraActivity)).getText().toString();
    }

    private void sendCandidateToPhone() throws Exception {
        sendToPhone("WebRTC_Candidate", new JSONObject().put("sdp_mid", "audio").put("sdp_mline_index", 0)
                .put("sdp", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0"));
    }

    /**
     * Offer, answer and candidates both ways, until the screen shows the stream as connected.
     */
    private void connect(ViewCameraActivity activity) throws Exception {
        // The offer goes first, and the phone answers it before it sends its candidates.
        sendToPhone("WebRTC_Offer", new JSONObject().put("sdp_type", "offer").put("sdp", OFFER));

        JSONObject answer = readFromPhone();
        assertEquals("WebRTC_Answer", answer.getString("packet_id"));
        assertEquals("answer", answer.getJSONObject("packet_data").getString("sdp_type"));
        String sdp = answer.getJSONObject("packet_data").getString("sdp");
        // The answer is passed as the message so that a failure prints it. 103 now comes before
        // 111, the reverse of the offer.
        assertTrue(sdp, sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
        assertTrue(sdp, sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 100\r\n"));

        // Exactly one candidate is expected for each media line, audio then video, so any other
        // order fails.
        for (String mid : new String[] { "audio", "video" }) {
            JSONObject candidate = readFromPhone();
            assertEquals("WebRTC_Candidate", candidate.getString("packet_id"));
            assertEquals(mid, candidate.getJSONObject("packet_data").getString("sdp_mid"));
            assertTrue(candidate.getJSONObject("packet_data").getString("sdp").contains("typ host"));
        }
        // The desktop's own candidate completes the exchange both ways.
        sendCandidateToPhone();

        // The status panel hides and the pause-audio button appears only once the stream is
        // connected.
        waitFor(() -> activity.findViewById(R.id.viewcamera_layout).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPauseAudio).getVisibility());
    }

    @Test
    public void streamingAnswersTheOfferAndConnects() throws Exception {
        ViewCameraActivity activity = openCameraScreen().get();
        // Running the main looper's pending tasks makes the status text settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(_context.getString(R.string.text_connecting), statusText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewcamera_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPauseAudio).getVisibility());
        // The video lies under the status panel and the buttons.
        assertTrue(((ViewGroup) activity.findViewById(R.id.viewCameraActivityLayoutMain)).getChildAt(0) instanceof VideoView);

        connect(activity);
    }

    /**
     * Reads the screen's private _mobileSource field, which is null once the screen has left.
     */
    private static Object mobileSource(ViewCameraActivity activity) throws Exception {
        Field mobileSource = ViewCameraActivity.class.getDeclaredField("_mobileSource");
        mobileSource.setAccessible(true);
        return mobileSource.get(activity);
    }

    private static MediaStreamTrack track(ViewCameraActivity activity, String name) throws Exception {
        // The field is looked up by name on MobileSource itself, so callers pass names such as
        // "_videoTrack".
        Field track = MobileSource.class.getDeclaredField(name);
        track.setAccessible(true);
        return (MediaStreamTrack) track.get(mobileSource(activity));
    }

    @Test
    public void aNewSessionQueuesCandidatesThatComeBeforeTheOffer() throws Exception {
        ViewCameraActivity activity = openCameraScreen().get();
        connect(activity);
        MobileSource source = (MobileSource) mobileSource(activity);
        // After the first session has connected, it is torn down and a new peer connection is
        // built on the same source.
        source.disconnect();
        source.release();
        source.initializePeerConnection(new VideoView(activity, new Point(480, 800), 0), 0);
        source.connect();
        // The status panel showing again means the new session is waiting for an offer.
        waitFor(() -> activity.findViewById(R.id.viewcamera_layout).getVisibility() == View.VISIBLE);

        // The candidate arrives before the offer, yet the session still has to connect, so it must
        // be held until the offer is applied.
        sendCandidateToPhone();
        sendToPhone("WebRTC_Offer", new JSONObject().put("sdp_type", "offer").put("sdp", OFFER));
        waitFor(() -> activity.findViewById(R.id.viewcamera_layout).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void pauseVideoAndMuteAudioToggleTheTracks() throws Exception {
        ViewCameraActivity activity = openCameraScreen().get();

        // The tracks are toggled without connecting; each click flips only its own track.
        activity.findViewById(R.id.buttonPauseVideo).performClick();
        assertFalse(track(activity, "_videoTrack").enabled());
        assertTrue(track(activity, "_audioTrack").enabled());
        activity.findViewById(R.id.buttonPauseVideo).performClick();
        assertTrue(track(activity, "_videoTrack").enabled());

        activity.findViewById(R.id.buttonPauseAudio).performClick();
        assertFalse(track(activity, "_audioTrack").enabled());
        activity.findViewById(R.id.buttonPauseAudio).performClick();
        assertTrue(track(activity, "_audioTrack").enabled());
    }

    @Test
    public void backWhileConnectedAsksThenLeavingDeletesTheChannel() throws Exception {
        ActivityController<ViewCameraActivity> controller = openCameraScreen();
        ViewCameraActivity activity = controller.get();
        connect(activity);

        // While connected, Back asks with a dialog instead of finishing.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The positive button confirms leaving.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The channel deletion and the cleared source are checked only after pause, where the
        // screen leaves.
        controller.pause();
        assertTrue(activity.isFinishing());
        // The service records a phone-side delete for any DeleteChannel request without
        // type=desktop.
        assertTrue(_service.isChannelDeletedByPhone(_link.guid()));
        assertNull(mobileSource(activity));
    }

    @Test
    public void channelClosedByTheDesktopShowsDisconnected() throws Exception {
        ActivityController<ViewCameraActivity> controller = openCameraScreen();
        ViewCameraActivity activity = controller.get();

        // type=desktop makes the service put a ChannelDeleted packet into the phone's inbox, just
        // as the desktop would.
        post(UrlHelper.DELETE_CHANNEL_URL, "application/x-www-form-urlencoded", "guid=" + _link.guid() + "&type=desktop");
        waitFor(() -> statusText(activity).equals(_context.getString(R.string.text_disconnected)));

        // The service already closed the channel, so leaving does not delete it again.
        controller.pause();
        assertFalse(_service.isChannelDeletedByPhone(_link.guid()));
    }

    @Test
    public void phoneWithoutCameraShowsTheCameraError() throws Exception {
        // With no camera, opening the capture fails and the status shows the camera error.
        ShadowCamera.clearCameraInfo();
        ViewCameraActivity activity = openCameraScreen().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(_context.getString(R.string.text_fail_open_camera), statusText(activity));
    }
}
