/*
 * Holds one split's number, time in milliseconds and distance as public fields.
 */
package dk.quamevan.recordbeater.common;

public class SplitTime
{
	public float splitNumber;
	public long splitTimeMilliSec;
	public float distance;
}
