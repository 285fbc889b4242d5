/*
 * Mutes the media stream while a video plays and puts the volume back afterwards.
 * saveInitialVolumeAndMute records the current STREAM_MUSIC level, sets it to 0, marks the state
 * PLAYING and schedules a check 15 seconds later. That check calls restoreVolume if playback is
 * still marked as PLAYING. A volume-change broadcast receiver records any nonzero music level, and
 * restoreVolume writes the saved level back only when no such level was seen. The singleton
 * registers the receiver when it is created, and onDestroy unregisters it.
 */
package co.mellevel.lib.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import co.mellevel.lib.ad.util.LogUtil;

public class AudioVolumeManager {
    private static final String TAG = "AudioVolumeManager";
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
    private static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

    private static final Object sLock = new Object();
    /**
     * volatile, so the double-checked lock in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AudioVolumeManager sInstance = null;
    private static final int RESTORE_CHECK_DELAY_MILLS = 15000;
    private static final int WHAT_RESTROE_CHECK = 1;

    private int mVolumeSaved = -1;
    /**
     * -1 means no nonzero music volume has been reported since the last save.
     */
    private int mVolumeUserSelected = -1;
    private VideoState mVidoeState = VideoState.END;

    private Context mContext;
    /**
     * Handler() binds to the looper of the thread that first calls getInstance, so that thread
     * must have a Looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Does nothing if restoreVolume already ran and set the state to END, so the volume is never
     * restored twice.
     */
    private Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVidoeState == VideoState.PLAYING) {
                restoreVolume();
            }
        }
    };

    private AudioManager mAudioManager;
    private enum VideoState {
        PLAYING, END
    }

    /**
     * Only the first call's context is used. Later calls ignore their argument.
     */
    public static AudioVolumeManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AudioVolumeManager(context);
                }
            }
        }
        return sInstance;
    }

    private AudioVolumeManager(Context context) {
        // The application context keeps this long-lived singleton from holding on to an Activity.
        mContext = context.getApplicationContext();
        init();
    }

    private void init() {
        registerVolumeReceiver();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void saveInitialVolumeAndMute() {
        // Reset so a level chosen during a previous video does not block this restore.
        mVolumeUserSelected = -1;
        try {
            mVolumeSaved = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (LogUtil.isDebug()) LogUtil.d(TAG, "saveInitialVolume mVolumeSaved: " + mVolumeSaved);
            // Flags value 0 changes the level without showing any volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mVidoeState = VideoState.PLAYING;
            // Drops any earlier pending check, so only the timer for the latest video stays
            // scheduled.
            mHandler.removeCallbacks(mCheckRunnable);
            // 15秒后若仍处于播放状态则恢复音量
            mHandler.postDelayed(mCheckRunnable,  RESTORE_CHECK_DELAY_MILLS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreVolume() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "restoreVolume mVolumeSaved: " + mVolumeSaved + " mVolumeUserSelected: " + mVolumeUserSelected);
        // Setting END first makes any later run of mCheckRunnable a no-op.
        mVidoeState = VideoState.END;
        // 用户未调节音量的话则恢复到原来的音量
        if (mAudioManager != null && mVolumeUserSelected == -1) {
            try {
                // Example: saved 7 and no key presses, so 7 is written back. If the user raised
                // the volume to 4, nothing is written and it stays at 4.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeSaved, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void registerVolumeReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        mContext.registerReceiver(mVolumeReceiver, filter);
    }

    private void unregisterVolumeReceiver() {
        // The null check plus clearing the field make a second call a no-op instead of
        // unregistering twice.
        if (mVolumeReceiver != null) {
            mContext.unregisterReceiver(mVolumeReceiver);
            mVolumeReceiver = null;
        }
    }

    // 监听音量变化，记录用户手动调节的音量
    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent before reading its action and extras.
            if (intent == null) return;
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
                // 返回音量的类型

                final int streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
                // 判断是不是多媒体的音量(包括视频，音乐等)
                if (AudioManager.STREAM_MUSIC == streamType) {
                    //返回当前按键的音量
                    final int value = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, -1);
                    //返回按键改变之前的音量
                    final int preValue = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, -1);
                    // 不是静音的情况下
                    if (value != 0) {
                        // Only nonzero levels are recorded, so the 0 set by the mute step never
                        // counts as a user choice.
                        mVolumeUserSelected = value;
                        if (LogUtil.isDebug()) LogUtil.d(TAG, "mVolumeReceiver streamType: " + streamType + " /value: " + value +"/preValue: " + preValue);
                    }

                }
            }
        }
    };

    public void onDestroy() {
        unregisterVolumeReceiver();
        if (mHandler != null) {
            // Clears the pending 15-second check, so no restore happens after teardown.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
