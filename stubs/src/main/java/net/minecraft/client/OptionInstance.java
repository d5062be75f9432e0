// Stand-in for Minecraft's OptionInstance: a named value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    /** set */
    public void m_231514_(T value) {
        // Stored without validation or update callback here, unlike Minecraft.
        this.value = value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
