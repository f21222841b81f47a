/*
 * Builds the about screen through its full lifecycle and checks three texts: the action bar title,
 * the title view and the subtitle view.
 */
package com.elderen.tradeagent.about;

import android.widget.TextView;

import com.elderen.tradeagent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's "О программе" screen shows the application's name and version.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void showsNameAndVersion() {
        AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();

        assertEquals(activity.getString(R.string.action_about_app), activity.getSupportActionBar().getTitle());
        String name = ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
        // The expected name is the label the package manager loads at run time. The test therefore
        // follows whatever label the manifest gives the application.
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), name);
        assertTrue(((TextView) activity.findViewById(R.id.tv_subtitle)).getText().toString().startsWith("Версия "));
    }
}
