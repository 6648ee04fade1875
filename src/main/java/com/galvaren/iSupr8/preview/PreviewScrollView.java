/*
 * A ScrollView that records whether a touch is in progress, snaps to the nearest page when a touch
 * ends, and forwards every scroll to one listener. Paging assumes each clip's page is exactly
 * getHeight() tall. setVideos supplies the count that keeps the snap inside the list.
 */
package com.galvaren.iSupr8.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.galvaren.iSupr8.model.VideoDetails;

/**
 * The gallery's paging scroll view: each clip is one view height tall, and a released drag settles
 * on the nearest clip.
 */
public class PreviewScrollView extends ScrollView {

	private PreviewScrollViewListener scrollViewListener = null;
	private boolean touching = false;
	private VideoDetails videos = null;

	public PreviewScrollView(Context context) {
		super(context);
	}

	public PreviewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(PreviewScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * Starts the view in its loading state: counted as touching, so the scrolls that lay out the
	 * first clips keep the buttons hidden until setTouching(false).
	 */
	public void firstcounter() {
		touching = true;
	}

	public boolean isTouching() {
		return touching;
	}

	public void setTouching(boolean touching) {
		this.touching = touching;
	}

	public void setVideos(VideoDetails videos) {
		this.videos = videos;
	}

	/**
	 * Scrolls the clip at index, whose page is view, into view.
	 */
	public void setImage(View view, int index) {
		smoothScrollTo(0, view != null ? view.getTop() : index * getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ScrollView handles the drag or fling first; the flag and the snap follow.
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			touching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			settle();
		}
		return handled;
	}

	private void settle() {
		int height = getHeight();
		// Before layout the height is 0, and returning here keeps the position instead of dividing
		// by it.
		if (height == 0)
			return;
		// For example, height 800 and scrollY 1300 give 1.625, which rounds to page 2, so the view
		// scrolls to 1600.
		int page = Math.round((float) getScrollY() / height);
		// With 2 clips, page 2 becomes 1, at 800; with no clips it becomes 0, never -1. Before
		// setVideos no clamp applies.
		if (videos != null && page > videos.size() - 1)
			page = Math.max(videos.size() - 1, 0);
		smoothScrollTo(0, page * height);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Also fires for the smooth scrolls of settle and setImage, not only for drags.
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
