package ru.telvovel.smoothgl.gpu;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL43;

import ru.telvovel.smoothgl.SmoothGL;

/**
 * Compute shader (GL 4.3+) set up for GPU-side chunk hashing.
 * Hash dispatch itself is not implemented; {@link #computeHash} always returns -1.
 */
public final class GpuHashCompute {

    private static volatile boolean enabled = false;
    private static volatile boolean computeAvailable = false;
    /**
     * Holds the shader id between compile and link, then the program id; -1 means not built.
     * A failed compile or link deletes what it created and leaves -1.
     */
    private static int computeProgram = -1;
    private static int ssboBinding = 0;

    // Compute shader for a simplified xxHash64-style hash
    private static final String COMPUTE_SHADER_SOURCE =
        "#version 430 core\n" +
        "\n" +
        "layout(local_size_x = 64) in;\n" +
        "\n" +
        "layout(std430, binding = 0) buffer DataBuffer {\n" +
        "    uint data[];\n" +
        "};\n" +
        "\n" +
        "layout(std430, binding = 1) buffer HashBuffer {\n" +
        "    uint hash[];\n" +
        "};\n" +
        "\n" +
        "// xxHash64 constants cut to their high 32 bits, the width of uint\n" +
        "const uint PRIME1 = 0x9E3779B1u;\n" +
        "const uint PRIME2 = 0xC2B2AE3Du;\n" +
        "const uint PRIME5 = 0x27D4EB2Fu;\n" +
        "\n" +
        "void main() {\n" +
        "    uint idx = gl_GlobalInvocationID.x;\n" +
        "    if (idx >= hash.length()) return;\n" +
        "\n" +
        "    uint h = PRIME5 + hash.length();\n" +
        "    uint stride = hash.length() / 8;\n" +
        "\n" +
        "    for (uint i = 0; i < 8; i++) {\n" +
        "        uint byteIdx = idx + i * stride / 8;\n" +
        "        if (byteIdx < data.length()) {\n" +
        "            uint b = data[byteIdx];\n" +
        "            h ^= b * PRIME5;\n" +
        "            h = (h << 11) | (h >> 21);\n" +
        "            h *= PRIME1;\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    hash[idx] = h;\n" +
        "}\n";

    private GpuHashCompute() {}

    public static void setEnabled(boolean v) {
        enabled = v;
        // Only runs while computeProgram is -1: once built it is kept, after a failure it is
        // retried.
        if (v && computeProgram == -1) {
            initialize();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Initializes compute shader for hashing.
     */
    public static void initialize() {
        if (!GL.getCapabilities().OpenGL43) {
            SmoothGL.LOGGER.warn("[GpuHashCompute] OpenGL 4.3 not available, compute hashing disabled");
            computeAvailable = false;
            return;
        }

        try {
            // The shader object is kept in computeProgram until the link succeeds, then replaced
            // by the program id.
            computeProgram = GL43.glCreateShader(GL43.GL_COMPUTE_SHADER);
            GL43.glShaderSource(computeProgram, COMPUTE_SHADER_SOURCE);
            // Needs a current GL context on this thread, as do all GL calls here.
            GL43.glCompileShader(computeProgram);

            int success = GL43.glGetShaderi(computeProgram, GL43.GL_COMPILE_STATUS);
            if (success == 0) {
                String log = GL43.glGetShaderInfoLog(computeProgram);
                SmoothGL.LOGGER.error("[GpuHashCompute] Compute shader compilation failed: " + log);
                GL43.glDeleteShader(computeProgram);
                computeProgram = -1;
                computeAvailable = false;
                return;
            }

            // On link failure this program object and the shader are deleted.
            int program = GL43.glCreateProgram();
            GL43.glAttachShader(program, computeProgram);
            GL43.glLinkProgram(program);

            success = GL43.glGetProgrami(program, GL43.GL_LINK_STATUS);
            if (success == 0) {
                String log = GL43.glGetProgramInfoLog(program);
                SmoothGL.LOGGER.error("[GpuHashCompute] Program linking failed: " + log);
                GL43.glDeleteProgram(program);
                GL43.glDeleteShader(computeProgram);
                computeProgram = -1;
                computeAvailable = false;
                return;
            }

            // The shader stays attached; deleting it now frees it together with the program.
            GL43.glDeleteShader(computeProgram);
            computeProgram = program;
            computeAvailable = true;
            SmoothGL.LOGGER.info("[GpuHashCompute] GPU compute hashing initialized");

        } catch (Exception e) {
            SmoothGL.LOGGER.error("[GpuHashCompute] Initialization failed: " + e.getMessage());
            computeAvailable = false;
        }
    }

    /**
     * Checks if compute shader hashing is available.
     */
    public static boolean isAvailable() {
        return computeAvailable;
    }

    /**
     * Always returns -1, meaning the caller should hash on the CPU.
     */
    public static long computeHash(int ssboId, int dataSize) {
        // Both branches return -1; callers must treat -1 as "hash on the CPU".
        if (enabled && computeAvailable) {
            // GPU dispatch is not implemented
            return -1;
        }
        return -1;
    }

    /**
     * Cleans up compute shader resources.
     */
    public static void cleanup() {
        if (computeProgram != -1) {
            // Only a linked program is kept, so this is always a program id.
            GL43.glDeleteProgram(computeProgram);
            computeProgram = -1;
        }
    }
}
