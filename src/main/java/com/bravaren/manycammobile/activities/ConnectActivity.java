/*
 * Collects a pairing token and a device name, checks them locally and hands them to CheckActivity
 * for a token check. The device name field starts with the value from DeviceHelper. The connect
 * button checks the network, checks the token length and then passes a token-only ConnectionInfo
 * with the chosen device name as a parcelable extra.
 */
package com.bravaren.manycammobile.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.R;
import com.bravaren.manycammobile.helpers.DeviceHelper;
import com.bravaren.manycammobile.helpers.NetworkHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

public class ConnectActivity extends Activity {

	/**
	 * Input fields bound in onCreate; ButtonConnectClick reads them later.
	 */
	private EditText _editTextToken;
	private EditText _editDeviceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		
		_editTextToken = findViewById(R.id.editTextToken);
		_editDeviceName = findViewById(R.id.editTextDeviceName);
		// Prefills the device name so the user can accept it without typing.
		_editDeviceName.setText(DeviceHelper.getDeviceName());

		ActionBar ab = getActionBar();
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);

		// Focus starts on the token field, the one the user must fill in.
		_editTextToken.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.start_activity_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemMenuHelp) {
			if (!NetworkHelper.isOnline(getApplicationContext())) {
                Toast.makeText(ConnectActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
			}
			try {
				Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.HELP_URL));
				startActivity(startIntent);
			} catch(Exception e) {}
		}
		if (item.getItemId() == android.R.id.home) {
			// Up behaves like Back, returning to the screen that opened this one.
			onBackPressed();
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
	
	/**
	 * Validation order is network, then empty token, then length: for example "ab" is rejected as
	 * too short, while "abc" passes.
	 */
	public void ButtonConnectClick(View v) {
		if (!NetworkHelper.isOnline(getApplicationContext())) {
            Toast.makeText(ConnectActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
		} else {
			String token = "";
			Editable textToken = _editTextToken.getText();
			if (textToken != null) {
				token = textToken.toString();
			}
			String deviceName = "";
			Editable textDeviceName = _editDeviceName.getText();
			if (textDeviceName != null) {
				deviceName = textDeviceName.toString();
			}

			// A cleared device name falls back to the device's own name, so the name sent is never
			// empty.
			if (deviceName.isEmpty()) {
				deviceName = DeviceHelper.getDeviceName();
			}

			if (token.isEmpty()) {
				Toast.makeText(ConnectActivity.this, R.string.text_token_not_enter, Toast.LENGTH_SHORT).show();
			} else if (token.length() < 3) {
				Toast.makeText(ConnectActivity.this, R.string.text_token_incorrect_length, Toast.LENGTH_SHORT).show();
			} else {
				Intent checkIntent = new Intent(ConnectActivity.this, CheckActivity.class);
				// CHECK_TOKEN tells CheckActivity to read the ConnectionInfo extra and show the
				// token-check message.
				checkIntent.putExtra(ExtraTypes.CHECK_TYPE, ExtraTypes.CHECK_TOKEN);
				ConnectionInfo info = new ConnectionInfo(null, null, token, null);
				info.setDeviceName(deviceName);
				checkIntent.putExtra(ExtraTypes.CONNECTION_INFO_DATA, info);
				startActivity(checkIntent);
				// Finishing here means a failed or cancelled check does not return to this form.
				finish();
			}
		}
	}
}
