// Stand-in for net.minecraft.client.OptionInstance (a named value).
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T m_231551_() { return value; }

    @Override
    public String toString() { return key + "=" + value; }
}
