package journeymap.api.plugins;

/**
 * Marks a plugin meant for development only.
 */
public interface IDevOnlyPlugin {
}
