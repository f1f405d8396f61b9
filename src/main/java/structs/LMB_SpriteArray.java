/*
 * Keeps a growing list of sprites and matching shadows that share size, height and textures.
 * update appends one pair and, when maxSprites is above zero, marks an older sprite as fading once
 * the count passes it. unload recycles the decoded bitmaps and unloads every sprite and shadow.
 */
package structs;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class LMB_SpriteArray 
{
	public int nSprites;
	public int maxSprites;
	public double shareWidth;
	public double shareHeight;
	public double shareTall;
	public long shareTexture;
	public long shareTextureShadow;
	public long shareTextureInactive;
	public double shareZ;
	public double shareTimer;
	public ArrayList<LMB_GLObject> sprites = new ArrayList<LMB_GLObject>();
	public ArrayList<LMB_GLObject> shadows = new ArrayList<LMB_GLObject>();
	public boolean active;
	public Bitmap decodedTexture, decodedTextureShadow,decodedTextureInactive;
	
	public void update(LMB_Vector inVector)
	{
		nSprites++;

		LMB_GLObject newSprite = new LMB_GLObject();
		LMB_GLObject newShadow = new LMB_GLObject();
		
		// With maxSprites 2, the fourth call makes nSprites 4 and flags index 1, the sprite two
		// places before the new one.
		if(nSprites>maxSprites && maxSprites>0)
			sprites.get(nSprites-maxSprites-1).isFading=true;
		

		newShadow.texture = shareTextureShadow;
		
		// Copying the input vector means later changes to it don't move the sprite.
		newSprite.position = new LMB_Vector(inVector.x,inVector.y,inVector.z);
		newSprite.idNo=0;
		newSprite.texture = shareTexture;
		newSprite.width = shareWidth;
		newSprite.tall = shareTall;
		newSprite.height = shareHeight;
		newSprite.visible=true;
		newSprite.alpha=1;
		newSprite.isFading=false;

		sprites.add(newSprite);
		shadows.add(newShadow);
	}
	public void unload()
	{
		if(decodedTexture != null)
		{
			decodedTexture.recycle();
			decodedTexture = null;
		}
		if(decodedTextureInactive != null)
		{
			decodedTextureInactive.recycle();
			decodedTextureInactive = null;
		}
		for(LMB_GLObject sprite: sprites)
			sprite.unload();
		
		for(LMB_GLObject sprite:shadows)
			sprite.unload();
	}

}
