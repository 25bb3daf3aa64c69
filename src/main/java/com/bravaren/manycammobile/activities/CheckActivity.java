/*
 * Runs the pairing or reconnection check and sends the user to the screen that fits its outcome.
 * onCreate builds a ConnectionInfo, either from a token in the launching URI path or from the
 * extras sent by ConnectActivity or StartActivity, and hands it to the shared Connector with this
 * activity as the CheckerCallback. The Connector answers through exactly one of onError, onCancel
 * or onComplete. Each of these starts the next screen if needed, finishes this activity and then
 * releases the Connector, so a later check always starts from a released Connector.
 */
package com.bravaren.manycammobile.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.Connector;
import com.bravaren.manycammobile.R;
import com.bravaren.manycammobile.checkers.CheckerCallback;
import com.bravaren.manycammobile.checkers.GuidCheckerResult;
import com.bravaren.manycammobile.checkers.TokenCheckerResult;
import com.bravaren.manycammobile.handlers.DatabaseHandler;
import com.bravaren.manycammobile.helpers.NetworkHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

import java.util.List;

/**
 * Waits on a Connector check and routes its result; it never finishes itself from user input, only
 * from the callbacks.
 */
public class CheckActivity extends Activity implements CheckerCallback {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        // Keeps the screen on while the network check runs, so the device does not sleep
        // mid-check.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent mainIntent = getIntent();
        if (mainIntent != null)
        {
            ConnectionInfo connectionInfo = null;

            // A deep link takes priority over extras: a link whose path is exactly the configured
            // prefix followed by one segment, such as /prefix/abc123, yields the token abc123.
            Uri data = mainIntent.getData();
            if (data != null)
            {
                List<String> urlSegments = data.getPathSegments();
                String pathPrefix = getString(R.string.url_server_pathPrefix);
                if (urlSegments.size() == 2 && urlSegments.get(0).equals(pathPrefix))
                {
                    String token = urlSegments.get(1);
                    // A link with an empty second segment leaves connectionInfo null, so the code
                    // falls through to the extras below.
                    if (token.length() != 0)
                        connectionInfo = new ConnectionInfo(null, null, token, null);
                }
            }

            if (connectionInfo == null)
            {
                Bundle extras = mainIntent.getExtras();
                // No link token and no extras leaves nothing to check, so the user goes straight
                // to the fail screen without a reason code.
                if (extras == null)
                {
                    Intent failIntent = new Intent(CheckActivity.this, CheckFailActivity.class);
                    startActivity(failIntent);
                    finish();
                    return;
                }
                TextView textView = findViewById(R.id.textViewCheckMessage);
                // getInt returns 0 when the key is missing, which matches neither check type and
                // leaves the message text unchanged.
                int checkType = extras.getInt(ExtraTypes.CHECK_TYPE);
                if (checkType == ExtraTypes.CHECK_TOKEN) {
                    connectionInfo = extras.getParcelable(ExtraTypes.CONNECTION_INFO_DATA);
                    if (textView != null)
                        textView.setText(R.string.text_checking_token);
                }
                if (checkType == ExtraTypes.CHECK_GUID) {
                    connectionInfo = extras.getParcelable(ExtraTypes.CONNECTION_INFO_DATA);
                    if (textView != null)
                        textView.setText(R.string.text_checking_guid);
                }
            }

            ActionBar ab = getActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(true);

            // The Connector is a shared singleton; its result arrives later through this
            // activity's CheckerCallback methods.
            Connector.getInstance().connect(connectionInfo, CheckActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.start_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help opens the help page only when online; if no app can handle the view intent, the
        // exception is ignored.
        if (item.getItemId() == R.id.itemMenuHelp) {
            if (!NetworkHelper.isOnline(getApplicationContext())) {
                Toast.makeText(CheckActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.HELP_URL));
                    startActivity(startIntent);
                } catch (Exception e) {
                }
            }
        }
        if (item.getItemId() == android.R.id.home) {
            // The Up button cancels the check, the same as Back.
            buttonCancelOnClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        buttonCancelOnClick(null);
    }

