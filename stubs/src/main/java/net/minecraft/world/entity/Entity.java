// Stand-in for the game's net.minecraft.world.entity.Entity: the state fields the mod reads, settable by a host.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private Level level;
    private int id;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    /** Distance walked, growing 0.6 per block moved on the ground; walkDistO is last tick's. */
    public float walkDist;
    public float walkDistO;
    public boolean sprinting;
    public Pose pose = Pose.STANDING;
    public boolean onGround;
    public boolean inWater;
    /** Standing in rain (open sky while it rains). */
    public boolean inRain;
    public boolean swimming;
    public boolean onFire;
    /** The entity this one rides, or null. */
    public Entity vehicle;
    private int ticksFrozen;

    /**
     * The type is dropped in this stub; the game's Entity keeps it and returns it from getType.
     */
    public Entity(EntityType<?> type, Level level) {
        this.level = level;
    }

    public Level level() { return level; }
    public void setId(int id) { this.id = id; }

    public double getY() { return position.y; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /** Yaw in degrees. */
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    /** Pitch in degrees; positive looks down. */
    public float getXRot() { return xRot; }

    public boolean onGround() { return onGround; }
    public boolean isInWater() { return inWater; }
    public boolean isInWaterOrRain() { return inWater || inRain; }
    public boolean isSwimming() { return swimming; }
    public boolean isSprinting() { return sprinting; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    /** The swimming pose out of water: crawling through a one-block gap. */
    public boolean isVisuallyCrawling() { return pose == Pose.SWIMMING && !inWater; }
    public boolean isOnFire() { return onFire; }
    public Entity getVehicle() { return vehicle; }

    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    /** Powder-snow ticks until fully frozen (the game's 140). */
    public int getTicksRequiredToFreeze() { return 140; }
}
