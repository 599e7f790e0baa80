// Stand-in for the host's net.minecraft.ReportedException (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft;

public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
        this.report = report;
    }
}
