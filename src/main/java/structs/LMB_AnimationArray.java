/*
 * Pairs each sprite added by update with an animation record built from the shared texture and
 * frame counts; unload also clears those records.
 */
package structs;

import java.util.ArrayList;

/**
 * A sprite array whose sprites are animated.
 */
public class LMB_AnimationArray extends LMB_SpriteArray
{
	public int shareFramesPerTexture;
	public int shareNTextures;
	public ArrayList<LMB_Animation> animations = new ArrayList<LMB_Animation>();

	@Override
	public void update(LMB_Vector inVector)
	{
		super.update(inVector);

		// Runs after super.update so index nSprites-1 is the newest sprite; the frame countdown
		// starts full.
		LMB_Animation newAnimation = new LMB_Animation();
		newAnimation.nTextures = shareNTextures;
		newAnimation.nFramesPerTexture = shareFramesPerTexture;
		newAnimation.nFramesLeft = shareFramesPerTexture;
		newAnimation.sprite = sprites.get(nSprites-1);
		animations.add(newAnimation);
	}

	@Override
	public void unload()
	{
		super.unload();
		animations.clear();
	}
}
