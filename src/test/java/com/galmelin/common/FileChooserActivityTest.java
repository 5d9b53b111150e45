/*
 * Builds a small tree in the app's files folder, opens the chooser on it with an ".xml" filter,
 * and walks it by clicking rows. It goes into "sub", comes back through "..", then picks a file
 * and checks the result code, both extras and that the screen finishes.
 */
package com.galmelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.videokioskimagewidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /**
     * Collects the row texts in list order.
     */
    private static List<Object> entries(ListView list) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i));
        return names;
    }

    @Test
    public void listsFoldersAndTypedFilesAndPicksOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "choose");
        assertTrue(new File(folder, "sub").mkdirs());
        // c.png matches no type and must stay out of the list; B.XML checks that case is ignored.
        for (String name : new String[] {"sub/inner.xml", "a.xml", "B.XML", "c.png"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        Intent intent = new Intent(app, FileChooserActivity.class)
            .putExtra("kSettingsKey", "kXMLSettingsPath")
            .putExtra("kChooserMessage", "Choose XML Settings File  ")
            .putExtra("kStartingPath", folder.getPath())
            .putExtra("kTypes", new ArrayList<>(Arrays.asList(".xml")));
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.chooser_list);

        assertEquals("Choose XML Settings File  ", ((TextView) chooser.findViewById(R.id.chooser_message)).getText().toString());
        // The parent comes first, then folders with "/", then files in case-sensitive name order.
        assertEquals(Arrays.asList("..", "sub/", "B.XML", "a.xml"), entries(list));
        // Row 1 is "sub/", so the list switches to that folder: ".." and inner.xml.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("..", "inner.xml"), entries(list));
        // Row 0 of "sub" is "..", which lists "choose" again.
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("..", "sub/", "B.XML", "a.xml"), entries(list));

        // Row 3 is a.xml, which ends the chooser with result 1 and the file's absolute path.
        list.performItemClick(null, 3, 3);
        assertEquals(1, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("kXMLSettingsPath", result.getStringExtra("kSettingsKey"));
        assertEquals(new File(folder, "a.xml").getAbsolutePath(), result.getStringExtra("kSelectedFile"));
        assertTrue(chooser.isFinishing());
    }
}
