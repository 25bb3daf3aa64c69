/*
 * Removes the server link for the stored guid in the background and then shows the success or fail
 * screen. onCreate starts at most one AsyncTaskDeleteLink, guarded by a static flag. The task
 * sends the delete request off the main thread, clears the local guid when it succeeds, and on the
 * main thread routes from the screen now showing to the next one, resets the flag and finishes it.
 */
package com.bravaren.manycammobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.R;
import com.bravaren.manycammobile.handlers.DatabaseHandler;
import com.bravaren.manycammobile.helpers.HttpHelper;
import com.bravaren.manycammobile.helpers.NetworkHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;

public class DeleteLinkActivity extends Activity {
	/**
	 * Static, so it survives recreating the activity, for example on rotation, and stops a second
	 * delete request while one is running; onPostExecute resets it.
	 */
	private static boolean _isStartDeleteLink = false;

	/**
	 * The screen now showing, so a task started before a recreation routes from and finishes the
	 * new instance.
	 */
	private static DeleteLinkActivity _activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_link);
        _activity = this;

        if (!_isStartDeleteLink) {
        	_isStartDeleteLink = true;
        	new AsyncTaskDeleteLink().execute();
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
	    if (item.getItemId() == R.id.itemMenuHelp) {
	    	if (!NetworkHelper.isOnline(getApplicationContext())) {
                Toast.makeText(DeleteLinkActivity.this, R.string.text_check_internet, Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
	    	}
	    	try {
		    	Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.HELP_URL));
				startActivity(startIntent);
	    	} catch(Exception e) {}
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Back does nothing, so the screen stays until the delete finishes.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private class AsyncTaskDeleteLink extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean isDelete) {
			super.onPostExecute(isDelete);
			
			// On success the stored guid is cleared and the success screen is told the link was
			// deleted; on failure the fail screen shows the unlink message.
			if (isDelete) {
				DatabaseHandler db = new DatabaseHandler(getApplicationContext());
				db.deleteGuid();
				Intent successIntent = new Intent(_activity, CheckSuccessActivity.class);
				successIntent.putExtra(ExtraTypes.SUCCESS_FLAG, ExtraTypes.SUCCESS_DELETE_LINK);
				_activity.startActivity(successIntent);
			} else {
				Intent failIntent = new Intent(_activity, CheckFailActivity.class);
				failIntent.putExtra(ExtraTypes.CHECK_FAIL_FLAG, ExtraTypes.CHECK_FAIL_DELETE_LINK);
				_activity.startActivity(failIntent);
			}
			// The flag is reset before finishing so a later unlink can start a new task.
			_isStartDeleteLink = false;
			_activity.finish();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			String guid = db.getGuid();
			// Only the guid identifies the link; the other fields are passed as empty strings.
			boolean result = HttpHelper.deleteLink(new ConnectionInfo("", "", "", guid));
			if (result) {
				db.deleteGuid();
			}
			return result;
		}
	}
}
