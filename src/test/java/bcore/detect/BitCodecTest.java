/*
 * Checks that a 64-bit value with its top bit set encodes to 74 symbols and decodes back whole;
 * the timeout fails a run that never ends.
 */
package bcore.detect;

import static org.junit.Assert.assertEquals;

import bcore.geom.LongHolder;

import org.junit.Test;

public class BitCodecTest {

	@Test(timeout = 10000)
	public void valueWithTopBitSetRoundTrips() {
		BitCodec codec = new BitCodec();
		long value = 0x8000000000000005L;
		short[] symbols = new short[74];
		assertEquals(74, codec.encode(value, 0, symbols));
		LongHolder out = new LongHolder();
		assertEquals(64, codec.decode(symbols, 74, out));
		assertEquals(value, out.value);
	}
}
