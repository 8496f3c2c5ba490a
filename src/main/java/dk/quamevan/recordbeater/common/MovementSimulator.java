/*
 * Simulates a stream of acceleration readings on its own thread and pushes them to a
 * step-detection listener, one about every 10 ms, until the thread is interrupted.
 */
package dk.quamevan.recordbeater.common;

import java.util.Calendar;
import java.util.Random;

public class MovementSimulator extends Thread{

	dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener listener;
	public MovementSimulator(dk.quamevan.recordbeater.common.stepdetection.MySensorEventListener listener) {
		super();
		this.listener = listener;
	}
	
	public void run() 
	{
		while (true)
		{
			Calendar c = Calendar.getInstance();
			

			double acceleration = 5.0d;
			if (13 % 1 == 0)
			{
				acceleration = 6.0d;
			}
			
			Random r = new Random();
			double noise = r.nextDouble();
			// Random noise lowers the value by up to 5%, so readings vary slightly instead of
			// repeating exactly.
			acceleration = acceleration * (1 -  (noise * 0.05d));
			// Wall-clock milliseconds are multiplied by one million to give the nanosecond
			// timestamp the listener expects.
			long timestampInNanos = (long) (c.getTimeInMillis() * 1000000d);
			
			listener.handleNewAcceleration(acceleration, timestampInNanos, null);
			
			// sleep 0.01 sec
			try {
				Thread.sleep(10, 0);
			} catch (InterruptedException e) {
				// An interrupt asks the simulator to stop.
				return;
			}
		}
	}
}