    /**
     * Only asks the Connector to stop; the activity stays open until a callback finishes it.
     */
    public void buttonCancelOnClick(View v) {
        Connector.getInstance().stop();
    }

    /**
     * A failed check shows the generic fail screen, and the Connector is released after this
     * activity finishes.
     */
    @Override
    public void onError() {
        Intent failIntent = new Intent(CheckActivity.this, CheckFailActivity.class);
        startActivity(failIntent);
        finish();
        Connector.getInstance().release();
    }

    @Override
    public void onCancel() {
        finish();
        Connector.getInstance().release();
    }

    /**
     * Picks the next screen from the result type and state; whatever the result, this activity
     * then finishes and releases the Connector.
     */
    @Override
    public void onComplete(Object object) {
        if (object == null) {
            Intent failIntent = new Intent(CheckActivity.this, CheckFailActivity.class);
            startActivity(failIntent);
        } else {
            // The exact-class comparison means only a TokenCheckerResult itself matches this
            // branch, not a subclass.
            if (object.getClass() == TokenCheckerResult.class) {
                TokenCheckerResult tokenCheckerResult = (TokenCheckerResult) object;
                if (tokenCheckerResult.getTokenState() == TokenCheckerResult.TokenState.Valid) {
                    ConnectionInfo info = tokenCheckerResult.getConnectionInfo();

                    DatabaseHandler db = new DatabaseHandler(this);
                    // A valid token stores the returned guid, so later StartActivity launches run
                    // a guid check instead of asking for a token again.
                    db.setGuid(info.guid());

                    // When the result asks for a direct start, the camera screen opens at once;
                    // otherwise the user sees the paired-device success screen.
                    if (info.isStartP2P()) {
                        Intent cameraIntent = new Intent(CheckActivity.this, ViewCameraActivity.class);
                        cameraIntent.putExtra(ExtraTypes.CONNECTION_INFO_DATA, info);
                        startActivity(cameraIntent);
                    }
                    else
                    {
                        Intent successIntent = new Intent(CheckActivity.this, CheckSuccessActivity.class);
                        successIntent.putExtra(ExtraTypes.SUCCESS_FLAG, ExtraTypes.SUCCESS_PAIR_DEVICE);
                        startActivity(successIntent);
                    }
                } else {
                    Intent failIntent = new Intent(CheckActivity.this, CheckFailActivity.class);
                    failIntent.putExtra(ExtraTypes.CHECK_FAIL_FLAG, ExtraTypes.CHECK_FAIL_TOKEN);
                    startActivity(failIntent);
                }
            }
            // A guid result with any state other than these three starts no screen, so the user
            // returns to whatever lies beneath.
            if (object.getClass() == GuidCheckerResult.class) {
                GuidCheckerResult guidCheckerResult = (GuidCheckerResult) object;
                if (guidCheckerResult.getGuidState() == GuidCheckerResult.GuidState.Valid) {
                    ConnectionInfo info = guidCheckerResult.getConnectionInfo();

                    Intent cameraIntent = new Intent(CheckActivity.this, ViewCameraActivity.class);
                    cameraIntent.putExtra(ExtraTypes.CONNECTION_INFO_DATA, info);
                    startActivity(cameraIntent);
                }
                if (guidCheckerResult.getGuidState() == GuidCheckerResult.GuidState.Invalid) {
                    Intent failIntent = new Intent(CheckActivity.this, CheckFailActivity.class);
                    failIntent.putExtra(ExtraTypes.CHECK_FAIL_FLAG, ExtraTypes.CHECK_FAIL_GUID);
                    startActivity(failIntent);
                }
                // LinkDeleted tells CheckFailActivity to also drop the stored guid.
                if (guidCheckerResult.getGuidState() == GuidCheckerResult.GuidState.LinkDeleted) {
                    Intent failIntent = new Intent(CheckActivity.this, CheckFailActivity.class);
                    failIntent.putExtra(ExtraTypes.CHECK_FAIL_FLAG, ExtraTypes.CHECK_FAIL_GUID_LINK_DELETED);
                    startActivity(failIntent);
                }
            }
        }
        finish();
        Connector.getInstance().release();
    }

}
