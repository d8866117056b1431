// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManager: files across the selected packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The file from the topmost pack that has it. */
    Optional<Resource> getResource(Identifier id);

    /** Every file under the folder in any namespace whose id passes the filter; upper packs win. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
