package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Base class for all ASN objects. Defines methods for encoding and decoding
 * DER data.
 *
 *
 */
public abstract class AsnBase {
	
	// Tag for this element
	protected byte[]	mTag;
	
	// The value (i.e. "inside" of the tag and length
	protected byte[]	mValue;

	// All subclasses of AsnBase for primitive (i.e. non-constructed) elements
	protected final static String[]		KnownPrimitiveSubclasses			= {
			"com.rallelin.luna.X509.AsnBitString",
			"com.rallelin.luna.X509.AsnBoolean",
			"com.rallelin.luna.X509.AsnConstructedContextSpecific0",
			"com.rallelin.luna.X509.AsnConstructedContextSpecific1",
			"com.rallelin.luna.X509.AsnConstructedContextSpecific2",
			"com.rallelin.luna.X509.AsnConstructedContextSpecific3",
			"com.rallelin.luna.X509.AsnGeneralizedTime",
			"com.rallelin.luna.X509.AsnInteger",
			"com.rallelin.luna.X509.AsnNull",
			"com.rallelin.luna.X509.AsnOID",
			"com.rallelin.luna.X509.AsnOctetString",
			"com.rallelin.luna.X509.AsnSequence",
			"com.rallelin.luna.X509.AsnUTCTime",
			"com.rallelin.luna.X509.AsnUniqueIDIssuer",
			"com.rallelin.luna.X509.AsnUniqueIDSubject"			};


	/**
	 * Default constructor. Leaves the tag and value unset.
	 */
	public AsnBase() {
		mTag = null;
		mValue = null;
		
	}
	
	/**
	 * Decodes the element at offset whose full encoding (tag, length bytes, value) is exactly
	 * length bytes; the AsnBase argument is handed on to DecodeValue.
	 */
	public AsnBase(byte[] bytes, int offset, int length, AsnBase asnBase) {
		Decode(bytes, offset, length, asnBase);
		
	}

	public AsnBase(byte[] bytes, AsnBase asnBase) {
		Decode(bytes, 0, bytes.length, asnBase);
	}

	/**
	 * totallen must equal the element's complete encoded length or ExtractValue throws. Order:
	 * extract tag and value, check the tag against SubclassTag(), fill subclass fields, then store
	 * tag and value.
	 */
	public void Decode(byte[] buf, int offset, int totallen, AsnBase parameters) {
		byte[] tag = ExtractTag(buf, offset, totallen);
		byte[] value = ExtractValue(buf, offset, totallen);
		try {
			ValidateTag(tag, SubclassTag());
		} catch (AsnDecodingException ADE){
			throw new AsnDecodingException(ADE.getMessage() + ": " + LunaUtils.getHexString(buf,true), ADE);
		}
		// Initialize runs last, so mTag and mValue stay unset if DecodeValue throws.
		DecodeValue(value, parameters);
		Initialize(value);

	}

	/**
	 * Needs mTag and mValue set by Initialize. For a 1-byte tag, 1 length byte and a 3-byte value
	 * the result is 5 bytes.
	 */
	public byte[] getEncoded() {
		byte[] length = EncodeLength();
		byte[] encoded = new byte[mTag.length + length.length
				+ mValue.length];
		System.arraycopy(mTag, 0, encoded, 0, mTag.length);
		System.arraycopy(length, 0, encoded, mTag.length, length.length);
		System.arraycopy(mValue, 0, encoded, mTag.length + length.length,
				mValue.length);
		return encoded;
	}


	

	
	/**
	 * Implementations shown here build the value bytes from their fields and finish by calling
	 * Initialize.
	 */
	protected abstract void EncodeValue();

	/**
	 * Receives only the value bytes, without tag or length. It runs before Initialize during
	 * decoding, so it must not rely on mTag or mValue.
	 */
	protected abstract void DecodeValue(byte[] buf, AsnBase asnBase);

	/*****************************************************************************
	 * SubclassTag returns the ASN.1 DER encoded tag for your class.
	 ****************************************************************************/
	public abstract byte[] SubclassTag();

