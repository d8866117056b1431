// Stand-in for Minecraft's NativeImage: a decoded image read with javax.imageio, pixels as ARGB.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        return new NativeImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** ARGB, alpha in bits 24-31. */
    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    @Override
    public void close() {
        image = null;
    }
}
