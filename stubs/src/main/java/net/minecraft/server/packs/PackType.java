// Stand-in for the game's net.minecraft.server.packs.PackType (client assets or server data).
package net.minecraft.server.packs;

public enum PackType {
    /**
     * The game also has SERVER_DATA, under data.
     */
    CLIENT_RESOURCES("assets");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The folder under a pack root holding this type's namespaces. */
    public String getDirectory() {
        return directory;
    }
}