	/********************************************************************************
	 * @return String - A human readable version of the element.
	 ********************************************************************************/
	abstract public String toString();

	// Note - the following protected functions are used by routines in 
	// the subclasses.
	
	/***************************************************************************
	 * Appends one element onto the end of an existing AsnBase array,
	 * creating a new array if the existing one is null.
	 ***************************************************************************/
	protected AsnBase[] ExtendAsnBaseArray(AsnBase[] List, AsnBase el) {
		if (List == null) {
			List = new AsnBase[1];
			List[0] = el;
		} else {
			// The input array is never modified; callers must keep the returned array. Each call
			// copies the whole array.
			AsnBase[] temp = List;
			List = new AsnBase[temp.length + 1];
			System.arraycopy(temp, 0, List, 0, temp.length);
			List[temp.length] = el;
		}
		return List;
	}

	/**************************************************************
	 * This appends one element to an existing byte array.
	 *************************************************************/
	protected byte[] ExtendByteArray(byte[] list, byte el) {
		if (list == null) {
			list = new byte[1];
			list[0] = el;
		} else {
			// As above, a new array is returned on every call.
			byte[] temp = list;
			list = new byte[temp.length + 1];
			System.arraycopy(temp, 0, list, 0, temp.length);
			list[temp.length] = el;
		}
		return list;
	}

	/**************************************************************
	 * This appends one element to an existing int array.
	 *************************************************************/
	protected int[] ExtendIntArray(int[] array, int value) {
		if (array == null) {
			array = new int[1];
			array[0] = value;
		} else {
			// As above, a new array is returned on every call.
			int[] temp = array;
			array = new int[temp.length + 1];
			System.arraycopy(temp, 0, array, 0, temp.length);
			array[temp.length] = value;
		}
		return array;
	}
	
	/****************************************************************************
	 * Sets the tag from SubclassTag() and stores the value; a null value is
	 * stored as an empty array.
	 ****************************************************************************/
	protected void Initialize(byte[] value) {
		// The tag always comes from SubclassTag(), not from decoded bytes; Decode has already
		// checked that they are equal.
		mTag = SubclassTag();
		if(null != value)
			mValue = value;
		else
			mValue = new byte[0];
	}

	/*************************************************************
	 * Length of the complete encoding: tag, length bytes and value.
	 *************************************************************/
	protected int getEncodedLength() {
		// Recomputes the length bytes on every call.
		return mTag.length + EncodeLength().length + mValue.length;
	}
	
	/**
	 * Returns the internal array; changing it changes this element's encoding.
	 */
	protected byte[] getTag() {
		return mTag;
	}

