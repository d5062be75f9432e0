// Stand-in for Mojang's NativeImage: only the members the mod calls. Pixels live off-heap as in the
// game (LWJGL's MemoryUtil, ABGR ints, 4 bytes a texel); PNGs are read and written through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private final long size;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        // The game throws an IllegalArgumentException for a zero or negative width or height; this
        // stub has no such check.
        this.size = (long) width * height * format.components;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
    }

    /** read: decodes a PNG into RGBA. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage png = ImageIO.read(in);
        if (png == null) {
            throw new IOException("Not an image");
        }
        NativeImage image = new NativeImage(png.getWidth(), png.getHeight(), false);
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                int argb = png.getRGB(x, y);
                image.m_84988_(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
            }
        }
        return image;
    }

    /** format */
    public Format m_85102_() {
        return format;
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA: ABGR in memory order R, G, B, A. */
    public int m_84985_(int x, int y) {
        // The game throws unless the format is RGBA; this getter and the setter below accept any
        // format.
        check(x, y);
        return MemoryUtil.memGetInt(pixels + ((long) x + (long) y * width) * 4L);
    }

    /** setPixelRGBA */
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        MemoryUtil.memPutInt(pixels + ((long) x + (long) y * width) * 4L, abgr);
    }

    /** upload(level, x, y, skipX, skipY, width, height, mipmap, autoClose): recorded, as there is no GL. */
    public void m_85003_(int level, int x, int y, int skipX, int skipY, int w, int h, boolean mipmap, boolean autoClose) {
        // The game defers the upload with recordRenderCall when off the render thread; this stub
        // always uploads at once.
        check(skipX + w - 1, skipY + h - 1);
        _upload(level, x, y, skipX, skipY, w, h, mipmap, autoClose);
    }

    private void _upload(int level, int x, int y, int skipX, int skipY, int w, int h, boolean mipmap, boolean autoClose) {
        // Unlike the game, this sets only the filters, with no wrap mode or unpack pixel-store
        // settings, and always passes RGBA, not the image's own format.
        GlStateManager._texParameter(3553, 10241, mipmap ? 9986 : 9728);
        GlStateManager._texParameter(3553, 10240, 9728);
        GlStateManager._texSubImage2D(3553, level, x, y, w, h, 6408, 5121, pixels + ((long) skipX + (long) skipY * width) * 4L);
        if (autoClose) {
            close();
        }
    }

    /** flipY: the rows in reverse order. */
    public void m_85122_() {
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x++) {
                int top = m_84985_(x, y);
                m_84988_(x, y, m_84985_(x, height - 1 - y));
                m_84988_(x, height - 1 - y, top);
            }
        }
    }

    /** writeToFile */
    public void m_85066_(Path file) throws IOException {
        m_85056_(file);
    }

    /** writeToFile */
    public void m_85056_(Path file) throws IOException {
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = m_84985_(x, y);
                png.setRGB(x, y, (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16));
            }
        }
        ImageIO.write(png, "png", file.toFile());
    }

    private void check(int x, int y) {
        if (pixels == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
        }
        pixels = 0L;
    }

    public enum Format {
        RGBA(4),
        LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }
    }
}
