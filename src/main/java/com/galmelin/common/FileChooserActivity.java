/*
 * Shows one folder at a time as a list and hands the file the user taps back to the calling
 * activity. onCreate reads the extras, wires the clear button and row clicks, then lists the
 * starting folder. showFolder rebuilds mEntries and mAdapter together, so a tapped position finds
 * its File. A folder tap lists that folder, while a file tap or the clear button ends the screen
 * through finishWith.
 */
package com.galmelin.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.videokioskimagewidget.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick a file for the setting named by kSettingsKey. A picked file ends the screen
 * with result 1 and its path in kSelectedFile, the clear button with result 2; back cancels.
 * kStartingPath names the first folder, kTypes the file name endings listed.
 */
public class FileChooserActivity extends Activity {

    /**
     * Both codes differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a pick
     * or a clear from a back-key cancel.
     */
    private static final int RESULT_FILE_SELECTED = 1;
    private static final int RESULT_CLEARED = 2;

    private String mSettingsKey;
    /**
     * Null when kTypes is absent, and then hasType accepts every file.
     */
    private ArrayList<String> mTypes;
    /**
     * Row i of mAdapter shows mEntries.get(i); showFolder clears and appends both in the same
     * order to keep that pairing.
     */
    private final ArrayList<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);

        Intent intent = getIntent();
        mSettingsKey = intent.getStringExtra("kSettingsKey");
        mTypes = intent.getStringArrayListExtra("kTypes");
        ((TextView) findViewById(R.id.chooser_message)).setText(intent.getStringExtra("kChooserMessage"));

        findViewById(R.id.chooser_clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWith(RESULT_CLEARED, null);
            }
        });

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.chooser_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mEntries directly, so row 0 is the parent whenever a ".."
                // row was added.
                File entry = mEntries.get(position);
                if (entry.isDirectory()) {
                    showFolder(entry);
                } else {
                    finishWith(RESULT_FILE_SELECTED, entry.getAbsolutePath());
                }
            }
        });

        String startingPath = intent.getStringExtra("kStartingPath");
        // Without kStartingPath the external storage root is listed first.
        showFolder(null != startingPath ? new File(startingPath) : Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the way up to the parent first, then the folders, then the files that end with one of
     * the types, each group by name.
     */
    private void showFolder(File folder) {
        mEntries.clear();
        mAdapter.clear();
        // getAbsoluteFile gives a relative path a parent. At the file system root the parent is
        // null and no ".." row appears.
        File parent = folder.getAbsoluteFile().getParentFile();
        if (null != parent) {
            mEntries.add(parent);
            mAdapter.add("..");
        }

        File[] files = folder.listFiles();
        // listFiles returns null for a path that is not a readable folder, and the empty array
        // then leaves only the ".." row.
        if (null == files) {
            files = new File[0];
        }
        // Files sort by path name, case-sensitively here, so "B.XML" comes before "a.xml".
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                mEntries.add(file);
                mAdapter.add(file.getName() + "/");
            }
        }
        // A second pass over the same sorted array puts the files after all the folders.
        for (File file : files) {
            if (file.isFile() && hasType(file.getName())) {
                mEntries.add(file);
                mAdapter.add(file.getName());
            }
        }
    }

    /**
     * Compares suffixes in lower case: "B.XML" with type ".xml" matches. A non-null but empty list
     * rejects every file.
     */
    private boolean hasType(String name) {
        if (null == mTypes) {
            return true;
        }
        for (String type : mTypes) {
            if (name.toLowerCase().endsWith(type.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * kSelectedFile is added only for a pick, so a clear result carries only kSettingsKey.
     */
    private void finishWith(int resultCode, String selectedFile) {
        Intent data = new Intent();
        data.putExtra("kSettingsKey", mSettingsKey);
        if (null != selectedFile) {
            data.putExtra("kSelectedFile", selectedFile);
        }
        setResult(resultCode, data);
        finish();
    }
}
