// Stand-in for the host's net.minecraft.CrashReport (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /**
     * Keeps the throwable as given, while Minecraft's forThrowable first unwraps
     * CompletionException causes.
     */
    public static CrashReport forThrowable(Throwable exception, String title) {
        return new CrashReport(title, exception);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
