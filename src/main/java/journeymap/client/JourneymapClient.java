package journeymap.client;

import java.util.Objects;
import java.util.ServiceLoader;

import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.client.api.impl.ClientAPI;
import journeymap.common.Journeymap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * JourneyMap's client, created once by the game at start-up: it creates the client API, initializes the plugins,
 * and tells them when mapping starts and stops.
 */
public class JourneymapClient {
    private static JourneymapClient instance;

    private final ClientAPI clientAPI = new ClientAPI();
    private ResourceKey<Level> mappedDimension;

    public JourneymapClient() {
        instance = this;
        for (ServiceLoader.Provider<IClientPlugin> provider : ServiceLoader.load(IClientPlugin.class).stream().toList()) {
            if (!provider.type().isAnnotationPresent(JourneyMapPlugin.class)) {
                continue;
            }
            try {
                provider.get().initialize(this.clientAPI);
            } catch (Throwable failure) {
                Journeymap.getLogger().error("Plugin {} failed to initialize", provider.type().getName(), failure);
            }
        }
    }

    public static JourneymapClient getInstance() {
        return instance;
    }

    public ClientAPI getClientAPI() {
        return this.clientAPI;
    }

    /** Each client tick: mapping starts when the player joins a world and stops when they leave it; a dimension change is both. */
    public void tick() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        ResourceKey<Level> dimension = player == null ? null : player.m_9236_().m_46472_();
        if (Objects.equals(dimension, this.mappedDimension)) {
            return;
        }
        if (this.mappedDimension != null) {
            ClientEventRegistry.MAPPING_EVENT.fire(new MappingEvent(MappingEvent.Stage.MAPPING_STOPPED));
        }
        this.mappedDimension = dimension;
        if (dimension != null) {
            ClientEventRegistry.MAPPING_EVENT.fire(new MappingEvent(MappingEvent.Stage.MAPPING_STARTED));
        }
    }
}
