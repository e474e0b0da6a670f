/*
 * Checks PrivacyActivity as the launcher screen. The launch intent must name it, it must show the
 * policy with Agree and Decline buttons, and each button must finish it with a result. Agreement
 * is kept in the "PrivacyPrefs" shared preferences under "privacy_agreed", which the tests read
 * and seed directly rather than through the activity.
 */
package link.yuzha.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private PrivacyActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails when the package's launcher activity is anything other than PrivacyActivity.
        assertEquals(PrivacyActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyActivity.class, launch).setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PrivacyPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherShowsThePolicyWithAgreeAndDecline() {
        PrivacyActivity screen = launch();
        assertEquals("Privacy Policy", ((TextView) screen.findViewById(R.id.privacy_title)).getText().toString());
        WebView policy = screen.findViewById(R.id.privacy_webview);
        // The policy is loaded as HTML data with a base URL, so its markup is checked directly and
        // no page load is involved.
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("<h1>AquaConnect Privacy Policy</h1>"));
        assertEquals("Agree", ((TextView) screen.findViewById(R.id.agree_button)).getText().toString());
        assertEquals("Decline", ((TextView) screen.findViewById(R.id.disagree_button)).getText().toString());
    }

    @Test
    public void agreeStoresTheFlagAndEndsWithOk() {
        PrivacyActivity screen = launch();
        screen.findViewById(R.id.agree_button).performClick();
        assertTrue(prefs().getBoolean("privacy_agreed", false));
        // The activity must finish and return RESULT_OK after the flag is stored.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void declineEndsCanceledAndKeepsAnEarlierAgreement() {
        // The flag is seeded with commit so it is written before the activity starts. Decline must
        // leave it true rather than clear it.
        prefs().edit().putBoolean("privacy_agreed", true).commit();
        PrivacyActivity screen = launch();
        screen.findViewById(R.id.disagree_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(prefs().getBoolean("privacy_agreed", false));
    }
}
