package dk.quamevan.recordbeater.common;

public class MySensorEventListener extends DummySpmProvider
{
    /**
     * The service argument is not stored, and the tempo defaults to 160.
     */
    public MySensorEventListener(LocalService localService)
    {
    	super(160);
    }
    
	public MySensorEventListener(LocalService localService, int defaultBpm) {
		super(defaultBpm);
	}

	/**
	 * Does nothing, so every sample passed in is discarded.
	 */
	public void handleNewAcceleration(double acceleration, long timestampInNanos, Object object)
    {

    }

    /**
     * Return true if this class uses a fixed workout music tempo
     */
    public boolean useFixedWorkoutBpm()
    {
    	return true;
    }


}
