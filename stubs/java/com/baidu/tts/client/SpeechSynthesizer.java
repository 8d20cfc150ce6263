// Stand-in for Baidu's speech synthesis client (com.baidu.tts.client.SpeechSynthesizer, vendor
// SDK, served by no registry). The app never creates one; spoken output goes through Android's
// TextToSpeech in SettingsStore.
package com.baidu.tts.client;

public class SpeechSynthesizer {
    public int stop() {
        return 0;
    }
}
