/*
 * Position of a checkpoint, plus flags for existence and being reached.
 */
package structs;

public class LMB_CheckPoint 
{
	public double x;
	public double y;
	public boolean exists;
	public boolean reached;
}
