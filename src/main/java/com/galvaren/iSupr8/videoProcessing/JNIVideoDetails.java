/*
 * Holds four ints that nothing in the class changes after construction. The native caller fixes
 * the constructor's parameter order, so reordering it breaks that call. toString gives, for
 * example, "width:640 height:480 duration:12 frameRate:30" for logs.
 */
package com.galvaren.iSupr8.videoProcessing;

/**
 * Details of a video or image file, built by the native naGetVideoDetails. The native side calls
 * the (int, int, int, int) constructor: width, height, duration in seconds and frame rate.
 */
public class JNIVideoDetails {
	private int width;
	private int height;
	private int duration;
	private int frameRate;

	public JNIVideoDetails(int width, int height, int duration, int frameRate)
	{
		this.width = width;
		this.height = height;
		this.duration = duration;
		this.frameRate = frameRate;
	}

	public String toString()
	{
		return "width:" + width + " height:" + height + " duration:" + duration + " frameRate:" + frameRate;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getDuration() {
		return duration;
	}
	public int getFrameRate() {
		return frameRate;
	}
}
