package android.util;

/**
 * Stand-in for android.util.FloatMath, which Android removed in API 23: float versions of
 * java.lang.Math's functions, for Util.getDistance.
 */
public class FloatMath {

	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}
}
