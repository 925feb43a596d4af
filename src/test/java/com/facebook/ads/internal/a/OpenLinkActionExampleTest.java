package com.facebook.ads.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.ads.internal.l.a.a_2;
import com.facebook.ads.internal.o.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** Example: the ad action i on a uri with a link, and on one without. */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkActionExampleTest {
    private Map<String, String> reportedParams;
    /**
     * Starts as CANNOT_OPEN so that a later assertNull proves the callback ran and overwrote it.
     */
    private a reported = a.CANNOT_OPEN;

    private i action(String uri, Map<String, String> params) {
        return new i(RuntimeEnvironment.getApplication(), new c(), "ad-1", Uri.parse(uri), params,
                (p, result) -> {
                    reportedParams = p;
                    reported = result;
                });
    }

    @Test
    public void opensTheLinkOrReportsCannotOpen() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> params = Collections.singletonMap("key", "v");
        // Both an https and a market link are encoded into the link parameter, and the started
        // intent must carry them back unencoded.
        for (String link : new String[]{"https://example.com/page?x=1", "market://details?id=com.example"}) {
            i open = action("fbad://open?link=" + Uri.encode(link), params);
            assertEquals(a_2.OPEN_LINK, open.a());
            open.b();
            assertNull(reported);
            assertEquals(params, reportedParams);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
            // Resets the sentinel so the next pass's null check cannot pass on this pass's value.
            reported = a.CANNOT_OPEN;
        }

        action("fbad://open?other=1", params).b();
        assertEquals(a.CANNOT_OPEN, reported);
        assertEquals(params, reportedParams);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
