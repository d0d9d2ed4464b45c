/*
 * Checks which store link Market60519.runIntent opens for the app's package, depending on the
 * manufacturer string set through ShadowBuild and on which installed apps can view a given link.
 * Results are read as the next activity the Robolectric application recorded as started. Turning
 * on checkActivities makes an intent that no activity resolves fail to start, which is how the
 * tests reach the fallback to a link that an installed viewer handles.
 */
package com.ixvelin.aghanimachhor5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The store page opens in the store the device has.
 */
@RunWith(RobolectricTestRunner.class)
public class Market60519Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call consumes one recorded activity and gives "action data", or null when none was
     * started.
     */
    private String opened() {
        Intent intent = shadowOf(this.app).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    /**
     * Makes an installed app take ACTION_VIEW of the link.
     */
    private void installViewerOf(String link) {
        // Registers one activity for ACTION_VIEW of exactly this link, so only that link resolves.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void opensGooglePlayOrItsWebPage() {
        new Market60519().runIntent(this.app);
        Intent intent = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.ixvelin.aghanimachhor5"), intent.getData());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // From here the market-scheme link resolves to nothing, so the web page link, for which a
        // viewer is installed, is expected instead.
        shadowOf(this.app).checkActivities(true);
        installViewerOf("http://play.google.com/store/apps/details?id=com.ixvelin.aghanimachhor5");
        new Market60519().runIntent(this.app);
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=com.ixvelin.aghanimachhor5", opened());
    }

    @Test
    public void opensTheAmazonAppstoreOnAnAmazonDevice() {
        ShadowBuild.setManufacturer("Amazon");
        new Market60519().runIntent(this.app);
        assertEquals("android.intent.action.VIEW amzn://apps/android?p=com.ixvelin.aghanimachhor5", opened());
        // extractId examples: a developer page gives an empty string, and "details?id=a.b&hl=en"
        // becomes "android?p=a.b", dropping everything from the ampersand.
        assertEquals("", MarketLinkOpener.extractId("developer?id=Ixvelin"));
        assertEquals("android?p=a.b", MarketLinkOpener.extractId("details?id=a.b&hl=en"));
    }

    @Test
    public void opensTheSecondaryStoreOnlyWhereItIsInstalled() {
        ShadowBuild.setManufacturer("HUAWEI");
        new Market60519().runIntent(this.app);
        // With this manufacturer and no app for the appmarket link nothing may open; once a viewer
        // is installed that link is opened.
        assertNull(opened());

        installViewerOf("appmarket://details?id=com.ixvelin.aghanimachhor5");
        new Market60519().runIntent(this.app);
        assertEquals("android.intent.action.VIEW appmarket://details?id=com.ixvelin.aghanimachhor5", opened());
    }
}
