/*
 * Checks how the launcher starts from its packed app data. The first start shows a progress dialog
 * while it unpacks into the external cache folder and then builds the lesson list. A later start
 * with the same version skips the unpacking, and a start whose unpacking fails finishes, leaving
 * the unpacking to the next start.
 */
package com.quarizo.draw.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherBuildsTheLessonListFromTheAppData() {
        BannerAdActivity activity = Launch.start().get();
        assertEquals("Draw for Kids: First shapes", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) { // 0: the more-apps header
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // text is the lesson name, text2 its step count and ratedescr its difficulty.
            rows.add(row.get("text") + ", " + row.get("text2") + ", " + row.get("ratedescr"));
        }
        // sorted by <order>; lesson 1 has a name for this country (US)
        assertEquals(List.of("House, 2 steps, Easy", "Tree, 2 steps, Medium", "Kitty, 3 steps, Very easy",
                "Car, 2 steps, Hard"), rows);
    }

    @Test
    public void firstStartUnpacksTheDataAndASecondStartWithTheSameVersionDoesNot() {
        BannerAdActivity first = Launch.start().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is created on the first start and closed before the list is ready.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File icon = new File(first.getExternalCacheDir(), "assets/lesson01/icon.png");
        // The deleted icon stays gone after the second start, and no dialog shows, which proves
        // that start didn't unpack again.
        assertTrue(icon.delete());

        ShadowDialog.reset();
        Launch.start();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(icon.exists());
    }

    @Test
    public void aStartWhoseUnpackFailsLeavesItToTheNextStart() throws Exception {
        File assets = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "assets");
        // A plain file named assets stops the lesson folder from being made, so the unpacking
        // fails.
        assertTrue(assets.createNewFile()); // in the way of the lessons' folder
        // Built directly, because this launcher never gets a list adapter for Launch.start to wait
        // on.
        BannerAdActivity failed = Robolectric.buildActivity(BannerAdActivity.class).setup().get();
        Launch.idleUntil(failed::isFinishing); // no list data
        assertTrue(assets.delete());
        // With the file removed, the next start unpacks again, so the failed unpacking was not
        // recorded as done.
        Launch.start();
        assertTrue(new File(assets, "listdata.xml").exists());
    }
}
