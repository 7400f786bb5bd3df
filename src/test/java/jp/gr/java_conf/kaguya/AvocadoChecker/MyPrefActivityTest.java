/*
 * Loads the settings screen and checks that it holds one item per key, in order, that the defaults
 * are stored on load, and that the two-option radio item shows its labels. It also checks that a
 * click on that item saves "l" or "r", and that a change listener returning false blocks the save.
 */
package jp.gr.java_conf.kaguya.AvocadoChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyPrefActivityTest {

    @Test
    public void settingsScreenHasAnItemPerKeyStoringTheCameraScreenDefaults() {
        MyPrefActivity activity = Robolectric.setupActivity(MyPrefActivity.class);
        PreferenceScreen screen = activity.getPreferenceScreen();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String[] keys = {"MyPref2", "MyPref3", "MyPref5", "MyPref6", "MyPref7", "MyPref8"};
        // Loading the screen has already written each default into the shared preferences, so they
        // read back without any user action.
        String[] defaults = {"c", "r", "r", "r", "l", "r"};
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
            assertEquals(defaults[i], prefs.getString(keys[i], null));
        }
        // The first three items (MyPref2, MyPref3, MyPref5) are list choices with the same three
        // values.
        for (int i = 0; i < 3; i++) {
            assertEquals("[l, c, r]", Arrays.toString(((ListPreference) screen.getPreference(i)).getEntryValues()));
        }
    }

    @Test
    public void radioPreferenceShowsItsLabelsAndSavesAClickUnlessRefused() {
        MyPrefActivity activity = Robolectric.setupActivity(MyPrefActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Radio22Preference display = (Radio22Preference) activity.findPreference("MyPref8");
        // A null convertView makes the preference build a fresh view that holds its two radio
        // buttons.
        View view = display.getView(null, activity.getListView());
        RadioButton left = view.findViewById(R.id.radio22_left), right = view.findViewById(R.id.radio22_right);
        assertEquals("Images", left.getText().toString());
        assertEquals("Text", right.getText().toString());
        // The right button starts checked because MyPref8 defaults to "r".
        assertTrue(right.isChecked());

        left.performClick();
        assertEquals("l", prefs.getString("MyPref8", null));
        right.performClick();
        assertEquals("r", prefs.getString("MyPref8", null));

        // Returning false refuses the change, so the following click leaves "r" stored.
        display.setOnPreferenceChangeListener((preference, value) -> false);
        left.performClick();
        assertEquals("r", prefs.getString("MyPref8", null));
    }
}
