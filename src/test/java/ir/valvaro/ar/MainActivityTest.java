/*
 * Robolectric tests that the main menu and the role-choosing screen start the right activities.
 * Each test clicks a button found by its visible text with Views.click, then reads the next
 * started intent from the activity's shadow and compares its component class name with the display
 * or gun activity.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Clicks the labelled button and returns the class of the activity it asked to start.
     * getNextStartedActivity takes that intent off Robolectric's queue, so two calls in a row
     * check two separate starts.
     */
    private static String opened(Activity activity, String button) {
        Views.click(activity, button);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test public void menuOpensSinglePlayDisplayAndGun() {
        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(menu, "بازی تک‌گوشی");
        // The single-phone button opens a dialog instead of a new activity, so its two role
        // buttons are looked up in the same window.
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(setup.isShowing());
        assertEquals("بازی با همین گوشی", shadowOf(setup).getTitle().toString());
        assertEquals(PhoneHostActivity.class.getName(), opened(menu, "این گوشی نمایشگر بازی است"));
        assertEquals(PhoneGunActivity.class.getName(), opened(menu, "این گوشی تفنگ است"));
    }

    @Test public void roleChooserOpensDisplayAndGun() {
        Activity roles = Robolectric.buildActivity(PhoneSetupActivity.class).setup().get();
        assertEquals(PhoneHostActivity.class.getName(), opened(roles, "این گوشی نمایشگر بازی است"));
        assertEquals(PhoneGunActivity.class.getName(), opened(roles, "این گوشی تفنگ است"));
    }
}
