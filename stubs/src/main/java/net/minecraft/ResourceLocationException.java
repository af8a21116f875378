// Stand-in for net.minecraft.ResourceLocationException: thrown for malformed ids.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
