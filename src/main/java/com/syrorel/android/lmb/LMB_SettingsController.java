/*
 * Runs the settings screen as a spirit level plus options: two checkboxes (expert mode, sound) and
 * two bubble images are added to the parent layout, and three buttons are wired to onClick. While
 * the screen is active, onEnter and onExit start and stop accelerometer delivery to this
 * controller, and each reading moves the bubbles relative to the stored calibration. The calibrate
 * button stores the latest reading as that calibration, and the default button zeroes it. Sound
 * changes apply as soon as the box is toggled, but expert mode is only written, and settings
 * saved, when Done is pressed.
 */
package com.syrorel.android.lmb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.xgn.XGN;

public class LMB_SettingsController extends LMB_ViewController implements View.OnClickListener,AccelerometerListener, CompoundButton.OnCheckedChangeListener{
	/**
	 * Only HOR_BAR_LENGTH is used below, halved with integer division (299/2 = 149) as the
	 * horizontal bubble's full swing.
	 */
	private final int VRET_BAR_LENGTH=203; 
	private final int HOR_BAR_LENGTH=299;
	private final int BUBBLE_LENGTH=30;
	private final int BUBBLE_WIDTH=17;
	/**
	 * Latest raw accelerometer X and Y; calibrate copies them into the settings.
	 */
	private double mThetaX,mThetaY;
	/**
	 * Bottom margin of the vertical bubble at zero tilt, and also its full swing in the tilt
	 * formula.
	 */
	private int mCentreVertical; 
	private int mCentreHorz;
	private CheckBox mExpertMode;
	private CheckBox mSound;
	private RelativeLayout.LayoutParams mLayoutParamsBubbleVertz ;
	private RelativeLayout.LayoutParams mLayoutParamsBubbleHorz;
	private ImageView mBubbleVert;
	private ImageView mBubbleHorz;
	public LMB_SettingsController(LMB_ViewMgr inOwner,
			ViewGroup inParentLayout) {
		super(inOwner, inParentLayout);
		mCentreVertical=86;
		// Subtracting 15, half the 30-pixel bubble length, puts the bubble's left margin so it
		// sits centred; a 480-wide screen gives 225.
		mCentreHorz=mScreenWidth/2-15;
	
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Checkbox positions are fractions of the screen size, so they follow the screen's
		// resolution.
		layoutParams1.setMargins( (int) (mScreenWidth * 0.74), (int) (0.15 *mScreenHeight), 0, 0);
		mExpertMode= new CheckBox(mOwner);
		mExpertMode.setText("");
		inParentLayout.addView( mExpertMode, layoutParams1 );
		
		layoutParams2.setMargins( (int) (mScreenWidth * 0.74), (int) (0.39 *mScreenHeight), 0, 0);
		mSound= new CheckBox(mOwner);
		mSound.setText("");
		inParentLayout.addView( mSound, layoutParams2 );
		
		// Done, calibrate and default must already exist in the inflated layout, since
		// setListeners looks them up by id.
		setListeners();
		mLayoutParamsBubbleVertz = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		mLayoutParamsBubbleHorz = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		mLayoutParamsBubbleVertz.setMargins( 0, 0, 0,mCentreVertical);
		// The vertical bubble sits above the horizontal bar, and its bottom margin is what the
		// tilt changes.
		mLayoutParamsBubbleVertz.addRule( RelativeLayout.ABOVE, RDecoder.instance().decode("id", "barhorz"));
		mLayoutParamsBubbleVertz.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayoutParamsBubbleVertz.height=BUBBLE_LENGTH;
		mLayoutParamsBubbleVertz.width=BUBBLE_WIDTH;
		
		// The horizontal bubble is aligned to the parent's left, so its left margin alone sets its
		// position.
		mLayoutParamsBubbleHorz.setMargins(mCentreHorz, 0, 0,10);
		mLayoutParamsBubbleHorz.addRule( RelativeLayout.ABOVE, RDecoder.instance().decode("id", "defaultbtn"));
		mLayoutParamsBubbleHorz.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
		mLayoutParamsBubbleHorz.height=BUBBLE_WIDTH;
		mLayoutParamsBubbleHorz.width=BUBBLE_LENGTH;
		
		mBubbleVert=new ImageView(mOwner);
		mBubbleHorz=new ImageView(mOwner);
		mBubbleVert.setImageResource(RDecoder.instance().decode("drawable", "bubblelong"));
		mBubbleHorz.setImageResource(RDecoder.instance().decode("drawable", "bubble"));
		setTransparent(mBubbleVert);
		setTransparent(mBubbleHorz);
		inParentLayout.addView(mBubbleVert, mLayoutParamsBubbleVertz );
		inParentLayout.addView(mBubbleHorz,mLayoutParamsBubbleHorz);
		new AccelerometerManager(inOwner);
		// The sound listener is attached only after the stored value is applied, so this
		// setChecked does not start or stop sound.
		mSound.setChecked(LMB_Settings.getInstance().isSound());
		mExpertMode.setChecked(LMB_Settings.getInstance().isExpertMode());
		mSound.setOnCheckedChangeListener(this);
		
	}


