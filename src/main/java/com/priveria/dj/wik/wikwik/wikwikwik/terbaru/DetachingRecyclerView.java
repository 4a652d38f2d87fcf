/*
 * Keeps RecyclerView's behavior except for one step: once the view has been detached from its
 * window, the adapter is dropped. The three constructors only pass their arguments to
 * RecyclerView.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
    A RecyclerView that releases its adapter whenever it is detached from the window.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach. Passing true removes and recycles the views
        // currently shown, so they are not kept bound to the old adapter.
        swapAdapter(null, true);
    }

}
