// Stand-in for Minecraft's ResourceManager: ns:path is assets/ns/path in a folder under resourcepacks/
// of the working directory, or else on the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> m_213713_(ResourceLocation location) {
        String file = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        Path packs = Path.of("resourcepacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> folders = Files.list(packs)) {
                // Files.list order is unspecified, so which of several packs wins is not fixed,
                // unlike the game's ordered pack stack.
                Optional<Path> packed = folders.map(folder -> folder.resolve(file)).filter(Files::isRegularFile).findFirst();
                if (packed.isPresent()) {
                    return Optional.of(new Resource(packed.get().toUri().toURL()));
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        URL onClassPath = ResourceManager.class.getClassLoader().getResource(file);
        return Optional.ofNullable(onClassPath).map(Resource::new);
    }
}
