/*
 * Inflates the main layout, runs DataStorage's permission check, then builds a DataStorage over
 * the activity and its table view, which needs the layout set first.
 */
package dk.dradaza.milealight;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    // The app's code reaches the log through this.
    DataStorage dataStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DataStorage.verifyStoragePermissions(this);
        dataStorage = new DataStorage(this, findViewById(R.id.table));
    }
}
