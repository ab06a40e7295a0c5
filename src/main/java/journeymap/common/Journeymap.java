/*
 * Gives the mod one shared Log4j logger named journeymap; the class cannot be instantiated.
 */
package journeymap.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Journeymap {
    private static final Logger LOGGER = LogManager.getLogger("journeymap");

    private Journeymap() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
