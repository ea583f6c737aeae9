package com.lanbenex.aichatgamesolver.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * An AI backend that completes a chat into plain text; callers stay
 * provider-agnostic.
 */
public interface AiProvider {

    /**
     * Sends {@code messages} and returns the model's text reply.
     *
     * @param messages    conversation to complete
     * @param maxTokens   completion cap
     * @param temperature sampling temperature
     */
    CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature);

    /** Best-effort warm-up hook; does nothing by default. */
    default void warmUp() {
    }
}
