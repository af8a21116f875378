// Stand-in for net.minecraft.client.particle.SpriteSet (no textures behind it).
package net.minecraft.client.particle;

public class SpriteSet {
}
