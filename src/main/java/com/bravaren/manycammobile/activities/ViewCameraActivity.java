/*
 * Shows the local camera in a full-screen video view and streams it over a peer connection built
 * from the ConnectionInfo passed in the launch intent. onCreate checks the network, builds a
 * VideoView sized to the screen, sets up WebRTC and hands the view to a MobileSource, which then
 * connects. The source reports its progress through the MobileSourceStateHandler methods, and each
 * of these updates the overlay text, spinner and audio button on the UI thread. Pressing back sets
 * a flag that turns every later state callback and button click into a no-op until the user
 * cancels the close dialog. onPause tears the session down and finishes the activity.
 */
package com.bravaren.manycammobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.MobileSource;
import com.bravaren.manycammobile.R;
import com.bravaren.manycammobile.Settings;
import com.bravaren.manycammobile.VideoView;
import com.bravaren.manycammobile.handlers.MobileSourceStateHandler;
import com.bravaren.manycammobile.helpers.NetworkHelper;

import org.webrtc.PeerConnectionFactory;

@SuppressWarnings("deprecation")
public class ViewCameraActivity extends Activity implements MobileSourceStateHandler {
    /**
     * Stays null when the device is offline or the intent has no extras, and is set back to null
     * once onPause has released it.
     */
    private MobileSource _mobileSource;
    /**
     * Stays null when onCreate finishes early because the device is offline, which is why onResume
     * and onPause check it before forwarding.
     */
    private VideoView _videoView;
    /**
     * Set by onConnectedP2P and cleared by onDisconnected and both error callbacks; it decides
     * whether back asks for confirmation and whether onDisconnectedP2P updates the screen.
     */
    private boolean _isConnected;
    /**
     * While true, every state callback and both button handlers return without acting; only the
     * dialog's cancel button clears it again.
     */
    private boolean _onBackPressedClick;
    /**
     * Only the audio toggle is hidden and shown by connection state; the video toggle is never
     * touched here.
     */
    private ToggleButton _buttonPauseAudio;
    private SharedPreferences _settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _settings = getSharedPreferences(Settings.APP_SETTINGS_NAME, MODE_PRIVATE);
        // Falls back to camera index 0 when nothing is stored; the same index goes to both the
        // VideoView and the peer connection so they use one camera.
        int currentCamera = _settings.getInt(Settings.APP_CURRENT_CAMERA, 0);

        // Keeps the display from sleeping while the stream runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_viewcamera);

        _buttonPauseAudio = findViewById(R.id.buttonPauseAudio);
        // The audio toggle stays hidden until onConnectedP2P shows it.
        HideButtonPause();

        _isConnected = false;
        _onBackPressedClick = false;

