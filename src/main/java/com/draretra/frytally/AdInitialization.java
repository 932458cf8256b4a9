/*
 * Runs one ad SDK initialization and gives every caller of start the same future. The privacy
 * check runs first on the executor. If it fails, the attempt completes DEFERRED and the shared
 * future is cleared, so a later start tries again. The initialize callback maps to READY or
 * FAILED. Exceptions from initialize or execute also give FAILED, and READY or FAILED stays
 * shared.
 */
package com.draretra.frytally;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Android-free ownership of one ad SDK initialization attempt shared by all callers. */
public final class AdInitialization {
  public enum Outcome { READY, DEFERRED, FAILED }

  /**
   * Null before the first start and after a deferred attempt; otherwise it holds the attempt all
   * callers share.
   */
  private CompletableFuture<Outcome> current;

  public synchronized CompletableFuture<Outcome> start(
      BooleanSupplier checkPrivacyOptions,
      Consumer<Consumer<Boolean>> initialize,
      Executor executor) {
    CompletableFuture<Outcome> running = current;
    if (running != null) return running;

    CompletableFuture<Outcome> attempt = new CompletableFuture<>();
    current = attempt;
    try {
      executor.execute(() -> {
        if (!checkPrivacyOptions.getAsBoolean()) {
          synchronized (AdInitialization.this) {
            if (current == attempt) current = null;
          }
          attempt.complete(Outcome.DEFERRED);
          return;
        }
        try {
          initialize.accept(ready -> attempt.complete(
              ready ? Outcome.READY : Outcome.FAILED));
        } catch (RuntimeException | LinkageError unavailable) {
          attempt.complete(Outcome.FAILED);
        }
      });
    } catch (RuntimeException unavailable) {
      attempt.complete(Outcome.FAILED);
    }
    return attempt;
  }
}
