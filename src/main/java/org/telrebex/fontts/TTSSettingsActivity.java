/*
 * Builds the engine's settings screen entirely in code. The activity fills its content area with a
 * preference fragment, which creates each control with the same key and mostly the same default
 * that RuTTSService reads. From Android N on, the fragment stores its values in device-protected
 * storage, the same place FonTTSApp.getStorageContext points to, so the service sees what is saved
 * here. The sample rate is the only free-text setting; a listener accepts only whole numbers from
 * 10000 to 16000.
 */
package org.telrebex.fontts;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

public class TTSSettingsActivity extends AppCompatActivity {
    /**
     * Holds the fragment's context, assigned in onCreatePreferences before any preference is
     * built.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fr = new RootPreferencesFragment();
        // Uses replace rather than add, so when onCreate runs again a new fragment takes the place
        // of the old one instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fr).commit();
    }

    public static class RootPreferencesFragment extends PreferenceFragmentCompat {
        /**
         * Gives the sample-rate dialog a numeric keyboard and puts the cursor after the current
         * text.
         */
        private EditTextPreference.OnBindEditTextListener onBindEditTextListener =
                new EditTextPreference.OnBindEditTextListener() {
                    @Override
                    public void onBindEditText(@NonNull EditText editText) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.setSelection(editText.getText().length());
                    }
                };

        /**
         * Returning false rejects the edit and keeps the stored value. Empty input is rejected
         * outright; text that is not a number parses as 0 and fails the range check. Example:
         * "22050" shows the toast and is rejected, while "12000" is saved. Both ends of 10000 to
         * 16000 are allowed, matching the check in RuTTSService.onCreate.
         */
        private Preference.OnPreferenceChangeListener onPreferenceChangeListener =
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if(newValue.toString().equals("")) return false;
                        int num;
                        try {
                            num = Integer.parseInt(newValue.toString());
                        } catch (NumberFormatException e) {
                            num = 0;
                        }
                        if(!(num >= 10000 && num <= 16000)) {
                            CharSequence text = "Wrong value";
                            int duration = Toast.LENGTH_LONG;

                            // Uses the application's storage context for the toast rather than the
                            // fragment's context.
                            Toast toast = Toast.makeText(FonTTSApp.getStorageContext(), text, duration);
                            toast.show();
                            return false;
                        }
                        return true;
                    }
                };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Assigned first because every preference below is constructed with it.
            context = getContext();
            PreferenceManager preferenceManager = getPreferenceManager();
            // Below N there is no device-protected storage, and the default storage matches the
            // plain application context that FonTTSApp uses there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                preferenceManager.setStorageDeviceProtected();
            PreferenceScreen screen = preferenceManager.createPreferenceScreen(context);

            // Percentage applied to the system speech rate, from 20 to 500: 250 speaks at two and
            // a half times the system rate.
            SeekBarPreference rate = new SeekBarPreference(context);
            rate.setKey("rate");
            rate.setTitle(getString(R.string.rate_pref_title));
            rate.setSummary(R.string.rate_pref_summary);
            rate.setDefaultValue(125);
            rate.setMin(20);
            rate.setMax(500);
            screen.addPreference(rate);

            // Passed unchanged to the native code; its default of 100 matches the service's
            // fallback.
            SeekBarPreference volume = new SeekBarPreference(context);
            volume.setKey("volume");
            volume.setTitle(getString(R.string.volume_pref_title));
            volume.setSummary(getString(R.string.volume_pref_summary));
            volume.setDefaultValue(100);
            volume.setMax(100);
            screen.addPreference(volume);

            // Percentage of the system pitch; the default of 40 matches the service's fallback.
            SeekBarPreference pitch = new SeekBarPreference(context);
            pitch.setKey("pitch");
            pitch.setTitle(getString(R.string.pitch_pref_title));
            pitch.setSummary(getString(R.string.pitch_pref_summary));
            pitch.setDefaultValue(40);
            pitch.setMax(100);
            screen.addPreference(pitch);

            // Passed unchanged to the native code; the default of 50 matches the service.
            SeekBarPreference intonation = new SeekBarPreference(context);
            intonation.setKey("intonation");
            intonation.setTitle(getString(R.string.intonation_pref_title));
            intonation.setSummary(getString(R.string.intonation_pref_summary));
            intonation.setDefaultValue(50);
            intonation.setMax(100);
            screen.addPreference(intonation);

            // Ranges up to 700, and the default of 300 matches the service's fallback.
            SeekBarPreference generalgaps = new SeekBarPreference(context);
            generalgaps.setKey("generalgaps");
            generalgaps.setTitle(getString(R.string.general_gaps_title));
            generalgaps.setSummary(getString(R.string.general_gaps_summary));
            generalgaps.setDefaultValue(300);
            generalgaps.setMax(700);
            screen.addPreference(generalgaps);

            // Stored as a string because this is a text preference; the service parses it with
            // Integer.parseInt, and the listener keeps unparsable or out-of-range text from being
            // saved.
            EditTextPreference samplerate = new EditTextPreference(context);
            samplerate.setOnBindEditTextListener(onBindEditTextListener);
            samplerate.setOnPreferenceChangeListener(onPreferenceChangeListener);
            samplerate.setKey("sampleRate");
            samplerate.setTitle(getString(R.string.samplerate_pref_title));
            samplerate.setSummary(getString(R.string.samplerate_pref_summary));
            samplerate.setDefaultValue("10000");
            screen.addPreference(samplerate);

            // No default is set, so it starts unchecked, matching the service's fallback of false.
            CheckBoxPreference altvoice = new CheckBoxPreference(context);
            altvoice.setKey("altvoice");
            altvoice.setTitle(getString(R.string.altvoice_pref_title));
            altvoice.setSummary(getString(R.string.altvoice_pref_summary));
            screen.addPreference(altvoice);

            // Defaults to true, as the service assumes when nothing is stored.
            CheckBoxPreference emojis = new CheckBoxPreference(context);
            emojis.setKey("emojis");
            emojis.setDefaultValue(true);
            emojis.setTitle(getString(R.string.emojis_pref_title));
            emojis.setSummary("");
            screen.addPreference(emojis);

            // Defaults to true and is read by the service as its number-correction flag for the
            // text preprocessor.
            CheckBoxPreference numcorrection = new CheckBoxPreference(context);
            numcorrection.setKey("numcorrection");
            numcorrection.setDefaultValue(true);
            numcorrection.setTitle(getString(R.string.phonenumber_pref_title));
            numcorrection.setSummary("");
            screen.addPreference(numcorrection);

            // When checked, the service speaks only if rulex.db has been copied into storage.
            CheckBoxPreference stressdict = new CheckBoxPreference(context);
            stressdict.setKey("stressdict");
            stressdict.setTitle(getString(R.string.stressdict_pref_title));
            stressdict.setSummary(getString(R.string.stressdict_pref_summary));
            screen.addPreference(stressdict);

            // Both decimal-separator flags default to true and are passed to the preprocessor and
            // to the native code.
            CheckBoxPreference pointdecimal = new CheckBoxPreference(context);
            pointdecimal.setKey("decimalseppoint");
            pointdecimal.setDefaultValue(true);
            pointdecimal.setTitle(getString(R.string.pointdecimal_pref_title));
            pointdecimal.setSummary(getString(R.string.pointdecimal_pref_summary));
            screen.addPreference(pointdecimal);

            CheckBoxPreference commadecimal = new CheckBoxPreference(context);
            commadecimal.setKey("decimalsepcomma");
            commadecimal.setDefaultValue(true);
            commadecimal.setTitle(getString(R.string.commadecimal_pref_title));
            commadecimal.setSummary(getString(R.string.commadecimal_pref_summary));
            screen.addPreference(commadecimal);

            CheckBoxPreference sonic = new CheckBoxPreference(context);
            sonic.setKey("sonic");
            sonic.setTitle("Use Sonic");
            sonic.setSummary("Use sonic for speed acceleration");
            screen.addPreference(sonic);

            // Each value multiplies the stored sample rate: "4" with 16000 gives 64000. No default
            // is set, so the service falls back to "1".
            DropDownPreference interpolation = new DropDownPreference(context);
            CharSequence[] interpolationEntries = new CharSequence[]{"1X", "2X", "4X"};
            CharSequence[] interpolationValues = new CharSequence[]{"1", "2", "4"};
            interpolation.setKey("interpolation");
            interpolation.setEntries(interpolationEntries);
            interpolation.setEntryValues(interpolationValues);
            interpolation.setTitle(getString(R.string.interpolation_pref_title));
            interpolation.setSummary(getString(R.string.interpolation_pref_summary));
            screen.addPreference(interpolation);

            // Both silence values range from 0 to 100, default to 0 and go unchanged to the native
            // code.
            SeekBarPreference startsilence = new SeekBarPreference(context);
            startsilence.setKey("startsilence");
            startsilence.setTitle(getString(R.string.startsilence_pref_title));
            startsilence.setSummary(getString(R.string.startsilence_pref_summary));
            startsilence.setDefaultValue(0);
            startsilence.setMax(100);
            screen.addPreference(startsilence);

            SeekBarPreference endsilence = new SeekBarPreference(context);
            endsilence.setKey("endsilence");
            endsilence.setTitle(getString(R.string.endsilence_pref_title));
            endsilence.setSummary(getString(R.string.endsilence_pref_summary));
            endsilence.setDefaultValue(0);
            endsilence.setMax(100);
            screen.addPreference(endsilence);

            // Read by the service as its restore-English flag; false both here and there.
            CheckBoxPreference pseudoenglish = new CheckBoxPreference(context);
            pseudoenglish.setKey("pseudoenglish");
            pseudoenglish.setDefaultValue(false);
            pseudoenglish.setTitle(getString(R.string.pseudoenglish_pref_title));
            pseudoenglish.setSummary(getString(R.string.pseudoenglish_pref_summary));
            screen.addPreference(pseudoenglish);

            // Installs the finished screen; until this call the fragment shows no preferences.
            setPreferenceScreen(screen);
        }
    }
}
