/*
 * Keeps a list of fuel fill-ups in memory, newest first, and mirrors it both in an on-screen table
 * and in a CSV file in the public Downloads folder. The constructor loads the file and draws one
 * table row per entry. insertRow and deleteRow change the list first, then rewrite the whole file,
 * then add or remove the matching table row, so the list, the file and the table stay in the same
 * order. Mileage for a full fill-up is worked out at insert time against the newest earlier full
 * fill-up.
 */
package dk.dradaza.milealight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Vector;

public class DataStorage {

    private final static String TAG = "MileALight.DataStorage";

    public static final String DATA_FILE = "MileALight_data.csv";

    /**
     * Both permissions are requested together, though only write access is checked before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Request code passed to requestPermissions; the activity's permission callback gets this
     * value back.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Must match the number of cases in getCellText: date, clock, amount, mileage and comments.
     */
    private static final int NO_COLS = 5;

    private Context context;
    private TableLayout table;

    // Store data in RAM in a Vector of Row(s). Newest rows are at top.
    // Both drawing table rows and storing data on disk is done from here.
    private Vector<Row> data;

    /**
     * Rows are appended in list order, so the newest entry ends up first among the added rows.
     */
    public DataStorage(Context context, TableLayout table) {
        this.context = context;
        this.table = table;
        this.data = new Vector<Row>();
        readData();

        for (int i = 0; i < data.size(); i++) {
            table.addView(buildRow(i));
        }
    }

    /**
     * Worked example: clock 1500, amount 40, full; the newest row is not full with amount 10, and
     * the next row is full at clock 1000. The amounts add up to 50 over a 500 distance, giving a
     * mileage of 10. If the fill-up is not full, or no earlier full row exists, the mileage stays
     * 0.
     */
    public void insertRow(Calendar date, float clock, float amount, boolean full, String comments) {
        // Calculate mileage
        float mileage = 0;
        if (full) {
            float cumulativeAmount = amount;
            // Loop through all data(s), from newest to oldest
            for (int i = 0; i < data.size(); i++) {
                Row r = data.get(i);
                // Fuel from partial fill-ups since the last full one counts toward this distance,
                // so their amounts are added before the next row is checked.
                if (r.isFull()) {
                    float clockDiff = clock - r.getClockval();
                    mileage = clockDiff / cumulativeAmount;
                    break;
                }
                cumulativeAmount += r.getAmount();
            }
        }
        // Insert at top of both data Vector<Row> and data table
        data.add(0, new Row(date, clock, amount, full, mileage, comments));
        saveData();
        // Note: We need to add row below header row
        table.addView(buildRow(0), 1);
    }

    /**
     * Removes only the newest entry. The list must not be empty, or remove(0) throws.
     */
    public void deleteRow() {
        // Note: Newest is at top
        data.remove(0);
        saveData();
        table.removeViewAt(1);
    }

    /**
     * Returns 0 when there are no entries.
     */
    public float getLastClock() {
        float clock = 0;
        if (data.size() != 0) {
            Row r = data.get(0);
            clock = r.getClockval();
        }
        return clock;
    }

    /**
     * Returns an empty string when there are no entries.
     */
    public String getLastClockAsString() {
        String clock = "";
        if (data.size() > 0) {
            Row r = data.get(0);
            clock = r.getClockAsString();
        }
        return clock;
    }

    /**
     * Returns true when there are no entries, so with no history the previous fill-up counts as
     * full.
     */
    public boolean lastWasFull() {
        boolean full = true;
        if (data.size() != 0) {
            Row r = data.get(0);
            full = r.isFull();
        }
        return full;
    }

    /**
     * Produces the same lines as the data file, newest first, each ending in '\n', encoded with
     * the platform default charset. The catch is needed because OutputStream.write declares
     * IOException.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bms = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < data.size(); i++) {
                bms.write(data.get(i).toString().getBytes());
                bms.write('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bms.toByteArray();
    }

    /**
     * Checks only write access; if it is missing, the request for both permissions runs
     * asynchronously and this method returns at once.
     */
    public static void verifyStoragePermissions(Activity activity) {

        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    @SuppressLint("RtlHardcoded")
    private TableRow buildRow(int row) {
        TableRow tr = new TableRow(context);
        for (int col = 0; col < NO_COLS; ++col) {
            TextView tv = new TextView(context);
            tv.setPadding(4, 0, 4, 0);
            // Date and comments are left-aligned, and the numeric columns are right-aligned.
            tv.setGravity((col == 0 || col == (NO_COLS - 1)) ? Gravity.LEFT : Gravity.RIGHT);
            tv.setEllipsize(col == (NO_COLS - 1) ? TextUtils.TruncateAt.END : null);
            tv.setText(getCellText(col, row));
            tr.addView(tv);
        }
        return tr;
    }

    /**
     * Any column outside 0 to 4 gets an empty string.
     */
    private String getCellText(int col, int row) {
        String text = "";
        switch (col) {
            case 0:
                text = data.get(row).getDateAsString(context);
                break;
            case 1:
                text = data.get(row).getClockAsString();
                break;
            case 2:
                text = data.get(row).getAmountAsString();
                break;
            case 3:
                text = data.get(row).getMileageAsString();
                break;
            case 4:
                text = data.get(row).getComments();
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * A missing file raises FileNotFoundException, which is logged, and the list stays empty.
     * Lines come back in file order, and saveData writes newest first, so the list stays newest
     * first.
     */
    private void readData() {
        if (!isExternalStorageReadable()) {
            Toast.makeText(context, "No External Storage Found !", Toast.LENGTH_LONG).show();

        } else {
            // Get the user's public downloads directory.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            Log.d(TAG, "Reading: " + path + "/" + DATA_FILE);

            final File file = new File(path, DATA_FILE);
            BufferedReader reader = null;

            try {
                path.mkdirs(); // Make sure directories exists

                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        // Lines that Row fails to parse as numbers are skipped, so one bad line
                        // does not stop loading the rest.
                        data.add(new Row(line));
                    } catch (NumberFormatException ignore) {
                        // Ignore
                    }
                }
            } catch (IOException e) {
                Log.e("ExternalStorage", "Error reading " + file, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("ExternalStorage", "Error closing " + file, e);
                    }
                }
            }
        }
    }

    /**
     * The file is opened without append, so each call replaces it with the full current list. A
     * failure is logged and shown as a toast, and the in-memory list is left unchanged.
     */
    private void saveData() {
        if (!isExternalStorageWriteable()) {
            Toast.makeText(context, "No External Storage Found !", Toast.LENGTH_LONG).show();

        } else {
            // Get the user's public downloads directory.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            Log.d(TAG, "Writing: " + path + "/" + DATA_FILE);

            final File file = new File(path, DATA_FILE);
            BufferedWriter writer = null;

            try {
                // Creates the Downloads folder if needed, because opening the output stream fails
                // when the parent folder does not exist.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                for (int i = 0; i < data.size(); i++) {
                    writer.write(data.get(i).toString());
                    writer.newLine();
                }
                // Flush here, so a failed disk write is reported below and not only at close.
                writer.flush();
            } catch (IOException e) {
                Log.e("ExternalStorage", "Error writing " + file, e);
                Toast.makeText(context, "Failed saving data: " + e, Toast.LENGTH_LONG).show();

            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.e("ExternalStorage", "Error closing " + file, e);
                    }
                }
            }
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
