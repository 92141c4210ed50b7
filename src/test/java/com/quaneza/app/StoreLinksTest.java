/*
 * Robolectric tests check which store URI each of two link classes opens: one for the app's
 * details page, one for the developer page. Each helper runs one class's runIntent on the test
 * application and reads the data URI of the next activity the shadow application recorded. Tests
 * change which activities resolve, or Build.MANUFACTURER, and then assert the URI or an empty
 * result with its toast.
 */
package com.quaneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * No null check here, so if runIntent starts no activity, getDataString throws and the test
     * fails.
     */
    private String openedByAppLink() {
        new Googleplay_1607143658_612b795668().runIntent(app);
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /**
     * Returns null when nothing was started, so tests can assert a failed start with assertNull.
     */
    private String openedByDeveloperLink() {
        new Googleplay_1607143737_0b62ececde().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void ordinaryDeviceOpensMarketElseThePlayWebPageElseToast() {
        assertEquals("market://details?id=com.quaneza.app", openedByAppLink());
        assertEquals("market://developer?id=Quaneza", openedByDeveloperLink());

        // From here a start only succeeds if a registered activity matches; only an http browser
        // is added, so market links cannot start and the http web URIs are expected instead.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.quaneza.app", openedByAppLink());
        assertEquals("http://play.google.com/store/apps/developer?id=Quaneza", openedByDeveloperLink());

        // With the browser gone nothing resolves, so no activity is recorded and the toast text is
        // checked.
        shadowOf(app.getPackageManager()).removeActivity(browser);
        assertNull(openedByDeveloperLink());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonDeviceOpensAmazonAppLinkAndToastsForDeveloperPage() {
        // Build.MANUFACTURER is a static final field, so it is set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        assertEquals("amzn://apps/android?p=com.quaneza.app", openedByAppLink());
        assertNull(openedByDeveloperLink());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDeviceOpensSamsungAppLinkAndNothingForDeveloperPage() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "SAMSUNG");
        assertEquals("samsungapps://ProductDetail/com.quaneza.app", openedByAppLink());
        assertNull(openedByDeveloperLink());
        // Unlike the Amazon case, the developer link is expected to start nothing and show no
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
