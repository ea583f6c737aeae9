package com.lanbenex.aichatgamesolver.v26_3.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * All provider backends implement this: take a conversation, return the model's
 * text reply as a future.
 */
public interface AiProvider {
    /**
     * Resolves with the reply text. The token cap and temperature are given per call, not per
     * instance.
     */
    CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature);

    /**
     * Optional hook to open the provider's connection ahead of time.
     * Does nothing by default.
     */
    default void warmUp() {
    }
}
