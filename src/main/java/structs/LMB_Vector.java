/*
 * Mutable three-component double vector; the two-argument constructor sets z to 0, and the copy
 * constructor duplicates another vector's parts.
 */
package structs;

public class LMB_Vector
{
	  public double x;
	  public double y;
	  public double z;

	  public LMB_Vector(double inX,double inY, double inZ)
	  {
	    x = inX;
	    y = inY;
	    z = inZ;
	  }

	  public LMB_Vector(double inX,double inY)
	  {
	    x = inX;
	    y = inY;
	    z = 0;
	  }

	  public LMB_Vector(LMB_Vector oldVector)
	  {
	    x = oldVector.x;
	    y = oldVector.y;
	    z = oldVector.z;
	  }
}
