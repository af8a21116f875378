/*
 * Fuse kinds; RADIO_PROXIMITY definitions must carry a positive proximity height.
 */
package net.vallavia.mhwarfare.modules.mortars.definition;

public enum MortarFuseMode {
    IMPACT,
    RADIO_PROXIMITY
}
