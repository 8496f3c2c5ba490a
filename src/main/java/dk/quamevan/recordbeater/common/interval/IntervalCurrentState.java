/*
 * Phase of an interval workout, shown in headers via its toString name.
 */
package dk.quamevan.recordbeater.common.interval;

public enum IntervalCurrentState {
	Workout, Pause
}
