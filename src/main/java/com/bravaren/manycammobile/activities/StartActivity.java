/*
 * Serves as the home screen: choosing a camera, starting a session and opening the menu. The
 * chosen camera is kept in shared preferences as 0 for back and 1 for front, and the radio buttons
 * are set from it when the screen is created. Start routes by the stored guid: with none it opens
 * ConnectActivity for token pairing, and with one it opens CheckActivity for a guid check. The
 * menu shows Unpair only while a guid is stored and is rebuilt on each resume.
 */
package com.bravaren.manycammobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.R;
import com.bravaren.manycammobile.Settings;
import com.bravaren.manycammobile.handlers.DatabaseHandler;
import com.bravaren.manycammobile.helpers.NetworkHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;
import com.bravaren.manycammobile.helpers.VideoCapturerFactory;

public class StartActivity extends Activity {

	private SharedPreferences _settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		_settings = getSharedPreferences(Settings.APP_SETTINGS_NAME, MODE_PRIVATE);
		// A missing preference reads as 0, so the back camera is the default choice.
		int currentCamera = _settings.getInt(Settings.APP_CURRENT_CAMERA, 0);

		RadioButton buttonFront = findViewById(R.id.frontButton);
		buttonFront.setEnabled(VideoCapturerFactory.isFrontCamera());
		
		RadioButton buttonBack = findViewById(R.id.backButton);
		buttonBack.setEnabled(VideoCapturerFactory.isBackCamera());

		// The stored camera is checked if its button is enabled; otherwise the other enabled
		// camera is checked, and with neither enabled, none is.
		if (currentCamera == 0)
		{
			if (buttonBack.isEnabled())
				buttonBack.setChecked(true);
			else if (buttonFront.isEnabled())
				buttonFront.setChecked(true);
		}
		else
		{
			if (buttonFront.isEnabled())
				buttonFront.setChecked(true);
			else if (buttonBack.isEnabled())
				buttonBack.setChecked(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the menu so the Unpair item follows guid changes made on other screens, such as
		// DeleteLinkActivity.
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DatabaseHandler db = new DatabaseHandler(this);
		String value = db.getGuid();
		db.close();
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.start_activity_menu, menu);
	    // Unpair is shown only when a guid is stored, since there is then a link to remove.
	    if (!value.isEmpty()) {
    		MenuItem item = menu.findItem(R.id.itemMenuUnpair);
    		if (item != null)
    			item.setVisible(true);
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The network check runs before any item is handled, so while offline no item, Unpair
	    // included, does anything beyond the toast.
	    if (!NetworkHelper.isOnline(getApplicationContext())) {
            Toast.makeText(StartActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(item);
	    }
	    if (item.getItemId() == R.id.itemMenuUnpair) {
	    	Intent deleteLinkIntent = new Intent(this, DeleteLinkActivity.class);
	        startActivity(deleteLinkIntent);
	    }
	    if (item.getItemId() == R.id.itemMenuHelp) {
	    	try {
		    	Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.HELP_URL));
				startActivity(startIntent);
	    	} catch(Exception e) {}
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void buttonStartOnClick(View v) {
		// Checks run in order: at least one camera, then network, then the stored guid decides the
		// next screen.
		if (Camera.getNumberOfCameras() <= 0)	Toast.makeText(StartActivity.this, R.string.text_camera_count_zero, Toast.LENGTH_LONG).show();
		else if (!NetworkHelper.isOnline(getApplicationContext())) {
            Toast.makeText(StartActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
		} else {
			Intent intent;
			
			DatabaseHandler db = new DatabaseHandler(this);
			String guid = db.getGuid();
			// With no stored guid the user must pair with a token first; with a guid,
			// CheckActivity verifies it through CHECK_GUID.
			if (guid.isEmpty()) {
				intent = new Intent(StartActivity.this, ConnectActivity.class);
			} else {
				intent = new Intent(StartActivity.this, CheckActivity.class);
				intent.putExtra(ExtraTypes.CHECK_TYPE, ExtraTypes.CHECK_GUID);
				ConnectionInfo info = new ConnectionInfo(null, null, null, guid);
				intent.putExtra(ExtraTypes.CONNECTION_INFO_DATA, info);
			}
			startActivity(intent);
		}
	}

	/**
	 * Saves 1 for the front camera; apply writes in the background, and the value is read again in
	 * onCreate.
	 */
	public void buttonFrontCameraClicked(View v) {
		SharedPreferences.Editor editor = _settings.edit();
		editor.putInt(Settings.APP_CURRENT_CAMERA, 1);
		editor.apply();
	}

	public void buttonBackCameraClicked(View v) {
		SharedPreferences.Editor editor = _settings.edit();
		editor.putInt(Settings.APP_CURRENT_CAMERA, 0);
		editor.apply();
	}
	
	
}
