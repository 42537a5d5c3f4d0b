/*
 * Answers a sample-text request by returning the fixed phrase "testing tts" under the sampleText
 * extra with result code LANG_AVAILABLE, then finishes without showing anything.
 */
package org.telrebex.fontts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class GetSampleText extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent checkIntent = new Intent();

        checkIntent.putExtra("sampleText", "testing tts");
        setResult(TextToSpeech.LANG_AVAILABLE,checkIntent);
        finish();
    }
}
