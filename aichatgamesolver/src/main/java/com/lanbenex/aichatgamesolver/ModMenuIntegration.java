package com.lanbenex.aichatgamesolver;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wires up Mod Menu's config button with a hand-rolled {@link ConfigScreenFactory}
 * proxy. The in-game key ({@code key.aichatgamesolver.open_config}) is available
 * even when Mod Menu is absent; this just adds a Mod Menu entry where installed.
 */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu calls Object methods on the proxy too, so hashCode, equals and toString are
        // answered here; only create is forwarded, and anything else throws.
        return (ConfigScreenFactory<Object>) Proxy.newProxyInstance(
                ConfigScreenFactory.class.getClassLoader(),
                new Class<?>[]{ConfigScreenFactory.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // args[0] is the parent screen Mod Menu passes in.
                    case "create" -> createScreen(args[0]);
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "AI ChatGame Solver config screen factory";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * String-named + reflective so the version's {@code .compat.ModMenuScreens}
     * collaborator is only loaded for the running build.
     */
    private static Object createScreen(Object parent) throws Throwable {
        // The build package is resolved on each call, so only the running build's ModMenuScreens
        // class is ever loaded.
        Class<?> cls = Class.forName("com.lanbenex.aichatgamesolver."
                + AiChatGameSolverBootstrap.variant() + ".compat.ModMenuScreens");
        Method create = cls.getMethod("create", Object.class);
        try {
            return create.invoke(null, parent);
        } catch (InvocationTargetException e) {
            // Rethrows the build's own exception rather than the reflection wrapper.
            throw e.getCause();
        }
    }
}
