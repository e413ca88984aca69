/*
 * Stand-in for ActionBar-PullToRefresh 0.9's PullToRefreshLayout, which no registry here serves.
 * The pull gesture and the spinner are the support library's SwipeRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PullToRefreshLayout extends SwipeRefreshLayout
{
    // Named in full: SwipeRefreshLayout has an OnRefreshListener of its own.
    uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener;

    public PullToRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean refreshing = isRefreshing();
        boolean handled = super.onTouchEvent(event);
        // A pull let go past the threshold turns the spinner on: the refresh starts there.
        if(!refreshing && isRefreshing() && listener != null)
            listener.onRefreshStarted(this);
        return handled;
    }

    public void setRefreshComplete()
    {
        setRefreshing(false);
    }
}
