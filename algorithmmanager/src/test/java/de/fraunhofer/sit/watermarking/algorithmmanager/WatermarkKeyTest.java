/*
 * Tests how WatermarkKey is built from text, from binary and hexadecimal digit strings, and from
 * its own serialized bytes, and that bytes with a wrong or short header are refused.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;

import org.junit.Test;

public class WatermarkKeyTest {

	/**
	 * The 32 header bits that toString prints before a binary key; toBytes begins with the same
	 * four bytes.
	 */
	private static final String HEADER_BITS = "00000000" + "00000000" + "10000000" + "01011001";

	@Test
	public void textKeyKeepsTextAndCountsBits() throws Exception {
		WatermarkKey key = new WatermarkKey("Ab");
		assertEquals("Ab", key.toString());
		// Two characters count as 16 bits.
		assertEquals(16, key.getBitLength());
		assertEquals("Ab", key.interpretAsString());
	}

	@Test
	public void binaryKeyPacksBitsMostSignificantFirst() throws Exception {
		WatermarkKey key = new WatermarkKey("101", WatermarkKey.BINARY_KEY);
		// Bits are packed from the most significant end and the last byte is padded with zeros:
		// 101 becomes 10100000, which is 0xA0.
		assertArrayEquals(new byte[] { (byte) 0xA0 }, key.getTrimmedBytes());
		assertEquals(3, key.getBitLength());
		// After the header come 64 bits of bit length, 62 zeros and 11 for a length of 3, and then
		// the packed byte.
		assertEquals(HEADER_BITS + "0".repeat(62) + "11" + "10100000", key.toString());
		assertNull(key.interpretAsString());
	}

	@Test
	public void hexKeyPadsOddLengthWithLeadingZero() throws Exception {
		// Three digits are padded to 0abc, giving the bytes 0x0A and 0xBC; the key then counts as
		// binary.
		WatermarkKey key = new WatermarkKey("abc", WatermarkKey.HEX_INPUT_KEY);
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, key.getTrimmedBytes());
		assertEquals(WatermarkKey.BINARY_KEY, key.getKeyType());
	}

	@Test
	public void keyFromBytesRoundTripsAndRefusesWrongHeader() throws Exception {
		WatermarkKey key = new WatermarkKey(new byte[] { 1, 2 }, 16);
		WatermarkKey copy = new WatermarkKey(key.toBytes());
		assertArrayEquals(new byte[] { 1, 2 }, copy.getTrimmedBytes());
		assertEquals(16, copy.getBitLength());

		byte[] wrongHeader = key.toBytes().clone();
		// Changing one header byte is enough for the key to be refused.
		wrongHeader[3] = 0;
		try {
			new WatermarkKey(wrongHeader);
			fail("wrong header accepted");
		} catch (IOOperationException expected) {
		}
		try {
			// Three bytes cannot even hold the four-byte header.
			new WatermarkKey(new byte[] { 0, 0, -128 });
			fail("short key accepted");
		} catch (IOOperationException expected) {
		}
	}
}
