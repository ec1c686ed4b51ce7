package veg.mediacapture.sdk.recordmc;

/**
 * ITU-T G.711 encoder: 16-bit linear PCM to 8-bit A-law or mu-law.
 */
public class G711 {
    private static final int[] SEG_END_A = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] SEG_END_U = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    private static final int ULAW_BIAS = 0x84;
    private static final int ULAW_CLIP = 8159;

    private static int segment(int val, int[] table, int size) {
        for (int i = 0; i < size; i++) {
            if (val <= table[i])
                return i;
        }
        return size;
    }

    public byte linear2alaw(int pcm_val) {
        int mask;
        pcm_val = pcm_val >> 3;
        if (pcm_val >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm_val = -pcm_val - 1;
        }
        int seg = segment(pcm_val, SEG_END_A, 8);
        int aval;
        if (seg >= 8) {
            aval = 0x7F;
        } else {
            aval = seg << 4;
            if (seg < 2)
                aval |= (pcm_val >> 1) & 0x0F;
            else
                aval |= (pcm_val >> seg) & 0x0F;
        }
        return (byte) (aval ^ mask);
    }

    public byte linear2ulaw(int pcm_val) {
        int mask;
        pcm_val = pcm_val >> 2;
        if (pcm_val < 0) {
            pcm_val = -pcm_val;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (pcm_val > ULAW_CLIP)
            pcm_val = ULAW_CLIP;
        pcm_val += (ULAW_BIAS >> 2);
        int seg = segment(pcm_val, SEG_END_U, 8);
        if (seg >= 8)
            return (byte) (0x7F ^ mask);
        int uval = (seg << 4) | ((pcm_val >> (seg + 1)) & 0x0F);
        return (byte) (uval ^ mask);
    }
}
