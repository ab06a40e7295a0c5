package journeymap.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class ImageUtil {
    private ImageUtil() {
    }

    /** A new image of the same size and pixels. */
    public static NativeImage copyImage(NativeImage source) {
        NativeImage copy = new NativeImage(source.m_84982_(), source.m_85084_(), false);
        copy.m_85054_(source);
        return copy;
    }
}
