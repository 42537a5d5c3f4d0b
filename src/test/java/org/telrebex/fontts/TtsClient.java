/*
 * Stands in for the platform's TTS client. It starts RuTTSService under Robolectric, binds to it,
 * registers itself as the callback, and has synthesize block on a latch until onSuccess, onStop or
 * onError arrives. onAudioAvailable counts chunks and records the largest, then runs the onAudio
 * hook, so a test can act in the middle of synthesis. The latch opens only once, so a client
 * serves a single request; the tests build a new client for each one.
 */
package org.telrebex.fontts;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Binds RuTTSService and asks it for speech as Android's TTS framework does for a client's
 * synthesizeToFile: through the service's binder, with progress reported to this callback.
 */
class TtsClient extends ITextToSpeechCallback.Stub {
    /** Lets the service take over the file descriptor of a synthesizeToFile request. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDetachableFd extends ShadowParcelFileDescriptor {
        /**
         * Maps the made-up descriptor number to the ParcelFileDescriptor it stands for; the map is
         * static, so detach and adopt can happen on different instances or threads.
         */
        private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();
        @RealObject private ParcelFileDescriptor self;

        @Implementation
        protected int detachFd() {
            // The identity hash is only a lookup key, not a real file descriptor.
            int fd = System.identityHashCode(self);
            detached.put(fd, self);
            return fd;
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) {
            // Removing the entry means each detached descriptor is adopted once; an unknown number
            // returns null.
            return detached.remove(fd);
        }
    }

    /**
     * Field initialisers run before the constructor, so the service and binder exist when
     * setCallback is called.
     */
    final RuTTSService service = Robolectric.setupService(RuTTSService.class);
    final ITextToSpeechService binder = ITextToSpeechService.Stub.asInterface(
            service.onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
    /**
     * A count of 1 means whichever of success, stop or error comes first ends the wait.
     */
    final CountDownLatch ended = new CountDownLatch(1);
    /**
     * These fields are volatile because callbacks may arrive on a thread other than the test's,
     * which reads them after the latch opens.
     */
    volatile boolean succeeded;
    volatile int audioChunks;
    volatile int largestChunk;
    volatile Runnable onAudio = () -> {};

    TtsClient() throws Exception {
        // The client serves as both caller identity and callback; synthesize passes the same
        // caller, so the service sends that request's progress here.
        binder.setCallback(this, this);
    }

    /** Synthesizes text in a language ("rus" or "ukr") into a WAV file; true once it succeeded. */
    boolean synthesize(String text, String language, File wav) throws Exception {
        Bundle params = new Bundle();
        params.putString("language", language);
        // The country is the upper-cased language code, so "rus" gives "RUS".
        params.putString("country", language.toUpperCase());
        // The file is opened for writing, created if missing and truncated, and then handed to the
        // service, which can detach it through the shadow.
        binder.synthesizeToFileDescriptor(this, text, ParcelFileDescriptor.open(wav,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE), params, "utterance");
        // The wait times out after 60 s; a timeout, stop or error all return false.
        return ended.await(60, TimeUnit.SECONDS) && succeeded;
    }

    /** The WAV file's bytes, little-endian: the sample rate at 24, the PCM from 44. */
    static ByteBuffer read(File wav) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override public void onStart(String id) {}
    /**
     * succeeded is set before countDown, so it is already true when await returns.
     */
    @Override public void onSuccess(String id) { succeeded = true; ended.countDown(); }
    @Override public void onStop(String id, boolean started) { ended.countDown(); }
    @Override public void onError(String id, int code) { ended.countDown(); }
    @Override public void onBeginSynthesis(String id, int rate, int format, int channels) {}
    @Override public void onAudioAvailable(String id, byte[] audio) {
        // The count is updated before the hook runs, which is why the stop test sees exactly 1.
        audioChunks++;
        largestChunk = Math.max(largestChunk, audio.length);
        onAudio.run();
    }
    @Override public void onRangeStart(String id, int start, int end, int frame) {}
}
