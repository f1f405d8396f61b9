/*
 * Moves a platform sprite between position1 and position2. initPlatform derives a constant
 * velocity along that line and puts the sprite at position1, and reset and reInit put it back
 * there. One static bitmap is shared by every platform.
 */
package structs;

import android.graphics.Bitmap;

public class LMB_Platform 
{
	public LMB_GLObject object = new LMB_GLObject();
	public LMB_Vector position1 = new LMB_Vector(0,0,0);
	public LMB_Vector position2 = new LMB_Vector(0,0,0);
	public LMB_Vector velocity = new LMB_Vector(0,0,0);
	public static final int PLATFORM_SIZE = 399;
	public int idNo;
	public boolean p1;
	public boolean p2;
	public boolean isMoving;
	public boolean target;
	public boolean waitForBall;
	public boolean bDest;
	public boolean firstApproach;
	public int pauseTimer;
	public boolean triggered = false;
	public static Bitmap sharedDecodedTexture;
	double testAngle=0;
	
	public void initPlatform(double velocity)
	{
		// The velocity is the unit vector from position1 to position2 times the speed; from (0,0)
		// to (30,40) the distance is 50, so a speed of 85 gives (51,68). Equal endpoints make dist
		// 0 and give NaN parts.
		double diffX = position2.x - position1.x;
		double diffY = position2.y - position1.y;
		double dist = Math.sqrt((Math.pow((diffX), 2) + (Math.pow((diffY), 2))));

		this.velocity.x = velocity * (diffX/dist);
		this.velocity.y = velocity * (diffY/dist);
		
		isMoving = false;
		bDest = false;
		// atan of y/x lies between -π/2 and π/2, so opposite directions get the same rotation.
		double angle = Math.atan(this.velocity.y/this.velocity.x);
		
		object.position.x = position1.x;
		object.position.y = position1.y;
		object.velocity.x = this.velocity.x;
		object.velocity.y = this.velocity.y;
		object.width = 120.5;
		object.height = 120.5;
		object.rotation = angle;
		
		pauseTimer = 0;
		// Platforms with idNo above 5 start moving at once.
		if(idNo>5)
		{
			isMoving=true;
			object.velocity.x=this.velocity.x;
			object.velocity.y=this.velocity.y;
		}
		triggered=false;
	}
	
	public void reInit()
	{
		triggered=false;
		reset();
	}
	
	public static void unload()
	{
		// After the bitmap is nulled, a second call does nothing.
		if(sharedDecodedTexture != null){
			sharedDecodedTexture.recycle();
			sharedDecodedTexture = null;
			System.gc();
		}
	}

	public void reset()
	{
		// Only idNo below 5 is stopped here; the rest keep isMoving and get their velocity back.
		if(idNo<5)
		{
			isMoving=false;
		}
		else
		{
			object.velocity.x=this.velocity.x;
			object.velocity.y=this.velocity.y;
		}
		
		object.position.x = position1.x;
		object.position.y = position1.y;
		bDest = false;
	}
}
