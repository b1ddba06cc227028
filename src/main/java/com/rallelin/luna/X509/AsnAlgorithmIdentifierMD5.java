/*
 * Builds or decodes the MD5 digest identifier and insists on an explicit ASN.1 NULL parameter on
 * both paths. The building constructor checks before setting any field, then encodes. DecodeValue
 * lets the superclass parse, then checks the OID and the parameter in that order. The no-argument
 * constructor leaves all fields null.
 */
package com.rallelin.luna.X509;

/**
 * MD5 digest identifier. The parameter must be an explicit ASN.1 NULL.
 */
public class AsnAlgorithmIdentifierMD5 extends AsnAlgorithmIdentifier
{
	private final String mSubclassAlgorithm = "MD5";

	public AsnAlgorithmIdentifierMD5()
	{
		mAlgorithm = null;
		mOID = null;
		mParameters = null;
	}

	/**
	 * @param pParameter
	 */
	public AsnAlgorithmIdentifierMD5(AsnBase pParameter)
	{
		/*	The parameters field associated with this OID shall have a value of type NULL.

			we shall still encode the parameter for completeness and interoperability
			*/

		if (!(pParameter instanceof AsnNull)) {	// if parameters not ASN.1 NULL
			// A null reference also fails instanceof, so an absent parameter is rejected just like
			// a wrong type.
			throw new AsnDecodingException("Invalid parameters for MD5 algorithm identifier");
		}

		// fill in DER and decoding helpers
		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idMd5);
		mParameters = pParameter;

		// fill in DER
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierMD5(byte[] pBytes, int pStart, int pLength)
	{
		// pLength bytes starting at pStart are handed to the superclass; the one-argument form
		// passes the whole array.
		super(pBytes, pStart, pLength);
	}

	public AsnAlgorithmIdentifierMD5(byte[] pBytes)
	{
		super(pBytes, 0, pBytes.length);
	}

/* BEGIN used for easy string printout */
	public String toString()
	{
		// No parameter is printed, since the only one accepted is NULL.
		return "AsnAlgorithmIdentifierMD5()";
	}
/* END used for easy string printout */


		protected void DecodeValue(byte[] pData, AsnBase pDER)
		{
        super.DecodeValue(pData, pDER);

        // The OID is checked first. An identifier decoded without a parameter has a null
        // mParameters and fails the second check.
        if (!mOID.Equals(AsnOID.idMd5))
            throw new AsnDecodingException("Wrong OID for an MD5 algorithm identifier");
		else if (!(mParameters instanceof AsnNull))
			throw new AsnDecodingException("MD5 AlgorithmIdentifier sequence has wrong parameters");
		}
}
