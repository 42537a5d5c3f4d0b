/*
 * Robolectric tests of app-wide behaviour: the sample-text activity's reply, the first-run copy of
 * the stress dictionary into device-protected storage, crash-reporting start-up around the user
 * unlock, and the toast configuration builder's defaults. Robolectric creates the application
 * before each test, so the dictionary and crash-reporting tests check what that start-up already
 * did. The unlock test then builds a second FonTTSApp by hand to watch the delayed start.
 */
package org.telrebex.fontts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.UserManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.config.ToastConfiguration;
import org.acra.config.ToastConfigurationBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

@RunWith(RobolectricTestRunner.class)
public class FonTTSAppTest {
    @Test
    public void sampleTextIsAnsweredAsAvailable() {
        // Only create() runs, so the result and the finish must both happen inside onCreate for
        // the asserts below to hold.
        GetSampleText activity = Robolectric.buildActivity(GetSampleText.class).create().get();
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(activity).getResultCode());
        assertEquals("testing tts", shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunCopiesTheStressDictionaryOnce() throws Exception {
        // The dictionary is looked up in the device-protected context's files directory, not in
        // the ordinary one.
        Context storage = FonTTSApp.getStorageContext();
        assertTrue(storage.isDeviceProtectedStorage());
        File db = new File(storage.getFilesDir(), "rulex.db");
        // Matching the asset byte for byte proves that application start-up already copied it.
        try (InputStream asset = storage.getAssets().open("rulex.db")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(db.toPath()));
        }
        // A one-byte marker replaces the copy before start-up runs again; if that run copied the
        // asset again, the marker would be gone, so the file must be left alone once it exists.
        Files.write(db.toPath(), new byte[]{1});
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(db.toPath()));
    }

    @Test
    public void crashReportingStartsWithTheApp() {
        // Holds because the application Robolectric started for this test has already initialised
        // ACRA.
        assertTrue(ACRA.INSTANCE.isInitialised());
    }

    @Test
    public void crashReportingWaitsForTheUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowUserManager users = shadowOf(app.getSystemService(UserManager.class));
        // With the user locked, attaching a new app must not replace the error reporter, even
        // after 3 s of main-looper time.
        users.setUserUnlocked(false);
        ErrorReporter before = ACRA.getErrorReporter();
        new FonTTSApp().attachBaseContext(app.getBaseContext());
        // idleFor moves the fake clock forward and runs every main-looper message due in that
        // span, so anything the app posted while locked gets its chance here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(before, ACRA.getErrorReporter());

        // Once unlocked, one more second of looper time is enough for the app to start ACRA, which
        // installs a different error reporter.
        users.setUserUnlocked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(before, ACRA.getErrorReporter());
        assertTrue(ACRA.INSTANCE.isInitialised());
    }

    @Test
    public void toastConfigurationKeepsDefaultsUnlessSet() {
        // Building without text throws, so text is the one required field.
        assertThrows(IllegalStateException.class, () -> new ToastConfigurationBuilder().build());
        ToastConfiguration defaults = new ToastConfigurationBuilder().withText("text").build();
        assertTrue(defaults.getEnabled());
        assertEquals(Toast.LENGTH_LONG, defaults.getLength());
        ToastConfiguration set = new ToastConfigurationBuilder().withText("text")
                .withEnabled(false).withLength(Toast.LENGTH_SHORT).build();
        assertFalse(set.getEnabled());
        assertEquals(Toast.LENGTH_SHORT, set.getLength());
        assertEquals("text", set.getText());
    }
}
