// Stand-in for the game's net.minecraft.client.CameraType (first person or one of the third-person views).
package net.minecraft.client;

public enum CameraType {
    /**
     * Only first person exists here; the game also has two third-person views.
     */
    FIRST_PERSON(true);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }
}
