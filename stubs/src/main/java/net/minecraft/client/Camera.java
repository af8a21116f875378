// Stand-in for net.minecraft.client.Camera (position and rotation taken from the entity it is set up on).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    private boolean detached;

    /**
     * Takes the entity's eye position and angles without partial-tick interpolation, and ignores
     * detached and mirrored, unlike the game, which pulls the camera back or turns it round for
     * third person.
     */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        if (entity != null) {
            this.position = entity.m_146892_();
            m_90572_(entity.m_146908_(), entity.m_146909_());
        }
    }

    // Sets the view angles (the frame applies the ones that ComputeCameraAngles leaves).
    public void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public boolean m_90594_() { return detached; }

    public Vec3 m_90583_() { return position; }
    public Entity m_90592_() { return entity; }
    public Quaternionf m_253121_() { return rotation; }
    /**
     * Always NONE here; the game reports the fluid at the camera position.
     */
    public FogType m_167685_() { return FogType.NONE; }
}
