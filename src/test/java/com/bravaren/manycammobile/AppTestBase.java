/*
 * Prepares every Robolectric test the same way: startService runs before each test and aims
 * UrlHelper at a new PushServiceStub, with two cameras registered, and stopService runs after each
 * test, whether it passed or failed. Tests then use the helpers to create links on the service,
 * read or write the guid the app keeps in its database, cut the network, and wait for work done on
 * background threads.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bravaren.manycammobile.handlers.DatabaseHandler;
import com.bravaren.manycammobile.helpers.HttpHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import pushservice.PushServiceStub;

/**
 * Runs each test against a fresh push-service stand-in on loopback, with the app's service URLs
 * pointed at it and a phone that has a back and a front camera.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PushServiceStub _service;
    protected Context _context;

    @Before
    public void startService() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        _service = new PushServiceStub(500);
        _service.start();
        // The URLs are static, so a test that repoints one, as PairingTest does, is set back here
        // for the next test.
        UrlHelper.GET_LINK_URL = _service.url("Push/GetLink");
        UrlHelper.CHECK_LINK_URL = _service.url("Push/CheckLink");
        UrlHelper.DELETE_LINK_URL = _service.url("Push/DeleteLink");
        UrlHelper.DELETE_CHANNEL_URL = _service.url("Push/DeleteChannel");
        giveCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        giveCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void stopService() {
        _service.stop();
        // getInstance returns a shared Connector, so it is released after each test to keep its
        // state from reaching the next one.
        Connector.getInstance().release();
    }

    protected static void giveCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @SuppressWarnings("deprecation")
    protected void goOffline() {
        // With no active network, NetworkHelper.isOnline returns false; Robolectric resets this
        // shadow for the next test.
        shadowOf((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * A live link on the service, made as the desktop program's token is exchanged.
     */
    protected ConnectionInfo createLink() throws Exception {
        // With the flag false, a check ends on the success screen rather than the camera screen,
        // as PairingTest shows.
        _service.addToken("link-token", false);
        HttpPost httpPost = new HttpPost(UrlHelper.GET_LINK_URL);
        httpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("token", "link-token"))));
        // The reply's packet_data must hold get_url, set_url and guid, or getString throws and the
        // test fails.
        JSONObject data = new JSONObject(HttpHelper.executeHttp(httpPost).getValue()).getJSONObject("packet_data");
        return new ConnectionInfo(data.getString("get_url"), data.getString("set_url"), "", data.getString("guid"));
    }

    protected String storedGuid() {
        // Each of these helpers opens and closes its own DatabaseHandler, so no handle stays open
        // between tests.
        DatabaseHandler db = new DatabaseHandler(_context);
        String guid = db.getGuid();
        db.close();
        return guid;
    }

    protected void storeGuid(String guid) {
        DatabaseHandler db = new DatabaseHandler(_context);
        db.setGuid(guid);
        db.close();
    }

    /**
     * Runs the main looper until the condition holds; the app's work runs on background threads.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is ten seconds; once it passes, the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle() runs what background threads have posted to the main looper, so the condition
            // can see their effects.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected Intent nextStartedActivity() {
        // Takes the oldest recorded start off the list, or returns null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
