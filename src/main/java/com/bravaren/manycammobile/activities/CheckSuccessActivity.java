/*
 * Shows that a pairing or an unlink succeeded, choosing the message from the flag in the launching
 * intent. The flag comes from CheckActivity or DeleteLinkActivity under the SUCCESS_FLAG key. OK
 * and Up simply close the screen.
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
import com.bravaren.manycammobile.helpers.NetworkHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

public class CheckSuccessActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_success);
        
        Intent mainIntent = getIntent();
        if (mainIntent != null)
        {
	        Bundle extras = mainIntent.getExtras();
	        if (extras != null)
	        {
	        	// A missing flag reads as 0, which matches no reason, so the layout's default text
	        	// stays.
	        	int successType = extras.getInt(ExtraTypes.SUCCESS_FLAG);
		        TextView textView = findViewById(R.id.textViewSuccessMessage);
		        
		        if (successType == ExtraTypes.SUCCESS_PAIR_DEVICE)
		        	textView.setText(R.string.text_success_pair);
		        
		        if (successType == ExtraTypes.SUCCESS_DELETE_LINK)
		        	textView.setText(R.string.text_unpair_success);
		        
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
                Toast.makeText(CheckSuccessActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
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
