package com.talritor.com;

/**
 * Set on a ChooserHistoryModel to stop the launch of a chosen target.
 */
interface LaunchVetoPolicy
{
    /**
     * True stops the launch; the choice is then not recorded.
     */
    boolean isLaunchVetoed();
}
