/*
 * Robolectric tests of AppRatingHelper and of activityLessonList's private unzip. The first test
 * builds a plain activity and checks several things: store links through the activity's next
 * started intent, the answers of the yes/no/rate dialog, file counting by suffix and prefix, and
 * recursive delete. The second test writes zips made by the zip helper. It checks that unzip keeps
 * existing files, creates folders, drops an entry that climbs out of the destination, and unpacks
 * a zip inside a zip into a folder named after it.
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

import android.app.Activity;
import com.garvovel.dhvme.AppRatingHelper;
import com.ixterix.lessons.activityLessonList;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(NestedLoopRunner.class)
public class AppRatingHelperTest {
    /** A zip of the given entries: name, then content (null for a folder). */
    static byte[] zip(String... entries) throws Exception {
        // Entries come in pairs, so entries[i] is a name and entries[i + 1] its content.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    // ISO-8859-1 maps each char from 0 to 255 to one byte and back, which lets the
                    // nested test carry a zip's raw bytes inside a String.
                    zip.write(entries[i + 1].getBytes("ISO-8859-1"));
                }
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void storeLinksDialogsAndFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppRatingHelper helper = new AppRatingHelper(activity);
        // A freshly built helper with no installer set reports no store.
        assertEquals(AppRatingHelper.APPSTORE_NONE, helper.getAppStoreID());
        helper.openBuyApp();
        assertNull(shadowOf(activity).getNextStartedActivity()); // no store, no link
        Launch.installer("com.android.vending");
        helper.openBuyApp(); // pro_packageid is empty: the id is derived
        // The id asserted is the app's own package with "pro" appended.
        assertEquals("market://details?id=com.quarizo.draw.kidspro", shadowOf(activity).getNextStartedActivity().getDataString());

        Launch.answerNextDialog(BUTTON_POSITIVE);
        assertEquals(AppRatingHelper.DLG_RETURN_YES, helper.getYesNoRateDialog("t", "m"));
        Launch.answerNextDialog(BUTTON_NEGATIVE);
        assertEquals(AppRatingHelper.DLG_RETURN_NO, helper.getYesNoRateDialog("t", "m"));
        Launch.answerNextDialog(BUTTON_NEUTRAL);
        assertEquals(AppRatingHelper.DLG_RETURN_RATE, helper.getYesNoRateDialog("t", "m"));
        // The rate answer also opens the store page of the app's own package.
        assertEquals("market://details?id=com.quarizo.draw.kids", shadowOf(activity).getNextStartedActivity().getDataString());

        // No file in the asset folder lesson01 matches, so the count is 0.
        assertEquals(0, helper.getAssetsFileCount("lesson01", ".png", "step_"));
        File dir = new File(activity.getCacheDir(), "steps");
        new File(dir, "sub").mkdirs();
        for (String name : new String[] {"step_00.png", "step_01.jpg", "icon.png", "sub/x.png"}) {
            new File(dir, name).createNewFile();
        }
        // Only step_00.png has both the prefix and the suffix: step_01.jpg fails the suffix,
        // icon.png fails the prefix, and x.png sits in sub, which is not searched.
        assertEquals(1, helper.getFileCount(dir.getPath(), ".png", "step_"));
        assertEquals(4, helper.getFileCount(dir.getPath(), "", "")); // one level: sub is one name
        helper.DeleteRecursive(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void unzipKeepsExistingFilesSkipsEscapesAndUnpacksNestedZips() throws Exception {
        File dest = new File(Launch.start().get().getCacheDir(), "out");
        File zip = new File(dest.getParentFile(), "data.zip");
        // The entries are a file that already exists at the destination, a folder entry, a file
        // inside that folder, and a name reaching above the destination.
        Files.write(zip.toPath(), zip("a.txt", "new", "d/", null, "d/b.txt", "b", "../escape.txt", "x"));
        dest.mkdirs();
        Files.writeString(new File(dest, "a.txt").toPath(), "old");
        AppRatingHelper.unzip(zip.getPath(), dest.getPath() + "/");
        // The existing file keeps its content, so unzip skips entries that are already on disk.
        assertEquals("old", Files.readString(new File(dest, "a.txt").toPath()));
        assertEquals("b", Files.readString(new File(dest, "d/b.txt").toPath()));
        assertFalse(new File(dest.getParentFile(), "escape.txt").exists());

        // the launcher's own unzip, with an empty key (no XOR): a nested zip goes into a folder of its name
        byte[] inner = zip("inner.txt", "in");
        // The method is private, hence reflection and setAccessible.
        Method unzip = activityLessonList.class.getDeclaredMethod("unzip", InputStream.class, String.class, String.class);
        unzip.setAccessible(true);
        unzip.invoke(Launch.start().get(), new ByteArrayInputStream(zip("pack.zip", new String(inner, "ISO-8859-1"))), dest.getPath() + "/", "");
        assertEquals("in", Files.readString(new File(dest, "pack/inner.txt").toPath()));
        // The inner zip is unpacked rather than written out as a file.
        assertFalse(new File(dest, "pack.zip").exists());
        // A later unzip into the same destination leaves the earlier folder in place.
        assertTrue(new File(dest, "d").isDirectory());
    }
}
