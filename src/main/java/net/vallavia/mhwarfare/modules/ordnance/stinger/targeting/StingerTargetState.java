/*
 * Lock phases a session moves through; IDLE is what a cleared session reports.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.targeting;

public enum StingerTargetState {
    IDLE,
    SEARCHING,
    ACQUIRING,
    LOCKED
}
