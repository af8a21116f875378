package net.vallavia.mhwarfare.modules.ordnance.runtime;

import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;

/** Optional hook letting targets adjust incoming ordnance damage. */
public interface OrdnanceDamageTarget {
	/**
	 * Runs after the drone multiplier. Returning 0.01 or less cancels both the hit and the push.
	 */
	default double modifyOrdnanceDamage(OrdnanceDefinition definition, double incomingDamage) {
		return incomingDamage;
	}
}
