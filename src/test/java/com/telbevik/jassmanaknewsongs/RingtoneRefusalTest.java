/*
 * Checks two refusals on the Audio317037 screen before any sound is set. With the phone type set
 * to none, row 0's context menu drops its group 1 entry but keeps group 3. With external storage
 * removed, choosing group 3 shows the no-storage toast formatted with the alarm sound name, and no
 * service is started.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The refusals before a sound is set: no phone radio, no storage. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneRefusalTest {
    /**
     * Opened fresh for each test after storage write permission is granted, so only the condition
     * each test changes can cause the refusal.
     */
    private Activity activity;

    @Before
    public void open() {
        Host.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity = Screens.open(Audio317037.class).get();
    }

    @Test
    public void withoutAPhoneRadioNoRingtoneIsOffered() {
        // The phone type is changed after the screen is already open, so the menu must check it
        // each time it is built.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Screens.entry(Screens.contextMenu(activity, 0), 1));
        assertNotNull(Screens.entry(Screens.contextMenu(activity, 0), 3));
    }

    @Test
    public void withoutMountedStorageTheSoundIsRefused() {
        ShadowEnvironment.setExternalStorageState("removed");
        // The toast text is formatted with the alarm_sound string, which matches the entry chosen
        // from group 3.
        activity.onContextItemSelected(Screens.entry(Screens.contextMenu(activity, 0), 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Pending work runs before the check, so a service start queued after the toast would also
        // be caught.
        Host.run();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
