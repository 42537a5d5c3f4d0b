/*
 * Implements an Android text-to-speech engine whose audio comes from the native ruvoicesynth
 * library. onCreate builds the text preprocessor and opens the default preferences of FonTTSApp's
 * storage context, the same store the settings screen writes. Each synthesis request rereads every
 * setting, scales rate and pitch by the request's values, preprocesses the text, starts the
 * callback as 16-bit mono PCM and calls native speak. Audio reaches the framework through
 * speechCallback, which checks the volatile speaking flag; onStop clears that flag to end
 * delivery. Every language is reported as available.
 */
package org.telrebex.fontts;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;

public class RuTTSService extends TextToSpeechService {
    private static final String TAG = "RuTTSService";
    /**
     * Set true just before native speak starts and cleared by onStop; volatile so a stop made on
     * another thread is seen by speechCallback.
     */
    private volatile boolean speaking = false;
    private volatile TextPreProcessor textPreProcessor;
    private HashMap<String, String> emojis;
    private HashMap<String, String> singleChars;
    private SharedPreferences mPreferences;

    /**
     * Callback of the request in progress; it must be assigned before speak runs, because
     * speechCallback writes audio to it.
     */
    SynthesisCallback cb;
    int speechRate;
    int pitch;
    boolean applyIntonation;
    int sampleRate;
    int audioBufferSize;
    boolean altVoice;

