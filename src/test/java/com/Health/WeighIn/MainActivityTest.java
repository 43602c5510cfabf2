/*
 * Checks that a first start lands on the settings tab and that choosing history shows it and hides
 * settings.
 */
package com.Health.WeighIn;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app starts with its tabs; the first start opens the settings. */
    @Test
    public void startsOnItsTabs() {
        // Robolectric gives each test an empty app data directory, which is what makes this a
        // first start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.TAB_SETTINGS, MainActivity.currentTab);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabSettings).getVisibility());
        activity.findViewById(R.id.tabButtonHistory).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabHistory).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabSettings).getVisibility());
    }
}
