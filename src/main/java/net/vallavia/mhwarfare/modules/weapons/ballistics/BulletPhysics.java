/*
 * Advances a bullet's position and velocity with a fourth-order Runge-Kutta step. Acceleration
 * combines gravity with drag, using a drag coefficient interpolated from speed tables and an
 * exponential air density. Parameters carry mass, diameter, drag scale and which table to use. The
 * profile-based overloads build Parameters from the profile's own fields and use no wind.
 * damageAtTenMetres uses those overloads to find the speed a cartridge keeps at 10 metres.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

/** Bullet flight under gravity and air drag proportional to the square of the speed relative to the wind. */
public final class BulletPhysics {
    public static final double GRAVITY = 9.80665D;
    /**
     * Fixed timestep of 1/160 second, used by damageAtTenMetres.
     */
    public static final double STEP = 1.0D / 160.0D;

    private BulletPhysics() {}

    public record Vector(double x, double y, double z) {
        public Vector add(Vector other) { return new Vector(x + other.x, y + other.y, z + other.z); }
        public Vector scale(double factor) { return new Vector(x * factor, y * factor, z * factor); }
        public double speed() { return Math.sqrt(x * x + y * y + z * z); }
    }

    public record State(Vector position, Vector velocity) {}

    public record Parameters(double mass, double diameter, double dragScale, boolean pistol) {
        public static Parameters of(CartridgeProfile profile) {
            return new Parameters(profile.mass, profile.diameter, profile.dragScale, profile.pistol());
        }
        /**
         * Kinetic energy, half of mass times speed squared.
         */
        public double energy(double speed) { return 0.5D * mass * speed * speed; }
    }

    /**
     * Paired tables: each speed entry matches the drag coefficient at the same index, and speeds
     * must rise for the lookup to work.
     */
    private static final double[] RIFLE_SPEED = {0,250,300,340,400,500,580,659,744,833,900,1200};
    private static final double[] RIFLE_CD = {0.20,0.20,0.24,0.48,0.46,0.37,0.339235,0.322094,0.30285,0.28875,0.278,0.25};
    private static final double[] PISTOL_SPEED = {0,200,260,280,296,310,340,400,900};
    private static final double[] PISTOL_CD = {0.22,0.22,0.225,0.235,0.267,0.335,0.48,0.5,0.4};

    public static double dragCoefficient(CartridgeProfile profile, double speed) {
        return dragCoefficient(Parameters.of(profile), speed);
    }

    public static double dragCoefficient(Parameters projectile, double speed) {
        double[] xs = projectile.pistol ? PISTOL_SPEED : RIFLE_SPEED;
        double[] ys = projectile.pistol ? PISTOL_CD : RIFLE_CD;
        // Finds the first table speed above the given speed and interpolates linearly from the
        // entry before it. Example: rifle speed 320 lies between 300 and 340, giving 0.24 + 0.24 *
        // 20 / 40 = 0.36 before scaling.
        for (int i = 1; i < xs.length; i++) if (speed < xs[i]) {
            double raw = ys[i - 1] + (ys[i] - ys[i - 1])
                    * (Math.max(xs[0], speed) - xs[i - 1]) / (xs[i] - xs[i - 1]);
            return raw * projectile.dragScale;
        }
        // At or above the last table speed, the last coefficient is held constant.
        return ys[ys.length - 1] * projectile.dragScale;
    }

    public static double density(double altitude) {
        // Sea-level density 1.225 falling with an 8500 scale height. Altitude is clamped to -1000
        // through 50000, so extreme heights cannot overflow the exponential.
        return 1.225D * Math.exp(-Math.max(-1_000.0D, Math.min(50_000.0D, altitude)) / 8_500.0D);
    }

    private static Vector acceleration(Parameters projectile, Vector position, Vector velocity,
                                       double seaLevel, Vector windVelocity) {
        // Drag works on velocity relative to the moving air, so a tailwind reduces drag and a
        // crosswind pushes the bullet sideways.
        Vector rel = velocity.add(windVelocity.scale(-1.0D));
        double speed = rel.speed();
        double area = Math.PI * projectile.diameter * projectile.diameter / 4.0D;
        // Multiplying by speed and then by each relative component gives drag proportional to
        // speed squared along the relative velocity. Altitude is measured from seaLevel.
        double dragMass = 0.5D * density(position.y - seaLevel) * dragCoefficient(projectile, speed) * area / projectile.mass * speed;
        return new Vector(-dragMass * rel.x, -GRAVITY - dragMass * rel.y, -dragMass * rel.z);
    }

    public static State step(CartridgeProfile profile, State state, double dt, double seaLevel) {
        return step(Parameters.of(profile), state, dt, seaLevel, new Vector(0, 0, 0));
    }

    public static State step(Parameters projectile, State state, double dt, double seaLevel, Vector windVelocity) {
        // Rejects NaN, infinity, non-positive steps and steps over 0.05 seconds with
        // IllegalArgumentException.
        if (!Double.isFinite(dt) || dt <= 0.0D || dt > 0.05D) throw new IllegalArgumentException("ballistic timestep");
        Vector p1 = state.position;
        Vector v1 = state.velocity;
        Vector a1 = acceleration(projectile, p1, v1, seaLevel, windVelocity);
        // Midpoint and end probes reuse the start state with each earlier slope, and the result
        // weights the four slopes 1, 2, 2, 1 over dt / 6.
        Vector p2 = p1.add(v1.scale(dt * 0.5D));
        Vector v2 = v1.add(a1.scale(dt * 0.5D));
        Vector a2 = acceleration(projectile, p2, v2, seaLevel, windVelocity);
        Vector p3 = p1.add(v2.scale(dt * 0.5D));
        Vector v3 = v1.add(a2.scale(dt * 0.5D));
        Vector a3 = acceleration(projectile, p3, v3, seaLevel, windVelocity);
        Vector p4 = p1.add(v3.scale(dt));
        Vector v4 = v1.add(a3.scale(dt));
        Vector a4 = acceleration(projectile, p4, v4, seaLevel, windVelocity);
        return new State(
                p1.add(v1.add(v2.scale(2.0D)).add(v3.scale(2.0D)).add(v4).scale(dt / 6.0D)),
                v1.add(a1.add(a2.scale(2.0D)).add(a3.scale(2.0D)).add(a4).scale(dt / 6.0D)));
    }

    public static float damageAtTenMetres(CartridgeProfile profile) {
        // Fires along x from the origin with no wind and zero sea level, using the profile's own
        // muzzle speed and parameters.
        State state = new State(new Vector(0, 0, 0), new Vector(profile.muzzleSpeed, 0, 0));
        while (state.position.x < 10.0D) {
            State previous = state;
            state = step(profile, state, STEP, 0.0D);
            if (state.position.x >= 10.0D) {
                // Linear interpolation of speed at exactly 10 metres. Example: a step from x 9.5
                // to 10.8 gives a fraction of 0.5 / 1.3, about 0.38.
                double fraction = (10.0D - previous.position.x) / (state.position.x - previous.position.x);
                return profile.damage(previous.velocity.speed() + fraction * (state.velocity.speed() - previous.velocity.speed()));
            }
        }
        return profile.damage(state.velocity.speed());
    }
}
