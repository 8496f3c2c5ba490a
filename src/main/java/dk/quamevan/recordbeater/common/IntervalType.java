/*
 * Two kinds of interval: measured by distance or by duration.
 */
package dk.quamevan.recordbeater.common;

public enum IntervalType {
	Distance,
	Duration
}
