package ru.telvovel.smoothgl.cull;

/**
 * Counts what the cull hooks left out: one call counts one culled entity, block entity or
 * particle. At frame end the current frame's counts become "last frame" and add to the totals.
 */
public final class CullStats {
    private int entities;
    private int blockEntities;
    private int particles;

    private int lastEntities;
    private int lastBlockEntities;
    private int lastParticles;

    private long totalEntities;
    private long totalBlockEntities;
    private long totalParticles;

    public void entityCulled() { entities++; }
    public void blockEntityCulled() { blockEntities++; }
    public void particleCulled() { particles++; }

    /** Frame roll, called once at the end of each frame. */
    public void endFrame() {
        lastEntities = entities;
        lastBlockEntities = blockEntities;
        lastParticles = particles;
        totalEntities += entities;
        totalBlockEntities += blockEntities;
        totalParticles += particles;
        entities = blockEntities = particles = 0;
    }

    public int lastFrameEntitiesCulled() { return lastEntities; }
    public long totalEntitiesCulled() { return totalEntities; }
    public int lastFrameBlockEntitiesCulled() { return lastBlockEntities; }
    public long totalBlockEntitiesCulled() { return totalBlockEntities; }
    public int lastFrameParticlesCulled() { return lastParticles; }
    public long totalParticlesCulled() { return totalParticles; }
}
