/*
 * Tracks a phase of 0, 1 or 2 that doubles as the transmitted symbol. advance steps it up for a 1
 * bit and down for a 0 bit, wrapping mod 3, and tryDecode infers the bit from which step reaches a
 * received symbol.
 */
package bcore.detect;

import bcore.geom.ShortHolder;

class TernaryCounter
{

    private final BitCodec encoder;
    public short phase;

    public TernaryCounter(BitCodec encoder)
    {
        this.encoder = encoder;
        phase = 0;
    }

    public TernaryCounter(BitCodec encoder, short phase)
    {
        this.encoder = encoder;
        this.phase = phase;
    }


    public TernaryCounter increment()
    {
        phase =  (short)(phase + 1);
        if(phase  == 3)
            phase = 0;
        return this;
    }

    public TernaryCounter advance(short bit)
    {
        return bit != 0 ? this.increment() : this.decrement();

    }

    public boolean tryDecode(short chr, ShortHolder bitHolder)
    {
        TernaryCounter next = new TernaryCounter(encoder, chr);
        if(!next.verify())
            return false;
        else
        {
            // Example: from phase 2, symbol 0 decodes as 1 and symbol 1 as 0; a symbol equal to
            // the phase matches neither and leaves the phase unchanged.
            if(new TernaryCounter(encoder, phase).increment().phase == next.phase)
            {
                bitHolder.value = 1;
                phase = next.phase;
                return true;
            }
            else if(new TernaryCounter(encoder, phase).decrement().phase == next.phase)
            {
                bitHolder.value = 0;
                phase = next.phase;
                return true;
            }
        }

        return false;

    }


    public TernaryCounter decrement()
    {
        phase =  (short)(phase - 1);
        if(phase  < 0)
            phase = 2;
        return this;

    }

    /**
     * From 2 it goes to 1, and from 0 or 1 it goes to 2, so the result is never 0.
     */
    public TernaryCounter swapPhase()
    {

        if(phase == 2)
            phase = 1;
        else
            phase = 2;
        return this;

    }

    boolean verify()
    {
        return phase >= 0 && phase <= 2;
    }

}
