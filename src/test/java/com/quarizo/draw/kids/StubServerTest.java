/*
 * Runs the app against StubServer, the local web server, on the port that the app's URLs point to.
 * One test waits for the promotion feed, answers the promotion dialog on the Tree row and checks
 * the statistic the server records. The other drives the more-apps WebView's client by hand: store
 * links go to an Intent, other URLs load in place, and no progress dialog stays open.
 */
package com.quarizo.draw.kids;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.garvovel.dhvme.MoreAppsActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

@RunWith(NestedLoopRunner.class)
public class StubServerTest {
    /**
     * Static, so one server serves all tests in the class; it is stopped after the last one.
     */
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder path is resolved against the working folder the tests run in.
        server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/www"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void promotedLessonOffersTheFeedsAppAndYesSendsTheStatisticAndOpensItsPage() throws Exception {
        BannerAdActivity list = Launch.start().get();
        // promoteReady is read by reflection from the launcher's superclass; it turns true once
        // the feed has loaded.
        Launch.idleUntil(() -> {
            try {
                return (Boolean) Launch.field(list, "promoteReady");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // "No" on the promotion dialog still opens the Tree lesson.
        Launch.answerNextDialog(BUTTON_NEGATIVE);
        LessonListTest.assertLesson(Launch.clickRow(list, 2), "Tree", 4, 3, false);
        assertEquals("Draw animals step by step, free. Get it now?", Launch.field(list, "promoteText")); // text_us

        Launch.answerNextDialog(BUTTON_POSITIVE);
        Intent store = Launch.clickRow(list, 2);
        assertEquals("https://play.google.com/store/apps/details?id=com.quarizo.draw.animals", store.getDataString());
        // The statistic is POSTed off the main thread, so the test waits until the server has
        // recorded it.
        Launch.idleUntil(() -> !StubServer.statistics.isEmpty());
        assertEquals(List.of("com.quarizo.draw.kids"), StubServer.statistics);

        // The promotion is offered only once, so a third click on Tree goes straight to the
        // lesson.
        LessonListTest.assertLesson(Launch.clickRow(list, 2), "Tree", 4, 3, false); // offered once
    }

    @Test
    public void moreAppsPageHandsStoreLinksToTheStoreAndLoadsOthersInPlace() throws Exception {
        MoreAppsActivity page = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        WebView web = page.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://localhost:8765/moreapps.html", url);

        String html;
        // The page is fetched from the server so the test can find a market link in it instead of
        // writing one into the test.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(market://[^\"]+)\"").matcher(html);
        assertTrue(link.find());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView doesn't load the link; the app has started an activity with it
        // instead. An http URL returns false and loads in place.
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
        assertEquals(link.group(1), shadowOf(page).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, url));

        client.onPageStarted(web, url, null);
        // Two page starts and one finish must leave no dialog showing.
        client.onPageStarted(web, url, null); // a redirect
        client.onPageFinished(web, url);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // From here, startActivity throws when no activity matches, and the market link must still
        // be reported as handled.
        shadowOf(page.getApplication()).checkActivities(true); // no store app
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
    }
}
