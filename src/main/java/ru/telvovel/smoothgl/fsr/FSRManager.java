package ru.telvovel.smoothgl.fsr;

import org.lwjgl.opengl.GL30;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * FSR-style upscaling for SmoothGL.
 * Renders at a lower resolution into an offscreen framebuffer and upscales it to the
 * display resolution with a simple sharpening shader, falling back to a linear blit
 * when the shader is unavailable.
 */
public final class FSRManager {

    private static volatile boolean enabled = false;
    /**
     * The defaults agree: mode 2 maps to RENDER_SCALES[2] = 0.67.
     */
    private static volatile int qualityMode = 2; // 0=Performance, 1=Balanced, 2=Quality, 3=UltraQuality
    private static volatile float renderScale = 0.67f; // Default quality scale
    private static volatile int renderWidth = 0;
    private static volatile int renderHeight = 0;
    private static volatile int displayWidth = 0;
    private static volatile int displayHeight = 0;

    // Quality modes
    public static final int QUALITY_PERFORMANCE = 0;
    public static final int QUALITY_BALANCED = 1;
    public static final int QUALITY_QUALITY = 2;
    public static final int QUALITY_ULTRA_QUALITY = 3;

    // Render scales for each quality mode
    private static final float[] RENDER_SCALES = {
        0.5f,   // Performance: 50%
        0.59f,  // Balanced: 59%
        0.67f,  // Quality: 67%
        0.77f   // Ultra Quality: 77%
    };

    // OpenGL resources
    private static int fbo = -1;
    private static int colorTexture = -1;
    private static int depthTexture = -1;
    private static int upscaleProgram = -1;  // CAS sharpening shader
    private static int vao = -1;

    // CAS vertex shader
    private static final String CAS_VERTEX_SHADER = """
        #version 330 core
        layout(location = 0) in vec2 aPos;
        layout(location = 1) in vec2 aTexCoord;
        out vec2 TexCoord;
        void main() {
            TexCoord = aTexCoord;
            gl_Position = vec4(aPos, 0.0, 1.0);
        }
        """;

    // CAS fragment shader: simple neighbour-based sharpening
    private static final String CAS_FRAGMENT_SHADER = """
        #version 330 core
        in vec2 TexCoord;
        out vec4 FragColor;
        uniform sampler2D uTexture;
        uniform vec2 uTexelSize;
        uniform float uSharpness; // CAS sharpness (0.0-1.0)

        void main() {
            vec2 offset = uTexelSize * uSharpness;
            vec4 color = texture(uTexture, TexCoord);

            // Simple sharpening kernel
            vec4 colorL = texture(uTexture, TexCoord + vec2(-offset.x, 0.0));
            vec4 colorR = texture(uTexture, TexCoord + vec2(offset.x, 0.0));
            vec4 colorU = texture(uTexture, TexCoord + vec2(0.0, -offset.y));
            vec4 colorD = texture(uTexture, TexCoord + vec2(0.0, offset.y));

            // Apply sharpening
            vec4 sharpened = color * 5.0 - (colorL + colorR + colorU + colorD);

            // Mix original with sharpened based on sharpness
            FragColor = mix(color, sharpened, uSharpness * 0.5);
        }
        """;

    private FSRManager() {}

