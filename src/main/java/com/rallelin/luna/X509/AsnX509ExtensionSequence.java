package com.rallelin.luna.X509;

import java.util.ArrayList;
import java.util.List;

/** 
 * <p>
 * This class is used to encode and decode an extension sequence.  This
 * entity is typically embedded as a field in an X.509 certificate.  This
 * ASN.1 DIS is as follows:
 * <p>
 * <code>Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension</code>
 * <p>
 * <code>
 * Extension  ::=  SEQUENCE {<br>
 *         extnID      OBJECT IDENTIFIER,<br>
 *         critical    BOOLEAN DEFAULT FALSE,<br>
 *         extnValue   OCTET STRING<br>
 *         }
 * </code>
 * <p>
 * There is no Java representation of AsnExtensionSequence.  Rather, when 
 * objects of this class are constructed, there should be an array of
 * X.509 certificate extension objects that are encoded.  Conversely,
 * there are standard methods for returning a X.509 certificate extension
 * object given an extension ID.
 * <p>
 * Each extension in the sequence is represented by an {@link AsnX509Extension}.
 */
public class AsnX509ExtensionSequence extends AsnBase
{
	/* The class tag the DER encoding */
	private final static byte[] AsnX509ExtensionSequenceTag = {(byte)0xa3};

	/* When initialized via a buffer, this is the array of extensions */
	private AsnX509Extension[] mExtensionList;

	/**
	 * Create an uninitialized AsnX509ExtensionSequence object.
	 */
	public AsnX509ExtensionSequence()
	{
		super();
		mExtensionList = null;
	}
	/**
	 * Create a AsnX509ExtensionSequence object from an array
	 * of {@link AsnX509Extension} objects.
	 * @param extensions The extensions to add to the sequence.
	 */
	public AsnX509ExtensionSequence(AsnX509Extension[] extensions)
	{
		super();
		mExtensionList = extensions;
		EncodeValue();
	}
	/**
	 * Create a AsnX509ExtensionSequence object from an ASN.1 encoding.
	 * @param buffer The {@link byte} array containing the complete encoding.
	 * @param tupleOffset Where in <code>buffer</code> to start the tuple.
	 * @param tupleLen How long the tuple is.
	 */
	public AsnX509ExtensionSequence(byte[] buffer, int tupleOffset, int tupleLen) 
	{
		super(buffer, tupleOffset, tupleLen, new AsnNull());
	}
	/**
	 * Create an AsnX509ExtensionSequence object from an ASN.1 encoding.
	 * @param buffer The  buffer encoded in DER.
	 */
	public AsnX509ExtensionSequence(byte[] buffer)
	{
		super(buffer, 0, buffer.length, new AsnNull());
	}
	/**
	 * Retrieve an extension from the sequence by extension ID.
	 * @param extnID The extension type (specified by OID).
	 * @return The first extension in the sequence with the specified extension type
	 * or null if the extension is not present in the sequence.
	 */
	public AsnX509Extension GetExtension(AsnOID extnID)
	{
		// The first match is returned, so a duplicated extension ID hides later entries. The list
		// must be set by construction or decoding; after the no-argument constructor this throws
		// NullPointerException.
		for(int i = 0;i < mExtensionList.length;i++)
		{
			if(extnID.Equals(mExtensionList[i].GetExtnID()))
			{
				return mExtensionList[i];
			}
		}
		return null;
	}
	/**
	 * This is a convenience method for retrieving an extension from the sequence 
	 * by extension ID given as OID components.
	 * @param extnID The extension type (specified by OID).
	 * @return The first extension in the sequence with the specified extension type
	 * or null if the extension is not present in the sequence.
	 */
	public AsnX509Extension GetExtension(int[] extnID)
	{
		return GetExtension(new AsnOID(extnID));
	}
	/**
	 * Returns the number of Extensions in this Extension Sequence.
	 * @return The number of Extensions in this Extension Sequence.
	 */
	public int GetExtensionCount()
	{
		// This has the same precondition as GetExtension: mExtensionList must be set.
		return mExtensionList.length;
	}
	/**
	 * Returns the specified AsnX509Extension, or null if the index is
	 * out of range.
	 * @return The specified AsnX509Extension, or null if the index is
	 * out of range.
	 */
	public AsnX509Extension GetExtension(int id)
	{
		// An index out of range returns null rather than throwing.
		if(id < 0 || id >= mExtensionList.length)
			return null;
		else
			return mExtensionList[id];
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("AsnX509ExtensionSequence(");
		for(int i = 0;i < mExtensionList.length;i++)
		{
			if(i != 0)
				buf.append(",");
			buf.append(mExtensionList[i].toString());
		}
		buf.append(")");
		return buf.toString();
	}
	public byte[] SubclassTag()
	{
		return AsnX509ExtensionSequenceTag;
	}
	protected void EncodeValue()
	{
		// The extensions are wrapped in a plain SEQUENCE, which is the inner form that DecodeValue
		// expects.
		Initialize(new AsnSequence(mExtensionList).getEncoded());
	}
	protected void DecodeValue(byte[] buffer,AsnBase subclassInstance)
	{
		//the explicitly tagged value must itself be a SEQUENCE
		//holding the extensions
		byte[] tag = ExtractTag(buffer,0,buffer.length);
		// Offsets below are relative to the inner SEQUENCE's value, not to buffer.
		byte[] value = ExtractValue(buffer,0,buffer.length);
		ValidateTag(tag,new AsnSequence().SubclassTag());

		//parse the array of extensions
		int remainingBytes = value.length;
		List extensions = null;
		int bufferOffset = 0;
		mExtensionList = null;
		extensions = new ArrayList();
		// One extension tuple is read per pass until the value is used up. An empty value yields a
		// zero-length array, not null.
		while(remainingBytes > 0)
		{
			int tupleLen = TupleLength(value, bufferOffset);
			// A tuple claiming more bytes than remain is rejected rather than read past the value.
			if(tupleLen > remainingBytes)
				throw new AsnDecodingException("Overran end of buffer");
			extensions.add(new AsnX509Extension(value,bufferOffset,tupleLen));
			bufferOffset += tupleLen; 
			remainingBytes -= tupleLen;
		}
		mExtensionList = new AsnX509Extension[extensions.size()];
		extensions.toArray(mExtensionList);
	}
}
