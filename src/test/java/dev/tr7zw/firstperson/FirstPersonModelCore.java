package dev.tr7zw.firstperson;

/** Stands for First-person Model's core class in tests: the members FirstPersonModelCompat reads. */
public class FirstPersonModelCore {
    /**
     * A static instance, so the compat code can reach it without a constructor.
     */
    public static final FirstPersonModelCore instance = new FirstPersonModelCore();
    /**
     * Public and mutable so tests can change it; true by default.
     */
    public boolean enabled = true;
    public final Config config = new Config();

    public boolean isEnabled() {
        return enabled;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        /**
         * False by default.
         */
        public boolean vanillaHands;
    }
}
