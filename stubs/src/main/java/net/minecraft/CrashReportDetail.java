// Stand-in for the host's net.minecraft.CrashReportDetail (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft;

import java.util.concurrent.Callable;

public interface CrashReportDetail<V> extends Callable<V> {
}
