/*
 * Records microphone audio to one fixed MP4 file under external storage and plays audio files
 * back, keeping at most one recorder and one player. While recording, an ObtainDecibelThread reads
 * the level every 100 ms and posts it to a ShowVolumeHandler. That handler, created on the thread
 * that first calls recordAudio (which needs a Looper), passes the level to the OnRecordListener.
 * Starting a recording stops playback and any earlier recording, and starting playback stops both,
 * so the two never overlap. The next recordAudio overwrites the file and cancelRecord deletes it,
 * so its bytes or duration must be taken before either.
 */
package com.uu163.utourist.friend;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.valrivio.common.utils.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class AudioHelper {

    public interface OnRecordListener{
        void onVolumeChange(int volume);
    }

    public interface OnPlayListener{
        void onStarted();
        void onError();
        void onStopped();
    }

    private String mAudioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/utourist/";
    /**
     * Every recording reuses this one path.
     */
    private String mAudioFile = mAudioPath + "audio.mp4";                       //音频文件名称

    private boolean mIsRecording = false;
    private MediaRecorder mRecorder = null;
    private OnRecordListener mRecordListener = null;
    private Handler mVolumeHandler = null;

    private ObtainDecibelThread mDecibelThread = null;

    private MediaPlayer mPlayer = null;
    private OnPlayListener mOnPlayListener = null;

    public boolean recordAudio(OnRecordListener listener){
        mRecordListener = listener;

        if(mVolumeHandler == null){
            mVolumeHandler = new ShowVolumeHandler(this);
        }
        if(mDecibelThread != null){
            mDecibelThread.exit();
        }
        try{
            stopPlay();
            stopRecord();
            File fd = new File(mAudioPath);
            fd.mkdir();
            fd = new File(mAudioFile);
            // The old file is deleted first, so a failed recording does not leave the previous
            // audio in place.
            fd.delete();

            mRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder and
            // file, then prepare before start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mAudioFile);

            mRecorder.prepare();
            mIsRecording = true;
            mRecorder.start();

            // Started only after start succeeded, so getVolumn polls a running recorder.
            mDecibelThread = new ObtainDecibelThread();
            mDecibelThread.start();
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 获取当前输入的音量值
     * @return 分贝值除以6后的等级
     */
    public int getVolumn(){
        int volumn = 0;
        if(mRecorder != null && mIsRecording) {
            volumn = mRecorder.getMaxAmplitude();
            if(volumn != 0){
                // getMaxAmplitude gives the peak since the last call. Ten times its base-10 log is
                // truncated, then divided by 6. A peak of 1000 gives 30, level 5; a peak of 10000
                // gives 40, level 6. A peak of 0 stays 0, since log(0) is negative infinity.
                volumn = (int) ((10 * Math.log(volumn))/Math.log(10)) / 6;
            }
        }
        return volumn;
    }

    /**
     * 停止录制, 返回录制的声音数据。用于发送
     * @return 录制的声音数据, 读取失败时为null
     */
    public byte[] stopRecord(Context context) {
        // Stops the recorder and volume thread first, so the file is complete before it is read.
        stopRecord();

        try {
            File file = new File(mAudioFile);
            FileInputStream fis = new FileInputStream(file);
            // available() is taken as the file size, and one read fills the buffer. A missing file
            // gives null.
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            fis.close();
            return buffer;
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    private void stopRecord() {
        try {
            // The volume thread is stopped and joined before the recorder is released, so it
            // cannot call getMaxAmplitude on a released recorder.
            if(mDecibelThread != null) {
                if(mDecibelThread.isAlive()) {
                    mDecibelThread.exit();
                    mDecibelThread.join();
                    mDecibelThread = null;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        if (mRecorder != null){
            try {
                // stop() throws when almost nothing was recorded; the recorder is released and
                // the fields below are reset anyway.
                mRecorder.stop();
            }catch(Exception ex){
                ex.printStackTrace();
            }finally{
                mRecorder.release();
            }
            mRecorder = null;
            mIsRecording = false;
        }
    }

    public void cancelRecord() {
        stopRecord();

        try {
            File file = new File(mAudioFile);
            // Removes the file, so later getDuration or stopRecord(Context) calls find no
            // recording.
            file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 返回当前录制的声音的时长。
     */
    public int getDuration(){
        int duration = 0;

        // A separate player, used only to read the recorded file's length in milliseconds. The
        // result is 0 when the file cannot be opened.
        MediaPlayer mp = new MediaPlayer();
        try{
            mp.setDataSource(mAudioFile);
            mp.prepare();
            duration = mp.getDuration();
        }catch(Exception expt){
            expt.printStackTrace();
        }finally{
            mp.release();
        }

        return duration;
    }

    public static String formatDuration(int ms){
        // Truncating and then adding 1 turns 800 ms into 1" and 65,400 ms into 66 s, shown as
        // 1'6". Seconds are not zero-padded.
        ms /= 1000;
        ms++;                   // 取一个上界, 免得出现0秒的情况

        //格式化时长
        int minute = ms / 60;
        int second = ms % 60;
        if(minute > 0){
            return String.format(Locale.getDefault(), "%d'%d\"", minute, second);
        }else{
            return String.format(Locale.getDefault(), "%d\"", second);
        }
    }

    /**
     * 返回录制的文件的完整路径名称
     * @return 录制文件的完整路径
     */
    public String recordFile(){
        return mAudioFile;
    }

    public boolean startPlay(String audioFile, OnPlayListener listener){
        mOnPlayListener = listener;

        stopPlay();
        stopRecord();

        // The listener stays stored even when a blank path returns false.
        if(StrUtil.isBlank(audioFile)){
            //传递进来的文件名无效
            return false;
        }
        else{
            mPlayer = new MediaPlayer();
            try{
                mPlayer.setDataSource(audioFile);
                mPlayer.prepare();
                mPlayer.start();
                if(mOnPlayListener != null){
                    // onStarted fires before the completion and error listeners are set.
                    mOnPlayListener.onStarted();
                }

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if(mOnPlayListener != null) {
                            mOnPlayListener.onStopped();
                        }
                        // Releasing and clearing the field here means a later stopPlay does not
                        // touch a released player.
                        mediaPlayer.release();
                        mPlayer = null;
                    }
                });

                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if(mOnPlayListener != null) {
                            mOnPlayListener.onError();
                        }
                        mediaPlayer.release();
                        mPlayer = null;
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public void stopPlay(){
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 线程，用于获取每0.1秒的声音大小值
     */
    private class ObtainDecibelThread extends Thread {

        /**
         * Volatile, so the loop sees an exit called from another thread.
         */
        private volatile boolean running = true;

        public void exit() {
            running = false;
            // The interrupt cuts the 100 ms sleep short, so the join in stopRecord returns
            // promptly.
            interrupt();
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                if(running) {
                    int volume = getVolumn();
                    // The level travels as the message's what field.
                    mVolumeHandler.sendEmptyMessage(volume);
                }else{
                    exit();
                }
            }
        }
    }

    static class ShowVolumeHandler extends Handler {

        /**
         * Weak, so queued volume messages do not keep a discarded AudioHelper alive. Messages that
         * arrive after it is collected are dropped.
         */
        private WeakReference<AudioHelper> mWeakHelper = null;

        public ShowVolumeHandler(AudioHelper owner){
            mWeakHelper = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioHelper owner = mWeakHelper.get();
            if(owner != null && owner.mRecordListener != null){
                owner.mRecordListener.onVolumeChange(msg.what);
            }
        }
    }

}
