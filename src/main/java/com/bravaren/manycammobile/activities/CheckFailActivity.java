/*
 * Shows why a check or unlink failed, choosing the message from the reason code in the launching
 * intent. The code comes from CheckActivity or DeleteLinkActivity under the CHECK_FAIL_FLAG key.
 * One reason, a deleted link, also clears the stored guid so the next start asks for a token
 * again. OK and Up simply close the screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.bravaren.manycammobile.R;
import com.bravaren.manycammobile.handlers.DatabaseHandler;
import com.bravaren.manycammobile.helpers.NetworkHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

public class CheckFailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_fail);
        
        Intent mainIntent = getIntent();
        if (mainIntent != null)
        {
	        Bundle extras = mainIntent.getExtras();
	        if (extras != null)
	        {
	        	// A missing flag reads as 0, which matches no reason, so the layout's default text
	        	// stays.
	        	int checkErrorType = extras.getInt(ExtraTypes.CHECK_FAIL_FLAG);
		        TextView textView = findViewById(R.id.textViewFailMessage);
		        
		        if (checkErrorType == ExtraTypes.CHECK_FAIL_GUID)
		        	textView.setText(R.string.text_fail_check_guid);
		        
		        if (checkErrorType == ExtraTypes.CHECK_FAIL_TOKEN)
		        	textView.setText(R.string.text_fail_check_token);
		        
		        if (checkErrorType == ExtraTypes.CHECK_FAIL_DELETE_LINK)
		        	textView.setText(R.string.text_unpair_fail);
		        
		        // When the server link was deleted, the local guid is removed so StartActivity
		        // sends the user to ConnectActivity next time.
		        if (checkErrorType == ExtraTypes.CHECK_FAIL_GUID_LINK_DELETED) {
		        	textView.setText(R.string.text_check_guid_link_deleted);
		        	DatabaseHandler db = new DatabaseHandler(this);
		        	db.deleteGuid();
		        }
		        ActionBar ab = getActionBar();
	     		if (ab != null)
	    			ab.setDisplayHomeAsUpEnabled(true);
	        }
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
	    // When offline, the toast is shown and the help page is not opened.
	    if (item.getItemId() == R.id.itemMenuHelp) {
	    	if (!NetworkHelper.isOnline(getApplicationContext())) {
                Toast.makeText(CheckFailActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
	    	}
	    	try {
		    	Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.HELP_URL));
				startActivity(startIntent);
	    	} catch(Exception e) {}
	    }
		if (item.getItemId() == android.R.id.home) {
			buttonOkOnClick(null);
		}
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Closes this screen; it is also used for the Up button.
	 */
	public void buttonOkOnClick(View v) {
		finish();
    }
}
