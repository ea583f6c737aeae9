/*
 * Contract for an AI backend: complete returns a future holding the response text, and warmUp is
 * an optional hook that does nothing unless overridden.
 */
package com.lanbenex.aichatgamesolver.v26_1.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface AiProvider {

    /**
     * Run a chat-completion-style request.
     *
     * @param messages  system + user messages
     * @param maxTokens cap on response tokens
     * @param temperature sampling temperature
     */
    CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature);

    /** Optional warm-up of the provider. Default no-op. */
    default void warmUp() {}
}
