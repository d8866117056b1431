// Stand-in for Forge's net.minecraftforge.forgespi.locating.IModFile (a mod's jar or folder).
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** A path inside the mod file, from path segments. */
    Path findResource(String... path);
}
