package com.rallelin.luna.X509;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * ASN.1 INTEGER with any precision, held as a BigInteger and encoded in two's complement.
 */
public class AsnInteger extends AsnBase {
	/** An ASN.1 subclass tag value of 2, indicating an Integer. */
	private static final byte[] AsnIntegerTag = { 0x02 };
	private BigInteger mInteger;

	/**
	 * Construct an AsnInteger object with the default value of 0.
	 * 
	 */
	public AsnInteger() {
		mInteger = BigInteger.ZERO;
		EncodeValue();
	}

	/**
	 * Construct an AsnInteger object from a BigInteger value.
	 * 
	 * @param value
	 *            A BigInteger value.
	 */
	public AsnInteger(BigInteger value) {
		mInteger = value;
		EncodeValue();
	}

	/**
	 * Construct an AsnInteger object from an int value.
	 * 
	 * @param value
	 *            The value as an int.
	 */
	public AsnInteger(int value) {
		mInteger = BigInteger.valueOf(value);
		EncodeValue();
	}

	/**
	 * Construct a new AsnInteger from the given data array, starting at offset,
	 * for length bytes.
	 * 
	 * @param barray
	 *            Array of bytes containing ASN.1 encoded data.
	 * @param offset
	 *            Offset into the array where the data starts.
	 * @param length
	 *            Length of the data in the array.
	 */
	public AsnInteger(byte barray[], int offset, int length) {
		super(barray, offset, length, new AsnNull());
	}

	/**
	 * Construct a new AsnInteger from the given data array.
	 * 
	 * @param barray
	 *            Array of bytes containing ASN.1 encoded data.
	 */
	public AsnInteger(byte barray[]) {
		super(barray, 0, barray.length, new AsnNull());
	}

	/**
	 * Get the BigInteger value of the decoded object.
	 * 
	 * @return BigInteger value of the decoded object.
	 */
	public BigInteger GetBigIntegerValue() {
		return mInteger;
	}

	/**
	 * Get the int value of the decoded object.
	 * 
	 * @return int value of the decoded object.
	 */
	public int GetIntValue() {
		return mInteger.intValue();
	}

	@Override
	public String toString() {
		return "AsnInteger(" + mInteger + ")";
	}

	// - Override AsnBase for some AsnInteger specific handling -

	/** @inheritDoc */
	@Override
	public byte[] SubclassTag() {
		return AsnIntegerTag;
	}

	/** @inheritDoc */
	@Override
	protected void EncodeValue() {
		// toByteArray gives the shortest signed form. For example, 127 encodes as {0x7F}, 128 as
		// {0x00, 0x80} so it stays positive, and -1 as {0xFF}.
		Initialize(mInteger.toByteArray());
	}

	/** @inheritDoc */
	@Override
	protected void DecodeValue(byte barray[], AsnBase parameters) {
		// Reads the content as signed big-endian. BigInteger rejects empty content with
		// NumberFormatException.
		mInteger = new BigInteger(barray);
	}

	/**
	 * This routine will return a new AsnInteger if the given array and offset
	 * represent an AsnInteger, and throw an AsnDecodingException otherwise.
	 * 
	 * @param barray
	 *            An encoded array.
	 * @param offset
	 *            Start offset into array.
	 * @param length
	 *            Byte length of data from offset.
	 * @return An AsnInteger at the location indicated.
	 * @throws AsnDecodingException
	 *             If the data is malformed or is not an Integer.
	 */
	public static AsnInteger ReadAsInteger(byte barray[], int offset, int length) {
		// check tuple
		int tupleLength = TupleLength(barray, offset);
		// The tuple's full length, including tag and length bytes, must fit within the caller's
		// length.
		if (tupleLength > length) {
			throw new AsnDecodingException("Overran end of buffer");
		}
		byte[] tag = ExtractTag(barray, offset, tupleLength);
		// Checks the tag before building, so a field of another type fails here rather than being
		// read as an integer.
		if (!Arrays.equals(tag, AsnIntegerTag)) {
			throw new AsnDecodingException(
					"Expected Integer; field type not found");
		}
		return new AsnInteger(barray, offset, tupleLength);
	}
}
