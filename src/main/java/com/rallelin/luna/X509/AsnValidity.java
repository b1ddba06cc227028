package com.rallelin.luna.X509;

/**
 * A Validity SEQUENCE of exactly two times, notBefore first and notAfter second. Both dates stay
 * null until the object is built from dates or decoded.
 */
public class AsnValidity extends AsnSequence
{
	private java.util.Date mNotBefore;
	private java.util.Date mNotAfter;

	/**
	 * Create an uninitialized AsnValidity object.
	 */
	public AsnValidity()
	{
		super();
		mNotBefore = null;
		mNotAfter = null;
	}

	/**
	 * Create a AsnValidity object from two {@link java.util.Date} objects.
	 * @param notBefore The validity begin date.
	 * @param notAfter The validity end date.
	 */
	public AsnValidity(java.util.Date notBefore, java.util.Date notAfter)
	{
		super();
		mNotBefore = notBefore;
		mNotAfter = notAfter;
		EncodeValue();
	}
	/**
	 * Create a AsnValidity object from an ASN.1 encoding.
	 * @param buffer The {@link byte} array containing the complete encoding.
	 * @param tupleOffset Where in <code>buffer</code> to start the tuple.
	 * @param tupleLen How long the tuple is.
	 */
	public AsnValidity(byte[] buffer,int tupleOffset, int tupleLen) 
	{
		super(buffer, tupleOffset, tupleLen);
	}
	/**
	 * Create an AsnValidity object from an ASN.1 encoding.
	 * @param buffer The  buffer encoded in DER.
	 */
	public AsnValidity(byte[] buffer)
	{
		super(buffer, 0, buffer.length);
	}
	/**
	 * Get the begining date of the validity interval from an AsnValidity encoding.
	 * @return The begining date of the validity interval.
	 */
	public java.util.Date GetNotBefore()
	{
		return mNotBefore;
	}
	/**
	 * Get the ending date of the validity interval from an AsnValidity encoding.
	 * @return The ending date of the validity interval.
	 */
	public java.util.Date GetNotAfter()
	{
		return mNotAfter;
	}
	public String toString()
	{
		return "AsnValidity("+mNotBefore+"-"+mNotAfter+")";
	}
	protected void EncodeValue()
	{
		// Element order defines the encoding: index 0 is notBefore and index 1 is notAfter. Both
		// dates must be set before this runs.
		mList = new AsnBase[2];
		mList[0] = AsnTime.GetInstance(mNotBefore);
		mList[1] = AsnTime.GetInstance(mNotAfter);
		super.EncodeValue();
	}
	protected void DecodeValue(byte[] buffer,AsnBase subclassInstance)
	{
		super.DecodeValue(buffer, subclassInstance);
		// The empty check comes first, so an empty sequence gets its own message instead of the
		// count error.
		if(mList == null || mList.length == 0)
		{
			throw new AsnDecodingException("Validity sequence empty");
		}
		if(mList.length != 2)
		{
			throw new AsnDecodingException(
				"Validity sequence has wrong number of elements");
		}
		// Both elements are type-checked before either is cast, so the casts below cannot fail.
		if(!(mList[0] instanceof AsnTime) || 
			!(mList[1] instanceof AsnTime))
		{
			throw new AsnDecodingException(
				"Validity sequence has wrong element types");
		}
		mNotBefore = ((AsnTime)mList[0]).GetDate();
		mNotAfter = ((AsnTime)mList[1]).GetDate();
	}

}
