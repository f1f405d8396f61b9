/*
 * Plays the game's sound effects and drives the vibrator. Each SoundEffects key maps to a raw
 * resource id and to one MediaPlayer, and both maps are filled at construction only if sound was
 * enabled then. playSound builds a fresh player through createSound, which releases any old player
 * at that key, then starts it. playLoopSound only restarts a player already in the map. Every
 * playback method first checks the sound setting and does nothing when it is off.
 */
package com.syrorel.android.lmb;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.syrorel.android.lmb.utils.LMB_Settings;

import java.io.IOException;
import java.util.HashMap;

public class LMB_SoundManager {
	public enum SoundEffects{
		BUMPER,
		CHECKPOINT,
		CLICK,
		CONGRATS,
		GLASSSHATTER,
		ROLLER,
		STAR,
		SUPERCOIN,
		WALL,
	}

	
	/**
	 * At most one player per effect; createSound replaces and releases the previous one.
	 */
	private HashMap<SoundEffects, MediaPlayer> mediaPlayers;
	/**
	 * Resource ids that playSound uses to rebuild a player.
	 */
	private HashMap<SoundEffects,Integer>resourceMap;
	private Context mContext;
	private Vibrator vibrator;

	public LMB_SoundManager(Context context ){

		// ok first thing initial all maps
		mediaPlayers = new HashMap<SoundEffects, MediaPlayer>();
		resourceMap = new HashMap<SoundEffects,Integer>();

		mContext=context;
		try{
			// Failures leave vibrator null, and vibrate's catch then swallows the resulting
			// exception.
			vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}catch(Exception e){}

		// Resource ids are registered before loadSounds creates the first players.
		initResources();

		try {
			loadSounds();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void initResources(){
		if(LMB_Settings.getInstance().isSound()){
			resourceMap.put(SoundEffects.BUMPER,  RDecoder.instance().decode("raw", "bumper"));
			resourceMap.put(SoundEffects.CLICK,  RDecoder.instance().decode("raw", "click"));
			resourceMap.put(SoundEffects.CHECKPOINT,  RDecoder.instance().decode("raw", "checkpoint"));
			resourceMap.put(SoundEffects.CONGRATS,  RDecoder.instance().decode("raw", "congrats"));
			resourceMap.put(SoundEffects.GLASSSHATTER,  RDecoder.instance().decode("raw", "glassshatter"));
			resourceMap.put(SoundEffects.ROLLER,  RDecoder.instance().decode("raw", "roller"));
			resourceMap.put(SoundEffects.STAR,  RDecoder.instance().decode("raw", "star"));
			resourceMap.put(SoundEffects.SUPERCOIN,  RDecoder.instance().decode("raw", "supercoin"));
			resourceMap.put(SoundEffects.WALL,  RDecoder.instance().decode("raw", "wall"));

		}
	}
	private void loadSounds() throws IllegalStateException, IOException{
		if(LMB_Settings.getInstance().isSound() ){
			createSound(  RDecoder.instance().decode("raw", "bumper") , SoundEffects.BUMPER );
			createSound(  RDecoder.instance().decode("raw", "click") , SoundEffects.CLICK );
			createSound(  RDecoder.instance().decode("raw", "checkpoint") , SoundEffects.CHECKPOINT );
			createSound(  RDecoder.instance().decode("raw", "congrats") , SoundEffects.CONGRATS );
			createSound(  RDecoder.instance().decode("raw", "glassshatter") , SoundEffects.GLASSSHATTER );
			createSound(  RDecoder.instance().decode("raw", "roller") , SoundEffects.ROLLER );
			createSound(  RDecoder.instance().decode("raw", "star") , SoundEffects.STAR );
			createSound(  RDecoder.instance().decode("raw", "supercoin") , SoundEffects.SUPERCOIN );
			createSound(  RDecoder.instance().decode("raw", "wall") , SoundEffects.WALL );
			
	
		}
	}

	public boolean playSound( SoundEffects key )
	{
		// Returns false when muted, when that effect is already playing, or when it cannot be
		// created.
		if( !LMB_Settings.getInstance().isSound() )
			return false;
		// only play if it's not currently playing.
		if( mediaPlayers.get(key) != null && mediaPlayers.get(key).isPlaying() )
			return false;

		try{
			// If sound was off at construction, the map lacks the key; unboxing the null throws
			// and the catch returns false.
			int resource = resourceMap.get(key);
			// MediaPlayer.create can return null on failure, so the stored player is checked
			// before starting.
			if( createSound(resource, key) && mediaPlayers.get(key) != null )
			{// it was created so start it!
				mediaPlayers.get(key).start();
				return true;
			}			 
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}
	
	public void vibrate(int time){
		try{
		// Pattern {100, time} with repeat −1: wait 100 ms, vibrate for time ms, once.
		vibrator.vibrate(new long[]{100l,time},-1);
		}catch(Exception e){}
	}

	// this is to play looping sounds that don't stop.
	public void playLoopSound( SoundEffects key ){
		if( !LMB_Settings.getInstance().isSound() )
			return;

		// Reuses the loaded player instead of creating a new one, so a key never loaded does
		// nothing.
		if( mediaPlayers.get(key) != null && !mediaPlayers.get(key).isPlaying() ){
			mediaPlayers.get(key).start();
			mediaPlayers.get(key).setLooping(true);
		}
	}

	//THIS IS SO YOU CAN CALL THIS METHOD FROM WITHIN THIS CLASSES METHODS
	// THERE ARE 2 INPUTS, THE RESOURCE AND THE HASHMAPKEY
	private boolean createSound( int resID , SoundEffects key) throws IllegalStateException, IOException{
		if( !LMB_Settings.getInstance().isSound() )
			return false;

		try{
			// The new player is created before the old one is released, so a failed create keeps
			// the previous entry.
			MediaPlayer mp = MediaPlayer.create(mContext, resID);
			if( mediaPlayers.get(key) != null )
			{// already a sound at this key...   Destroy it to clean up.
				mediaPlayers.get(key).release();
				mediaPlayers.remove(key);
			}
			// NOW PUT THE SOUND INTO THE MAP
			mediaPlayers.put(key,mp);			
			return true;
		}
		catch(Exception e ){
			// Any creation error becomes a false result rather than an exception.
			return false;
		}
	}

	// Releases every loaded sound
	public void unload()
	{
		// Each stored player is released.
		for( MediaPlayer mediaPlayer : mediaPlayers.values() )
			mediaPlayer.release();
	}

	/**
	 * Sets both left and right channels to the same volume.
	 */
	public void setVolume( SoundEffects key, float volume ){
		if( LMB_Settings.getInstance().isSound() )
			mediaPlayers.get(key).setVolume(volume, volume);
	}
}
