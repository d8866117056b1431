// Stand-in for the game's net.minecraft.client.OptionInstance (one settings value).
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /**
     * There is no set() here, unlike the game's, so the value never changes after construction.
     */
    public T get() {
        return value;
    }
}
