package com.rallelin.luna.X509;

/**
 * MD2withRSA signature identifier. The parameter must be an explicit ASN.1 NULL.
 */
public class AsnAlgorithmIdentifierMD2withRSA extends AsnAlgorithmIdentifier
{
	private final String mSubclassAlgorithm = "MD2withRSA";

	public AsnAlgorithmIdentifierMD2withRSA()
	{
		mAlgorithm = null;
		mOID = null;
		mParameters = null;
	}

	/**
	 * @param pParameter
	 */
	public AsnAlgorithmIdentifierMD2withRSA(AsnBase pParameter)
	{
		/*	The parameters field associated with this OID shall have a value of type NULL.

			we shall still encode the parameter for completeness and interoperability
			*/

		if (!(pParameter instanceof AsnNull)) {	// if parameters not ASN.1 NULL
			// A null reference also fails instanceof, so an absent parameter is rejected just like
			// a wrong type.
			throw new AsnDecodingException("Invalid parameters for MD2withRSA algorithm identifier");
		}

		// fill in DER and decoding helpers
		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.md2WithRSAEncryption);
		mParameters = pParameter;

		// fill in DER
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierMD2withRSA(byte[] pBytes, int pStart, int pLength)
	{
		super(pBytes, pStart, pLength);
	}

	public AsnAlgorithmIdentifierMD2withRSA(byte[] pBytes)
	{
		super(pBytes, 0, pBytes.length);
	}

/* BEGIN used for easy string printout */
	public String toString()
	{
		return "AsnAlgorithmIdentifierMD2withRSA()";
	}
/* END used for easy string printout */


		protected void DecodeValue(byte[] pData, AsnBase pDER)
		{
        super.DecodeValue(pData, pDER);

        // The OID is checked first. An identifier decoded without a parameter has a null
        // mParameters and fails the second check.
        if (!mOID.Equals(AsnOID.md2WithRSAEncryption))
            throw new AsnDecodingException("Wrong OID for an MD2withRSA algorithm identifier");
		else if (!(mParameters instanceof AsnNull))
			throw new AsnDecodingException("MD2withRSA AlgorithmIdentifier sequence has wrong parameters");
		}
}
