// Stand-in for the host's net.minecraft.network.chat.ClickEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        SUGGEST_COMMAND
    }
}
