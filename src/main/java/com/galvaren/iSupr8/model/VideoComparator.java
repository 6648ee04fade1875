/*
 * Orders VideoDetail objects by ascending timestamp, using signum to turn the long difference into
 * an int result.
 */
package com.galvaren.iSupr8.model;

import java.util.Comparator;

public class VideoComparator implements Comparator<Object> {
	
	public int compare(Object video1, Object video2) {
		VideoDetail detail1 = (VideoDetail) video1;
		VideoDetail detail2 = (VideoDetail) video2;
		return Long.signum(detail1.getTimeStamp() - detail2.getTimeStamp());
	}

}