    /**
     * Disabling deletes GL objects, so it must run with the GL context current. Enabling creates
     * nothing; resources are built by the next setResolution.
     */
    public static void setEnabled(boolean v) {
        enabled = v;
        if (!v) {
            // Clean up resources when disabled
            cleanup();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setQualityMode(int mode) {
        // Out-of-range modes are clamped to 0..3, and the mode's preset scale replaces any custom
        // scale.
        qualityMode = Math.max(QUALITY_PERFORMANCE, Math.min(QUALITY_ULTRA_QUALITY, mode));
        renderScale = RENDER_SCALES[qualityMode];
    }

    public static int getQualityMode() {
        return qualityMode;
    }

    public static void setRenderScale(float scale) {
        // Clamped to 0.25..1.0. Like a mode change, it only affects the buffers at the next
        // setResolution.
        renderScale = Math.max(0.25f, Math.min(1.0f, scale));
    }

    public static float getRenderScale() {
        return renderScale;
    }

    /**
     * Set the display resolution. This should be called when the window is resized.
     */
    public static void setResolution(int displayW, int displayH) {
        displayWidth = displayW;
        displayHeight = displayH;
        if (enabled) {
            // Truncated: 1920x1080 at 0.67 gives 1286x723.
            renderWidth = (int)(displayW * renderScale);
            renderHeight = (int)(displayH * renderScale);
            // Order matters. createFBO calls cleanup(), which also deletes the program and VAO, so
            // both must be rebuilt after it.
            createFBO();
            createShaders();
            createVAO();
        }
    }

    /**
     * Create the framebuffer object for FSR rendering.
     */
    private static void createFBO() {
        // A zero size, for example a minimized window, skips creation and leaves the existing
        // objects untouched.
        if (renderWidth <= 0 || renderHeight <= 0) return;

        // Clean up existing resources
        cleanup();

        // Create FBO
        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);

        // Create color texture
        colorTexture = GL30.glGenTextures();
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, colorTexture);
        // A null data pointer (0L) allocates storage at render size without uploading pixels.
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8,
            renderWidth, renderHeight, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, 0L);
        // Linear filtering lets the upscale pass sample between low-resolution texels.
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D,
            GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D,
            GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
            GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, colorTexture, 0);

        // Create depth texture
        depthTexture = GL30.glGenTextures();
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, depthTexture);
        // One combined depth-stencil texture serves both attachments.
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8,
            renderWidth, renderHeight, 0, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, 0L);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D,
            GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D,
            GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
            GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_TEXTURE_2D, depthTexture, 0);

        // Check FBO completeness
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // On failure every handle returns to -1. bindFBO then does nothing and unbindFBO only
        // restores the default framebuffer.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            SmoothGL.LOGGER.error("[FSR] Framebuffer incomplete: " + status);
            cleanup();
        }

        // Leaves the default framebuffer bound; bindFBO binds this one when a frame starts.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Create CAS shader programs.
     */
    private static void createShaders() {
        // Reused if present, like the VAO. createFBO's cleanup() clears it, so only a zero size,
        // which skips createFBO, keeps the existing program.
        if (upscaleProgram != -1) return;

        // Vertex shader
        int vertexShader = GL30.glCreateShader(GL30.GL_VERTEX_SHADER);
        GL30.glShaderSource(vertexShader, CAS_VERTEX_SHADER);
        GL30.glCompileShader(vertexShader);

        // Check compilation
        int success = GL30.glGetShaderi(vertexShader, GL30.GL_COMPILE_STATUS);
        if (success == 0) {
            String log = GL30.glGetShaderInfoLog(vertexShader);
            SmoothGL.LOGGER.error("[FSR] Vertex shader compilation failed: " + log);
            // On any failure here upscaleProgram stays -1, since createFBO just cleared it, so
            // upscaling falls back to a linear blit. The shaders created so far are deleted.
            GL30.glDeleteShader(vertexShader);
            return;
        }

        // Fragment shader
        int fragmentShader = GL30.glCreateShader(GL30.GL_FRAGMENT_SHADER);
        GL30.glShaderSource(fragmentShader, CAS_FRAGMENT_SHADER);
        GL30.glCompileShader(fragmentShader);

        // Check compilation
        success = GL30.glGetShaderi(fragmentShader, GL30.GL_COMPILE_STATUS);
        if (success == 0) {
            String log = GL30.glGetShaderInfoLog(fragmentShader);
            SmoothGL.LOGGER.error("[FSR] Fragment shader compilation failed: " + log);
            GL30.glDeleteShader(vertexShader);
            GL30.glDeleteShader(fragmentShader);
            return;
        }

        // Create program
        upscaleProgram = GL30.glCreateProgram();
        GL30.glAttachShader(upscaleProgram, vertexShader);
        GL30.glAttachShader(upscaleProgram, fragmentShader);
        GL30.glLinkProgram(upscaleProgram);

        // Check linking
        success = GL30.glGetProgrami(upscaleProgram, GL30.GL_LINK_STATUS);
        if (success == 0) {
            String log = GL30.glGetProgramInfoLog(upscaleProgram);
            SmoothGL.LOGGER.error("[FSR] Program linking failed: " + log);
            // Deleted and reset so performCasUpscale takes the blit path.
            GL30.glDeleteProgram(upscaleProgram);
            GL30.glDeleteShader(vertexShader);
            GL30.glDeleteShader(fragmentShader);
            upscaleProgram = -1;
            return;
        }

        // Clean up
        GL30.glDeleteShader(vertexShader);
        GL30.glDeleteShader(fragmentShader);

        SmoothGL.LOGGER.info("[FSR] CAS shaders compiled successfully");
    }

    /**
     * Create VAO for fullscreen quad.
     */
    private static void createVAO() {
        // Reused if present. cleanup() resets it to -1, which forces a rebuild after createFBO.
        if (vao != -1) return;

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        // Fullscreen quad vertices
        float[] vertices = {
            // Position   TexCoord
            -1.0f,  1.0f,  0.0f, 1.0f,
            -1.0f, -1.0f,  0.0f, 0.0f,
             1.0f, -1.0f,  1.0f, 0.0f,
             1.0f,  1.0f,  1.0f, 1.0f
        };

        // Two triangles forming the quad.
        int[] indices = {0, 1, 2, 0, 2, 3};

        // Create VBO
        int vbo = GL30.glGenBuffers();
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbo);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, vertices, GL30.GL_STATIC_DRAW);

        // Create EBO
        int ebo = GL30.glGenBuffers();
        // The element buffer binding is recorded in the bound VAO, so it must be bound while the
        // VAO is.
        GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, ebo);
        GL30.glBufferData(GL30.GL_ELEMENT_ARRAY_BUFFER, indices, GL30.GL_STATIC_DRAW);

        // Position attribute
        GL30.glVertexAttribPointer(0, 2, GL30.GL_FLOAT, false, 4 * Float.BYTES, 0L);
        GL30.glEnableVertexAttribArray(0);

        // TexCoord attribute
        GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
        GL30.glEnableVertexAttribArray(1);

        // The VAO is unbound while the element buffer is still bound, so the VAO keeps it.
        GL30.glBindVertexArray(0);
        // Both buffers are held by the VAO; deleting the names now frees them with the VAO.
        GL30.glDeleteBuffers(vbo);
        GL30.glDeleteBuffers(ebo);
    }

    /**
     * Bind the FSR framebuffer for rendering at low resolution.
     */
    public static void bindFBO() {
        if (!enabled || fbo == -1) return;
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        // Matches the texture size, so the scene fills the whole low-resolution target.
        GL30.glViewport(0, 0, renderWidth, renderHeight);
    }

    /**
     * Unbind the FSR framebuffer and apply CAS upscaling.
     */
    public static void unbindFBO() {
        // The default framebuffer and full viewport are restored even when upscaling is off.
        if (!enabled || fbo == -1) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glViewport(0, 0, displayWidth, displayHeight);
            return;
        }

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL30.glViewport(0, 0, displayWidth, displayHeight);

        // Apply CAS sharpening upscaling
        performCasUpscale();
    }

    /**
     * Perform CAS (Contrast Adaptive Sharpening) upscaling.
     */
    private static void performCasUpscale() {
        if (upscaleProgram == -1 || vao == -1) {
            // Fallback to simple blit
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, renderWidth, renderHeight,
                0, 0, displayWidth, displayHeight, GL30.GL_COLOR_BUFFER_BIT, GL30.GL_LINEAR);
            return;
        }

        // Use CAS shader for sharpening upscaling
        GL30.glUseProgram(upscaleProgram);
        GL30.glBindVertexArray(vao);

        // Bind render texture
        GL30.glActiveTexture(GL30.GL_TEXTURE0);
        // Only the color texture is sampled; the depth attachment is not used by the upscale.
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, colorTexture);

        // Set uniforms
        GL30.glUniform1i(GL30.glGetUniformLocation(upscaleProgram, "uTexture"), 0);
        // Texel size is taken from the display, not the render texture, so offsets are in display
        // pixels.
        GL30.glUniform2f(GL30.glGetUniformLocation(upscaleProgram, "uTexelSize"),
            1.0f / displayWidth, 1.0f / displayHeight);
        // At 0.5, neighbours are sampled half a display pixel away and mixed in at weight 0.25.
        GL30.glUniform1f(GL30.glGetUniformLocation(upscaleProgram, "uSharpness"), 0.5f);

        // Draw quad
        GL30.glDrawElements(GL30.GL_TRIANGLES, 6, GL30.GL_UNSIGNED_INT, 0L);

        // Clean up
        GL30.glBindVertexArray(0);
        GL30.glUseProgram(0);
    }

    /**
     * Clean up all OpenGL resources.
     */
    public static void cleanup() {
        // Safe to repeat: each handle is deleted only if present, then reset to -1.
        if (colorTexture != -1) {
            GL30.glDeleteTextures(colorTexture);
            colorTexture = -1;
        }
        if (depthTexture != -1) {
            GL30.glDeleteTextures(depthTexture);
            depthTexture = -1;
        }
        if (fbo != -1) {
            GL30.glDeleteFramebuffers(fbo);
            fbo = -1;
        }
        if (upscaleProgram != -1) {
            GL30.glDeleteProgram(upscaleProgram);
            upscaleProgram = -1;
        }
        if (vao != -1) {
            GL30.glDeleteVertexArrays(vao);
            vao = -1;
        }
    }

    public static int getRenderWidth() {
        return renderWidth;
    }

    public static int getRenderHeight() {
        return renderHeight;
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    public static String getStats() {
        if (!enabled) {
            return "FSR: disabled";
        }
        return String.format("FSR: mode=%d scale=%.2f render=%dx%d display=%dx%d CAS=enabled",
            qualityMode, renderScale, renderWidth, renderHeight, displayWidth, displayHeight);
    }
}
