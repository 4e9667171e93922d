/*
 * When run, scrolls the given view to x 0 and to the screen's trackInfoScrollY, read at run time.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable77289 implements Runnable
{
  final Audio77289 activity;
  final ScrollView scrollView;

  ScrollToPositionRunnable77289(Audio77289 audio77289, ScrollView aScrollView)
  {
    activity = audio77289;
    scrollView = aScrollView;
  }

  public final void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
