/*
 * Mutable health, fuel and rotation for one radar. Rotation is stored lazily as a phase fixed at
 * an epoch, and every state change first settles elapsed time into phase and fuel. Each active
 * tick burns one fuel. The radar is active only while enabled with health and fuel above zero.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

/** Health, fuel and rotation state of a radar. */
public final class RadarPowerState {
  private float health = RadarMath.MAX_HEALTH; private int fuel; private boolean enabled; private double phase; private long epoch;
  public float health() { return health; }
  public int fuel() { return fuel; }
  public boolean active() { return enabled && health > 0 && fuel > 0; }
  public double phase() { return phase; }
  public long epoch() { return epoch; }
  public double angle(double now) { return RadarMath.angle(phase, epoch, now, active()); }
  /**
   * NaN health becomes 0, values are clamped to their caps, and the radar comes back enabled only
   * if it is still usable.
   */
  public void restore(float savedHealth, int savedFuel, boolean savedEnabled, double savedPhase, long now) { health = Float.isFinite(savedHealth) ? Math.max(0, Math.min(RadarMath.MAX_HEALTH, savedHealth)) : 0; fuel = Math.max(0, Math.min(RadarMath.FUEL_CAPACITY, savedFuel)); phase = Double.isFinite(savedPhase) ? RadarMath.wrap(savedPhase) : 0; epoch = now; enabled = savedEnabled && health > 0 && fuel > 0; }
  /**
   * Refuelling adds 27000 only when the result cannot exceed capacity.
   */
  public boolean refuel() { if (fuel > RadarMath.FUEL_CAPACITY - RadarMath.FUEL_TICKS) return false; fuel += RadarMath.FUEL_TICKS; return true; }
  /**
   * Freezing the current angle into phase before changing enabled keeps the bearing continuous
   * across the toggle.
   */
  public boolean setEnabled(boolean requested, long now) { if (requested && (health <= 0 || fuel <= 0)) return false; phase = angle(now); epoch = now; enabled = requested; return true; }
  public void tick(long now) {
    // An inactive radar keeps its epoch at now, so a later start does not bill idle time.
    if (!active()) { epoch = now; return; }
    // With fuel 5 and 8 ticks elapsed, 5 fuel is consumed, the phase advances 5 degrees, fuel
    // reaches 0 and the radar disables.
    long elapsed = Math.max(0, now - epoch); int consumed = (int) Math.min(elapsed, fuel); phase = RadarMath.wrap(phase + consumed * RadarMath.DEGREES_PER_TICK); epoch = now; fuel -= consumed; if (fuel == 0) enabled = false;
  }
  /**
   * Ticking first charges fuel up to the moment of the hit.
   */
  public boolean damage(float amount, long now) { if (!Float.isFinite(amount) || amount <= 0 || health <= 0) return false; tick(now); health = Math.max(0, health - amount); if (health == 0) enabled = false; return true; }
  public int repairCost() { return RadarMath.repairCost(health); }
  /**
   * Repair restores health but leaves the radar disabled.
   */
  public void repair() { health = RadarMath.MAX_HEALTH; }
}
