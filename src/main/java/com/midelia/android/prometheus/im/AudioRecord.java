/*
 * Records microphone audio to AMR-NB files and plays audio files back through one shared
 * MediaPlayer, all through static state. startPlaying and stopPlaying share mPlayer,
 * currPlayingAudio and mTimeCount. A countdown timer sized to the clip's length calls stopPlaying
 * when it runs out, so the player is released without any completion listener. startRecording and
 * stopRecording share mRecorder, so stopRecording ends whatever recorder startRecording last
 * created. getDuration measures a file with its own short-lived player and never touches the
 * shared one.
 */
package com.midelia.android.prometheus.im;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.midelia.android.prometheus.im.util.DateUtil;
import com.midelia.android.prometheus.im.util.FileUtil;

import java.io.IOException;
import java.util.Calendar;

/***
 * 音频录制播放功能工具类。
 * */
public class AudioRecord {
	private static final String LOG_TAG = "AudioRecord";
	
	/**
	 * Path passed to the last successful start of playback; when startPlaying is called during
	 * playback, it tells a repeat tap on the same clip from a request for a new one.
	 */
	private static String currPlayingAudio;
	
	private static MediaRecorder mRecorder = null;//录制类
	
	private static MediaPlayer mPlayer = null;//播放类
	
	/**
	 * Timer for the clip being played; a new one replaces it on every fresh start.
	 */
	private static TimeCount mTimeCount;
	
	/**
	 * onFinish releases the player once the clip's full length has elapsed; onTick is empty, so
	 * the interval only sets how often the timer wakes.
	 */
	static class TimeCount extends CountDownTimer {  
         public TimeCount(long millisInFuture, long countDownInterval) {  
             super(millisInFuture, countDownInterval);  // 参数依次为总时长,和计时的时间间隔  
         }    
         @Override  
         public void onFinish() {
        	 stopPlaying();
        	 Log.i(LOG_TAG,"---------onFinish---------stopPlaying----");
         }  
         @Override  
         public void onTick(long millisUntilFinished) {  
        	
         }  
     }  
	//播放准备；正在播放时再次调用则停止播放，若为不同语音则改为播放新语音。
	public static void startPlaying(String mFileName) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {  
		if(!TextUtils.isEmpty(mFileName)){
			// Tapping the clip that is playing stops it and returns, so repeated calls toggle. For
			// example, with "a.amr" playing, a call with "b.amr" stops a and cancels its timer,
			// finds "a.amr" differs, and recurses. Since mPlayer is now null, the recursive call
			// takes the fresh-start path below.
			if (mPlayer != null && mPlayer.isPlaying()){ 
				stopPlaying();
				mTimeCount.cancel();
				if(currPlayingAudio!=null){
					if(currPlayingAudio.equals(mFileName)){// 同一语音，直接返回。
						return;
					}else{//不同的
						startPlaying(mFileName);
						currPlayingAudio=mFileName;
						return;
					}
				}
				// With no remembered path, a call during playback only stops.
				return;
			}
			// Releases any leftover player that is not playing before a new one is made, so at
			// most one shared player exists.
			stopPlaying();
			mPlayer = new MediaPlayer(); 
			mPlayer.setDataSource(mFileName);  
			// prepare is synchronous and blocks the caller until the file is ready; getDuration is
			// only meaningful after it.
			mPlayer.prepare(); 
			mPlayer.start(); 
			currPlayingAudio=mFileName;
			//获取语音播放时长
			Log.i(LOG_TAG,"-------------------------------mPlayer.getDuration()="+mPlayer.getDuration());
			// The duration is in milliseconds, so a 3200 ms clip is stopped and released about 3.2
			// s after start.
			mTimeCount=new TimeCount(mPlayer.getDuration(), 500);
			mTimeCount.start();
		}
	}  
   
	//播放停止。     
    public static void stopPlaying() {  
    	// Calling this when nothing was created does nothing.
    	if(mPlayer!=null){
        	// A player that is no longer playing, e.g. its clip already ended, is only released.
        	if(mPlayer.isPlaying()){
        		mPlayer.stop();
        	}
            mPlayer.release();  
            mPlayer = null;  
        } 
    } 
	
    /**
     * 开始录音。
     * <p>
     * @return 录音文件名
     * */
	public static String startRecording() {
        // The name is a timestamp to the second plus ".amr", so names are unique only down to the
        // second.
        String name = DateUtil.date2Str(Calendar.getInstance(),"yyyyMMddHHmmss")+".amr";
        String mFileName = FileUtil.createFileOnSD("/Prometheus/chat/audio/", name);//创建录音文件名
        mRecorder = new MediaRecorder();  
        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder, then prepare and start.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);  
        mRecorder.setOutputFile(mFileName);  
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
         	
        try {  
            mRecorder.prepare();  
        } catch (IOException e) {  
            Log.e(LOG_TAG, "-----startRecording-----prepare() failed---e:"+e);  
        }
        mRecorder.start(); 
        // The listener only logs the info codes it receives.
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				Log.i(LOG_TAG,"--------------------setOnInfoListener-------------------what="+what+"------extra="+extra);  
			}
		});
        // Returns the path from createFileOnSD, which is also where the recorder writes.
        return mFileName;
	}
	
	 /**
     * 停止录音。
     * <p>
     * 停止，释放状态
     * */
    public static void stopRecording() {
        // stop can throw when almost no audio was captured; the catch keeps that from reaching the
        // caller and still releases the recorder.
        try {
        	// Calling stop with no recorder is a no-op.
        	if(mRecorder!=null){
        		mRecorder.stop();  
                mRecorder.release();  
                mRecorder = null;
        	} 
        	
        } catch (Exception e) {
        	Log.e(LOG_TAG, "----stopRecording----e:"+e);
        	mRecorder.release();
        	mRecorder = null;
        }       
    }  
    
    /**
     * 获取音频长度（秒）。
     * <p>
     * @param mFileName 指定音频路径。
     * */
    public static int getDuration(String mFileName){
    	// Returns 0 for an empty path or for any file the player cannot open or prepare.
    	int duration = 0;
    	if(TextUtils.isEmpty(mFileName)){
    		return duration;
    	}
    	
    	MediaPlayer player = new MediaPlayer(); 
    	try {
			player.setDataSource(mFileName);  
			player.prepare(); 
			int audioDuration = player.getDuration();
		
			// A nonzero clip under a second counts as 1 second; otherwise integer division
			// truncates, so 999 ms → 1, 1999 ms → 1, 2500 ms → 2, and 0 ms → 0.
			if (audioDuration > 0 && audioDuration < 1000){//不足一秒按一秒计
	        	duration = 1;
	        	player.release();
	        } else{
	        	duration = audioDuration / 1000;//秒为单位
	        	player.release();
	        }
    	} catch (Exception e) {  
			e.printStackTrace();
			Log.e(LOG_TAG, "----getDuration----e:"+e);
			player.release();
		}
    	
		return duration;
    }
   

}
