/*
 * Holds one overlay sprite with start and end sizes and coordinates, tick counters and an active
 * flag, plus a static bitmap list shared by all overlays that unload recycles and empties.
 */
package structs;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class LMB_Overlay 
{
	public LMB_GLObject sprite = new LMB_GLObject();
	public int totalTicks;
	public int currentTicks;
	public double size0;
	public double size1;
	public double x0;
	public double y0;
	public double x1;
	public double y1;
	public boolean active = false;
	public static ArrayList<Bitmap> sharedTextures = new ArrayList<Bitmap>();
	
	public static void unload()
	{
		for(Bitmap texture: sharedTextures)
		{
			texture.recycle();
		}
		sharedTextures.clear();
	}
}
