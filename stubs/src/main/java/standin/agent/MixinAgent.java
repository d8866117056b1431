// Stand-in for the game loader's part (Forge's mod launcher starting Mixin): a Java agent that starts the
// real Mixin library and weaves the mod's mixins into the stand-in game classes as they load.
package standin.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        Mixins.addConfiguration("punchy.mixins.json");
        // The loader walks Mixin through its start-up phases; configs are applied once it reaches DEFAULT.
        // gotoPhase is package-private (the loader's own hooks live in Mixin's package), hence reflection.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                // The game's classes are the mixin targets. The config's own package goes through Mixin too,
                // as under the game's loader: it writes the bodies of static @Invoker/@Accessor methods and
                // refuses mixin classes that code references directly. Everything else loads untouched.
                if (className == null
                        || !className.startsWith("net/minecraft/") && !className.startsWith("punchy/mixin/")) {
                    return null;
                }
                try {
                    String name = className.replace('/', '.');
                    return transformer.transformClassBytes(name, name, bytes);
                } catch (Throwable t) {
                    // The JVM drops exceptions thrown here without a word, so show them before the class
                    // loads unwoven.
                    System.err.println("[MixinAgent] weaving " + className + " failed");
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
