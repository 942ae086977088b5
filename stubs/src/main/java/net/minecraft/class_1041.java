// Stand-in for Minecraft (not served here): Window: a hidden GLFW window whose OpenGL context is current on the
// thread that made it. The GUI scale is 1, so scaled and framebuffer sizes agree.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class class_1041 {
    private final long handle;

    class_1041(int width, int height) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft* 1.21.1", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create a window with an OpenGL 3.2 context");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public int method_4486() {
        return method_4489();
    }

    public int method_4502() {
        return method_4506();
    }

    public int method_4489() {
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return w[0];
    }

    public int method_4506() {
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return h[0];
    }

    /** Swaps the buffers and polls window events. */
    public void method_15998() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }
}
