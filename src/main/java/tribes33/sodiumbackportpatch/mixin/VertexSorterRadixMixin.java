/*
 * When the radixTransparentSorting option is on, replaces the vertex sorter's sort with a radix
 * sort. Each position's float key from getKey is mapped to an order-preserving int and inverted,
 * then sorted indirectly, and the index permutation is returned in place of the original result.
 * With the option off, the original sort runs unchanged.
 */
package tribes33.sodiumbackportpatch.mixin;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.sorting.RadixSort;

@Mixin(targets = "me/jellysquid/mods/sodium/client/util/sorting/VertexSorters$AbstractVertexSorter", remap = false)
public abstract class VertexSorterRadixMixin {
    @Shadow
    protected abstract float getKey(Vector3f position);

    @Inject(method = "sort([Lorg/joml/Vector3f;)[I", at = @At("HEAD"), cancellable = true, remap = false)
    private void sodiumModernBackport$radixSort(Vector3f[] positions, CallbackInfoReturnable<int[]> cir) {
        if (!SodiumBackportPatch.CONFIG.radixTransparentSorting) return;

        int length = positions.length;
        int[] keys = new int[length];
        int[] perm = new int[length];

        for (int i = 0; i < length; i++) {
            float dist = this.getKey(positions[i]);
            int key = sodiumModernBackport$floatToComparableInt(dist);
            // Bitwise NOT reverses the ordering, since a < b gives ~a > ~b.
            keys[i] = ~key;
            perm[i] = i;
        }

        RadixSort.sortIndirect(perm, keys, true);
        SodiumBackportPatch.recordRadixSort(length);
        cir.setReturnValue(perm);
    }

    private static int sodiumModernBackport$floatToComparableInt(float value) {
        int bits = Float.floatToRawIntBits(value);
        // A negative float has its sign bit set, so the shift and mask give 0x7fffffff and its low
        // 31 bits are flipped; positives pass unchanged. Signed int order then matches float
        // order, e.g. -2.0f maps to 0xBFFFFFFF, below -1.0f's 0xC07FFFFF.
        return bits ^ ((bits >> 31) & 0x7fffffff);
    }
}
