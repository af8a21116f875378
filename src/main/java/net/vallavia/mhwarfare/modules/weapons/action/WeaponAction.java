/*
 * Names the five intents a weapon item can be asked to handle.
 */
package net.vallavia.mhwarfare.modules.weapons.action;

public enum WeaponAction {
    FIRE,
    RELOAD,
    EJECT_MAGAZINE,
    TOGGLE_SAFETY,
    INSPECT
}
