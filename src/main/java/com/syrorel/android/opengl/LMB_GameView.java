/*
 * Stand-in renderer: rendering is not rebuilt here, the renderer draws nothing.
 * Each frame still runs the game (updateManager.update()) as the render thread would.
 */
package com.syrorel.android.opengl;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.syrorel.android.lmb.LMB_LevelLoader;
import com.syrorel.android.lmb.LMB_UpdateManager;
import com.syrorel.android.lmb.utils.LMB_Settings;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface, its own renderer.
 */
public class LMB_GameView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public LMB_UpdateManager updateManager;
	public boolean isInitilaized = false;
	private boolean mStageEnded = false;

	public LMB_GameView(Context context)
	{
		super(context);
		setRenderer(this);
	}

	/**
	 * Loads the stage and makes the update manager that runs it.
	 * @param stage the stage name, e.g. "v01"
	 */
	public void initialize(String stage)
	{
		LMB_LevelLoader loader = new LMB_LevelLoader(stage, getContext());
		updateManager = new LMB_UpdateManager(getContext(), loader.getGameData(), loader.getLevelData());
		setOnTouchListener(updateManager);
		LMB_Settings.getInstance().setRestartStage(stage);
		isInitilaized = true;
	}

	public boolean isGameOver()
	{
		return updateManager != null && updateManager.isGameOver();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (!isGameOver())
			updateManager.stopSound();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	public void onDrawFrame(GL10 gl)
	{
		if (!isInitilaized || mStageEnded)
			return;
		if (isGameOver())
		{
			// The stage is over (cleared or quit): back to the menus
			mStageEnded = true;
			LMB_Settings.getInstance().resetRestartStage();
			updateManager.unloadData();
			((Activity) getContext()).finish();
			return;
		}
		updateManager.update();
	}
}
