// Stand-in for the host's net.minecraft.CrashReportCategory (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, Object value) {
        entries.put(name, String.valueOf(value));
        return this;
    }

    // A lazily computed detail; a failure is recorded in place of the value.
    public CrashReportCategory setDetail(String name, CrashReportDetail<String> detail) {
        try {
            entries.put(name, detail.call());
        } catch (Throwable t) {
            entries.put(name, "~~ERROR~~ " + t);
        }
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return "-- " + title + " -- " + entries;
    }
}
