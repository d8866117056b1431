// Stand-in for the game's net.minecraft.client.Options: camera type and the controls list.
package net.minecraft.client;

public class Options {
    /** Every key binding in the controls screen; Forge appends mod bindings on registration. */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);

    /** The "View Bobbing" setting. */
    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    /**
     * There is no setter here, so this always gives FIRST_PERSON; the game's Options can change
     * the camera type.
     */
    public CameraType getCameraType() {
        return cameraType;
    }
}
