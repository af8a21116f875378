// Stand-in for net.minecraftforge.eventbus.api.Event.
package net.minecraftforge.eventbus.api;

public class Event {
    /**
     * Forge's Event also stores a Result through getResult and setResult; here only the enum
     * exists.
     */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    private boolean canceled;
    private EventPriority phase;

    public Event() {
    }

    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null && c != Event.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                    + getClass().getCanonicalName());
        }
        canceled = cancel;
    }

    public void setPhase(EventPriority value) {
        phase = value;
    }
}
