/*
 * Robolectric tests of the preference screens opened from the launcher and from the system TTS
 * settings, plus two helpers that RuTTSServiceTest and RunApp share. open starts an activity
 * through resume and returns the preference fragment it placed in the content view.
 * enginePreferences is the default preference store of the device-protected storage context, where
 * all these tests read and write engine settings. enter drives the sample-rate dialog as a user
 * would: tap, type, confirm.
 */
package org.telrebex.fontts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TtsEngines;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static PreferenceFragmentCompat open(Class<? extends AppCompatActivity> activity) {
        // setup() runs create, start and resume, so the fragment transaction is committed before
        // the lookup.
        AppCompatActivity started = Robolectric.buildActivity(activity).setup().get();
        // The cast requires the content fragment to be a PreferenceFragmentCompat; anything else
        // throws ClassCastException.
        return (PreferenceFragmentCompat) started.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    static SharedPreferences enginePreferences() {
        // Reading through the storage context rather than the application context keeps these
        // values in device-protected preferences.
        return PreferenceManager.getDefaultSharedPreferences(FonTTSApp.getStorageContext());
    }

    @Test
    public void launcherShowsEveryPreferenceAndStoresChanges() {
        PreferenceFragmentCompat fragment = open(MainActivity.class);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Counts the rows the list actually shows. The loop below then requires every top-level
        // preference to have a non-empty title, naming the key if one does not.
        assertEquals(17, fragment.getListView().getAdapter().getItemCount());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            assertFalse(preference.getKey(), preference.getTitle().toString().isEmpty());
        }
        assertEquals("Скорость речи", screen.findPreference("rate").getTitle());
        assertEquals("Скорость в процентах от обычной", screen.findPreference("rate").getSummary());

        ((SeekBarPreference) screen.findPreference("rate")).setValue(200);
        assertEquals(200, enginePreferences().getInt("rate", 0));
    }

    @Test
    public void systemTtsSettingsOpenTheSettingsActivity() {
        // Asks the platform's engine registry which activity the system TTS settings would launch
        // for this package.
        String activity = new TtsEngines(RuntimeEnvironment.getApplication())
                .getSettingsIntent(BuildConfig.APPLICATION_ID).getComponent().getClassName();
        assertEquals(TTSSettingsActivity.class.getName(), activity);
        assertEquals(17, open(TTSSettingsActivity.class).getPreferenceScreen().getPreferenceCount());
    }

    private static void enter(PreferenceFragmentCompat fragment, String sampleRate) {
        // The click shows the dialog through a DialogFragment; idling runs the pending transaction
        // so the fragment can be found by the tag androidx uses.
        fragment.findPreference("sampleRate").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        EditText edit = dialog.findViewById(android.R.id.edit);
        // The field must offer a numbers-only keyboard.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        edit.setText(sampleRate);
        // Confirming saves the value through the preference; the idle that follows runs any posted
        // work, such as the toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sampleRateEntryIsChecked() {
        PreferenceFragmentCompat fragment = open(TTSSettingsActivity.class);
        // Empty input stores "10000".
        enter(fragment, "");
        assertEquals("10000", enginePreferences().getString("sampleRate", null));
        // 9000 is refused with a "Wrong value" toast, and the stored value stays "10000".
        enter(fragment, "9000");
        assertEquals("Wrong value", ShadowToast.getTextOfLatestToast());
        assertEquals("10000", enginePreferences().getString("sampleRate", null));
        // 12000 is accepted and stored as entered.
        enter(fragment, "12000");
        assertEquals("12000", enginePreferences().getString("sampleRate", null));
    }
}
