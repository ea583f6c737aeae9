/*
 * Contract for chat-completion backends: an asynchronous call taking messages, a token limit and a
 * temperature.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface AiProvider {
    CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature);

    /**
     * Optional pre-warm hook. No-op by default.
     */
    default void warmUp() {
    }
}
