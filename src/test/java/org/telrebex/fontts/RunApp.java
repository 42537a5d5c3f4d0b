package org.telrebex.fontts;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android would, with Robolectric as the device: opens the launcher's settings
 * screen, then has RuTTSService speak -Dtext (-Dlanguage rus or ukr) into target/speech.wav.
 * Not part of the test run: mvn -B test -Dtest=RunApp -Dtext="Привет, мир"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsClient.ShadowDetachableFd.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        PreferenceScreen screen = SettingsTest.open(MainActivity.class).getPreferenceScreen();
        Map<String, ?> stored = SettingsTest.enginePreferences().getAll();
        // Each top-level preference is printed with its stored value. A key that has never been
        // stored prints null.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println(preference.getTitle() + " = " + stored.get(preference.getKey()));
        }

        File wav = new File("target/speech.wav");
        if (!new TtsClient().synthesize(System.getProperty("text", "Привет, мир"),
                System.getProperty("language", "rus"), wav)) {
            throw new AssertionError("the service did not finish speaking");
        }
        int rate = TtsClient.read(wav).getInt(24);
        // Duration = bytes after the 44-byte header ÷ 2 bytes per mono 16-bit sample ÷ rate. For
        // example, 88044 bytes at 20000 Hz gives 88000 / 2 / 20000 = 2.20 s.
        System.out.printf("%s: %d Hz, %.2f s%n", wav, rate, (wav.length() - 44) / 2.0 / rate);
    }
}
