/*
 * Turns a long into a sequence of ternary symbols and back. Each data bit is scrambled by a
 * LinearRegister and then steps a TernaryCounter up for 1 or down for 0, so neighbouring symbols
 * differ. An 8-bit CrcRegister sum over the data bits follows the same path. A packet is a header
 * 0, the data bits least significant first, 8 checksum symbols and a closing phase swap, so it is
 * data bits + 10 long. decode mirrors encode step for step with fresh registers.
 */
package bcore.detect;

import bcore.geom.LongHolder;
import bcore.geom.ShortHolder;

import java.util.Vector;

public class BitCodec
{
    public static final int ERROR_FAILED = -1;
    public static final int ERROR_INVALID_CODE = -2;
    public static final int ERROR_LENGTH_TOO_SMALL = -3;
    public static final int ERROR_LENGTH_TOO_LARGE = -4;
    public static final int ERROR_BAD_HEADER = -5;
    public static final int ERROR_MISSING_DATA = -6;
    public static final int ERROR_CHECKSUM = -7;

    /**
     * Counts at least one bit, so 0 gives 1. Example: 5 (binary 101) gives 3; a negative value
     * gives 64.
     */
    int bitLength(long value)
    {

        int size = 0;

        do
        {
            ++size;

            value >>>= 1;
        }
        while(value != 0);

        return size;

    }



    /**
     * With ss null only the symbol count is returned; otherwise ss needs that many entries. A
     * length of 0 or less uses bitLength(value): value 5 gives 3 bits and 13 symbols, while value
     * 5 with length 2 gives ERROR_LENGTH_TOO_SMALL.
     */
    int encode(long value, int length, short ss[])
    {
        int nwritten = 0;
        if(length > 64)
        {
            nwritten = ERROR_LENGTH_TOO_LARGE;
        }
        else
        {
            int bits = bitLength(value);
            if(length > 0)
            {

                if(length < bits)
                {
                    return ERROR_LENGTH_TOO_SMALL;
                }
                bits = length;
            }

            // phase marker + data bits + 8 checksum bits + closing phase swap
            nwritten = bits + 8 + 1 + 1;


            // if data given - write it out
            if(ss != null)
            {

                TernaryCounter counter = new TernaryCounter(this);

                ss[0] = counter.phase; // send out phase marker
                CrcRegister crc = new CrcRegister(this);
                LinearRegister reg = new LinearRegister(this);

                int i, position;
                position = 1;
                for(i = 0;i < bits;position++, i++)
                {

                    short n_value = (short) ( value & 1 );
                    crc.shiftIn(n_value);
                    // Trace for value 5: the register starts at 1, and the first bit 1 gives
                    // feedback (1 ^ 1 ^ 0) & 1 = 0, so the counter steps down from 0 to 2 and
                    // ss[1] becomes 2.
                    short next_bit = reg.encodeBit(n_value);
                    counter.advance(next_bit);
                    ss[position] = counter.phase;
                    value = value >> 1;
                }


                    // and the checksum
                short chk_sum = crc.lowByte();
                // Checksum bits reuse the same register and counter but are not fed into the CRC.
                for (i = 0;i < 8;position++, i++)
                {

                    short n_bit = (short)(chk_sum & 0x1);
                    short fb = reg.encodeBit( n_bit);

                    counter.advance(fb);
                    ss[position] = counter.phase;

                    chk_sum >>= 1;

                }


                // swapPhase leaves 1 or 2, never 0; decode relies on this nonzero last symbol to
                // tell that the packet is complete.
                ss[position++] = counter.swapPhase().phase;

            }
        }

        return nwritten;
    }


    /**
     * Returns the number of data bits, length - 10, or a negative error; length 18 gives 8 bits,
     * and 11 to 74 covers 1 to 64 bits. ss may be reversed in place.
     */
    public int decode(short ss[], int length, LongHolder value_out)
    {
        int bits = 0;
        if(length < 11)
        {
            bits = ERROR_LENGTH_TOO_SMALL;
        }
        else if(length > 74)
        {
            bits = ERROR_LENGTH_TOO_LARGE;
        }
        else
        {
            bits = length - 10;
            if(ss[0] != 0)
            {
                // reverse the packet if reading right to left
                reverse(ss, length);

                // the header must be zero after reversal
                if(ss[0] != 0)
                {
                    return ERROR_BAD_HEADER;
                }

            }

            if(ss[length - 1] != 0)
            {
                CrcRegister crc = new CrcRegister(this);
                LinearRegister reg = new LinearRegister(this);

                TernaryCounter counter = new TernaryCounter(this, ss[0]);

                long value = 0;

                int position = 1;

                short n_bit ;

                for(int i = 0;i < bits;++i, position++)
                {

                    ShortHolder bitHolder = new ShortHolder();
                    // tryDecode fails on a repeated symbol or on one outside 0 to 2.
                    boolean resp = counter.tryDecode(ss[position], bitHolder);
                    if(!resp)
                        return ERROR_INVALID_CODE;

                    // decodeBit returns the original bit because this register shifts in the
                    // received symbol, which is the same feedback bit the encoder shifted in.
                    n_bit = reg.decodeBit(bitHolder.value);
                    crc.shiftIn(n_bit);

                    value = value | ((long)(n_bit) << i );
                }


                // value_out is filled before the checksum is compared, so it is also set when
                // ERROR_CHECKSUM is returned.
                if(value_out != null)
                    value_out.value = value;

                /*
                 * Now grab the checksum from the rest of the packet and compare it
                 */

                n_bit = 0;
                for(int i = 0; i < 8;position++, i++) {

                    ShortHolder bitHolder = new ShortHolder();
                    boolean resp = counter.tryDecode(ss[position] , bitHolder );
                    if(!resp)
                        return ERROR_INVALID_CODE;

                    short readBit = reg.decodeBit(bitHolder.value);
                    n_bit |= readBit << i;

                }

                if(n_bit != crc.lowByte())
                    bits = ERROR_CHECKSUM;

            }
            else
            {
                bits = ERROR_MISSING_DATA;
            }
        }

        return bits;
    }

    /**
     * Copies the Integer symbols into a new array, so a reversal inside decode leaves codes
     * untouched; any error result gives 0.
     */
    public long decodeVector(Vector codes)
    {

        int size = codes.size();
        short[] data = new short[size];
        for(int i = 0;i < size;++i) {
            Integer val = (Integer) codes.elementAt(i);
            data[i] = (short) (val.intValue());
        }

        LongHolder holder = new LongHolder(0);
        int ret = decode(data, size, holder);

        return ret > 0 ? holder.value : 0;


    }


    void reverse(short[] codes, int size)
    {

        /*
         * Swap all the values */

        for(int i = 0,j = size -1;i < j;++i, --j)
        {

            short tmp = codes[i];
            codes[i] = codes[j];
            codes[j] = tmp;

        }


    }

}
