/*
 * Keeps a VisibilityForest of section coordinates in step with Sodium's RenderSectionManager, and
 * uses it in place of the occlusion graph search when the viewport's section lies outside the
 * loaded graph. Added sections, scheduled rebuilds and section-info updates add coordinates.
 * Removals and sections left without content drop them, and destroy clears the forest. The forest
 * is sized from the render distance at construction. Every hook except construction and destroy
 * returns early while the modernVisibilityTree option is off, so the forest misses changes made
 * during that time.
 */
package tribes33.sodiumbackportpatch.mixin;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.class_4076;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.visibility.VisibilityForest;

@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class VisibilityTreeManagerMixin {
    @Shadow
    @Final
    private Long2ReferenceMap<RenderSection> sectionByPosition;

    @Shadow
    @Final
    private class_638 world;

    @Unique
    private final VisibilityForest sodiumModernBackport$visibilityForest = new VisibilityForest();

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$initVisibilityTree(class_638 world, int renderDistance, CommandList commandList, CallbackInfo ci) {
        this.sodiumModernBackport$visibilityForest.ensureCapacity(renderDistance);
    }

    @Inject(method = "onSectionAdded", at = @At("TAIL"), remap = false)
    private void sodiumModernBackport$sectionAdded(int x, int y, int z, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.modernVisibilityTree) return;
        RenderSection section = this.sectionByPosition.get(class_4076.method_18685(x, y, z));
        // Only sections that have flags set or a pending update enter the forest, so a freshly
        // added empty section stays out.
        if (section != null && (section.getFlags() != 0 || section.getPendingUpdate() != null)) {
            this.sodiumModernBackport$visibilityForest.add(x, y, z);
            SodiumBackportPatch.recordVisibilityTreeMutation(true);
        }
    }

    @Inject(method = "scheduleRebuild", at = @At("TAIL"), remap = false)
    private void sodiumModernBackport$scheduledRebuild(int x, int y, int z, boolean important, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.modernVisibilityTree) return;
        RenderSection section = this.sectionByPosition.get(class_4076.method_18685(x, y, z));
        // A pending rebuild is enough to add a section, even while its flags are still zero.
        if (section != null && section.getPendingUpdate() != null) {
            this.sodiumModernBackport$visibilityForest.add(x, y, z);
        }
    }

    /**
     * Runs at HEAD, before Sodium removes the section, and drops the coordinate whatever the
     * section held.
     */
    @Inject(method = "onSectionRemoved", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$sectionRemoved(int x, int y, int z, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.modernVisibilityTree) return;
        this.sodiumModernBackport$visibilityForest.remove(x, y, z);
        SodiumBackportPatch.recordVisibilityTreeMutation(false);
    }

    @Inject(method = "updateSectionInfo", at = @At("TAIL"), remap = false)
    private void sodiumModernBackport$sectionInfoChanged(RenderSection render, BuiltSectionInfo info, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.modernVisibilityTree) return;
        if (info != null && render.getFlags() != 0) {
            this.sodiumModernBackport$visibilityForest.add(render.getChunkX(), render.getChunkY(), render.getChunkZ());
        } else if (render.getPendingUpdate() == null) {
            this.sodiumModernBackport$visibilityForest.remove(render.getChunkX(), render.getChunkY(), render.getChunkZ());
        }
    }

    @Redirect(method = "createTerrainRenderList", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/occlusion/OcclusionCuller;findVisible(Lme/jellysquid/mods/sodium/client/render/chunk/occlusion/OcclusionCuller$Visitor;Lme/jellysquid/mods/sodium/client/render/viewport/Viewport;FZI)V"), remap = false)
    private void sodiumModernBackport$treeFallback(OcclusionCuller culler, OcclusionCuller.Visitor visitor, Viewport viewport, float searchDistance, boolean useOcclusionCulling, int frame) {
        // Falls back to Sodium's own graph search unless the option is on and the viewport's
        // section is missing from the graph.
        if (!SodiumBackportPatch.CONFIG.modernVisibilityTree || !this.sodiumModernBackport$isOutOfGraph(viewport.getChunkCoord())) {
            culler.findVisible(visitor, viewport, searchDistance, useOcclusionCulling, frame);
            return;
        }
        // Each coordinate the forest reports is looked up in sectionByPosition and visited with
        // the flag true; coordinates no longer mapped to a section are skipped.
        VisibilityForest.ForestTraversalStats stats = this.sodiumModernBackport$visibilityForest.traverse((x, y, z) -> {
            RenderSection section = this.sectionByPosition.get(class_4076.method_18685(x, y, z));
            if (section != null) visitor.visit(section, true);
        }, viewport, searchDistance);
        SodiumBackportPatch.recordVisibilityTreeTraversal(stats.trees(), stats.nodeTests(), stats.leafTests(), stats.leavesVisited());
    }

    @Unique
    private boolean sodiumModernBackport$isOutOfGraph(class_4076 pos) {
        int y = pos.method_10264();
        // Counts as out of graph only when the section Y lies from method_32891 inclusive to
        // method_31597 exclusive and no section is mapped there, so a viewport above or below that
        // range always uses the normal search.
        return y >= this.world.method_32891() && y < this.world.method_31597() && !this.sectionByPosition.containsKey(pos.method_18694());
    }

    @Inject(method = "destroy", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$destroyVisibilityTree(CallbackInfo ci) {
        this.sodiumModernBackport$visibilityForest.clear();
    }
}
