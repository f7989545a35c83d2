package unnamed;

// Bit layout of packed map tile values, one entry per layer
public interface TileFlags {
    /**
     * Layer 0 uses bits 0-7 and layer 1 bits 8-15. Flips use bits 24-27.
     */
    int[] layerShifts = {0, 8};
    int[] layerMasks = {255, '\uff00'};
    int[] flipXBits = {24, 26};
    int[] flipYBits = {25, 27};
}
