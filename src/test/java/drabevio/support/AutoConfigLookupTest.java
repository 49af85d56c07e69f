/*
 * Robolectric tests of provider resolution through AutoConfigLookup and the setup screen. They
 * check that a found provider fills the settings text and is cached, that a cached entry keyed by
 * the full address wins, and that domains match ignoring case. They also check that the listener
 * hears about unknown domains only when the online flag is true. The listener records each
 * callback in calls, so a test can assert which ones ran.
 */
package drabevio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.fsck.k9.activity.setup.AccountSetupBasics;
import com.noadsbillbadgenoasync.meilapp.R;

import drabevio.AppSupport;
import drabevio.providers.CachedProviderLookup;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoConfigLookupTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh screen and an empty
     * calls list.
     */
    private final AccountSetupBasics screen = Robolectric.setupActivity(AccountSetupBasics.class);
    private final List<String> calls = new ArrayList<String>();
    private final AutoConfigLookup.LookupListener listener = new AutoConfigLookup.LookupListener() {
        public void onLookupStarted() {
            calls.add("started");
        }

        public void onLookupFinished(AccountSetupBasics.Provider provider) {
            calls.add("finished " + AutoConfigLookup.describeConfig(provider));
        }
    };

    /**
     * Types the address, clicks Next, and waits for background tasks and the main looper before
     * reading the settings text.
     */
    private String submit(String address) throws Exception {
        ((TextView) screen.findViewById(R.id.account_email)).setText(address);
        screen.findViewById(R.id.next).performClick();
        LogExporterTest.finishTasks();
        return ((TextView) screen.findViewById(R.id.account_settings)).getText().toString();
    }

    @Test
    public void screenShowsSettingsFoundOnlineAndCachesThem() throws Exception {
        String shown = submit("me@example.org");
        assertEquals(" \ndomain: example.org\n---incomingUriTemplate---\nimap+ssl+://imap.example.org:993\n---incomingUsernameTemplate---\n$email"
                + "\n---outgoingUriTemplate---\nsmtp+tls+://smtp.example.org:587\n---outgoingUsernameTemplate---\n$email", shown);
        assertEquals(shown, AutoConfigLookup.describeConfig(AutoConfigLookup.resolveProvider(listener, screen, "me@example.org", false)));
        // The screen passed itself as listener, so the test's listener heard nothing.
        assertEquals(List.of(), calls);
    }

    @Test
    public void sourcesAreTriedCacheBundledOwnListThenOnline() {
        AccountSetupBasics.Provider cached = AutoConfigLookup.resolveProvider(listener, screen, "a@example.net", false);
        cached.id = "cached";
        CachedProviderLookup.store(screen, AppSupport.cacheKey(AppSupport.providerKey(screen), "a@example.com"), cached);

        assertEquals("cached", AutoConfigLookup.resolveProvider(listener, screen, "a@example.com", false).id);
        assertEquals("example.com", AutoConfigLookup.resolveProvider(listener, screen, "b@Example.COM", false).id);
        AccountSetupBasics.Provider own = AutoConfigLookup.resolveProvider(listener, screen, "b@EXAMPLE.net", false);
        assertEquals("example-net", own.id);
        assertEquals(URI.create("imap+tls+://imap.example.net:143"), own.incomingUriTemplate);
        assertEquals("$user", own.incomingUsernameTemplate);
        assertEquals(List.of(), calls);
    }

    @Test
    public void bundledProviderPrefersImapThenSsl() {
        AccountSetupBasics.Provider provider = AutoConfigLookup.findProvider(screen, "example.com");
        assertEquals(URI.create("imap+ssl+://imap.example.com:993"), provider.incomingUriTemplate);
        assertEquals("$user", provider.incomingUsernameTemplate);
        assertEquals(URI.create("smtp+ssl+://smtp.example.com:465"), provider.outgoingUriTemplate);
        assertEquals("$email", provider.outgoingUsernameTemplate);
        // findProvider returns null for nosocket.example, and describeConfig turns null into the
        // text null.
        assertNull(AutoConfigLookup.findProvider(screen, "nosocket.example"));
        assertEquals("null", AutoConfigLookup.describeConfig(null));
    }

    @Test
    public void unknownDomainReachesListenerOnlyWhenOnline() throws Exception {
        assertNull(AutoConfigLookup.resolveProvider(listener, screen, "x@unknown.example", false));
        assertEquals(List.of(), calls);
        // With the online flag true the call still returns null at once. The callbacks come only
        // after the background task finishes.
        assertNull(AutoConfigLookup.resolveProvider(listener, screen, "x@unknown.example", true));
        LogExporterTest.finishTasks();
        assertEquals(List.of("started", "finished null"), calls);
        // An empty address ends with onLookupFinished(null) on the screen, which shows
        // no_settings_found.
        assertEquals(screen.getString(R.string.no_settings_found), submit(""));
    }
}
