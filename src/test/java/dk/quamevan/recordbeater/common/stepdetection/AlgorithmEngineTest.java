/*
 * Checks AlgorithmEngine.fft on a real 16-sample signal whose band magnitudes are known exactly,
 * comparing each band's abs against the table.
 */
package dk.quamevan.recordbeater.common.stepdetection;

import static org.junit.Assert.assertEquals;

import dk.quamevan.recordbeater.common.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmEngineTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void fftSpreadsAKnownSignalOverItsBands() {
		// 3 + 2 cos(3 turns) + sin(5 turns) over 16 samples: 16 * 3 at band 0, 16 * 2 / 2 at bands 3
		// and 13, 16 / 2 at bands 5 and 11, nothing elsewhere.
		Complex[] x = new Complex[16];
		for (int t = 0; t < 16; t++) {
			// a advances one full turn over the 16 samples, so cos(3a) makes 3 turns.
			double a = 2 * Math.PI * t / 16;
			x[t] = new Complex(3 + 2 * Math.cos(3 * a) + Math.sin(5 * a), 0);
		}
		Complex[] X = AlgorithmEngine.fft(x);
		// Bands 11 and 13 mirror bands 5 and 3, as they do for any real input; 1e-9 allows
		// rounding.
		double[] expected = { 48, 0, 0, 16, 0, 8, 0, 0, 0, 0, 0, 8, 0, 16, 0, 0 };
		for (int k = 0; k < 16; k++) {
			assertEquals("band " + k, expected[k], X[k].abs(), 1e-9);
		}
	}
}
