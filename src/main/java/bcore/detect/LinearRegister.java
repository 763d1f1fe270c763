package bcore.detect;

class LinearRegister {
    private final BitCodec encoder;
    short register;

    LinearRegister(BitCodec encoder) {
        this.encoder = encoder;

        register = 1;
    }

    /**
     * Output is the input bit xor bit 0 xor bit 6 of the register. Other bits are ignored.
     */
    short feedback(short inbit) {
        // bits 6 and 0 ==> fb
        short a = register;
        short b = (short) (a >> 6);

        return (short) ((a ^ inbit ^ b) & 0x1);
    }

    /**
     * register is a short, so old bits shift out the top. Only bits 0 and 6 are ever read.
     */
    void shiftIn(short bit) {
// shift all bits in our internal register left
        register <<= 1;

// append input bit to least significant bit
        register |= bit;
    }

    short encodeBit(short bit) {

        short fb = feedback(bit);
        this.shiftIn(fb);
        return fb;

    }

    /**
     * Encode shifts in its output and decode shifts in its input, which is that same bit. Both
     * registers therefore stay equal, and each decoded bit returns the encoded one.
     */
    short decodeBit(short chr) {

        short fb = feedback(chr);
        this.shiftIn((short)(chr & 0x1));
        return fb;

    }

}
