/*
 * Two-value setting that names whether an owner is excluded from or included in damage.
 */
package net.vallavia.mhwarfare.modules.ordnance.runtime;

public enum OrdnanceOwnerDamagePolicy {
    EXCLUDE_OWNER,
    INCLUDE_OWNER
}
