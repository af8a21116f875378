/*
 * Damage categories that choose candidate components, scaling factors and cascade targets.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

public enum DroneDamageTypeV2 { KINETIC, FRAGMENTATION, BLAST, HEAT, FIRE, WATER, STRUCTURAL, ELECTRICAL }
