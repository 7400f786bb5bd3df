package jp.gr.java_conf.kaguya.AvocadoChecker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings screen: the preferences that AcActivity reads in onCreate. */
public class MyPrefActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
