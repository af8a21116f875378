/*
 * Pure helpers that turn raw hit amounts into component condition loss and turn a condition into a
 * floored authority multiplier.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

public final class DroneDamageMathV2 {
    private DroneDamageMathV2(){}
    /**
     * Scales by a per-type factor and caps loss at 0.72 per hit; e.g. 10 BLAST gives 0.83, capped
     * to 0.72.
     */
    public static double componentDamage(double input,DroneDamageTypeV2 type){double m=switch(type){case KINETIC->.07;case FRAGMENTATION->.052;case BLAST->.083;case HEAT->.061;case FIRE->.028;case WATER->.018;case STRUCTURAL->.075;case ELECTRICAL->.048;}; return clamp(input*m,0,.72);}
    /**
     * Quadratic curve from floor at condition 0 up to 1 at condition 1; condition 0.5 with floor
     * 0.2 gives 0.2+0.8*0.25=0.4.
     */
    public static double authority(double condition,double floor){condition=clamp(condition,0,1); return floor+(1-floor)*condition*condition;}
    public static double clamp(double v,double min,double max){return Math.max(min,Math.min(max,v));}
}
