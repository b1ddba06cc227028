/*
 * Holds an ASN.1 SEQUENCE as an array of elements. When built from elements, it concatenates their
 * encodings in order as its contents. When decoded, it walks the contents one tuple at a time and
 * turns each tuple into an element through DecodePrimitiveTuple. The size, array and toString
 * accessors treat a null list as empty.
 */
package com.rallelin.luna.X509;

/**
 * ASN.1 SEQUENCE. Decoding parses the contents into the generic element classes; subclasses read
 * and fill mList.
 */
public class AsnSequence extends AsnBase {

	private final static byte[] AsnSequenceTag = { 0x30 };

	// Set by DecodeValue during construction, so it must have no initializer.
	protected AsnBase[] mList;

	public AsnSequence() {
	}

	/**
	 * Builds a sequence of the given elements and encodes it at once.
	 */
	public AsnSequence(AsnBase[] items) {
		mList = new AsnBase[items.length];
		// The array is copied, so later changes to the caller's array do not affect this sequence.
		// The element objects themselves are shared.
		System.arraycopy(items, 0, mList, 0, items.length);
		EncodeValue();
	}

	public AsnSequence(byte[] barray, int offset, int length) {
		super(barray, offset, length, new AsnNull());
	}

	public AsnSequence(byte[] barray, int offset, int length, AsnBase parameters) {
		super(barray, offset, length, parameters);
	}

	public AsnSequence(byte[] barray) {
		super(barray, 0, barray.length, new AsnNull());
	}

	public int GetSequenceSize() {
		return mList == null ? 0 : mList.length;
	}

	public AsnBase GetItem(int i) {
		// There is no range check: an index outside 0 to GetSequenceSize() - 1 throws
		// ArrayIndexOutOfBoundsException, and a null list throws NullPointerException.
		return mList[i];
	}

	public AsnBase[] GetSequence() {
		// Returns a copy of the array, so callers cannot reorder or replace the stored elements.
		return mList == null ? new AsnBase[0] : mList.clone();
	}

	public byte[] SubclassTag() {
		return AsnSequenceTag;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("AsnSequence(");
		for (int i = 0; i < GetSequenceSize(); i++) {
			sb.append(i == 0 ? "" : ",").append(mList[i]);
		}
		return sb.append(")").toString();
	}

	/**
	 * The value is the encodings of the elements, in order.
	 */
	protected void EncodeValue() {
		java.io.ByteArrayOutputStream value = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < GetSequenceSize(); i++) {
			value.writeBytes(mList[i].getEncoded());
		}
		Initialize(value.toByteArray());
	}

	protected void DecodeValue(byte[] value, AsnBase parameters) {
		// Starts as an empty array, so zero-length contents decode to an empty sequence rather
		// than null.
		mList = new AsnBase[0];
		int offset = 0;
		while (offset < value.length) {
			int len = TupleLength(value, offset);
			// A tuple claiming more bytes than remain stops decoding. For example, with 10 bytes
			// of contents at offset 8, a 5-byte tuple is rejected.
			if (len > value.length - offset)
				throw new AsnDecodingException("Overran end of buffer");
			mList = ExtendAsnBaseArray(mList, DecodePrimitiveTuple(value, offset, len));
			// Advancing by the whole tuple reaches the next element, and the loop ends when offset
			// reaches value.length.
			offset += len;
		}
	}
}