	/*****************************************************
	 * Length of the value in bytes.
	 *****************************************************/
	protected int getLength() {
		return mValue.length;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	protected byte[] getValue() {
		return mValue;
	}

	/***************************************************************************
	 * Encodes the length of the current value.
	 **************************************************************************/
	protected byte[] EncodeLength() {
		return encodeLength(mValue) ;
	}
	
	public static byte[] encodeLength(byte[] value) {
		return AsnUtils.encodeLength(value);
	}

	
	public static byte[] encodeLength(byte[] value, int valueLen) {
		return AsnUtils.encodeLength(value, valueLen);
	}
	
	/**********************************************************************
	 * Decodes encoded length bytes into an integer.
	 **********************************************************************/
	protected static int DecodeLength(byte[] el) {
		return AsnUtils.decodeLength(el);
	}


	/************************************************************************************
	 * Extracts the tag bytes of the element starting at the given offset.
	 ************************************************************************************/
	protected static byte[] ExtractTag(byte[] buf, int offset, int totallen) {

		return AsnUtils.extractTag(buf, offset, totallen);
	}

	/******************************************************************************
	 * Extracts the length bytes of the element starting at the given offset.
	 *****************************************************************************/
	protected static byte[] ExtractLength(byte[] buffer, int offset) {

		return AsnUtils.extractLength(buffer, offset);
	}

	/*****************************************************************************
	 * Returns the value of the ASN.1 DER encoded object.
	 *****************************************************************************/
	byte[] ExtractValue(byte[] buffer, int offset, int totalLength) {
		byte[] tag = null;
		byte[] lenbytes = null;
		// check the length decodes correctly
		tag = ExtractTag(buffer, offset, totalLength);
		lenbytes = ExtractLength(buffer, offset);

		int len = DecodeLength(lenbytes);
		int taglenbyteslen = tag.length + lenbytes.length;
		int total = taglenbyteslen + len;

		// Check the length after
		if (totalLength != total) {
			throw new AsnDecodingException(
					"Encoded length and buffer length don't match. Expect: "
					+ totalLength + " calculated as: "
					+ total);
		}

		byte[] val = new byte[len];
		// The value starts right after the tag and length bytes, counted from offset.
		System.arraycopy(buffer, offset + taglenbyteslen, val, 0, len);

		return val;
	}
	
	// Total encoded length (tag, length bytes and value) of the element at offset.
	static int TupleLength(byte[] buf, int offset) {
		byte[] tag = ExtractTag(buf, offset, 1); // only care about the length
		byte[] len = ExtractLength(buf, offset);
		int lenbuf = DecodeLength(len);
		// Not checked against buf's size; callers compare it with the bytes remaining, as
		// AsnCertificate.DecodeValue does.
		return tag.length + len.length + lenbuf;
	}
	
	/*******************************************************************************
	 * Throws an AsnDecodingException if the decoded tag differs from the
	 * expected one.
	 *******************************************************************************/
	void ValidateTag(byte[] tag, byte[] SubclassTag) {
		// Only the first byte of each tag is reported. A byte such as 0xa0 is sign-extended and
		// prints as ffffffa0.
		if (!Arrays.equals(tag, SubclassTag) )
			throw new AsnDecodingException(
					"Decoding failed: tag mismatch " + "(" + Integer.toHexString(tag[0]) + " vs "
							+ Integer.toHexString(SubclassTag[0]));
	}

	/**********************************************************************
	 * Checks whether two tags are identical.
	 **********************************************************************/
	protected boolean TagsMatch(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
	
	/****************************************************************************************
	 * Instantiates the known primitive subclass whose tag matches the tag of the
	 * element at the given offset.
	 ****************************************************************************************/
	AsnBase DecodePrimitiveTuple(byte[] buf, int offset, int totallen) {
		
		byte[] tag = ExtractTag(buf, offset, totallen);

		// Candidates are tried in list order and the first with an equal tag wins. Each needs a
		// public no-argument constructor and a public (byte[], int, int) constructor.
		for (String sub : KnownPrimitiveSubclasses) {
			try {
				Class<? extends AsnBase> clazz = Class.forName(sub).asSubclass(
						AsnBase.class);
				// A throwaway instance is built only to read its tag.
				byte[] CompareTag = clazz.newInstance().SubclassTag();
				if (TagsMatch(tag, CompareTag))
					return clazz.getConstructor(
							new Class[] { byte[].class, int.class, int.class })
							.newInstance(
									new Object[] { buf, new Integer(offset),
											new Integer(totallen) });
			} catch (ClassNotFoundException CNE) {

				throw new AsnDecodingException(
						"Error in KnownPrimitiveSubclasses definition, " + sub
						+ " not found");
			} catch (NoSuchMethodException NSE) {

				throw new AsnDecodingException("NoSuchMethodException in "
						+ sub);

			} catch (IllegalAccessException IAE) {
				throw new AsnDecodingException(
						"IllegalAccessException in " + sub);
			} catch (InstantiationException IE) {
				throw new AsnDecodingException(
						"InstantiationException in " + sub);
			} catch (InvocationTargetException ITE) {
				// Exceptions from the chosen constructor, such as AsnDecodingException, reach the
				// caller unwrapped.
				throw (RuntimeException) ITE.getTargetException();
			}
		}
		// No known subclass has this tag.
		throw new AsnDecodingException("Don't understand tag");
	}

}
