package com.rallelin.luna.X509;

/**
 * ASN encoding for the version of an X.509 certificate.  This class needs to
 * translate between the DIS encoding, that is explicitly tagged with
 * a constructed tagging and has a small INTEGER value inside, and
 * the Java view of the version.  The Java view should be a number whose
 * range is 1 to 3, matching the natural ordering of the versions,
 * and not an arbitrary representation of the encoding numbers,
 * which are not obviously ordered.
 */
public class AsnVersion extends AsnBase
{
	/* The class tag the DER encoding */
	private final static byte[] AsnVersionTag = {(byte)0xa0};

	/* Tables which map between the Java view and
	 * DIS encodings.
	 */
	private final static int[] versionEncoding = {-1,0,1,2};
	/**
	 * versionEncoding is indexed by the Java version 1..3 and gives 0..2; its slot 0 is never
	 * used. This table is indexed by the encoded value 0..2 and gives back 1..3. For example,
	 * version 3 encodes as 2 and decodes to 3.
	 */
	private final static int[] versionDecoding = {1,2,3};

	/* The version stored as a Java integer */
	private int mVersion;
	/**
	 * Create an uninitialized AsnVersion object.
	 */
	public AsnVersion()
	{
		super();
		// 0 marks an uninitialized version. It lies outside the 1..3 range that the other
		// constructors produce.
		mVersion = 0;
	}
	/**
	 * Create a AsnVersion object from a version number.
	 * @param version the desired version number, which must be between
	 *                1 and 3.
	 * @exception AsnEncodingException If version is invalid
	 */
	public AsnVersion(int version)
	{
		super();
		// This range check keeps the versionEncoding lookup in EncodeValue on valid slots.
		if(version < 1 || version > 3)
		{
			throw new AsnEncodingException("Invalid version number");
		}
		mVersion = version;
		EncodeValue();
	}
	/**
	 * Create a AsnVersion object from an ASN.1 encoding.
	 * @param buffer The {@link byte} array containing the complete encoding.
	 * @param tupleOffset Where in <code>buffer</code> to start the tuple.
	 * @param tupleLen How long the tuple is.
	 */
	public AsnVersion(byte[] buffer, int tupleOffset, int tupleLen) 
	{
		super(buffer, tupleOffset, tupleLen, new AsnNull());
	}
	/**
	 * Create an AsnVersion object from an ASN.1 encoding.
	 * @param buffer The  buffer encoded in DER.
	 */
	public AsnVersion(byte[] buffer)
	{
		super(buffer, 0, buffer.length, new AsnNull());
	}
	/**
	 * Get an integer representing the version of the X.509 encoding.
	 * The version numbers returned are those commonly associated with
	 * X.509 versions.  They are between 1 and 3 hence the RFC 2459
	 * description of the version being a version minus 1 is not used here.  
	 * @return The version.
	 */
	public int GetVersion()
	{
		return this.mVersion;
	}
	public String toString()
	{
		return "AsnVersion("+mVersion+")";
	}
	public byte[] SubclassTag()
	{
		return AsnVersionTag;
	}
	protected void EncodeValue()
	{
		// The DER encoding is a tag followed by the length followed 
		// by an integer encoding.
		Initialize(new AsnInteger(versionEncoding[mVersion]).getEncoded());
	}
	protected void DecodeValue(byte[] buffer,AsnBase subclassInstance)
	{
		AsnInteger asn = new AsnInteger(buffer);
		int version = asn.GetIntValue();
		// Values outside 0..2 would index past versionDecoding, so they are rejected here.
		if(version < 0 || version > 2)
		{
			throw new AsnDecodingException(
				"Invalid version number encoding: "+version);
		}
		mVersion = versionDecoding[version];
		
	}
}