    static{
        // Loads the native library once, when the class is first initialized, before any native
        // method can be called.
        System.loadLibrary("ruvoicesynth");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        textPreProcessor = new TextPreProcessor(getApplicationContext());

        mPreferences = PreferenceManager.getDefaultSharedPreferences(FonTTSApp.getStorageContext());

        // The sample rate is stored as a string; text that is not a number becomes 0, so the range
        // check below resets it.
        try {
            sampleRate = Integer.parseInt(mPreferences.getString("sampleRate", "10000"));
        } catch(NumberFormatException e){
            sampleRate = 0;
        } finally {
            // reset a stored sample rate outside the supported range
            if(sampleRate < 10000 || sampleRate > 16000) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("sampleRate", "10000");
                editor.apply();
            }
        }
    }

    @Override
    protected synchronized int onLoadLanguage(String lang, String country, String variant){
        return TextToSpeech.LANG_AVAILABLE;
    }

    @Override
    protected String[] onGetLanguage(){
        return null;
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        return TextToSpeech.LANG_AVAILABLE;
    }

    /**
     * Forwards one PCM block to the current callback in slices no larger than getMaxBufferSize.
     * Example: 10000 bytes with a 4096-byte limit go out as 4096, 4096 and 1808. The flag is
     * checked again before each slice, so a stop takes effect partway through a block. Returns
     * true when stopped or when the data is null or empty, and false once every byte has been
     * delivered.
     */
    public boolean speechCallback(byte[] data) {

        if(!speaking)
            return true;
        if(data == null || data.length == 0)
            return true;

        int buf = cb.getMaxBufferSize();

        for(int i = 0; i < data.length; ){
            if(!speaking) return true;
            int a = Math.min(buf, data.length - i);
            cb.audioAvailable(data, i, a);
            i += a;
        }
        return false;
    }

    private String getText(SynthesisRequest request){
        return request.getCharSequenceText().toString();
    }

    @Override
    protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback cb) {
        int sysRate = request.getSpeechRate();
        int rate_pref_value = mPreferences.getInt("rate", 125);
        // Rate is a percentage of the system rate, truncated by integer division: a system rate of
        // 100 with the default preference 125 gives 125.
        int speechRate = sysRate * rate_pref_value / 100;

        int sysPitch = request.getPitch();
        int pitch_pref_value = mPreferences.getInt("pitch", 40);
        // Pitch works the same way: a system pitch of 100 with the default 40 gives 40.
        int pitch = sysPitch * pitch_pref_value / 100;

        int intonation = mPreferences.getInt("intonation", 50);
        int generalgaps = mPreferences.getInt("generalgaps", 300);
        int volume = mPreferences.getInt("volume", 100);
        int interpolation = Integer.parseInt(mPreferences.getString("interpolation", "1"));
        // The output rate is the stored rate times the interpolation factor: "10000" with "2"
        // gives 20000, which is passed both to cb.start and to the native code.
        sampleRate = Integer.parseInt(mPreferences.getString("sampleRate", "10000"))*interpolation;
        Boolean altVoice = mPreferences.getBoolean("altvoice", false);
        Boolean useStressDict = mPreferences.getBoolean("stressdict", false);
        Boolean decimalSeparatorIsPoint = mPreferences.getBoolean("decimalseppoint", true);
        Boolean decimalSeparatorIsComma = mPreferences.getBoolean("decimalsepcomma", true);
        Boolean restoreEnglish = mPreferences.getBoolean("pseudoenglish", false);
        Boolean numberCorrection = mPreferences.getBoolean("numcorrection", true);
        Boolean speakEmojis = mPreferences.getBoolean("emojis", true);
        int startSilence = mPreferences.getInt("startsilence", 0);
        int endSilence = mPreferences.getInt("endsilence", 0);


        String text = getText(request);
        if(text == null) return;

        // Emoji data is reloaded when no language is set yet, or when the request names a
        // non-empty language different from the current one; an empty request language keeps the
        // previous one.
        if((textPreProcessor.language == null ||
                (!request.getLanguage().equals("") && !textPreProcessor.language.equals(request.getLanguage())))
                ){
            textPreProcessor.language = request.getLanguage();
            textPreProcessor.loadEmojis();
        }

        text = textPreProcessor.processText(text, decimalSeparatorIsPoint, decimalSeparatorIsComma, restoreEnglish, numberCorrection, speakEmojis);

        this.cb = cb;
        String dbPath = null;

        // Declares the format before any audio is sent: 16-bit PCM, one channel, at the scaled
        // sample rate.
        cb.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1);
        speaking = true;

        // With the stress dictionary enabled, speech runs only if the copied rulex.db exists, and
        // its absolute path is passed on; if the file is absent, no audio is produced and done is
        // still called.
        if(useStressDict){
            File dbFile = new File(FonTTSApp.getStorageContext().getFilesDir(), "rulex.db");
            if(dbFile.exists()) {
                dbPath = dbFile.getAbsolutePath();

                ttsSpeak(
                        text,
                        speechRate, pitch, intonation, generalgaps, interpolation, sampleRate, volume, altVoice, dbPath, startSilence, endSilence, decimalSeparatorIsPoint, decimalSeparatorIsComma
                );
            }
        } else {
            ttsSpeak(
                    text,
                    speechRate, pitch, intonation, generalgaps, interpolation, sampleRate, volume, altVoice, dbPath, startSilence, endSilence, decimalSeparatorIsPoint, decimalSeparatorIsComma
            );
        }
        // Marks the end of this request once the speak call has returned.
        this.cb.done();
    }

    @Override
    protected void onStop(){
        // Only clears the flag; speechCallback then ignores further audio and tells the caller it
        // has stopped.
        speaking = false;
    }

    /**
     * Forwards every argument unchanged to the native speak method.
     */
    public void ttsSpeak(final String text, final int speechRate, final int pitch, final int intonation, final int generalGaps, int interpolation, int sampleRate, final int volume, boolean altVoice, String dbPath, final int startSilence, final int endSilence, boolean decimalSeparatorIsPoint, boolean decimalSeparatorIsComma){
        speak(
                text, speechRate, pitch, intonation, generalGaps, interpolation, sampleRate, volume, altVoice, dbPath, startSilence, endSilence, decimalSeparatorIsPoint, decimalSeparatorIsComma
        );
    }

    private native int getOutputSR();
    private native void speak(final String text, int speechRate, int pitch, int intonation, int generalGaps, int interpolation, int sampleRate, int volume, boolean altVoice, String dbPath, int startSilence, int endSilence,boolean decimalSeparatorIsPoint, boolean decimalSeparatorIsComma);
}
