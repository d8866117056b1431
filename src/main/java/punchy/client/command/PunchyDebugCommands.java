package punchy.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import punchy.client.debug.PunchyDebug;

/**
 * Client commands that drive {@link PunchyDebug}:
 * {@code /punchy debug pose on|off}, {@code /punchy debug pos <x> <y> <z>} (model pixels) and
 * {@code /punchy debug rot <x> <y> <z>} (degrees). Malformed input is refused by the dispatcher's
 * parser before anything is set.
 */
public final class PunchyDebugCommands {

    private PunchyDebugCommands() {}

    /** Receives the three parsed values of a pos or rot command. */
    private interface Vec3Setter {
        void set(float x, float y, float z);
    }

    /**
     * Every branch ends in an executes, so a command that stops early, such as /punchy debug pos 1
     * 2, is refused.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("punchy")
                .then(Commands.literal("debug")
                        .then(Commands.literal("pose")
                                .then(Commands.literal("on").executes(ctx -> setPose(ctx, true)))
                                .then(Commands.literal("off").executes(ctx -> setPose(ctx, false))))
                        .then(Commands.literal("pos").then(xyz("position", (x, y, z) -> {
                            PunchyDebug.POS_X = x;
                            PunchyDebug.POS_Y = y;
                            PunchyDebug.POS_Z = z;
                        })))
                        .then(Commands.literal("rot").then(xyz("rotation", (x, y, z) -> {
                            PunchyDebug.ROT_X = x;
                            PunchyDebug.ROT_Y = y;
                            PunchyDebug.ROT_Z = z;
                        })))));
    }

    /**
     * The result 1 reports one success; false keeps the feedback from being broadcast to
     * operators.
     */
    private static int setPose(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        PunchyDebug.DEBUG_POSITION_ENABLED = enabled;
        ctx.getSource().sendSuccess(() -> Component.literal("Punchy debug pose " + (enabled ? "on" : "off")), false);
        return 1;
    }

    /** The {@code <x> <y> <z>} float arguments, executing {@code setter} once all three parse. */
    private static RequiredArgumentBuilder<CommandSourceStack, Float> xyz(String what, Vec3Setter setter) {
        // The z argument is nested under y, and y under x, so the setter runs only after all three
        // parse. floatArg has no bounds, so any float, negative included, is accepted.
        return Commands.argument("x", FloatArgumentType.floatArg())
                .then(Commands.argument("y", FloatArgumentType.floatArg())
                        .then(Commands.argument("z", FloatArgumentType.floatArg()).executes(ctx -> {
                            float x = FloatArgumentType.getFloat(ctx, "x");
                            float y = FloatArgumentType.getFloat(ctx, "y");
                            float z = FloatArgumentType.getFloat(ctx, "z");
                            setter.set(x, y, z);
                            // The echoed values are the parsed floats as Java prints them, such as
                            // 1.0.
                            ctx.getSource().sendSuccess(() -> Component.literal("Punchy debug " + what + " set to " + x + " " + y + " " + z), false);
                            return 1;
                        })));
    }
}
