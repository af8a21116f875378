// Stand-in for software.bernie.geckolib.core.object.DataTicket (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.core.object;

public class DataTicket<D> {
    private final String id;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + "]";
    }
}
