/*
 * Runs texture work on the client thread. executeOrWait calls the supplier directly when already
 * on that thread. Otherwise it posts the work through the injected queue and blocks the caller
 * until the work finishes, then returns its result or rethrows its failure. enqueue posts without
 * waiting. The two constructor functions decide the thread test and the queue, and production()
 * binds both to the game client.
 */
package journeymap.client.texture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Runs texture work on the client thread.
 */
public final class OverlayTextureDispatcher {
    private final BooleanSupplier onClientThread;
    private final Consumer<Runnable> clientQueue;

    OverlayTextureDispatcher(BooleanSupplier onClientThread, Consumer<Runnable> clientQueue) {
        this.onClientThread = onClientThread;
        this.clientQueue = clientQueue;
    }

    static OverlayTextureDispatcher production() {
        return new OverlayTextureDispatcher(() -> Minecraft.m_91087_().m_18695_(), task -> Minecraft.m_91087_().m_18689_(task));
    }

    /** Runs the work at once on the client thread; from another thread, queues it there and waits for its result. */
    public <T> T executeOrWait(Supplier<T> work) {
        if (this.onClientThread.getAsBoolean()) {
            return work.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        this.clientQueue.accept(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            // Blocks the calling thread until the client thread has run the task, with no timeout,
            // so that thread must keep draining its queue.
            return result.join();
        } catch (CompletionException wrapped) {
            // join wraps the task's failure in a CompletionException. Unwrapping unchecked causes
            // makes the queued path throw the same exception as a direct call, and any other cause
            // stays wrapped.
            if (wrapped.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            if (wrapped.getCause() instanceof Error error) {
                throw error;
            }
            throw wrapped;
        }
    }

    public void enqueue(Runnable task) {
        this.clientQueue.accept(task);
    }
}
