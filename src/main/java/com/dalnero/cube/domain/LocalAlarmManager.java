/*
 * Drives one device's local alert on the phone: a ringtone through MediaPlayer, a repeating
 * vibration, a blinking camera flashlight, or a one-shot notification sound and buzz. openAlarm
 * (or onDisconnectAlarm, which calls it) starts these outputs and records in mLocalAlarmFlag
 * whether sound or vibration began. Later openAlarm calls are ignored until closeAlarm clears that
 * flag, stops every output and passes this manager's index to the OnAlarmCloseListener. The
 * vibrator reference is static, so all instances share it, and opening vibration in one manager
 * cancels another's. A separate remote-find flag is driven by setRemoteAlarm and reset by
 * onDisconnectAlarm, onNotiAlarm and closeAlarm.
 */
package com.dalnero.cube.domain;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.dalnero.cube.utility.FlashlightProvider;
import com.dalnero.cube.utility.LogUtils;

public class LocalAlarmManager {
    private static final String TAG = "LocalAlarmManager";
    public static int DISCONNECT_ALARM = 0x01;
    public static int SMARTALERT_ALARM = 0x03;
    public static int FIND_ALARM = 0x00;
    /**
     * setRemoteAlarm compares its argument with these three values: CLEAR 0, CONVERT 1, FIND 2.
     */
    public static int FIND_SETFLAG = 0x02;
    public static int CLEAR_SETFLAG = 0x00;
    public static int CONVERT_SETFLAG = 0x01;
    Context mContext;
    /**
     * True while an openAlarm call started sound or vibration; openAlarm returns at once while it
     * is set.
     */
    private boolean mLocalAlarmFlag;
    /**
     * Set when openAlarm asked for a ringtone and ReadyAlarm ran; closeAlarm returns its value
     * from before the close.
     */
    private boolean mRingtoneFlag;
    private boolean mFindRemoteFlag;
    /**
     * Static, so one vibrator reference is shared by every LocalAlarmManager instance.
     */
    private static Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    /**
     * Vibrator pattern: wait 100 ms, vibrate 10, pause 100, vibrate 1000, repeated from the start
     * by openAlarmVibrator until cancelled.
     */
    private long[] onAlarmVibrator = new long[]{100, 10, 100, 1000};
    /**
     * Played once by openNotiVibrator: wait 10 ms, vibrate 100, pause 20, vibrate 200.
     */
    private long[] onNotiVibrator = new long[]{10, 100, 20, 200};
    private Ringtone mRingtoneNotification;

    /**
     * Stays null on a device with no camera, which makes both torch methods do nothing.
     */
    private FlashlightProvider flashlightProvider;
    /**
     * Set when the requested sound failed and the default ringtone was used instead; nothing here
     * clears it.
     */
    private boolean isload = false;
    private ThreadInterrupt torchThread;

    private OnAlarmCloseListener onCloseListener;

    /**
     * Handed back to the close listener so it can tell which manager closed.
     */
    private int index;

    private boolean mFlashLight;

    /**
     * Starts with every flag false; the camera probe runs only here, so flashlight support is
     * fixed for the life of the manager.
     */
    public LocalAlarmManager(Context context, int Index,
                             OnAlarmCloseListener onClose) {
        mContext = context;
        index = Index;
        onCloseListener = onClose;
        mRingtoneFlag = false;
        mLocalAlarmFlag = false;
        mFindRemoteFlag = false;
        mFlashLight = false;
        if (hasCamera()) {
            flashlightProvider = new FlashlightProvider(mContext);
        }

    }

