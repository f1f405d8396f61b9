/*
 * Holds a level's countdown value and the sprites that draw it on screen. The constructor reads
 * the level's duration through the XML parser, scales it by 100 into levelTimer and keeps that as
 * startTime. It then sizes the window and builds eight digit sprites, two with their own settings.
 * reInit puts levelTimer back to startTime.
 */
package com.syrorel.android.lmb;

import android.content.Context;

import com.syrorel.android.lmb.xml.LMB_LevelTimeParser;

import structs.LMB_GLObject;
import structs.LMB_SpriteArray;
import structs.LMB_Vector;

public class LMB_Timer {
	public LMB_SpriteArray mTimerDigits;
	public LMB_GLObject mTimerWindow;
	
	private String mLevelName;
	public long levelTimer;
	private Context mContext;
	private long startTime;
	
	public LMB_Timer(Context context,String levelName){
		startTime=0;
		levelTimer=0;
		mTimerDigits=new LMB_SpriteArray();
		mTimerWindow=new LMB_GLObject();
		mContext=context;
		mLevelName=levelName;
		// Must run after mContext and mLevelName are set; if parsing fails, the trace is printed
		// and both timers stay 0.
		setupXMLParser();
		mTimerWindow.width=128;
		mTimerWindow.height=41;
		mTimerDigits.shareWidth=24;
		mTimerDigits.shareHeight=16;
		for(int i=0;i<8;i++){
			mTimerDigits.update(new LMB_Vector(0,0,0));
		}
		mTimerDigits.sprites.get(2).strength=10;
		// Slot 2's height becomes 16 - 8 = 8.
		mTimerDigits.sprites.get(2).height=mTimerDigits.shareHeight-8;
		mTimerDigits.sprites.get(5).strength=11;
		mTimerDigits.sprites.get(5).height-=(mTimerDigits.shareHeight-8);
	}
	
	//This method will parse the xml and get the level time
	private void setupXMLParser(){
		LMB_LevelTimeParser xmlParser= new LMB_LevelTimeParser(mContext);
		try{
			String levelDuration= xmlParser.getLevelDuration(mLevelName);
			// For example, a duration of "90" gives 9000.
			levelTimer=Long.parseLong(levelDuration)*100;
			startTime=levelTimer;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void unload(){
		mTimerDigits.unload();
		mTimerWindow.unload();
	}
	public void reInit(){
		levelTimer=startTime;
	}
}
