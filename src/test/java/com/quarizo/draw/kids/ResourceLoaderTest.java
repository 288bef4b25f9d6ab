/*
 * Checks ResourceLoader, which reads strings, arrays, colours, dimens and bitmaps from res/ and
 * new/res/ files under the external cache folder. Each test writes small XML or PNG files there
 * and asserts which file supplied each value. The device qualifiers pick the country (US) and
 * screen-size (normal) folders, and mdpi makes 1 dp equal 1 px.
 */
package com.quarizo.draw.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.garvovel.dhvme.ResourceLoader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-normal-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void write(String path, String resources) throws IOException {
        // Paths are relative to the external cache folder, which is where the launcher unpacks its
        // assets.
        File file = new File(context.getExternalCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<resources>" + resources + "</resources>");
    }

    @Test
    public void missingFilesGiveEmptyValues() {
        ResourceLoader resources = new ResourceLoader(context);
        // Missing files give empty values: "" for strings, null for arrays and bitmaps, and 0 for
        // colours and dimens.
        assertEquals("", resources.getString("steps"));
        assertNull(resources.getStringArray("diflevels"));
        assertEquals(0, resources.getColor("liTitle"));
        assertEquals(0, resources.getDimens("icosize_main"));
        assertNull(resources.getBitmap("bg"));
    }

    @Test
    public void stringsTakeTheCountryFileThenNewThenTheDefaultFile() throws IOException {
        write("res/values/strings.xml", "<string name='a'>base a</string><string name='b'>base b</string>"
                + "<string name='c'>two\\nlines</string><string-array name='levels'><item>easy</item></string-array>");
        write("res/values-US/strings.xml", "<string name='a'>US a</string><string name='b'>US b</string>"
                + "<string-array name='levels'><item>US easy</item><item>US hard</item></string-array>");
        write("new/res/values/strings.xml", "<string name='b'>new b</string>");
        ResourceLoader resources = new ResourceLoader(context);
        // The asserts show the order of lookup despite the test's name. new/res beats the country
        // file ("new b" over "US b"), the country file beats the default ("US a"), and the default
        // fills in the rest ("c").
        assertEquals("US a", resources.getString("a"));
        assertEquals("new b", resources.getString("b"));
        // The file holds a backslash and an n, and the loader turns them into the platform line
        // separator.
        assertEquals("two" + System.lineSeparator() + "lines", resources.getString("c")); // only in the default file
        assertEquals("", resources.getString("d"));
        // The country file's array replaces the default one whole; the items are not merged.
        assertArrayEquals(new String[] {"US easy", "US hard"}, resources.getStringArray("levels"));
        assertNull(resources.getStringArray("sizes"));
    }

    @Test
    public void coloursTakeNewFirstThenTheDefaultFile() throws IOException {
        write("res/values/colors.xml", "<color name='title'>#FF0000</color><color name='descr'>#00FF00</color>");
        write("new/res/values/colors.xml", "<color name='title'>#0000FF</color>");
        ResourceLoader resources = new ResourceLoader(context);
        assertEquals(Color.BLUE, resources.getColor("title"));
        assertEquals(Color.GREEN, resources.getColor("descr"));
        assertEquals(0, resources.getColor("none"));
    }

    @Test
    public void dimensTakeTheScreenSizeFileWithoutASecondPass() throws IOException {
        write("res/values/dimens.xml", "<dimen name='icon'>64dp</dimen><dimen name='font'>20sp</dimen>");
        ResourceLoader resources = new ResourceLoader(context);
        assertEquals(64, resources.getDimens("icon"));
        assertEquals(20, resources.getDimensPx("font")); // mdpi: 1 px a dp

        write("res/values-normal/dimens.xml", "<dimen name='icon'>96dp</dimen>");
        write("new/res/values/dimens.xml", "<dimen name='margin'>4dp</dimen>");
        // The same loader sees files written after it was built. Once values-normal exists, it is
        // used instead of the default: icon is 96, and font, which only the default has, gives 0.
        // new/res is still read, giving margin 4.
        assertEquals(96, resources.getDimens("icon"));
        assertEquals(0, resources.getDimens("font")); // the size file lacks it
        assertEquals(4, resources.getDimens("margin"));
    }

    @Test
    public void bitmapsUnderNewOverrideTheBaseOnes() throws IOException {
        ResourceLoader resources = new ResourceLoader(context);
        for (String[] png : new String[][] {{"res", "1"}, {"res", "2"}, {"new/res", "2"}}) {
            File file = new File(context.getExternalCacheDir(), png[0] + "/drawable/p" + png[1] + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each bitmap's width is the length of its folder name: "res" gives 3 and
                // "new/res" gives 7. A width of 7 for p2 therefore proves the new/res file won.
                Bitmap.createBitmap(png[0].length(), 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertEquals(3, resources.getBitmap("p1").getWidth());
        assertEquals(7, resources.getBitmap("p2").getWidth());
        assertEquals(7, resources.getDrawable("p2").getIntrinsicWidth());
    }
}
