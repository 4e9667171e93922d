/*
 * Scrolls the given view to x 0 and to the screen's trackInfoScrollY, reading that field only when
 * run.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable77287 implements Runnable
{
  final Audio77287 activity;
  final ScrollView scrollView;

  ScrollToPositionRunnable77287(Audio77287 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  public final void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
