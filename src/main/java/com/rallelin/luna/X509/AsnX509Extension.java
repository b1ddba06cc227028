package com.rallelin.luna.X509;

import java.util.Arrays;

/**
 * A class representing an X509Extension object.  This
 * is used in conjunction with the {@link AsnX509ExtensionSequence}
 * class. 
 */
public class AsnX509Extension extends AsnSequence
{
	/**
	 * The fields are listed in encoding order: extnID, critical, extnValue.
	 */
	private AsnOID mExtnID;
	private AsnBoolean mCritical;
	private AsnExtensionValue mExtnValue;

	/**
	 * Create an uninitialized AsnX509Extension object.
	 */
	public AsnX509Extension()
	{
		super();
		mExtnID = null;
		mCritical = null;
		mExtnValue = null;
	}
	/**
	 * Create a AsnX509Extension object from an extension ID, a criticality
	 * and an extension value.
	 * @param extnID The OID classifying the choice of extension value.
	 * @param critical The criticality of the extension.
	 * @param extnValue The value of the certificate extension.
	 */
	public AsnX509Extension(AsnOID extnID, AsnBoolean critical, 
		AsnExtensionValue extnValue)
	{
		super();
		mExtnID = extnID;
		mCritical = critical;
		mExtnValue = extnValue;
		EncodeValue();
	}
	/**
	 * Create a AsnX509Extension object from an ASN.1 encoding.
	 * @param buffer The {@link byte} array containing the complete encoding.
	 * @param tupleOffset Where in <code>buffer</code> to start the tuple.
	 * @param tupleLen How long the tuple is.
	 */
	public AsnX509Extension(byte[] buffer, int tupleOffset, int tupleLen) 
	{
		super(buffer, tupleOffset, tupleLen);
	}
	/**
	 * Create an AsnX509Extension object from an ASN.1 encoding.
	 * @param buffer The  buffer encoded in DER.
	 */
	public AsnX509Extension(byte[] buffer)
	{
		super(buffer, 0, buffer.length);
	}
	/**
	 * Return the extension identification field 
	 * classifying the type of extension value.
	 * @return The extension ID.
	 */
	public AsnOID GetExtnID()
	{
		return mExtnID;
	}
	/**
	 * Get the criticality of the extension.  The criticality is true if the 
	 * extension is critical, and false if the extension is not critical.  
	 * @return The criticality (see {@link IsCritical()}.
	 */
	public AsnBoolean GetCriticality()
	{
		return mCritical;
	}
	/**
	 * Returns the decoded (or encoded when constructed) extension value.
	 * @return The extension value.
	 */
	public AsnExtensionValue GetExtnValue()
	{
		return mExtnValue;
	}
	/**
	 * This is a convenience method returning whether the extension
	 * is critical.  The method returns true if the extension is critical,
	 * and false if the extension is not critical.  An absent criticality
	 * in the encoding is decoded as FALSE.
	 * @return True if the extension is critical.
	 * @see {@link GetCriticality()}
	 */
	public boolean IsCritical()
	{
		// This needs a constructed or decoded object; after the no-argument constructor mCritical
		// is null.
		return mCritical.GetValue();
	}
	public String toString()
	{
		return "AsnX509Extension(id="+mExtnID+",critical="+mCritical.GetValue()
			+",value="+mExtnValue+")";
	}
	protected void EncodeValue()
	{
		mList = new AsnBase[3];
		mList[0] = mExtnID;
		mList[1] = mCritical;
		mList[2] = mExtnValue;
		super.EncodeValue();
	}
	protected void DecodeValue(byte[] buffer,AsnBase subclassInstance)
	{
		// mList is rebuilt in field order as each element is decoded, so it matches what
		// EncodeValue would produce.
		mList = null;
		int remainingBytes = buffer.length;

		int bufferOffset = 0;
		//get the extension id 
		int tupleLen = TupleLength(buffer, 0);
		// Each tuple must fit in the bytes still unread, otherwise decoding stops with an
		// exception.
		if(tupleLen > remainingBytes)
			throw new AsnDecodingException("Overran end of buffer");

		mExtnID = new AsnOID(buffer,bufferOffset,tupleLen);
		mList = super.ExtendAsnBaseArray(mList,mExtnID);
		bufferOffset += tupleLen; 
		remainingBytes -= tupleLen;
		
		//see if there's an optional criticality tuple
		tupleLen = TupleLength(buffer, bufferOffset);
		if(tupleLen > remainingBytes)
			throw new AsnDecodingException("Overran end of buffer");
		// Only the tag of the next tuple is compared with the BOOLEAN tag. Any other tag means
		// criticality is absent, and that tuple is read as the value.
		byte[] tag = ExtractTag(
			buffer,
			bufferOffset,
			tupleLen);
		AsnBoolean instanceTester = new AsnBoolean();
		if(Arrays.equals(instanceTester.SubclassTag(),tag))
		{
			//there is a criticality
			mCritical = new AsnBoolean(buffer,bufferOffset,tupleLen);
			bufferOffset += tupleLen;
			remainingBytes -= tupleLen;
		}
		else
		{
			//the criticality tuple was absent
			mCritical = new AsnBoolean(false);
		}
		// An absent criticality is stored as an explicit FALSE, so IsCritical works on every
		// decoded extension and mList always holds three entries.
		mList = super.ExtendAsnBaseArray(mList,mCritical);

		//determine the type of the value and decode
		//accordingly.
		tupleLen = TupleLength(buffer, bufferOffset);
		if(tupleLen > remainingBytes)
			throw new AsnDecodingException("Overran end of buffer");
	
		// The extension ID chooses how the value is decoded, which is why the ID is decoded first.
		mExtnValue = AsnExtensionValue.DecodeExtensionValue(mExtnID,buffer,bufferOffset,tupleLen);
		mList = super.ExtendAsnBaseArray(mList,mExtnValue);
		bufferOffset += tupleLen; 
		remainingBytes -= tupleLen;
	
		// Bytes left over after the value mean the sequence has more than three elements.
		if(remainingBytes != 0)
		{
			throw new AsnDecodingException("Extension sequence has extra elements");
		}

	}
}
