/*
 * Robolectric tests that write the log file into the Downloads directory, start MainActivity, and
 * then check the table rows, the file contents, toasts and permission requests. Storage is mounted
 * before each test, and the activity loads the file when it starts. Table child 0 is the header,
 * and the data rows follow below it, newest first, in the same order as the file's lines.
 */
package dk.dradaza.milealight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * DAY is one day in milliseconds; PARTIAL's comment field holds a comma to show that the last
     * field keeps its commas.
     */
    private static final long DAY = 86400000L;
    private static final String FULL = DAY + ",1000.0,40.0,true,0.0,first";
    private static final String PARTIAL = 2 * DAY + ",1200.0,20.0,false,0.0,half, on the way";

    private File file;

    @Before
    public void mount() {
        // Each test starts with storage mounted; the test for missing storage overrides this
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DataStorage.DATA_FILE);
    }

    private void write(String... lines) throws Exception {
        // The Downloads directory may not exist yet in the sandbox, so it is created before the
        // lines are written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    private MainActivity start() {
        // setup() runs the lifecycle through onCreate, so the file is read and the table is filled
        // before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TableLayout table(MainActivity activity) {
        return activity.findViewById(R.id.table);
    }

    /**
     * Joins the text of every cell in one table row, with '|' after each cell, so the header row
     * reads "Date|Clock|Amount|Mileage|Comments|".
     */
    private String cells(MainActivity activity, int index) {
        TableRow row = (TableRow) table(activity).getChildAt(index);
        StringBuilder text = new StringBuilder();
        for (int col = 0; col < row.getChildCount(); col++) {
            text.append(((TextView) row.getChildAt(col)).getText()).append('|');
        }
        return text.toString();
    }

    private String date(MainActivity activity, long millis) {
        return DateFormat.getDateFormat(activity).format(new Date(millis));
    }

    @Test
    public void opensTheLogAndAsksForStorage() throws Exception {
        // Between the two valid lines sit a blank line, a line whose first field does not parse,
        // and a line with only three fields.
        write(PARTIAL, "", "x,1100.0,10.0,true,0.0,bad clock", "3,1,1", FULL);
        MainActivity activity = start();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("Date|Clock|Amount|Mileage|Comments|", cells(activity, 0));
        // The header plus the two parseable lines; the three broken lines are dropped.
        assertEquals(3, table(activity).getChildCount());
        assertEquals(date(activity, 2 * DAY) + "|1200.0|20.0|0.0|half, on the way|", cells(activity, 1));
        assertEquals(date(activity, DAY) + "|1000.0|40.0|0.0|first|", cells(activity, 2));

        // Once write permission is granted, a freshly started activity makes no permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void storageNotMountedShowsToastAndNoRows() throws Exception {
        write(FULL);
        // The file exists, but storage is reported as removed, so only the header row shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = start();

        assertEquals("No External Storage Found !", ShadowToast.getTextOfLatestToast());
        assertEquals(1, table(activity).getChildCount());
    }

    @Test
    public void addsFillUpsWithMileageAndReadsThemBack() throws Exception {
        MainActivity activity = start();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(3 * DAY);
        // Mileage for "c, d" is (1500 - 1000) / (20 + 30) = 10.0, the distance since the last full
        // fill-up over the fuel added since. The first full entry and the partial entry both show
        // 0.0.
        activity.dataStorage.insertRow(date, 1000, 40, true, "a");
        activity.dataStorage.insertRow(date, 1200, 20, false, "b");
        activity.dataStorage.insertRow(date, 1500, 30, true, "c, d");

        String day = date(activity, 3 * DAY);
        assertEquals(day + "|1500.0|30.0|10.0|c, d|", cells(activity, 1));
        assertEquals(day + "|1200.0|20.0|0.0|b|", cells(activity, 2));
        assertEquals(day + "|1000.0|40.0|0.0|a|", cells(activity, 3));
        // The file holds the same entries, newest first, and the comment "c, d" survives intact.
        assertEquals(Arrays.asList(3 * DAY + ",1500.0,30.0,true,10.0,c, d",
                3 * DAY + ",1200.0,20.0,false,0.0,b",
                3 * DAY + ",1000.0,40.0,true,0.0,a"), Files.readAllLines(file.toPath()));

        // A second activity reloads the file and shows the same cells.
        MainActivity again = start();
        assertEquals(4, table(again).getChildCount());
        for (int i = 1; i < 4; i++) {
            assertEquals(cells(activity, i), cells(again, i));
        }
    }

    @Test
    public void failedSaveShowsToast() throws Exception {
        MainActivity activity = start();
        // Writes through a link to /dev/full fail with no space left, so saving raises the error
        // toast.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        activity.dataStorage.insertRow(Calendar.getInstance(), 1000, 40, true, "a");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed saving data: "));
    }

    @Test
    public void deletesTheNewest() throws Exception {
        write(PARTIAL, FULL);
        MainActivity activity = start();
        // deleteRow removes the newest entry from both the table and the file.
        activity.dataStorage.deleteRow();

        assertEquals(2, table(activity).getChildCount());
        assertEquals(date(activity, DAY) + "|1000.0|40.0|0.0|first|", cells(activity, 1));
        assertEquals(Arrays.asList(FULL), Files.readAllLines(file.toPath()));
    }

    @Test
    public void lastClockAndFullFollowTheNewest() throws Exception {
        write(PARTIAL, FULL);
        MainActivity activity = start();

        // Both values come from the newest line, PARTIAL, which was not a full fill-up.
        assertEquals(1200f, activity.dataStorage.getLastClock(), 0f);
        assertEquals(1200f, Float.parseFloat(activity.dataStorage.getLastClockAsString()), 0f);
        assertEquals(false, activity.dataStorage.lastWasFull());
    }

    @Test
    public void emptyLogAnswers() {
        // With no file written, the last clock is 0 and its string is empty, while lastWasFull
        // answers true.
        DataStorage storage = start().dataStorage;

        assertEquals(0f, storage.getLastClock(), 0f);
        assertEquals("", storage.getLastClockAsString());
        assertTrue(storage.lastWasFull());
    }

    @Test
    public void exportEqualsTheFile() throws Exception {
        write(FULL);
        MainActivity activity = start();
        activity.dataStorage.insertRow(Calendar.getInstance(), 1200, 20, false, "b");

        // After an insert, the exported bytes match the file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), activity.dataStorage.toByteArray());
    }
}
