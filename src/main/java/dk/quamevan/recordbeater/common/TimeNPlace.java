/*
 * Mutable value object for one recorded position: longitude, latitude, a delta and an accumulated
 * value for both time and length, and the id of the owning track. The constructor sets every field
 * at once; the getters and setters then read or replace one at a time.
 */
package dk.quamevan.recordbeater.common;

public class TimeNPlace
{
	public TimeNPlace(double longitude, double latitude, long deltaTime, long accTime, float deltaLength, float accLength, long trackId)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.deltaTime = deltaTime;
		this.accTime = accTime;
		this.deltaLength = deltaLength;
		this.accLength = accLength;
		this.trackId = trackId;
	}

	/**
	 * These fields are package-visible, so code in the same package can read them without the
	 * accessors.
	 */
	double longitude;
	double latitude;
	long deltaTime;
	long accTime;
	float deltaLength;
	float accLength;
	long trackId;
	
	public double getLongitude()
	{
		return longitude;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	public long getDeltaTime()
	{
		return deltaTime;
	}
	public void setDeltaTime(long deltaTime)
	{
		this.deltaTime = deltaTime;
	}
	public long getAccTime()
	{
		return accTime;
	}
	public void setAccTime(long accTime)
	{
		this.accTime = accTime;
	}
	public float getDeltaLength()
	{
		return deltaLength;
	}
	public void setDeltaLength(float deltaLength)
	{
		this.deltaLength = deltaLength;
	}
	public float getAccLength()
	{
		return accLength;
	}
	public void setAccLength(float accLength)
	{
		this.accLength = accLength;
	}
	public long getTrackId()
	{
		return trackId;
	}
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}
}
