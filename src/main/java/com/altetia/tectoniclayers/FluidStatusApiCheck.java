/*
 * Writes every public method of Aquifer.FluidStatus, inherited ones included, and each public
 * constructor, found by reflection, to methods.txt in the working directory, one line per member.
 */
package com.altetia.tectoniclayers;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.world.level.levelgen.Aquifer;

public class FluidStatusApiCheck {
    public static void check() {
        // The PrintWriter(String) constructor creates the file or truncates an existing one, and
        // try-with-resources closes it even when writing fails.
        try (PrintWriter out = new PrintWriter("methods.txt")) {
            for (Method m : Aquifer.FluidStatus.class.getMethods()) {
                out.println("FluidStatus: " + m.toString());
            }
            for (Constructor<?> c : Aquifer.FluidStatus.class.getConstructors()) {
                out.println("Constructor: " + c.toString());
            }
        } catch (Exception e) {}
    }
}
