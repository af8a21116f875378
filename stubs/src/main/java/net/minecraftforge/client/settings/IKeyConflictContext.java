// Stand-in for net.minecraftforge.client.settings.IKeyConflictContext.
package net.minecraftforge.client.settings;

/**
 * Lacks Forge's conflicts method.
 */
public interface IKeyConflictContext {
    boolean isActive();
}
