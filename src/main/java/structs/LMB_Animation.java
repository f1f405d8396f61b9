package structs;

/**
 * An animated sprite (stars, targets): its frames and the sprite it moves.
 */
public class LMB_Animation 
{
	public int nTextures;
	public int nFramesPerTexture;
	public int nFramesLeft;
	public int currentFrame;
	public float[][] texCoordArray;
	public LMB_GLObject sprite = new LMB_GLObject();
}
