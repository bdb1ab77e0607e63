package com.talrira.nightvisioncamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class SoundManager implements SoundPool.OnLoadCompleteListener {
    
	private static MediaPlayer                  mMediaPlayer            = null;
    private static SoundPool                    mSoundPool;
    private static HashMap<Integer, Integer>    mSoundPoolMap;
    private static HashMap<Integer, Integer>    mStreamMap;
    private static AudioManager                 mAudioManager;
    private static Context                      mContext;
	private static SoundManager                 _instance;
	private static int	mSoundsLoaded	= 0;
	/**
	 * Unused by the load check, which compares the number of loaded sounds against the map size
	 * instead.
	 */
	private static int	mSoundCount		= 11;
	
	private SoundManager() {
		
	}
	
    public static synchronized SoundManager getInstance() {
		if (_instance == null) {
			_instance = new SoundManager();
		}
		return _instance;
	}
    
	/**
	 * Requires the calling context to populate context-related environment variables.
	 * 
	 * @param theContext
	 */
    public static void initSounds(Context theContext) {
    	mContext = theContext;
        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    	mSoundPool.setOnLoadCompleteListener(SoundManager.getInstance());
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mStreamMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
    }
    
    public static void stopMusic() {
    }
    
    public static void startMusic() {
    }    
     
    public static void setMusicVolume(float v) {
    }
    
    public static void onPause() {
    }
    
    public static void onResume() {
    }
    
    /**
     * Add a new Sound to the SoundPool.
     *
     * @param soundID - The Android ResourceId for the sound asset, also used as its key for retrieval.
     */
    public static void addSound(int soundID) {
        // The resource id is the map key, and the value is the SoundPool sample id used by play;
        // stop takes the stream id that play returns, 0 (no stream) until it is played.
        mSoundPoolMap.put(soundID, mSoundPool.load(mContext, soundID, 1));
        mStreamMap.put(soundID, 0);
    }
 
    public static void loadSounds() {
        addSound(R.raw.shutter);
        addSound(R.raw.beep);
    }
     
    /**
     * soundID is the resource id passed to addSound. The volume is scaled by the current music stream
     * level as a fraction of its maximum.
     */
    public static void playSound(int soundID, float speed, float volume) {
		if (isLoadComplete()) {
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			mStreamMap.put(soundID, mSoundPool.play(mSoundPoolMap.get(soundID), streamVolume*volume, streamVolume*volume, 1, 0, speed));
		}    	
    }
    
    public static void stopSound(int id) {
        mSoundPool.stop(mStreamMap.get(id));
    } 
    
	public static void cleanup() {
        mSoundPool.release(); 
        mSoundPool = null;
        mSoundPoolMap.clear();
        mSoundsLoaded = 0;
        mAudioManager.unloadSoundEffects();
        _instance = null;
    }
	
	/**
	 * Becomes true once every sound added so far has finished loading. It is also true when
	 * nothing has been added yet, since 0 >= 0.
	 */
	public static boolean isLoadComplete()
	{
		return (mSoundsLoaded >= mSoundPoolMap.size());
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Counts every finished load, including failures, since status is not checked.
		mSoundsLoaded++;
	}
}
