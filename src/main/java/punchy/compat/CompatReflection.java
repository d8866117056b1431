package punchy.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads other mods' public APIs by reflection, since they are not on the build path. Any failure (the
 * class or member missing, another version, an exception inside the other mod) answers null, so each
 * caller falls back to its neutral answer.
 */
final class CompatReflection {
    /** Some lookups run every frame; the method scan runs once per class and name. */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private CompatReflection() {}

    static Object callStatic(String className, String name, Object... args) {
        try {
            return invoke(Class.forName(className), null, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            // A null target throws inside the try and answers null, so results can be chained from
            // call to call without null checks.
            return invoke(target.getClass(), target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static Object staticField(String className, String name) {
        try {
            return Class.forName(className).getField(name).get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static Object field(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Methods are matched by name and argument count; the APIs asked have no overloads of those. */
    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        // The key is class, name and argument count, for example "a.B#get/1". A null from the scan
        // is not stored, so a missing method is searched again on every call.
        Method method = METHODS.computeIfAbsent(type.getName() + '#' + name + '/' + args.length, key -> {
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
                    return candidate;
                }
            }
            return null;
        });
        // A method that is absent answers null rather than throwing.
        return method == null ? null : method.invoke(target, args);
    }
}
