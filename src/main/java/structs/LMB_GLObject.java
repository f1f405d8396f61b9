package structs;

/**
 * A drawable object of the game, laid out in the same order as the
 * 336-byte records of the level files.
 */
public class LMB_GLObject 
{
	public LMB_Vector position = new LMB_Vector(0,0,0);
	public double xVertex;
	public double yVertex;
	public LMB_Vector pVector = new LMB_Vector(0,0,0);
	public LMB_Vector sVector = new LMB_Vector(0,0,0);
	public LMB_Vector velocity = new LMB_Vector(0,0,0);
	public LMB_Vector acceleration = new LMB_Vector(0,0,0);
	public LMB_Vector lastPosition = new LMB_Vector(0,0,0);
	public double width, height, tall;
	public long texture;					// Texture id info
	public double alpha = 1.0;				// Alpha value of the image
	public float[] pixVertices = new float[8];		// Pixel coordinates
	public float[] vertices = new float[8];		// GL Coordinates
	public float[] vertices3D = new float[12];
	public double rotation;				// Rotation amount of the object
	public boolean visible;
	public boolean isFading;
	public boolean active;
	public int strength;
	public double timer;					// Any miscellaneous time the object needs
	public int idNo;						// Unique id of the object
	public int type;

	public void unload()
	{
		pixVertices = null;
		vertices = null;
		vertices3D = null;
	}
}
