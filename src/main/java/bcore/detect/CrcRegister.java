/*
 * Keeps an 8-bit checksum starting at 0xFF: each bit shifts the state left, folds a carry out of
 * bit 7 back in with 0x83, then is XORed into bit 0.
 */
package bcore.detect;

class CrcRegister
{

    private final BitCodec encoder;
    int state;


    public CrcRegister(BitCodec encoder)
    {
        this.encoder = encoder;
        state = 0xFF;

    }


    public short lowByte()
    {
        return (short)(state & 0xFF);
    }


    public void shiftIn(short value)
    {
        state <<= 1;

        if((state & 0x100) != 0)
        {

            state ^= 0x83;
        }

        if(value != 0)
            state ^= 0x01;

    }
}
