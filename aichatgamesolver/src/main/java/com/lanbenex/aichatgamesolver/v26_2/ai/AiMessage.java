package com.lanbenex.aichatgamesolver.v26_2.ai;

/** One chat message sent to a provider: a role ("system" or "user") and its text. */
public record AiMessage(String role, String content) {

    public static AiMessage system(String content) {
        return new AiMessage("system", content);
    }

    public static AiMessage user(String content) {
        return new AiMessage("user", content);
    }
}
