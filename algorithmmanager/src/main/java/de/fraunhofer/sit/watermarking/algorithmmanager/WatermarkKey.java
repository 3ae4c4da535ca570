/*
 * Builds and holds a watermark key as a byte array with a twelve-byte header: three identifier
 * bytes, one type byte and an eight-byte big-endian long holding the length, followed by the
 * payload. Constructors encode text, bit-string or hex input, or raw bytes with a given bit
 * length, into this layout. The byte-array constructor instead accepts an already encoded array
 * after checking its header. getBitLength reads the long after the first four bytes, and
 * getTrimmedBytes drops the first twelve.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class WatermarkKey implements Serializable{
	private static final long serialVersionUID = -5570479854404340346L;
	public static final byte[] HEADER_IDENTIFIER = new byte[] { 0, 0, -128 };
	public static final byte KEY_LENGTH_HEADER_TYPE = 89;
	public static final String BINARY_KEY = "binary";
	public static final String TEXT_KEY = "text";
	public static final String HEX_INPUT_KEY = "hexInput";

	private String keyType = null;
	private byte[] key_bytes;
	private StringBuilder key_message = null;
	
	protected WatermarkKey(){
	}
	
	public WatermarkKey(String key) throws IOOperationException {
		this(key, TEXT_KEY);
	}

	public WatermarkKey(String key, String keyType) throws IOOperationException {
		// A keyType matching none of the three branches leaves keyType and key_bytes null.
		if (TEXT_KEY.equals(keyType)) {
			this.keyType = TEXT_KEY;
			key_message = new StringBuilder(key);

			final ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
			final DataOutputStream data_out = new DataOutputStream(byte_out);

			try {
				data_out.write(HEADER_IDENTIFIER);
				data_out.write(KEY_LENGTH_HEADER_TYPE);
				// The length is stored in bits, eight per character: "abc" stores 24.
				data_out.writeLong(key.length() * 8);
				// writeBytes keeps only the low-order byte of each char, so characters above one
				// byte lose their high bits.
				data_out.writeBytes(key);
				key_bytes = byte_out.toByteArray();
			} catch (final IOException e) {
				key_bytes = null;
			}
		} else if (BINARY_KEY.equals(keyType)) {
			this.keyType = BINARY_KEY;
			// Bits are packed eight per byte, rounded up: 10 characters need 2 bytes.
			final int byteKeyLength = (int) Math.ceil(key.length() / 8.0);
			key_bytes = new byte[byteKeyLength + 12];
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream daos = new DataOutputStream(baos);
			try {
				daos.write(HEADER_IDENTIFIER);
				daos.write(KEY_LENGTH_HEADER_TYPE);
				daos.writeLong(key.length());
				for (int i = 0; i < byteKeyLength; i++) {
					byte keyByte = 0;
					for (int j = 0; j < 8; j++) {
						// Index i*8+(7-j) puts the first character of each group into the most
						// significant bit, and positions past the end stay zero; characters other
						// than '0' and '1' also leave their bit at zero. Example: "101" gives one
						// byte 10100000, with length 3 stored.
						if ((i * 8) + (7 - j) < key.length()) {
							if (key.charAt((i * 8) + (7 - j)) == '0') {
								keyByte |= 0 << j;
							} else if (key.charAt((i * 8) + (7 - j)) == '1') {
								keyByte |= 1 << j;
							}
						} else {
							keyByte |= 0 << j;
						}
					}
					daos.write(keyByte);
				}
				key_bytes = baos.toByteArray();
				daos.close();
				baos.close();
			} catch (final IOException e) {
				throw new IOOperationException("Could not store the Key in bytes.", e);
			}
		} else if(HEX_INPUT_KEY.equals(keyType)){
			// Hex input is stored as a binary key; the stored length is the number of hex digits
			// as given, before any padding.
			this.keyType = BINARY_KEY;
			final int byteKeyLength = (int) Math.ceil(key.length() / 2.0);
			key_bytes = new byte[byteKeyLength + 12];
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream daos = new DataOutputStream(baos);
			try {
				daos.write(HEADER_IDENTIFIER);
				daos.write(KEY_LENGTH_HEADER_TYPE);
				daos.writeLong(key.length());
				// Odd-length input gets a leading zero, so "ABC" becomes "0ABC" and yields bytes
				// 0x0A and 0xBC; byteKeyLength was already rounded up to match.
				if(key.length() % 2 == 1)
					key = "0" + key;
				for(int i = 0; i<byteKeyLength; i++){
					daos.write(Integer.parseInt(key.substring(i*2,i*2+2), 16));
				}
				key_bytes = baos.toByteArray();
				daos.close();
				baos.close();
			} catch (final IOException e) {
				throw new IOOperationException("Could not store the Key in bytes.", e);
			}
		}
	}
	
	public WatermarkKey(byte[] key, int bitLength) throws IOOperationException{
		this.keyType = BINARY_KEY;
		
		final ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		final DataOutputStream data_out = new DataOutputStream(byte_out);
		
		try {
			data_out.write(HEADER_IDENTIFIER);
			data_out.write(KEY_LENGTH_HEADER_TYPE);
			data_out.writeLong(bitLength);
			data_out.write(key);
			key_bytes = byte_out.toByteArray();
		} catch (final IOException e) {
			throw new IOOperationException("Could not store the Key in bytes.", e);
		}
	}

	public WatermarkKey(byte[] key) throws IOOperationException {
		// Input shorter than the header is rejected, and its bytes are printed to standard error
		// before throwing.
		if(key.length < 12){
			for (int i = 0; i < key.length; i++) {
				System.err.print(key[i] + " ");
			}
			throw new IOOperationException("Error processing given Key, probably wrong format.");
		}
		boolean isValid = true;
		for (int i = 0; i < 3; i++) {
			if (HEADER_IDENTIFIER[i] != key[i]) {
				isValid = false;
			}
		}
		if (key[3] != KEY_LENGTH_HEADER_TYPE) {
			isValid = false;
		}
		if (isValid == true) {
			keyType = BINARY_KEY;
			// The given array is kept as is, header included, and keyType becomes binary even for
			// a key encoded from text, so toText returns null.
			key_bytes = key;
		} else {
			for (int i = 0; i < key.length; i++) {
				System.err.print(key[i] + " ");
			}
			throw new IOOperationException("Wrong Key format!");
		}
	}
	
	public String getKeyType(){
		return keyType;
	}
	
	public void setKeyType(String keyType){
		this.keyType = keyType;
	}
	
	public byte[] toBytes(){
		return key_bytes;
	}
	
	public String toText(){
		if(key_message != null)
			return key_message.toString();
		else
			return null;
	}
	
	public String toHexString(){
		StringBuilder result = new StringBuilder();
		
		for(int i = 0; i < key_bytes.length; i++){
			// Each byte is sign-extended, so -128 becomes "ffffff80", and bytes below 16 give a
			// single digit without padding.
			result.append(Integer.toHexString(key_bytes[i]));
		}
		
		return result.toString();
	}

	@Override
	public String toString() {
		if (keyType.equals(TEXT_KEY)) {
			return key_message.toString();
		} else if (keyType.equals(BINARY_KEY)) {
			StringBuilder key_bits = new StringBuilder();
			for (int i = 0; i < key_bytes.length; i++) {
				// The bits of every byte, the header included, are joined in order.
				key_bits.append(WatermarkMessage.byte2bits(key_bytes[i]));
			}
			return key_bits.toString();
		} else {
			return null;
		}
	}

	public long getBitLength() {
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(key_bytes));
		long result = 0;
		try {
			// Skips the identifier and type bytes to reach the stored length.
			dis.skipBytes(4);
			result = dis.readLong();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public byte[] getTrimmedBytes() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 12; i < key_bytes.length; i++) {
			baos.write(key_bytes[i]);
		}
		try {
			baos.flush();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	public String interpretAsString() {
		// The payload is decoded as UTF-8 only when the stored length is a whole number of bytes;
		// otherwise the result is null.
		if (getBitLength() % 8 == 0) {
			try {
				return new String(getTrimmedBytes(), "UTF-8");
			} catch (final UnsupportedEncodingException e) {
				return null;
			}
		} else {
			return null;
		}
	}

}
