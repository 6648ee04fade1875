/*
 * Called from onScrollChanged for drags and programmatic smooth scrolls alike.
 */
package com.galvaren.iSupr8.preview;

/**
 * Told of every scroll of a PreviewScrollView.
 */
public interface PreviewScrollViewListener {
	void onScrollChanged(PreviewScrollView scrollView, int x, int y, int oldx, int oldy);
}
