package journeymap.client.texture;

/**
 * Marks a texture whose pixels JourneyMap itself manages.
 */
public interface TextureAccess {
}
