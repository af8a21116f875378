/*
 * Lists the casing kinds, each with a stable integer id, used in synced data and save tags, and
 * three per-axis scale factors; the kinds share X and Y and differ only in Z.
 */
package net.vallavia.mhwarfare.modules.weapons.casing;

public enum SpentCasingType {
    PISTOL(0, 0.72F, 0.72F, 0.82F),
    RIFLE(1, 0.72F, 0.72F, 1.18F);

    private final int id;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;

    SpentCasingType(int id, float scaleX, float scaleY, float scaleZ) {
        this.id = id;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public int id() {
        return this.id;
    }

    public float scaleX() {
        return this.scaleX;
    }

    public float scaleY() {
        return this.scaleY;
    }

    public float scaleZ() {
        return this.scaleZ;
    }

    /**
     * Linear lookup by id. Any unknown id returns PISTOL instead of null, which the entity's load
     * and type accessor depend on.
     */
    public static SpentCasingType byId(int id) {
        for (SpentCasingType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return PISTOL;
    }
}
