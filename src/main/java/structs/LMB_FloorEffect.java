package structs;

/**
 * What lies under the nodes around the ball: the push away from the
 * uncovered nodes (xA, yA), how many nodes count, and whether the centre
 * or none of the nodes is on it.
 */
public class LMB_FloorEffect 
{
	public double xA;
	public double yA;
	public int count;
	public boolean center;
	public boolean allOff = true;

}
