/*
 * Checks voice search on the search screen. The dictation result queued on SpeechRecognizer is
 * joined into one query and searched like typed text. When nothing is queued, listening ends with
 * the popup's text view enabled again and showing an error that contains 10118. Setup grants
 * storage and audio permissions before each test, and speak opens the microphone popup and starts
 * listening, returning the view that later shows the error.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.SearchSupport.open;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchVoiceTest {

    @Before
    public void setUp() {
        SearchSupport.setUpHost();
        // Both permissions are granted before any activity opens, because speak taps the
        // microphone straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Taps the microphone, then the popup's text, which starts listening; returns that text. */
    static TextView speak(IpsSearchActivity activity) {
        activity.findViewById(R.id.iv_search).performClick();
        // The popup is taken as the application's latest one, so it has to be read right after the
        // tap that showed it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView voice = popup.getContentView().findViewById(R.id.tv_voice);
        voice.performClick();
        return voice;
    }

    @Test
    public void spokenTextIsSearchedWholeAndSilenceShowsTheError() {
        // what the dictation service sends for "卫生间", in two word slots, without punctuation
        SpeechRecognizer.queueResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"卫生\"}]},{\"cw\":[{\"w\":\"间\"}]}]}");
        IpsSearchActivity activity = open("target");
        speak(activity);
        waitFor(activity::isFinishing);
        assertEquals("卫生间", shadowOf(activity).getResultIntent().getStringExtra("result_search_content"));

        // Only one result was queued and the first session used it, so this session hears nothing.
        // waitFor runs until the view becomes enabled again, and only then is its text checked.
        IpsSearchActivity second = open("target");
        TextView voice = speak(second);
        waitFor(voice::isEnabled);
        assertTrue(voice.getText().toString().contains("10118"));
    }
}
