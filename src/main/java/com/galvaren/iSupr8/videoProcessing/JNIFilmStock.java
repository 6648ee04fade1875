/*
 * Holds the eight numbers that describe a film stock's color response: blue and red chroma factors
 * at shadow, midtone and highlight, plus brightness and saturation. VideoProcessor copies these
 * out of a model FilmStock into one of these objects and passes it to its native processing
 * methods. toString renders every value for logging.
 */
package com.galvaren.iSupr8.videoProcessing;

public class JNIFilmStock {
	/**
	 * These defaults apply only with the no-argument constructor; the eight-argument constructor
	 * overwrites all of them.
	 */
	private float blueChromaAtShadow = 1.07f;
	private float blueChromaAtMidtone = 1.0f;
	private float blueChromaAtHighlight = .87f;
	private float redChromaAtShadow = 1.0f;
	private float redChromaAtMidtone = 1.08f;
	private float redChromaAtHighlight = 1.05f;
	private float brightness = 1.0f;
	private float saturation = 1.0f;

	public JNIFilmStock()
	{
	}

	/**
	 * Arguments follow field order: the three blue values, the three red values, then brightness
	 * and saturation. All are unchecked floats, so swapping two arguments just stores them in the
	 * wrong fields.
	 */
	public JNIFilmStock(float blueCS, float blueCM, float blueCH, float redCS, float redCM, float redCH, float bright, float sat)
	{
		blueChromaAtShadow = blueCS;
		blueChromaAtMidtone = blueCM;
		blueChromaAtHighlight = blueCH;
		redChromaAtShadow = redCS;
		redChromaAtMidtone = redCM;
		redChromaAtHighlight = redCH;
		brightness = bright;
		saturation = sat;
	}
	/**
	 * Produces space-separated name:value pairs, ending in "brightness:1.0 saturation:1.0" for the
	 * defaults.
	 */
	public String toString()
	{
		return "blueChromaAtShadow:" + blueChromaAtShadow + " blueChromaAtMidtone:"
			+ blueChromaAtMidtone + " blueChromaAtHighlight:" + blueChromaAtHighlight
			+ " redChromaAtShadow:" + redChromaAtShadow + " redChromaAtMidtone:"
			+ redChromaAtMidtone + " redChromaAtHighlight:" + redChromaAtHighlight
			+ " brightness:" + brightness + " saturation:" + saturation;
	}
	public float getBlueChromaAtShadow() {
		return blueChromaAtShadow;
	}
	public void setBlueChromaAtShadow(float blueChromaAtShadow) {
		this.blueChromaAtShadow = blueChromaAtShadow;
	}
	public float getBlueChromaAtMidtone() {
		return blueChromaAtMidtone;
	}
	public void setBlueChromaAtMidtone(float blueChromaAtMidtone) {
		this.blueChromaAtMidtone = blueChromaAtMidtone;
	}
	public float getBlueChromaAtHighlight() {
		return blueChromaAtHighlight;
	}
	public void setBlueChromaAtHighlight(float blueChromaAtHighlight) {
		this.blueChromaAtHighlight = blueChromaAtHighlight;
	}
	public float getRedChromaAtShadow() {
		return redChromaAtShadow;
	}
	public void setRedChromaAtShadow(float redChromaAtShadow) {
		this.redChromaAtShadow = redChromaAtShadow;
	}
	public float getRedChromaAtMidtone() {
		return redChromaAtMidtone;
	}
	public void setRedChromaAtMidtone(float redChromaAtMidtone) {
		this.redChromaAtMidtone = redChromaAtMidtone;
	}
	public float getRedChromaAtHighlight() {
		return redChromaAtHighlight;
	}
	public void setRedChromaAtHighlight(float redChromaAtHighlight) {
		this.redChromaAtHighlight = redChromaAtHighlight;
	}
	public float getBrightness() {
		return brightness;
	}
	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}
	public float getSaturation() {
		return saturation;
	}
	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

}