        boolean networkOnline = NetworkHelper.isOnline(getApplicationContext());
        // Offline: the activity toasts and finishes, leaving _videoView and _mobileSource null.
        if (!networkOnline) {
            Toast.makeText(ViewCameraActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The screen size in pixels (for example 1080 by 1920) comes from the display metrics
            // and is handed to the VideoView.
            Point screenSize = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            screenSize.x = displayMetrics.widthPixels;
            screenSize.y = displayMetrics.heightPixels;

            _videoView = new VideoView(this, screenSize, currentCamera);
            FrameLayout layoutMain = findViewById(R.id.viewCameraActivityLayoutMain);
            // Index 0 makes the video the first child of the FrameLayout, so it is drawn beneath
            // the overlay and the buttons.
            layoutMain.addView(_videoView, 0);

            // WebRTC globals are set up here, before MobileSource builds its peer connection
            // below.
            PeerConnectionFactory.initializeAndroidGlobals(getApplicationContext());

            Intent cameraIntent = getIntent();
            Bundle cameraBundle = cameraIntent.getExtras();
            // Without extras no MobileSource is created, so nothing connects and onPause will not
            // finish the activity.
            if (cameraBundle != null) {
                ConnectionInfo connectionInfo = cameraBundle.getParcelable(ExtraTypes.CONNECTION_INFO_DATA);
                _mobileSource = new MobileSource(connectionInfo, this);
                // The peer connection is given the view and camera before connect starts the
                // session.
                _mobileSource.initializePeerConnection(_videoView, currentCamera);
                _mobileSource.connect();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_videoView != null) {
            _videoView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_videoView != null) {
            _videoView.onPause();
        }

        // Leaving the screen ends the session for good: the source is disconnected, released and
        // nulled, and the activity finishes instead of staying resumable.
        if (_mobileSource != null) {
            _mobileSource.disconnect();
            _mobileSource.release();
            _mobileSource = null;
            finish();
        }
    }

    /**
     * Inside the anonymous click listener, super would refer to the listener's own superclass, so
     * this wrapper reaches Activity.onBackPressed.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The flag is set before the dialog opens, so state callbacks that arrive while the user
        // decides are ignored.
        _onBackPressedClick = true;

        // With no live connection, back leaves at once without asking.
        if (!_isConnected) {
            superOnBackPressed();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.text_closeConnect);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.text_closeConnect_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    superOnBackPressed();
                }
            });

            builder.setNegativeButton(getString(R.string.text_closeConnect_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Cancelling re-enables the state callbacks and the buttons.
                    _onBackPressedClick = false;
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void ButtonPauseVideoClick(View button) {
        if (!_onBackPressedClick) {
            ToggleButton pauseVideoButton = (ToggleButton) button;
            if (pauseVideoButton != null) {
                // A checked toggle disables video: checked gives enabledVideo(false).
                _mobileSource.enabledVideo(!pauseVideoButton.isChecked());
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void ButtonPauseAudioClick(View button) {
        if (!_onBackPressedClick) {
            ToggleButton pauseAudioButton = (ToggleButton) button;
            if (pauseAudioButton != null) {
                // The audio toggle passes the inverse of its checked state to mute, in the same
                // way the video toggle passes it to enabledVideo.
                _mobileSource.mute(!pauseAudioButton.isChecked());
            }
        }
    }

    @Override
    public void onConnectedP2P() {
        if (!_onBackPressedClick) {
            // _isConnected is set even if the UI update below runs later, so back starts asking
            // for confirmation immediately.
            _isConnected = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hiding the overlay reveals the video underneath.
                    findViewById(R.id.viewcamera_layout).setVisibility(View.INVISIBLE);
                    ShowButtonPause();
                }
            });
        }
    }

    @Override
    public void onDisconnectedP2P() {
        // Only reacts after a connection was made, and leaves _isConnected true, so back still
        // asks for confirmation.
        if (!_onBackPressedClick && _isConnected) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.viewcamera_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.textViewCameraActivity)).setText(R.string.text_disconnected_p2p);
                    HideButtonPause();
                }
            });
        }
    }

    @Override
    public void onDisconnected() {
        if (!_onBackPressedClick) {
            // Cleared so that back leaves without a dialog.
            _isConnected = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.viewcamera_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.textViewCameraActivity)).setText(R.string.text_disconnected);
                    HideButtonPause();
                }
            });
        }
    }

    @Override
    public void onConnecting() {
        // The overlay returns with the spinner visible while the source connects.
        if (!_onBackPressedClick) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.viewcamera_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textViewCameraActivity)).setText(R.string.text_connecting);
                    HideButtonPause();
                }
            });
        }
    }

    @Override
    public void onError() {
        if (!_onBackPressedClick) {
            _isConnected = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the disconnect handlers, both error handlers leave the spinner
                    // visible beside the error text.
                    findViewById(R.id.viewcamera_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textViewCameraActivity)).setText(R.string.text_connect_error);
                    HideButtonPause();
                }
            });
        }
    }

    @Override
    public void onErrorOpenCamera() {
        if (!_onBackPressedClick) {
            _isConnected = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.viewcamera_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textViewCameraActivity)).setText(R.string.text_fail_open_camera);
                    HideButtonPause();
                }
            });
        }
    }

    /**
     * Both toggle helpers check for null because the button comes from findViewById in onCreate.
     */
    private void HideButtonPause() {
        if (_buttonPauseAudio != null) {
            _buttonPauseAudio.setVisibility(View.INVISIBLE);
        }
    }

    private void ShowButtonPause() {
        if (_buttonPauseAudio != null) {
            _buttonPauseAudio.setVisibility(View.VISIBLE);
        }
    }
}
