package net.vallavia.mhwarfare.modules.ordnance.runtime;

/** Determines whether an accepted blast represents a ground crater or an air burst. */
public enum OrdnanceBurstGeometry {
	/**
	 * Also the fallback when no geometry is given, and the only geometry that can damage terrain.
	 */
	SURFACE_IMPACT,
	AIRBURST
}
