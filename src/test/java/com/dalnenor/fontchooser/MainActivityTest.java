/*
 * Drives MainActivity under Robolectric and checks each button, the radio rows and the scale bar
 * against three places: the font scale in Settings.System, the fontchooser preferences and a log
 * of the lines the app sends to its root shell. The path of that log comes from the SU_LOG
 * environment variable. shellLines returns one batch at a time: it waits for the batch's exit line
 * and then deletes the file. Startup sends its own grant batch, so open() consumes that batch
 * before a test reads the lines from its own click.
 */
package com.dalnenor.fontchooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * When SU_LOG is unset, getenv returns null and new File throws NullPointerException, so the
     * class fails to load.
     */
    private static final File SU_LOG = new File(System.getenv("SU_LOG"));

    @Before
    public void emptyShellLog() {
        // Removes any lines left by an earlier test so they cannot satisfy this test's shellLines
        // call.
        SU_LOG.delete();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openListsFontsAndSystemScale() throws Exception {
        // The scale is stored before the activity is built, so its startup reads 1.2.
        putScale(1.2f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup rg = (RadioGroup) activity.findViewById(R.id.radio);
        assertEquals(2, rg.getChildCount());
        assertTrue(row(activity, 0).isChecked());
        // Each row draws in its own folder's font: a monospaced "iiii" is wider than a serif one.
        assertNotEquals(row(activity, 0).getPaint().measureText("iiii"),
                row(activity, 1).getPaint().measureText("iiii"), 1f);
        assertEquals("120%", ((TextView) activity.findViewById(R.id.scaleLabel)).getText().toString());
        // Progress 70 goes with 120%, the same pairing that slide(…, 70) later shows in the label.
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress());
        // The first activity's grant batch is read here directly, not through open().
        assertTrue(shellLines().contains(
                "pm grant com.dalnenor.fontchooser android.permission.CHANGE_CONFIGURATION"));
    }

    @Test
    public void setInstallsCheckedFontAndScale() throws Exception {
        MainActivity activity = open();
        // Row 1 is the second folder. Together with progress 70 (120%), Set should store a scale
        // of 1.2 and stage the tf-02 fonts.
        row(activity, 1).setChecked(true);
        slide(activity, 70);
        activity.findViewById(R.id.button1).performClick();

        assertEquals(1.2f, scale(), 0.001f);
        File staging = activity.getFilesDir();
        // Each staged file must match its asset under tf-02 byte for byte.
        for (String name : new String[] { "DroidSans.ttf", "DroidSans-Bold.ttf" }) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tf-02", name)),
                    Files.readAllBytes(new File(staging, name).toPath()));
        }
        List<String> lines = shellLines();
        assertTrue(lines.contains("mount -o remount,rw /system"));
        // Each font is copied under its own name and also over the matching Roboto file: regular
        // over Roboto-Regular, bold over Roboto-Bold.
        String[][] copies = { { "DroidSans", "DroidSans" }, { "DroidSans-Bold", "DroidSans-Bold" },
                { "DroidSans", "Roboto-Regular" }, { "DroidSans-Bold", "Roboto-Bold" } };
        for (String[] copy : copies) {
            assertTrue(lines.contains("cp " + staging + "/" + copy[0] + ".ttf /system/fonts/"
                    + copy[1] + ".ttf"));
        }
        assertTrue(lines.contains("am broadcast -a com.dalnenor.fontchooser.done"));
        // The stored value is 1-based: index 1 is saved as 2.
        assertEquals(2, prefs().getInt("whitch", 0));
        // A freshly opened activity restores the checked row from that value, and open() also
        // consumes its grant lines.
        assertTrue(row(open(), 1).isChecked());
    }

    @Test
    public void setWithUnwritableStagingShowsToastAndKeepsChoice() throws Exception {
        MainActivity activity = open();
        // A directory now sits where the first font file would be written, so staging fails.
        new File(activity.getFilesDir(), "DroidSans.ttf").mkdirs();
        row(activity, 1).setChecked(true);
        activity.findViewById(R.id.button1).performClick();
        // Runs the work posted to the main thread so that the toast is actually shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.msg_nosdcard), ShadowToast.getTextOfLatestToast());
        // Gives any stray shell batch a second to appear before the check that no shell log was
        // written.
        Thread.sleep(1000);
        assertFalse(SU_LOG.exists());
        assertFalse(prefs().contains("whitch"));
    }

    @Test
    public void rebootSendsRebootToShell() throws Exception {
        open().findViewById(R.id.button2).performClick();
        // open() already took the grant batch, so only the reboot batch remains.
        assertEquals(List.of("reboot", "busybox reboot", "exit"), shellLines());
    }

    @Test
    public void closeFinishes() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.button3).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scaleBarPreviewsOnlyAMovedScale() throws Exception {
        putScale(1.5f);
        MainActivity activity = open();
        // This baseline is the row's text size under the stored scale of 1.5.
        float size = row(activity, 0).getTextSize();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar1);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();

        listener.onStartTrackingTouch(bar);
        // A touch that never moves the bar must not change the preview, and the scale stays 1.5
        // after Set.
        listener.onStopTrackingTouch(bar);
        assertEquals(size, row(activity, 1).getTextSize(), 0.01f);
        activity.findViewById(R.id.button1).performClick();
        // Waits for the Set batch to end and clears it before the scale is read.
        shellLines();
        assertEquals(1.5f, scale(), 0.001f);

        slide(activity, 70);
        assertEquals("120%", ((TextView) activity.findViewById(R.id.scaleLabel)).getText().toString());
        // 120% against the stored 150% gives 1.2 / 1.5 = 0.8 of the baseline size for both rows.
        assertEquals(size * 0.8f, row(activity, 0).getTextSize(), 0.01f);
        assertEquals(size * 0.8f, row(activity, 1).getTextSize(), 0.01f);
    }

    /** Opens the app and takes the root shell's grant lines out of the way. */
    private static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shellLines();
        return activity;
    }

    /** Waits (bounded) for the shell's exit line, then returns and empties what it got. */
    private static List<String> shellLines() throws Exception {
        // 100 tries of 100 ms each give up after about ten seconds.
        for (int i = 0; i < 100; i++) {
            if (SU_LOG.exists()) {
                List<String> lines = Files.readAllLines(SU_LOG.toPath());
                // A batch still being written has no exit line yet, so a partial file is read
                // again on the next try.
                if (lines.contains("exit")) {
                    // Deleting the file leaves the next call to see only the next batch.
                    SU_LOG.delete();
                    return lines;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the root shell got no exit line");
    }

    /** Drags the scale bar to progress through the listener that onCreate set. */
    private static void slide(MainActivity activity, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar1);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Calling start and stop around setProgress reproduces a user drag, so any work the
        // activity does in either callback runs.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private static RadioButton row(MainActivity activity, int index) {
        return (RadioButton) ((RadioGroup) activity.findViewById(R.id.radio)).getChildAt(index);
    }

    private static void putScale(float scale) {
        Settings.System.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.FONT_SCALE, scale);
    }

    private static float scale() {
        // The default of 0f makes a scale that was never written fail comparisons against 1.2 or
        // 1.5.
        return Settings.System.getFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.FONT_SCALE, 0f);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fontchooser",
                Context.MODE_PRIVATE);
    }
}
