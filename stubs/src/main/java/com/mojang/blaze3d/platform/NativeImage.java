// Stand-in for Minecraft's NativeImage: RGBA pixels in native memory, allocated through lwjgl.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA;

        public int m_85161_() {
            return 4;
        }
    }

    public long f_84964_;
    private final int width;
    private final int height;

    /**
     * Only RGBA exists here, unlike Minecraft's NativeImage, which also has RGB and luminance
     * formats. This constructor does not reject a non-positive width or height, which Minecraft's
     * does with IllegalArgumentException.
     */
    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4;
        this.f_84964_ = calloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
    }

    public int m_84982_() {
        return this.width;
    }

    public int m_85084_() {
        return this.height;
    }

    public Format m_85102_() {
        return Format.RGBA;
    }

    public void m_84988_(int x, int y, int abgr) {
        MemoryUtil.memPutInt(this.address(x, y), abgr);
    }

    public int m_84985_(int x, int y) {
        return MemoryUtil.memGetInt(this.address(x, y));
    }

    public void m_85054_(NativeImage other) {
        if (other.width != this.width || other.height != this.height) {
            throw new IllegalArgumentException("Image sizes differ");
        }
        MemoryUtil.memCopy(other.address(0, 0), this.address(0, 0), (long) this.width * this.height * 4);
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Not a PNG image");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < read.getHeight(); y++) {
            for (int x = 0; x < read.getWidth(); x++) {
                int argb = read.getRGB(x, y);
                image.m_84988_(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
            }
        }
        return image;
    }

    private long address(int x, int y) {
        if (this.f_84964_ == 0) {
            throw new IllegalStateException("Image is not allocated");
        }
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside " + this.width + "x" + this.height);
        }
        return this.f_84964_ + ((long) y * this.width + x) * 4;
    }

    @Override
    public void close() {
        if (this.f_84964_ != 0) {
            MemoryUtil.nmemFree(this.f_84964_);
            this.f_84964_ = 0;
        }
    }
}
