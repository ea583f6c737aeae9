// Stand-in for the host (Fabric API), not the real library: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** HUD layers drawn by the host over the game, in order. */
public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        // The id is ignored here, while Fabric API keeps it so the element can later be replaced
        // or removed.
        ELEMENTS.add(element);
    }

    /** Host side: the registered elements. */
    public static List<HudElement> elements() {
        return ELEMENTS;
    }

    /** The frame's delta tracker is not modelled by the stand-in (null). */
    @FunctionalInterface
    public interface HudElement {
        void extractRenderState(GuiGraphicsExtractor context, Object tickCounter);
    }
}
