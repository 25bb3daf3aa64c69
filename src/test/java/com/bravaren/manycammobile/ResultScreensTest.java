/*
 * Checks both result screens, each built straight from a hand-made intent with no check run before
 * it. The failure screen takes its message from the CHECK_FAIL_FLAG extra and closes on the Up
 * item. The success screen takes its message from the SUCCESS_FLAG extra and closes when its OK
 * button is pressed.
 */
package com.bravaren.manycammobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravaren.manycammobile.activities.CheckFailActivity;
import com.bravaren.manycammobile.activities.CheckSuccessActivity;
import com.bravaren.manycammobile.activities.ExtraTypes;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResultScreensTest extends AppTestBase {

    @Test
    public void resultScreensShowTheReasonAndCloseOnOkOrUp() {
        CheckFailActivity fail = Robolectric.buildActivity(CheckFailActivity.class,
                new Intent(_context, CheckFailActivity.class).putExtra(ExtraTypes.CHECK_FAIL_FLAG, ExtraTypes.CHECK_FAIL_GUID)).setup().get();
        assertEquals(_context.getString(R.string.text_fail_check_guid), ((TextView) fail.findViewById(R.id.textViewFailMessage)).getText().toString());
        // android.R.id.home is the id the Up arrow reports, so clicking it through the shadow menu
        // acts like Up.
        shadowOf(fail).clickMenuItem(android.R.id.home);
        assertTrue(fail.isFinishing());

        CheckSuccessActivity success = Robolectric.buildActivity(CheckSuccessActivity.class,
                new Intent(_context, CheckSuccessActivity.class).putExtra(ExtraTypes.SUCCESS_FLAG, ExtraTypes.SUCCESS_PAIR_DEVICE)).setup().get();
        assertEquals(_context.getString(R.string.text_success_pair), ((TextView) success.findViewById(R.id.textViewSuccessMessage)).getText().toString());
        // The OK button follows the message in the layout.
        ViewGroup screen = (ViewGroup) success.findViewById(R.id.textViewSuccessMessage).getParent();
        // Adding 1 to the message's index picks the next sibling in the parent, so reordering the
        // layout would make this click some other view.
        screen.getChildAt(screen.indexOfChild(success.findViewById(R.id.textViewSuccessMessage)) + 1).performClick();
        assertTrue(success.isFinishing());
    }
}
