/*
 * Drives RuTTSService end to end through TtsClient, the way the system TTS framework would. The
 * tests check the WAV header and loudness, the interpolated output rate, when the stress
 * dictionary is used, stopping mid-utterance, start-up repair of a bad sample rate, and language
 * replies. Settings are committed to the engine preferences before a TtsClient is built, because
 * each client starts a new service. The ShadowDetachableFd shadow lets the service take over the
 * output file descriptor.
 */
package org.telrebex.fontts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsClient.ShadowDetachableFd.class)
public class RuTTSServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void speaksTextAtTheInterpolatedRate() throws Exception {
        // With interpolation set to 2, the header below must report 20000 Hz.
        SettingsTest.enginePreferences().edit().putString("interpolation", "2").commit();
        TtsClient client = new TtsClient();
        File wav = folder.newFile();
        assertTrue(client.synthesize("Привет, мир! Проверка синтеза.", "rus", wav));
        // the file callback's maximum buffer size
        assertEquals(8192, client.largestChunk);

        ByteBuffer data = TtsClient.read(wav);
        // These are canonical WAV header offsets: byte 24 holds the sample rate, byte 22 the
        // channel count (1 means mono), and byte 34 the bits per sample (16-bit PCM).
        assertEquals(20000, data.getInt(24));
        assertEquals(1, data.getShort(22));
        assertEquals(16, data.getShort(34));
        int loud = 0;
        // Walks the 16-bit samples from byte 44; i + 1 < limit skips a trailing odd byte. More
        // than 2000 samples louder than 1000 shows real speech rather than silence.
        for (int i = 44; i + 1 < data.limit(); i += 2) if (Math.abs(data.getShort(i)) > 1000) loud++;
        assertTrue("samples above silence: " + loud, loud > 2000);
    }

    @Test
    public void stressDictionaryIsPassedOnlyWhenCopied() throws Exception {
        // With the dictionary setting on and rulex.db present, synthesis must deliver audio.
        SettingsTest.enginePreferences().edit().putBoolean("stressdict", true).commit();
        TtsClient client = new TtsClient();
        assertTrue(client.synthesize("Словарь есть.", "rus", folder.newFile()));
        assertTrue(client.audioChunks > 0);

        // After the copied dictionary is deleted, the request still ends in onSuccess but must
        // deliver no audio callbacks at all.
        assertTrue(new File(FonTTSApp.getStorageContext().getFilesDir(), "rulex.db").delete());
        TtsClient withoutDictionary = new TtsClient();
        assertTrue(withoutDictionary.synthesize("Словаря нет.", "rus", folder.newFile()));
        assertEquals(0, withoutDictionary.audioChunks);
    }

    @Test
    public void stopEndsSpeech() throws Exception {
        // The text is repeated 120 times so synthesis runs long. This first, unstopped run gives
        // the time scale for the check below.
        String text = "Раз, два, три, четыре, пять. ".repeat(120);
        long start = System.nanoTime();
        assertTrue(new TtsClient().synthesize(text, "rus", folder.newFile()));
        long whole = System.nanoTime() - start;

        TtsClient client = new TtsClient();
        long[] stoppedAt = new long[1];
        // The hook runs on the first audio chunk: it calls stop through the binder and records
        // when that happened.
        client.onAudio = () -> {
            try {
                client.binder.stop(client);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            stoppedAt[0] = System.nanoTime();
        };
        // The stop ends the request through onStop rather than onSuccess, so synthesize returns
        // false.
        assertFalse(client.synthesize(text, "rus", folder.newFile()));
        // Taking the service's monitor waits for any current holder to let go. The time since the
        // stop must then be under a quarter of the full run; for example, an 8 s full run allows 2
        // s.
        synchronized (client.service) {
            long afterStop = System.nanoTime() - stoppedAt[0];
            assertTrue(afterStop + " ns after stop, " + whole + " in all", afterStop < whole / 4);
        }
        // A single chunk shows the stop took effect before a second one was delivered.
        assertEquals(1, client.audioChunks);
        assertTrue(client.service.speechCallback(new byte[2]));
    }

    @Test
    public void startResetsAWrongSampleRate() {
        // A non-numeric value and 9000 (which the settings dialog also rejects) must both be
        // replaced by "10000" when the service starts.
        for (String stored : new String[]{"abc", "9000"}) {
            SettingsTest.enginePreferences().edit().putString("sampleRate", stored).commit();
            Robolectric.setupService(RuTTSService.class);
            assertEquals("10000", SettingsTest.enginePreferences().getString("sampleRate", null));
        }
    }

    @Test
    public void everyLanguageIsAvailable() throws Exception {
        TtsClient client = new TtsClient();
        // Any language is answered LANG_AVAILABLE, even one the engine does not speak, such as
        // German.
        assertEquals(TextToSpeech.LANG_AVAILABLE, client.binder.isLanguageAvailable("deu", "DEU", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, client.binder.loadLanguage(client, "ukr", "UKR", ""));
    }
}
