/*
 * Runs the stage-select menu: six world tabs down one side, ten stage buttons for the current
 * world, a glowing highlight on the selected stage, and a panel with the best time, trophy and
 * preview for that stage. The constructor sizes the fixed widgets and builds the lookup tables;
 * load() then creates the world tabs and plays a one-time "world unlocked" slide. Selection lives
 * in mCurrWorld and mCurrStage; every change runs through updateStageSelect, updateWorldImage and
 * updateBestTime, which also rebuild stageString, the key passed to startGame. The first tap on an
 * unlocked stage selects it, and a second tap, or a tap on the preview, starts it.
 */
package com.syrorel.android.lmb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.xgn.XGN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class LMB_MainMenuController extends LMB_ViewController implements android.view.View.OnClickListener, Animation.AnimationListener {

    /**
     * Created in configureWorldBtns; its index is the world number 0 to 5.
     */
    private ArrayList<ImageButton> mTabButtonList;
    /**
     * Stage-button background per world, indexed like mCurrWorld.
     */
    private ArrayList<Integer> mButtonTextureList = new ArrayList<Integer>();
    /**
     * Index i holds the button with id stage10 + i, which is stage 10 - i, so index 0 is stage 10
     * and index 9 is stage 1.
     */
    private ArrayList<ImageButton> mStageButtonList = new ArrayList<ImageButton>();
    /**
     * World index to the letter that begins a stage key such as "v01".
     */
    private HashMap<Integer, String> stageNameMap = new HashMap<Integer, String>();
    private Hashtable<LMB_Settings.TrophyType, Integer> trophyMap = new Hashtable<LMB_Settings.TrophyType, Integer>();
    /**
     * World index to its ten preview drawables, stage 1 first.
     */
    private Hashtable<Integer, ArrayList<Integer> > previewMap = new Hashtable<Integer, ArrayList<Integer> >();

    /**
     * World index to background drawable; exists only between load() and unload().
     */
    private Hashtable<Integer, Integer> mBackgroundTable;
    Bitmap backgroundBitmap = null;
    ImageView mGlowEffect;
    TranslateAnimation unlockedWorldTranslate;
    Animation unlockedWorldPause;
    /**
     * World index read from the settings when the slide starts; -1 means nothing to show.
     */
    int worldUnlocked = -1;
    /**
     * Index into mStageButtonList, not a stage number; the stage is 10 - mCurrStage.
     */
    int mCurrStage = -1;
    int mCurrWorld = 0;

    private String stageString = "v01";

    public LMB_MainMenuController(LMB_ViewMgr inContext, ViewGroup inParentLayout) {
        super(inContext, inParentLayout);
        Button backButton = (Button)findViewById(RDecoder.instance().decode("id", "backbtn_mainmenu"));
        backButton.setHeight(mScreenHeight / 8);
        backButton.setWidth(mScreenWidth / 9);
        configureStageBtns();

        configureGlowEffect();
        setListeners();
        stageNameMap.put(0, "v");
        stageNameMap.put(1, "i");
        stageNameMap.put(2, "c");
        stageNameMap.put(3, "t");
        stageNameMap.put(4, "s");
        stageNameMap.put(5, "m");

        trophyMap.put(LMB_Settings.TrophyType.GOLD, RDecoder.instance().decode("drawable", "trophygold"));
        trophyMap.put(LMB_Settings.TrophyType.SILVER, RDecoder.instance().decode("drawable", "trophysilver"));
        trophyMap.put(LMB_Settings.TrophyType.BRONZE, RDecoder.instance().decode("drawable", "trophybronze"));
        trophyMap.put(LMB_Settings.TrophyType.NULL, RDecoder.instance().decode("drawable", "trophynull"));

        configureBestTime();

        RelativeLayout preview = (RelativeLayout)findViewById(RDecoder.instance().decode("id", "preview"));
        preview.setMinimumHeight((int)(0.375 * mScreenHeight));
        preview.setMinimumWidth((int)(mScreenWidth / 2.5));

        ImageButton previewBtn = (ImageButton)preview.findViewById(RDecoder.instance().decode("id", "preview_btn"));
        previewBtn.setMinimumHeight((int)(0.375 * mScreenHeight));
        previewBtn.setMaxHeight((int)(0.375 * mScreenHeight));
        previewBtn.setMinimumWidth((int)(mScreenWidth / 2.5));
        previewBtn.setMaxHeight((int)(mScreenWidth / 2.5));
        previewBtn.setOnClickListener(this);

        ImageView playBtn = (ImageView)preview.findViewById(RDecoder.instance().decode("id", "preview_play"));
        playBtn.setMinimumHeight(playBtn.getHeight());
        playBtn.setMaxHeight(playBtn.getHeight());
        playBtn.setMinimumWidth(playBtn.getWidth());
        playBtn.setMaxHeight(playBtn.getWidth());

        // Preview ids are found by offset from pr_1_01, so world i, stage j+1 maps to firstImage +
        // i*10 + j; this relies on those 60 drawable ids being consecutive.
        int firstImage = RDecoder.instance().decode("drawable", "pr_1_01");
        for (int i = 0; i < 6; i++) {
            ArrayList<Integer> stagePreviews = new ArrayList<Integer>();
            for (int j = 0; j < 10; j++) {
                stagePreviews.add(i*10 + firstImage + j);
            }
            previewMap.put(i, stagePreviews);
        }
        // Must come after configureStageBtns (which sets mCurrStage) and after the trophy and
        // preview tables are filled, since it reads all three.
        updateBestTime();
    }

    private void configureBestTime()
    {
        RelativeLayout bestTimeBackground = (RelativeLayout)findViewById(RDecoder.instance().decode("id", "best_time_background"));
        bestTimeBackground.setMinimumHeight((int)(0.375 * mScreenHeight));
        bestTimeBackground.setMinimumWidth((int)(mScreenWidth / 2.8));

        ImageView bestTimeText = (ImageView)bestTimeBackground.findViewById(RDecoder.instance().decode("id", "best_time_text"));
        bestTimeText.setMaxHeight((int)(mScreenHeight * 0.125));
        bestTimeText.setMinimumHeight((int)(mScreenHeight * 0.125));
        bestTimeText.setMaxWidth(mScreenWidth / 5);
        bestTimeText.setMinimumWidth(mScreenWidth / 5);

        TextView bestTime = (TextView)bestTimeBackground.findViewById(RDecoder.instance().decode("id", "best_time"));
        bestTime.setHeight((int)(mScreenHeight * 0.125));
        bestTime.setWidth((int)(mScreenWidth / 3.9));
        bestTime.setTextColor(Color.BLACK);

        ImageView bestTimeTrophy = (ImageView)bestTimeBackground.findViewById(RDecoder.instance().decode("id", "best_time_trophy"));
        bestTimeTrophy.setMaxHeight((int)(mScreenHeight * 0.1875));
        bestTimeTrophy.setMinimumHeight((int)(mScreenHeight * 0.1875));
    }

    protected void setListeners()
    {
        Button backButton = (Button)findViewById(RDecoder.instance().decode("id", "backbtn_mainmenu"));
        backButton.setOnClickListener(this);
    }

    private void configureGlowEffect()
    {
        //setup the "select level" glow effect
        RelativeLayout.LayoutParams layoutParams = createLayoutParams(RDecoder.instance().decode("id", "stage1"));
        mGlowEffect = new ImageView(mOwner);
        mGlowEffect.setBackgroundResource(RDecoder.instance().decode("drawable", "selectbuthi"));
        mParentLayout.addView(mGlowEffect, layoutParams);
        mParentLayout.bringChildToFront(findViewById(RDecoder.instance().decode("id", "stage1")));

        Animation glowAnimation = AnimationUtils.loadAnimation(mOwner, RDecoder.instance().decode("anim", "gloweffectanim"));
        mGlowEffect.startAnimation(glowAnimation);
    }

    /**
     * Square of mScreenWidth/7, the same size configureStageBtns gives each stage button, pinned
     * to the button's top-left so the glow covers it exactly.
     */
    private RelativeLayout.LayoutParams createLayoutParams(int btnID)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mScreenWidth / 7, mScreenWidth / 7);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, btnID);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, btnID);
        return layoutParams;
    }

    /**
     * Rebuilds the six world tabs from scratch; any previous tabs are first removed from the
     * layout so repeated load() calls don't stack them. Needs mBackgroundTable already created.
     */
    private void configureWorldBtns()
    {
        int worldID = RDecoder.instance().decode("drawable", "ls1");
        int btnHeight = mScreenHeight/6;
        int btnWidth = (int)((1.0/10.0) * mScreenWidth);

		if (mTabButtonList != null)
		{
			for (ImageButton imageBtn : mTabButtonList)
				mParentLayout.removeView(imageBtn);
			mTabButtonList.clear();
		}

		mTabButtonList = new ArrayList<ImageButton>();
        for (int i = 0; i < 6; i++)
        {
            ImageButton worldButton = new ImageButton(mOwner);
            worldButton.setMaxHeight(btnHeight);
            worldButton.setMinimumHeight(btnHeight);
            worldButton.setMaxWidth(btnWidth);
            worldButton.setMinimumWidth(btnWidth);
            // Unlocked worlds show no image, so only locked tabs draw the lock icon.
            if (!LMB_Settings.getInstance().isWorldLocked(i))
            {
                setTransparent(worldButton);
                worldButton.setImageResource(0);
            }
            else
                worldButton.setImageResource(RDecoder.instance().decode("drawable", "lslocked"));
            worldButton.setOnClickListener(this);
            mTabButtonList.add(worldButton);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Stacks tabs in sixths of the screen height plus a small offset of 6 - i; e.g. height
            // 480, i = 2 gives a top margin of 160 + 4 = 164.
            layoutParams.setMargins(2, mScreenHeight * i /6 + (6 - i), 0, 0);
            mParentLayout.addView(worldButton, layoutParams);
            worldButton.setOnClickListener(this);
            setTransparent(worldButton);
            // Backgrounds are taken as consecutive ids from ls1.
            mBackgroundTable.put(i, worldID + i);
        }
    }

    private void configureStageBtns()
    {
        int btnSize = mScreenWidth / 7;

        for (int i = 0; i < 10; i++)
        {
            // Buttons are found by offset from stage10, so their ids must be consecutive.
            ImageButton stageBtn = (ImageButton)findViewById(RDecoder.instance().decode("id", "stage10") + i);
            stageBtn.setMinimumHeight(btnSize);
            stageBtn.setMinimumWidth(btnSize);
            stageBtn.setMaxHeight(btnSize);
            stageBtn.setMaxWidth(btnSize);
            stageBtn.setOnClickListener(this);
            updateStageIcons(0, 10-i);
            mStageButtonList.add(stageBtn);
        }

        mButtonTextureList.add(RDecoder.instance().decode("drawable", "selectionbtnjungle")); //World 1
        mButtonTextureList.add(RDecoder.instance().decode("drawable", "selectionbtnice")); //World 2
        mButtonTextureList.add(RDecoder.instance().decode("drawable", "selectionbtnfire")); //World 3
        mButtonTextureList.add(RDecoder.instance().decode("drawable", "selectionbtntechno")); //World 4
        mButtonTextureList.add(RDecoder.instance().decode("drawable", "selectionbtnspace")); // World 5
        mButtonTextureList.add(RDecoder.instance().decode("drawable", "selectionbtnwood")); //World 6

        // Starts on index 9, which is stage 1.
        mCurrStage = mStageButtonList.size() - 1;
    }

    /**
     * stage is the 1-based stage number; its button id is stage10 + (10 - stage).
     */
    private void updateStageIcons(int world, int stage)
    {
        ImageButton stageBtn = (ImageButton)findViewById(RDecoder.instance().decode("id", "stage10") + (10-stage));
        if (LMB_Settings.getInstance().isStageLocked(world, stage))
        {
            stageBtn.setImageResource(RDecoder.instance().decode("drawable", "lslocked"));
            // If the selected stage turns out locked in this world, the selection falls back to
            // stage 1.
            if (mCurrStage == (10 - stage))
            {
                mCurrStage = mStageButtonList.size() - 1;
                updateStageSelect();
            }
        }
        else
            stageBtn.setImageResource(RDecoder.instance().decode("drawable", "icon10txt") - 10 + stage);
    }

    @Override
    public void onClick(View v) {
    	DebugMsg.print("Main Menu Controller Clicked");
        if (v.getId() == RDecoder.instance().decode("id", "backbtn_mainmenu"))
        {
        	DebugMsg.print("Back Button Clicked");
        	XGN.getSharedInstance().logUserPath("Home Screen");
        	switchView(RDecoder.instance().decode("layout", "home_screen"));
        }
        // Tabs of locked worlds ignore taps.
        if (mTabButtonList.contains(v) && !LMB_Settings.getInstance().isWorldLocked(mTabButtonList.lastIndexOf(v)))
        {
            int tab = mTabButtonList.lastIndexOf(v);
            mCurrWorld = tab;
            updateWorldImage();
        }
        else if ((mStageButtonList.contains(v) && !LMB_Settings.getInstance().isStageLocked(mCurrWorld, 10 - mStageButtonList.indexOf(v))) || v.getId() == RDecoder.instance().decode("id", "preview_btn"))
        {
        	if (v.getId() == RDecoder.instance().decode("id", "preview_btn"))
        	{
				XGN.getSharedInstance().logUserPath("World " + mCurrWorld
						+ " Stage " + (10 - mCurrStage));
				mOwner.startGame(stageString);
			} else {
				int stage = mStageButtonList.lastIndexOf(v);
				// A tap on the stage that is already selected launches it; otherwise it only moves
				// the selection.
				if (mCurrStage == stage) {
					XGN.getSharedInstance().logUserPath("World " + mCurrWorld
							+ " Stage " + (10 - mCurrStage));
					mOwner.startGame(stageString);
				}
				mCurrStage = stage;
				updateStageSelect();
				updateBestTime();
			}
        }
    }

    /**
     * Switches to mCurrWorld: swaps the background, retextures and re-locks the stage buttons, and
     * refreshes the best-time panel.
     */
    private void updateWorldImage()
    {
        ImageView background = (ImageView)findViewById(RDecoder.instance().decode("id", "background_mainmenu"));
        if (backgroundBitmap != null){
            // The old bitmap is recycled before the next is decoded so two full-screen bitmaps are
            // not held at once.
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        backgroundBitmap = BitmapFactory.decodeResource(mOwner.getResources(), mBackgroundTable.get(mCurrWorld));
        BitmapDrawable bmd = new BitmapDrawable(backgroundBitmap);
        background.setBackgroundDrawable(bmd);

        // i runs over stage numbers 1 to 10; button index size-i-1 is the button of stage i+1.
        for (int i = 0; i < mStageButtonList.size(); i++)
        {
            mStageButtonList.get(mStageButtonList.size()-i-1).setBackgroundResource(mButtonTextureList.get(mCurrWorld));
            updateStageIcons(mCurrWorld, i+1);
        }

        updateBestTime();
    }

    /**
     * Moves the glow to the button at mCurrStage by removing and re-adding it with new layout
     * rules, restarting its animation since removal clears it.
     */
    private void updateStageSelect()
    {
        ImageButton stageButton = mStageButtonList.get(mCurrStage);
        mGlowEffect.clearAnimation();
        mParentLayout.removeView(mGlowEffect);

        RelativeLayout.LayoutParams layoutParams = createLayoutParams(stageButton.getId());
        mParentLayout.addView(mGlowEffect, layoutParams);
        Animation glowAnimation = AnimationUtils.loadAnimation(mOwner, RDecoder.instance().decode("anim", "gloweffectanim"));
        mGlowEffect.startAnimation(glowAnimation);

        mParentLayout.bringChildToFront(stageButton);
    }

    /**
     * Rebuilds stageString from the current world and stage, then fills the time, trophy and
     * preview for it.
     */
    private void updateBestTime()
    {
        stageString = stageNameMap.get(mCurrWorld);
        // Pads one-digit stage numbers: world 1 with mCurrStage 9 gives "i01", with mCurrStage 0
        // gives "i10".
        if (mCurrStage > 0)
        {
            stageString += "0";
        }
        stageString += 10-mCurrStage;

        RelativeLayout bestTimeBackground = (RelativeLayout)findViewById(RDecoder.instance().decode("id", "best_time_background"));
        TextView bestTime = (TextView)bestTimeBackground.findViewById(RDecoder.instance().decode("id", "best_time"));
        ImageView bestTimeTrophy = (ImageView)bestTimeBackground.findViewById(RDecoder.instance().decode("id", "best_time_trophy"));

        long time = LMB_Settings.getInstance().getBestTime(stageString);
        // Zero or less means no recorded time, which shows an empty time and the null trophy.
        if (time > 0)
        {
            // The time is in hundredths of a second; e.g. 12345 gives 45 hundredths, (12300 %
            // 6000) / 100 = 3 seconds and 12000 / 6000 = 2 minutes, shown as "02:03.45".
            int nHundredths = (int)(time % 100);
            int nSeconds = (int)((time - nHundredths) % 6000 / 100);
            int nMinutes = (int)((time - nHundredths - (nSeconds * 100)) / 6000);

            String timeString = new StringBuilder()
               .append (nMinutes/10)
               .append (nMinutes%10)
               .append (":")
               .append (nSeconds/10)
               .append (nSeconds%10)
               .append (".")
               .append (nHundredths/10)
               .append (nHundredths%10)
               .toString();

            bestTime.setText(timeString);
            LMB_Settings.TrophyType trophyType = LMB_Settings.getInstance().getTrophyTypeMenu(stageString);

            bestTimeTrophy.setBackgroundResource(trophyMap.get(trophyType));
        }
        else
        {
            bestTime.setText("");
            bestTimeTrophy.setBackgroundResource(trophyMap.get(LMB_Settings.TrophyType.NULL));
        }

        RelativeLayout previewLayout = (RelativeLayout)findViewById(RDecoder.instance().decode("id", "preview"));
        ImageButton preview = (ImageButton)previewLayout.findViewById(RDecoder.instance().decode("id", "preview_btn"));
        // 9 - mCurrStage turns the button index back into a 0-based stage; index 9 picks the stage
        // 1 preview.
        preview.setBackgroundResource(previewMap.get(mCurrWorld).get(9-mCurrStage));
    }

    @Override
    protected void load() {
        // Must exist before configureWorldBtns fills it and before any world switch reads it.
        mBackgroundTable = new Hashtable<Integer, Integer>();
        configureWorldBtns();
        updateBestTime();
        for (int i = 0; i < mStageButtonList.size(); i++)
        {
            updateStageIcons(mCurrWorld, i+1);
        }

        // Runs last so the slide is drawn over the freshly built tabs.
        unlockWorldAnimation();
    }

    /**
     * Reads and clears the pending unlocked world in the settings, so the slide plays only once
     * per unlock.
     */
    private void unlockWorldAnimation()
    {
        LMB_Settings settings =  LMB_Settings.getInstance();
        worldUnlocked = settings. getWorldUnlocked();
        LMB_Settings.getInstance().resetWorldUnlocked();
        if (worldUnlocked > -1)
        {
            ImageView worldUnlockedView =  (ImageView)findViewById(RDecoder.instance().decode("id", "unlock_world_view"));
            // The unlock banner is picked by offset from unlock_world_2, so world 1 uses
            // unlock_world_2 itself.
            worldUnlockedView.setBackgroundResource(RDecoder.instance().decode("drawable", "unlock_world_2") + worldUnlocked - 1);
            float rowY;
            // Vertical row for the banner; with height 600, world 1 gives 100 + 50 = 150 and world
            // 3 gives 200.
            if (worldUnlocked == 1)
                rowY = mScreenHeight / 6.0f * worldUnlocked + mScreenHeight / 12.0f;
            else
                rowY = mScreenHeight / 6.0f * (worldUnlocked - 1);
            // Three-second slide that ends at 10% of the screen width; onAnimationEnd picks it up
            // from there.
            unlockedWorldTranslate = new TranslateAnimation(mScreenHeight, mScreenWidth * 0.10f, rowY, rowY);
            unlockedWorldTranslate.setDuration(3000);
            unlockedWorldTranslate.setAnimationListener(this);
            worldUnlockedView.bringToFront();
            worldUnlockedView.startAnimation(unlockedWorldTranslate);
            worldUnlockedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void unload() {
        if (mBackgroundTable != null)
        {
            mBackgroundTable.clear();
            mBackgroundTable = null;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ImageView worldUnlockedView = (ImageView)findViewById(RDecoder.instance().decode("id", "unlock_world_view"));
        if (animation.equals(unlockedWorldTranslate))
        {
            float rowY;
            if (worldUnlocked == 1)
                rowY = mScreenHeight / 6.0f * worldUnlocked + mScreenHeight / 12.0f;
            else
                rowY = mScreenHeight / 6.0f * (worldUnlocked - 1);
            unlockedWorldPause = new TranslateAnimation(mScreenWidth * 0.10f, mScreenWidth * 0.10f, rowY, rowY);
            unlockedWorldPause.setDuration(3000);
            unlockedWorldPause.setAnimationListener(this);
            worldUnlockedView.startAnimation(unlockedWorldPause);
        }
        else
            worldUnlockedView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Moves the selection one stage forward (index minus one) if that stage is unlocked; e.g.
     * mCurrStage 9 (stage 1) checks stage 2 and becomes 8. Does nothing on stage 10.
     */
    public void updateHighlight() {
    	if (mCurrStage > 0)
    	{
    		LMB_Settings settings = LMB_Settings.getInstance();
    		if (!settings.isStageLocked(mCurrWorld, 10-mCurrStage+1))
    		{
        		mCurrStage--;
                updateStageSelect();
                updateWorldImage();
    		}
    	}
    }

    /**
     * Parses a key such as "c03": world letter "c" becomes index 2 and stage 3 becomes mCurrStage
     * 7. An unknown letter leaves mCurrWorld unchanged, and a non-numeric tail makes parseInt
     * throw.
     */
    public void setCurrStage(String restartStage) {
    	String worldName = restartStage.substring(0,1);
    	mCurrStage = 10 - Integer.parseInt(restartStage.substring(1));
    	DebugMsg.print("mCurrStage = " + mCurrStage);
    	DebugMsg.print("String = " + restartStage.substring(1));
    	for (int i = 0; i < stageNameMap.size(); i++)
    	{
    		if (stageNameMap.get(i).equals(worldName))
    			mCurrWorld = i;
    	}
    	DebugMsg.print("mCurrWorld = " + mCurrWorld);
	}
}