	protected void setListeners() {
		// A cast failure or null here would stop construction, since setListeners runs from the
		// constructor.
		Button doneButton = (Button) findViewById(RDecoder.instance().decode("id", "Done"));
		doneButton.setOnClickListener(this);
		
		Button caliButton = (Button) findViewById(RDecoder.instance().decode("id", "calibrate"));
		caliButton.setOnClickListener(this);
		
		Button defaultButton = (Button) findViewById(RDecoder.instance().decode("id", "defaultbtn"));
		defaultButton.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		DebugMsg.print( "Settings Controller Clicked" );

		if( v.getId() == RDecoder.instance().decode("id", "Done") ) {
			DebugMsg.print( "Done Button Clicked" );
			// Expert mode is read from its checkbox only here; it has no change listener.
			mSettings.setExpertMode(mExpertMode.isChecked());
			mSettings.saveSettings();
			 XGN.getSharedInstance().logUserPath("Home Screen");
			switchView( RDecoder.instance().decode("layout", "home_screen") );
		}
		else if( v.getId() == RDecoder.instance().decode("id", "calibrate") ) {
			// The current reading becomes the zero point that onAccelerationChanged subtracts.
			mSettings.setCalibrationY((float) mThetaY);
			mSettings.setCalibrationX((float) mThetaX);
			
		}
		else if( v.getId() == RDecoder.instance().decode("id", "defaultbtn") ) {
			mSettings.setCalibrationX(0);
			mSettings.setCalibrationY(0);
			
		}

	
	}
	@Override
	public void onEnter() {
		super.onEnter();
		// Readings only reach onAccelerationChanged between onEnter and onExit.
		AccelerometerManager.startListening(this);
	}
	@Override
	protected void onExit() {
		super.onExit();
		AccelerometerManager.stopListening();
	}


	@Override
	public void onAccelerationChanged(float accelValX, float accelValY,
			float accelValZ) {
		DebugMsg.print( " x: "+ accelValX + " y: "+ accelValY + " z: "+ accelValZ);
		mThetaX=accelValX;
		mThetaY=accelValY;
		// Tilt of ±9.5 moves the bubble by the full 86-pixel swing; e.g. X = 4.75 with zero
		// calibration gives 86 − 4.75·86/9.5 = 43.
		mLayoutParamsBubbleVertz.setMargins( 0, 0, 0,(int) (mCentreVertical-((mThetaX-mSettings.getCalibrationX())*mCentreVertical/9.5)));
		// Y = 9.5 with zero calibration shifts the bubble left by 149 pixels from mCentreHorz.
		mLayoutParamsBubbleHorz.setMargins((int) (mCentreHorz-((mThetaY-mSettings.getCalibrationY())*(HOR_BAR_LENGTH/2)/9.5)), 0, 0, 10);
		// Removing and re-adding the views makes the layout take the changed margins on each
		// reading.
		mParentLayout.removeView(mBubbleVert);
		mParentLayout.removeView(mBubbleHorz);
		mParentLayout.addView(mBubbleVert, mLayoutParamsBubbleVertz );
		mParentLayout.addView(mBubbleHorz,mLayoutParamsBubbleHorz);
	}


	@Override
	public void onShake(float force) {
		
	}


	@Override
	protected void load() {
		
	}


	@Override
	protected void unload() {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the sound box is handled; the setting and playback change together.
		if(buttonView.equals(mSound)&& isChecked==false){
			LMB_Settings.getInstance().setSound(false);
			mOwner.stopSound();
		}
		else if(buttonView.equals(mSound) && isChecked==true){
			LMB_Settings.getInstance().setSound(true);
			mOwner.startSound();
		}
		
		
	}

}
