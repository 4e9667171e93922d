/*
 * Empty final class with only a package-private no-argument constructor.
 */
package com.talritor.com;

final class PlayerSwitchMaps
{

    PlayerSwitchMaps()
    {
    }
}
