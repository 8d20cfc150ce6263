/*
 * Abstract base screen that fixes portrait orientation, colors the status bar and runs subclass
 * setup in a set order: layout, then initData, then initViews. It maps permission results for
 * request codes 1 to 3 to hooks; any denial sends the user to the app's settings page and closes
 * the screen. Voice input works in two steps: startVoiceRecognition sets up a cloud recognizer and
 * shows a full-screen popup, and tapping the popup text starts listening. Recognized pieces are
 * gathered by their sn key, and the joined text goes to the VoiceResultListener. Dismissing the
 * popup stops listening, and onDestroy releases the recognizer.
 */
package com.quarovia.ipsmap.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizer;
import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.common.SettingsStore;
import com.quarovia.ipsmap.common.TextNormalizer;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Points at this instance once onCreate has run; null before that.
     */
    public BaseActivity activity;
    /**
     * Receives the text from the last recognizer result of a session.
     */
    protected VoiceResultListener voiceResultListener;

    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    /**
     * Created by startVoiceRecognition. Until then, startListening and stopVoice do nothing with
     * it.
     */
    private SpeechRecognizer speechRecognizer;
    private TextView voiceTextView;
    private SpeechSynthesizer speechSynthesizer;
    private PopupWindow popInput;
    private RecognizerDialog mIatDialog;
    /**
     * Null until initSettingsStore runs, for example after every permission in request code 3 is
     * granted.
     */
    public SettingsStore settingsStore;

    /**
     * Opens this app's details page in the system settings, where denied permissions can be
     * granted by hand.
     */
    private Intent buildAppSettingsIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    /**
     * Cancels any running session before destroying the recognizer. Does nothing when no
     * recognizer was created.
     */
    public void destroyRecognizer() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void initData(Bundle saveInstanceState);

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the subclass hooks so both can look up views, and initData runs
        // before initViews.
        setContentView(getLayoutResId());
        activity = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setStatusBarColor();
        initData(savedInstanceState);
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request gives empty arrays: nothing was granted.
        if (grantResults.length == 0) {
            return;
        }
        // Every result for a code must be granted to reach its success step. The first denial
        // shows a toast, opens settings and finishes, and later entries are not checked.
        switch (requestCode) {
            case 1:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // Only the first two positions have their own message, so code 1 requests
                        // are expected to list location first and write storage second. A denial
                        // at a later position shows no toast.
                        if (i == 0) {
                            ToastUtils.showShortRes(R.string.ipsmap_please_grant_location);
                        } else if (i == 1) {
                            ToastUtils.showShortRes(R.string.ipsmap_please_grant_permission_write);
                        }
                        startActivity(buildAppSettingsIntent());
                        finish();
                        return;
                    }
                }
                onPermissionsGranted();
                break;
            case 2:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        ToastUtils.showShortRes(R.string.ipsmap_please_grant_permission_write);
                        startActivity(buildAppSettingsIntent());
                        finish();
                        return;
                    }
                }
                onWritePermissionGranted();
                break;
            case 3:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        ToastUtils.showShortRes(R.string.ipsmap_please_grant_permission_write);
                        startActivity(buildAppSettingsIntent());
                        finish();
                        return;
                    }
                }
                initSettingsStore();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog and popup are dismissed and the recognizer cancelled and destroyed so none
        // outlives the screen.
        if (mIatDialog != null) {
            mIatDialog.dismiss();
            mIatDialog = null;
        }
        if (popInput != null && popInput.isShowing()) {
            popInput.dismiss();
        }
        destroyRecognizer();
    }

    public void onPermissionsGranted() {
    }

    public void onWritePermissionGranted() {
    }

    /**
     * Below API 23 nothing is requested and no result callback follows, so callers must not wait
     * for the hooks there.
     */
    public void requestRuntimePermissions(int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    protected void setStatusBarColor() {
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.ipsmap_colorPrimaryDark));
    }


    /**
     * Returns true only if every listed permission is granted. With no arguments it returns true.
     */
    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Uses the SDK's stored application context, so IpsMapSdk.init2 must have run.
     */
    public void initSettingsStore() {
        settingsStore = SettingsStore.getInstance(IpsMapSdk.appContext2);
    }


    /**
     * Only prepares the recognizer and the popup. Listening begins when the user taps the popup
     * text.
     */
    public void startVoiceRecognition(VoiceResultListener listener) {
        this.voiceResultListener = listener;
        //初始化识别对象
        speechRecognizer = SpeechRecognizer.createRecognizer(activity, new SpeechInitListener());
        // 设置听写引擎
        speechRecognizer.setParameter("cloud_grammar", null);
        speechRecognizer.setParameter("subject", null);
        // 设置返回结果格式
        speechRecognizer.setParameter("result_type", "json");
        //此处engineType为“cloud”
        speechRecognizer.setParameter("engine_type", "cloud");
        // 设置语言
        speechRecognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        speechRecognizer.setParameter("accent", "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        speechRecognizer.setParameter("vad_bos", "2000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        speechRecognizer.setParameter("vad_eos", "3000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        speechRecognizer.setParameter("asr_ptt", "0");
        showVoicePopup();

    }

    /**
     * A new instance is created for each listening session by startListening.
     */
    class SpeechRecognizerListener implements RecognizerListener {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
            // Ending speech closes the popup, whose dismiss listener then calls stopVoice.
            Log.d("MyRecognizerListener", "关闭弹窗");
            if (popInput != null) {
                popInput.dismiss();
            }
        }

        /**
         * Only the last result reaches the listener, as the joined text of all stored pieces. Text
         * from the last "。" onward is cut; without one the whole text is passed.
         */
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String text = results.getResultString();
            DebugLog.debug(" 解析前", text);
            // Only the normalized text is stored. The raw JSON is parsed again below to read the
            // sn key.
            text = TextNormalizer.normalize(text);
            DebugLog.debug(" 解析后", text);
            String sn = null;
            // 读取json结果中的sn字段
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                // optString gives an empty string when sn is missing, and a parse failure leaves
                // sn null. Pieces with the same key replace each other.
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A LinkedHashMap keeps first-insertion order, so a repeated sn overwrites its piece
            // in place. Example: 去 under sn 1 and 电梯。 under sn 2 join to 去电梯。. The final 。 is at
            // index 3, so 去电梯 is passed on.
            mIatResults.put(sn, text);
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }
            try {
                if (voiceResultListener != null &&
                        isLast) {
                    int index = resultBuffer.lastIndexOf("。");
                    // If the last 。 is at index 0, this check fails and the whole text is passed
                    // on.
                    if (resultBuffer.length() > 1 && index >= 1 && index < resultBuffer.length()) {
                        voiceResultListener.onTextRecognized(resultBuffer.substring(0, index));
                    } else {
                        voiceResultListener.onTextRecognized(resultBuffer.toString());
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                DebugLog.debug(" ---", "索引数组越界");
            }

        }

        @Override
        public void onError(SpeechError error) {
            // The popup shows the error and can be tapped to listen again.
            voiceTextView.setEnabled(true);
            voiceTextView.setText(error.getPlainDescription(true));
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    }

    static class SpeechInitListener implements InitListener {
        @Override
        public void onInit(int code) {
            // Zero means success. Any other code is only logged, and the recognizer is still used.
            if (code != 0) {
                Log.d("MyInitListener", "初始化失败 ");
            }
        }
    }

    private void showVoicePopup() {
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_voice, null, false);
        //创建弹窗
        popInput = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popInput.setBackgroundDrawable(new ColorDrawable(0));
        popInput.setOutsideTouchable(true);
        popInput.setTouchable(true);
        // Tapping the backdrop dismisses the popup, and dismissing it stops any listening.
        view.findViewById(R.id.root).setOnClickListener(v -> popInput.dismiss());
        voiceTextView = (TextView) view.findViewById(R.id.tv_voice);
        voiceTextView.setOnClickListener(v -> {
            // The text view stays disabled while listening, so repeated taps cannot start
            // overlapping sessions. onError enables it again.
            voiceTextView.setEnabled(false);
            voiceTextView.setText(R.string.in_recognition);
            startListening();
        });
        // Every way of closing the popup stops synthesis and listening.
        popInput.setOnDismissListener(this::stopVoice);
        //显示弹窗
        popInput.showAtLocation(getWindow().getDecorView().getRootView(),
                Gravity.CENTER, 0, 0);
    }

    public void startListening() {
        if (speechRecognizer != null) {
            // Old pieces are cleared so results from an earlier session are not joined into this
            // one.
            mIatResults.clear();
            speechRecognizer.startListening(new SpeechRecognizerListener());
        }
    }

    /**
     * 停止说话
     */
    public void stopVoice() {
        if (speechSynthesizer != null) {
            speechSynthesizer.stop();
        }
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    public void checkVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int stream = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The float cast avoids integer division. For example, 11 of 15 is 0.73 and warns, while
        // 12 of 15 reaches 0.8 and does not.
        if ((float) streamVolume / stream < 0.8) {
            ToastUtils.showShortRes(R.string.ipsmap_volume_too_low);
        }
    }

    /**
     * Implemented by callers of startVoiceRecognition to receive the final recognized text.
     */
    public interface VoiceResultListener {
        void onTextRecognized(String str);
    }
}
