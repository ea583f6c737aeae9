package com.lanbenex.aichatgamesolver.v26_2.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** An AI completion backend. */
public interface AiProvider {
    /**
     * Sends the messages and returns the model's raw text.
     *
     * @param maxTokens  response budget
     * @param temperature sampling temperature (0 = deterministic)
     */
    CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature);

    /** Pre-warms the connection to this provider. No-op by default. */
    default void warmUp() {
    }
}
