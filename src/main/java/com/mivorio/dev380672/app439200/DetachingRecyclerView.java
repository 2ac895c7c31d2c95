package com.mivorio.dev380672.app439200;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Subclass of RecyclerView that unsets its adapter when it's
 * detached from the view hierarchy, clearing the recycled views
 * held in its pool.
 */

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // setAdapter treats the null adapter as incompatible, so the pooled views are dropped and
        // no longer hold onto the detached hierarchy.
        setAdapter(null);
    }
}
