package dk.quamevan.recordbeater.common.stepdetection;

/**
 * Signal processing used by the cadence detection.
 */
public class AlgorithmEngine {

	/**
	 * Recursive radix-2 Cooley-Tukey FFT. The length of x must be a power of two. The result is a
	 * new array; x is left as it is.
	 */
	public static Complex[] fft(Complex[] x) {
		int n = x.length;

		if (n == 0 || (n & (n - 1)) != 0)
			throw new IllegalArgumentException("FFT length is not a power of 2: " + n);

		if (n == 1)
			return new Complex[] { x[0] };

		Complex[] half = new Complex[n / 2];

		for (int k = 0; k < n / 2; k++)
			half[k] = x[2 * k];
		Complex[] even = fft(half);

		for (int k = 0; k < n / 2; k++)
			half[k] = x[2 * k + 1];
		Complex[] odd = fft(half);

		// Combine: X[k] = E[k] + w^k O[k] and X[k + n/2] = E[k] - w^k O[k], w = e^(-2 pi i / n)
		Complex[] y = new Complex[n];
		for (int k = 0; k < n / 2; k++) {
			double angle = -2 * Math.PI * k / n;
			Complex wk = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
			y[k] = even[k].plus(wk);
			y[k + n / 2] = even[k].minus(wk);
		}
		return y;
	}
}
