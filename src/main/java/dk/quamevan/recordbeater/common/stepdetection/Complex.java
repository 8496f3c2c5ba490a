package dk.quamevan.recordbeater.common.stepdetection;

/**
 * A complex number used as an FFT sample; its value never changes. It also carries the time the
 * sample was taken and the raw x, y, z acceleration it was made from.
 */
public class Complex {

	private final double re;
	private final double im;

	private long timeInNanosec;
	private float x, y, z;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	/** The modulus, sqrt(re^2 + im^2). */
	public double abs() {
		return Math.hypot(re, im);
	}

	public Complex plus(Complex b) {
		return new Complex(re + b.re, im + b.im);
	}

	public Complex minus(Complex b) {
		return new Complex(re - b.re, im - b.im);
	}

	public Complex times(Complex b) {
		return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
	}

	public long getTimeInNanosec() {
		return timeInNanosec;
	}

	public void setTimeInNanosec(long timeInNanosec) {
		this.timeInNanosec = timeInNanosec;
	}

	public void setXyz(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
