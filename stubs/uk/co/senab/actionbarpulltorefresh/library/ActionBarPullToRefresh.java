/*
 * Stand-in for ActionBar-PullToRefresh 0.9's ActionBarPullToRefresh, which no registry here
 * serves: it hands a pull on the layout to the listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh
{
    public static SetupWizard from(Activity activity)
    {
        return new SetupWizard();
    }

    public static class SetupWizard
    {
        private OnRefreshListener listener;

        // SwipeRefreshLayout pulls its one child, the list.
        public SetupWizard allChildrenArePullable()
        {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener)
        {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout)
        {
            layout.listener = listener;
        }
    }
}
