package veg.mediacapture.sdk.recordmc;

/**
 * ITU-T G.711 encoder: 16-bit linear PCM to 8-bit A-law or mu-law, negative samples taken by
 * their one's complement as the ITU-T reference does.
 */
public class G711 {

    public byte linear2alaw(int pcm_val) {
        int ix = pcm_val < 0 ? (~pcm_val) >> 4 : pcm_val >> 4;
        if (ix > 15) {
            int exponent = 1;
            while (ix > 16 + 15) {
                ix >>= 1;
                exponent++;
            }
            ix -= 16;
            ix += exponent << 4;
        }
        if (pcm_val >= 0)
            ix |= 0x80;
        // XOR 0x55 flips the even bits as A-law requires; pcm 1000 gives ix 47, 0xAF with the sign
        // bit, then 0xFA.
        return (byte) (ix ^ 0x55);
    }

    public byte linear2ulaw(int pcm_val) {
        // 33 is the mu-law bias 132 at this 14-bit scale; pcm 0 gives absno 33, segno 1 and 0xFF.
        int absno = (pcm_val < 0 ? (~pcm_val) >> 2 : pcm_val >> 2) + 33;
        if (absno > 0x1FFF)
            absno = 0x1FFF;
        int segno = 1;
        for (int i = absno >> 6; i != 0; i >>= 1)
            segno++;
        int out = ((8 - segno) << 4) | (15 - ((absno >> segno) & 0xF));
        return (byte) (pcm_val >= 0 ? out | 0x80 : out);
    }
}