    /**
     * Replaces any existing player with one for uriSTring, optionally raises the alarm volume,
     * then starts playback. Both branches of the first if end with no player, whether the old one
     * was playing or idle.
     */
    private void ReadyAlarm(String uriSTring, boolean volume) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mMediaPlayer = null;
        }

        // The player made here is released just below, before create supplies the one that is
        // actually used.
        mMediaPlayer = new MediaPlayer();
        Uri RingtoneUri = Uri.parse(uriSTring);
        try {
            Log.i(TAG, "RingtoneUri==" + RingtoneUri);
            Uri ringtoneUrl = RingtoneUri;
            Log.i(TAG, "ringtoneUrl==" + ringtoneUrl);
            mMediaPlayer.release();
            // MediaPlayer.create returns an already prepared player, so start() can follow
            // directly; it returns null for a sound it cannot play, which takes the fallback below.
            mMediaPlayer = MediaPlayer.create(mContext, RingtoneUri);
            if (mMediaPlayer == null) throw new IllegalStateException("cannot play " + RingtoneUri);
        } catch (Exception e) {
            LogUtils.i(TAG, "playcatch=" + e.toString());
            mMediaPlayer = MediaPlayer.create(mContext,
                    getSystemDefultRingtoneUri());
            isload = true;
        }

        // With volume true the alarm stream is set to its maximum, the DTMF stream is set to that
        // same alarm maximum, and then one raise step is applied. The alarm-stream calls are each
        // wrapped so that a refusal does not stop playback.
        if (volume) {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);// 获取最大音量值
            int current = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            if (current != max) {
                try {
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, max, AudioManager.FLAG_PLAY_SOUND);//STREAM_ALARM
                } catch (Exception e) {

                }
            }
            audio.setStreamVolume(AudioManager.STREAM_DTMF, max, AudioManager.FLAG_PLAY_SOUND);
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {

            }
        }

        // start is tried twice and the second failure is only logged, so ReadyAlarm never throws
        // from here.
        try {
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mMediaPlayer.start();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Returns whether playback was requested; true means ReadyAlarm ran, not that a sound is
     * audible.
     */
    private boolean openPlayRingtone(String uriSTring, boolean flag,
                                     boolean volume) {
        if (!flag) {
            return false;
        }

        ReadyAlarm(uriSTring, volume);

        return true;

    }

    /**
     * Each call stops the previous notification ringtone and builds a fresh one, so repeated calls
     * restart the sound. Returns false when flag is off or the system supplies no ringtone.
     */
    private boolean openNotiRingtone(boolean flag) {
        if (!flag) {
            return false;
        }
        if (mRingtoneNotification != null) {
            mRingtoneNotification.stop();
            mRingtoneNotification = null;
        }
        if (mRingtoneNotification == null) {
            initializeNotic(mContext);
        }

        if (mRingtoneNotification == null) {
            return false;
        }
        mRingtoneNotification.play();
        return true;
    }

    /**
     * @return Retreive system defult ringtoneUri
     */
    private Uri getSystemDefultRingtoneUri() {
        return RingtoneManager.getValidRingtoneUri(mContext);
    }

    /**
     * Uses the default notification sound, tagged as a notification sonification, and leaves
     * mRingtoneNotification null when none is available.
     */
    private void initializeNotic(Context context) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mRingtoneNotification = RingtoneManager.getRingtone(context, uri);
        if (mRingtoneNotification == null) {
            return;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mRingtoneNotification.setAudioAttributes(audioAttributes);
    }

    /**
     * Returns true only when a player was actually playing; an idle player is still released but
     * gives false.
     */
    private boolean closeRingtone() {

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            return true;

        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                return false;
            }

            mMediaPlayer = null;
        }
        return false;
    }

    /**
     * Cancels any current vibration first, even when flag is false, so passing false simply stops
     * the shared vibrator.
     */
    private boolean openAlarmVibrator(boolean flag) {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        if (!flag) {
            return false;
        }
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        mVibrator.vibrate(onAlarmVibrator, 0);
        return true;
    }

    /**
     * A repeat index of -1 plays the pattern once, unlike the alarm pattern, which loops.
     */
    private boolean openNotiVibrator(boolean flag) {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        if (!flag) {
            return false;
        }
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        mVibrator.vibrate(onNotiVibrator, -1);
        return true;
    }

    /**
     * Returns true whether or not anything was vibrating.
     */
    private boolean closeVibrator() {

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        return true;
    }

    /**
     * Ignored while an alarm is active. mLocalAlarmFlag ends as ringtone-started OR
     * vibration-started: with openRingtone false and openVibrator true it is set false, then true.
     * The flashlight starts whenever flashLight is true, even if neither sound nor vibration
     * began, and it does not count toward the flag.
     */
    public void openAlarm(String ringtoneUri, boolean openRingtone,
                          boolean openVibrator, boolean volume, boolean flashLight) {
        if (mLocalAlarmFlag) {

            return;
        }
        mFlashLight = flashLight;
        setmRingtoneFlag(openPlayRingtone(ringtoneUri, openRingtone, volume));
        setLocalAlarm(ismRingtoneFlag());
        setLocalAlarm(mLocalAlarmFlag
                | openAlarmVibrator(openVibrator));
        torchFlashLightStart(mFlashLight);
    }

    /**
     * Clears the remote-find flag and forwards its arguments to openAlarm by position.
     */
    public void onDisconnectAlarm(String bluePath, boolean volume,
                                  boolean openVibrator, boolean Noti, boolean flashLight) {

        mFindRemoteFlag = false;
        mFlashLight = flashLight;
        openAlarm(bluePath, volume, openVibrator, Noti, flashLight);
    }

    /**
     * One-shot alert that bypasses the openAlarm guard and leaves mLocalAlarmFlag false, so it
     * never blocks a later openAlarm.
     */
    public void onNotiAlarm(boolean Nitirigntone, boolean alarmVibrator) {
        mFindRemoteFlag = false;
        openNotiRingtone(Nitirigntone);
        openNotiVibrator(alarmVibrator);
        setLocalAlarm(false);
    }

    public boolean closeAlarm() {
        LogUtils.i(TAG, "closeALarm");
        boolean close = false;
        if (ismRingtoneFlag()) {
            close = true;
        }
        mFindRemoteFlag = false;
        setLocalAlarm(false);
        // The non-short-circuit | makes both stops run. Because closeVibrator always returns true,
        // the listener fires on every close when one is set.
        if (closeRingtone() | closeVibrator()) {
            if (onCloseListener != null) {
                onCloseListener.onListener(index);
            }
        }
        setmRingtoneFlag(false);
        torchFlashLightStop();
        return close;

    }

    public boolean getLocalAlarm() {
        return this.mLocalAlarmFlag;
    }

    public void setLocalAlarm(boolean update) {
        this.mLocalAlarmFlag = update;
    }

    /**
     * Values other than the three *_SETFLAG codes leave the flag unchanged, and the result is the
     * flag after the update. For example, CONVERT_SETFLAG twice from false gives true, then false.
     */
    public boolean setRemoteAlarm(int setFlag) {
        if (setFlag == CLEAR_SETFLAG) {
            mFindRemoteFlag = false;
        } else if (setFlag == CONVERT_SETFLAG) {
            if (mFindRemoteFlag) {
                mFindRemoteFlag = false;

            } else {
                mFindRemoteFlag = true;

            }
        } else if (setFlag == FIND_SETFLAG) {
            mFindRemoteFlag = true;
        }
        return mFindRemoteFlag;
    }

    public boolean getRemoteAlarm() {
        return mFindRemoteFlag;

    }

    public boolean ismRingtoneFlag() {
        return mRingtoneFlag;
    }

    public void setmRingtoneFlag(boolean mRingtoneFlag) {
        this.mRingtoneFlag = mRingtoneFlag;
    }

    public interface OnAlarmCloseListener {

        public void onListener(int index);
    }

    /**
     * Marks the flash as on before the blink thread starts, because the thread's loop exits once
     * isFlashOn is false. A thread that is already running is kept.
     */
    private void torchFlashLightStart(boolean mFlashLight) {

        if (flashlightProvider != null) {
            if (mFlashLight) {
                flashlightProvider.setFlashOn(true);
                if (torchThread == null) {
                    torchThread = new ThreadInterrupt();
                    torchThread.start();
                }

            }
        }
    }

    /**
     * Does nothing unless the flash is marked on. The mark is cleared before the interrupt so that
     * the woken thread sees it off at its next check and returns. The final turnFlashlightOff
     * covers a step the thread had just switched on.
     */
    private void torchFlashLightStop() {
        if (flashlightProvider != null) {
            if (flashlightProvider.isFlashOn()) {
                flashlightProvider.setFlashOn(false);
                if (torchThread != null) {
                    torchThread.interrupt();
                    torchThread = null;
                }
                flashlightProvider.turnFlashlightOff();
            }
        }
    }


    /**
     * Treats cameras as absent below Gingerbread, where Camera.getNumberOfCameras and
     * getCameraInfo do not exist; otherwise scans every camera for the given facing.
     */
    private boolean checkCameraFacing(final int facing) {
        if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        final int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (facing == info.facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either a front- or rear-facing camera counts; a device with neither gets no flashlight
     * provider.
     */
    private boolean hasCamera() {
        return hasFrontFacingCamera() || hasBackFacingCamera();
    }

    private boolean hasBackFacingCamera() {
        // Same values as Camera.CameraInfo.CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
        final int CAMERA_FACING_BACK = 0;
        return checkCameraFacing(CAMERA_FACING_BACK);
    }

    private boolean hasFrontFacingCamera() {
        final int CAMERA_FACING_FRONT = 1;
        return checkCameraFacing(CAMERA_FACING_FRONT);
    }

    private int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }


    /**
     * Starts playback once the media player is prepared.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            mMediaPlayer.start();
        }
    };

    /**
     * Blinks the torch while the provider reports flash on. Each of the 60 pattern characters
     * holds for 50 ms, '0' meaning off and any other character on, so one pass takes about 3
     * seconds before it repeats.
     */
    class ThreadInterrupt extends Thread {


        @Override
        public void run() {
            while (flashlightProvider.isFlashOn()) {


                for (int i = 0; i < 60; i++) {
                    if ("010101000001010100000101010000010101000001010100000101010000".charAt(i) == '0') {
                        flashlightProvider.turnFlashlightOff();
                    } else {
                        flashlightProvider.turnFlashlightOn();
                    }
                    try {

                        sleep(50);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!flashlightProvider.isFlashOn()) {
                        flashlightProvider.turnFlashlightOff();
                        return;
                    }
                }


            }

        }
    }
}
