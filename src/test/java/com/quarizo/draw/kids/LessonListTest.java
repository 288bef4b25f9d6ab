/*
 * Checks the launcher's lesson list: its locks, the rate reminder, the options menu, the back key,
 * the banner and the kept settings. Each test starts fresh launchers through Launch and reads its
 * results from started Intents, the latest dialogs and the activity's private preferences. Row 0
 * is the more-apps header, so House is 1, Tree 2, Kitty 3 and Car 4; on Amazon there is no header
 * and House is 0. Dialogs that block are answered by posting the answer before the click or launch
 * that shows them.
 */
package com.quarizo.draw.kids;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;
import com.garvovel.dhvme.MoreAppsActivity;
import com.privivik.lessons.CanvasActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(NestedLoopRunner.class)
public class LessonListTest {
    static final String STORE_PAGE = "market://details?id=com.quarizo.draw.kids";

    /**
     * The default for oneLesson is its opposite, so an absent extra fails either way. Absent int
     * extras read as 0. In this data counter is the step count plus one, for example Kitty, with 3
     * steps, gets 4.
     */
    static void assertLesson(Intent intent, String title, int lessonID, int counter, boolean oneLesson) {
        assertEquals(CanvasActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(lessonID, intent.getIntExtra("lessonID", 0));
        assertEquals(counter, intent.getIntExtra("counter", 0));
        assertEquals(oneLesson, intent.getBooleanExtra("oneLesson", !oneLesson));
    }

    static boolean locked(BannerAdActivity list) {
        // The default is true, so a missing key counts as locked.
        return list.getPreferences(Context.MODE_PRIVATE).getBoolean("ItemsLock", true);
    }

    static String reminderTitle() {
        Dialog reminder = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown since the last ShadowDialog.reset.
        return reminder == null ? null : shadowOf(reminder).getTitle().toString();
    }

    @Test
    public void rateReminderComesOnTheThirdLaunchWhileRateLocked() {
        Launch.installer("com.android.vending");
        Launch.start().pause().stop().destroy();
        // The first launch shows a progress dialog while it unpacks, so the reset makes the next
        // assert look only at the second launch.
        ShadowDialog.reset();
        Launch.start().pause().stop().destroy();
        assertNull(ShadowDialog.getLatestDialog());

        // The reminder blocks inside the launch, so its answer has to be posted before start.
        Launch.answerReminder("Remind me later");
        // third is stopped but not destroyed, because its preferences are edited again further
        // down.
        BannerAdActivity third = Launch.start().pause().stop().get();
        assertEquals("Rate Draw for Kids", reminderTitle());
        assertNull(shadowOf(third).getNextStartedActivity());
        assertTrue(locked(third));
        ShadowDialog.reset();
        Launch.answerReminder("No, thanks");
        Launch.start().pause().stop();
        assertEquals("Rate Draw for Kids", reminderTitle()); // asked again after "later"
        ShadowDialog.reset();
        Launch.answerReminder("No, thanks");
        Launch.start().pause().stop();
        assertNull(reminderTitle()); // not after "No, thanks"

        // The next launch counts 3, the same count at which the reminder first showed, so that
        // launch asks again even though "No, thanks" was given.
        third.getPreferences(Context.MODE_PRIVATE).edit().putLong("LaunchCounter", 2).commit();
        Launch.answerReminder("Rate Draw for Kids");
        BannerAdActivity rated = Launch.start().pause().stop().get();
        assertEquals(STORE_PAGE, shadowOf(rated).getNextStartedActivity().getDataString());
        assertFalse(locked(rated));
        // Once rated, the rate-locked House row opens its lesson with no dialog.
        assertLesson(Launch.clickRow(rated, 1), "House", 2, 3, false);
    }

    @Test
    public void withoutAStoreEveryLockButPromoteOpensTheLessonAtOnce() {
        BannerAdActivity list = Launch.start().get();
        // No installer is set here, so the app has no store: the buy lock on Car and the rate lock
        // on House both open their lessons at once.
        assertLesson(Launch.clickRow(list, 3), "Kitty", 1, 4, false);
        assertLesson(Launch.clickRow(list, 4), "Car", 3, 3, false); // buy lock
        assertLesson(Launch.clickRow(list, 1), "House", 2, 3, false); // rate lock: dropped with no store
    }

    @Test
    public void rateLockAsksAndYesUnlocksAndOpensTheStore() {
        Launch.installer("com.android.vending");
        BannerAdActivity list = Launch.start().get();
        // "No" still opens the lesson but leaves it locked; "Yes" below opens the store page and
        // clears ItemsLock.
        Launch.answerNextDialog(BUTTON_NEGATIVE);
        assertLesson(Launch.clickRow(list, 1), "House", 2, 3, false);
        assertTrue(locked(list));

        Launch.answerNextDialog(BUTTON_POSITIVE);
        assertEquals(STORE_PAGE, Launch.clickRow(list, 1).getDataString());
        assertFalse(locked(list));
        assertLesson(Launch.clickRow(list, 1), "House", 2, 3, false);
    }

    @Test
    public void onAmazonNoKeepsTheRateLockedLessonShutAndMoreAppsGoesToTheStore() {
        Launch.installer("com.amazon.venezia");
        BannerAdActivity list = Launch.start().get();
        // There are 4 rows and no more-apps header, so row 0 is House.
        assertEquals(4, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount()); // no header
        Launch.answerNextDialog(BUTTON_NEGATIVE);
        // On Amazon, "No" starts nothing at all.
        assertNull(Launch.clickRow(list, 0)); // House

        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.getItem(0));
        assertEquals("amzn://apps/android?p=com.quarizo.draw.kids&showAll=1", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void oneLessonDataOpensThatLessonAtOnce() throws Exception {
        BannerAdActivity first = Launch.start().get();
        // This overwrites the list data that the first start unpacked. The second start keeps it,
        // since the version is unchanged, and opens the only lesson at once.
        Files.writeString(new File(first.getExternalCacheDir(), "assets/listdata.xml").toPath(), "<list><name>One</name>"
                + "<lesson><id>3</id><name>Car</name><steps>2</steps><rate>4</rate><lock>0</lock><order>1</order></lesson></list>");
        BannerAdActivity second = Launch.start().get();
        assertLesson(shadowOf(second).getNextStartedActivity(), "Car", 1, 3, true);
    }

    @Test
    public void moreAppsOpensThePageOnlineAndAMessageOffline() {
        BannerAdActivity list = Launch.start().get();
        assertEquals(MoreAppsActivity.class.getName(), Launch.clickRow(list, 0).getComponent().getClassName());
        Launch.offline(true);
        // Offline, the header row starts nothing and a "No connection" alert shows instead.
        assertNull(Launch.clickRow(list, 0));
        assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void optionsMenuComesOnlyFromAStoreAndRateAppUnlocks() {
        // With no store set, the menu stays empty. The same RoboMenu is then filled by a launcher
        // from a store, whose item 0 is More apps and item 1 is Rate app.
        RoboMenu menu = new RoboMenu(Launch.start().get());
        Launch.start().get().onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());

        Launch.installer("com.android.vending");
        BannerAdActivity list = Launch.start().get();
        list.onCreateOptionsMenu(menu);
        assertEquals("More apps", menu.getItem(0).getTitle().toString());
        list.onOptionsItemSelected(menu.getItem(0));
        assertEquals(MoreAppsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(locked(list));
        list.onOptionsItemSelected(menu.getItem(1)); // Rate app
        assertEquals(STORE_PAGE, shadowOf(list).getNextStartedActivity().getDataString());
        assertFalse(locked(list));
    }

    static void back(BannerAdActivity list, long time) {
        // The time is used as both the down time and the event time, so tests can place presses on
        // a clock.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    }

    @Test
    public void backAsksWhileLockedElseNeedsTwoPressesWithinTwoSeconds() {
        Launch.installer("com.android.vending");
        BannerAdActivity list = Launch.start().get();
        back(list, 10000);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        Launch.click(exit, BUTTON_NEGATIVE);
        assertFalse(list.isFinishing());
        back(list, 10000);
        Launch.click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEUTRAL); // Rate
        assertEquals(STORE_PAGE, shadowOf(list).getNextStartedActivity().getDataString());
        assertFalse(locked(list));

        // The gaps are traced here. The press at 20000 shows the toast. The press at 23000 comes
        // 3000 ms later, over 2 s, so the app doesn't finish. The press at 24500 comes 1500 ms
        // after that, within 2 s, so it finishes; the press at 23000 therefore started a new
        // window.
        back(list, 20000);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        back(list, 23000);
        assertFalse(list.isFinishing());
        back(list, 24500);
        assertTrue(list.isFinishing());

        BannerAdActivity again = Launch.start().get();
        Launch.installer("com.android.vending");
        // Preferences set on one launcher are read by later ones. Putting ItemsLock back to true
        // makes the next start locked, so back shows the Exit dialog, whose positive button
        // finishes.
        again.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("ItemsLock", true).commit();
        BannerAdActivity locked = Launch.start().get();
        back(locked, 10000);
        Launch.click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertTrue(locked.isFinishing());
    }

    static int banners(BannerAdActivity list) {
        return Launch.banners(list.findViewById(R.id.bglist));
    }

    @Test
    public void bannerShowsOnlineAndComesOnResumeAfterAnOfflineStart() {
        assertEquals(1, banners(Launch.start().get()));
        // Offline, the start has no banner. Once back online, a resume brings the banner, and a
        // further pause and resume must not add a second one.
        Launch.offline(true);
        ActivityController<BannerAdActivity> offline = Launch.start();
        assertEquals(0, banners(offline.get()));
        Launch.offline(false);
        offline.pause().resume();
        Launch.idleUntil(() -> banners(offline.get()) > 0);
        offline.pause().resume();
        // A condition that is already true makes this a single idle of the main looper.
        Launch.idleUntil(() -> true);
        assertEquals(1, banners(offline.get()));
    }

    @Test
    public void settingsAreKeptAcrossStarts() {
        Launch.installer("com.android.vending");
        ActivityController<BannerAdActivity> first = Launch.start();
        first.pause().stop();
        SharedPreferences settings = first.get().getPreferences(Context.MODE_PRIVATE);
        assertEquals(1, settings.getLong("LaunchCounter", 0));
        assertEquals(1, settings.getInt("LastVersion", 0));
        assertTrue(settings.getBoolean("ItemsLock", false));
        // These map_ values are written by the first start, and the test only checks that they are
        // kept.
        assertEquals("1", settings.getString("map_2", null));
        assertEquals("5", settings.getString("map_4", null));

        settings.edit().putBoolean("ItemsLock", false).commit();
        // A second start raises LaunchCounter to 2 and keeps the unlocked ItemsLock instead of
        // setting it back.
        Launch.start().pause().stop();
        assertEquals(2, settings.getLong("LaunchCounter", 0));
        assertFalse(settings.getBoolean("ItemsLock", true));
    }
}
