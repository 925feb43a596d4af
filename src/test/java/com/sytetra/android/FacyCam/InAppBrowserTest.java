package com.sytetra.android.FacyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.SysHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    private InAppBrowser open(String webUrl) {
        Application app = RuntimeEnvironment.getApplication();
        // SysHelper is initialized with the app and its package before the activity is built.
        SysHelper.init(app, app.getPackageName());
        return Robolectric.buildActivity(InAppBrowser.class, new Intent(app, InAppBrowser.class).putExtra("WebUrl", webUrl))
                .setup().get();
    }

    /**
     * The WebView is the first child of webLayout.
     */
    private static WebView web(InAppBrowser b) {
        return (WebView) ((ViewGroup) b.findViewById(R.id.webLayout)).getChildAt(0);
    }

    private static String text(InAppBrowser b, int id) {
        return ((TextView) b.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesAndLinksLoadInTheSameView() {
        // A key instead of a URL: it maps to a title and a fixed address.
        InAppBrowser legal = open("PrivacyPolicy");
        assertEquals("Privacy Policy", text(legal, R.id.tvTitle));
        assertEquals("https://www.appvendor.example/docs/privacy_notice.php", shadowOf(web(legal)).getLastLoadedUrl());
        legal.findViewById(R.id.btClose).performClick();
        assertTrue(legal.isFinishing());

        InAppBrowser page = open("http://localhost/page.html");
        WebView web = web(page);
        assertEquals("http://localhost/page.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the browser handled the link itself, loading it in the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/next.html"));
        assertEquals("http://localhost/next.html", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "play:com.example.absent?ref=x");
        assertEquals("market://details?id=com.example.absent", shadowOf(page).getNextStartedActivity().getDataString());
        // The app's own package opens AppMain instead.
        client.shouldOverrideUrlLoading(web, "play:" + page.getPackageName() + "?ref=x");
        assertEquals(AppMain.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The error's description is shown after "Error: ".
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://localhost/next.html");
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", text(page, R.id.tvMessage));
        page.findViewById(R.id.vBack).performClick();
        assertTrue(page.isFinishing());
    }
}
