package com.rallelin.luna.X509;

import java.math.BigInteger;

/**
 * DSA key algorithm identifier. P, Q and G are cached from the optional domain parameters.
 */
public class AsnAlgorithmIdentifierDSA extends AsnAlgorithmIdentifier
{
	private final String mSubclassAlgorithm = "DSA";
	BigInteger mP;
	BigInteger mQ;
	BigInteger mG;

	public AsnAlgorithmIdentifierDSA()
	{
		mAlgorithm = null;
		mOID = null;
		mParameters = null;
	}
	
	/**
	 * The parameters are checked and P, Q and G cached before any field is set, so invalid
	 * parameters throw before anything is encoded.
	 */
	public AsnAlgorithmIdentifierDSA(AsnBase pParameter)
	{
		/*	The parameters, if present, are the DSA domain parameters

				DomainParameters::= SEQUENCE {
					p            INTEGER,
					q            INTEGER,
					g            INTEGER } */
		
		DecodeDSAParameters(pParameter);
		
		// fill in DER and decoding helpers
		mAlgorithm = mSubclassAlgorithm;
		mOID = new AsnOID(AsnOID.idDSA);
		mParameters = pParameter;

		// fill in DER
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierDSA(byte[] pBytes, int pStart, int pLength)
	{
		super(pBytes, pStart, pLength);
	}
	
	public AsnAlgorithmIdentifierDSA(byte[] pBytes)
	{
		super(pBytes, 0, pBytes.length);
	}
	
/* BEGIN used for easy string printout */
	public String toString()
	{
		// P, Q and G print as null when the parameters were absent.
		return "AsnAlgorithmIdentifierDSA(P=" + mP + ",Q=" + mQ + ",G=" + mG + ")";
	}
/* END used for easy string printout */

	
	protected void DecodeValue(byte[] pData, AsnBase pDER)
	{
		super.DecodeValue(pData, pDER);
		
        // The OID is checked before the parameters, so a non-DSA parameter is never parsed as DSA
        // domain parameters.
        if (!mOID.Equals(AsnOID.idDSA))
            throw new AsnDecodingException("Wrong OID for an DSA algorithm identifier");
        
        DecodeDSAParameters(mParameters);
	}
	
	private void DecodeDSAParameters(AsnBase pParameter)
	{
		// parameter is optional
		if (pParameter == null) {
			// An absent parameter leaves mP, mQ and mG null.
			return;
		}

		// parameter should be sequence of three integers
		if (!(pParameter instanceof AsnSequence)) {
			throw new AsnDecodingException("Invalid parameters for DSA algorithm identifier");
		}
		AsnSequence tSeq = (AsnSequence)pParameter;
		if (!(tSeq.GetSequenceSize() == 3)) {
			throw new AsnDecodingException("Wrong sequence length for DSA parameters");
		}

		// All three types are checked before any value is read, so a failure leaves mP, mQ and mG
		// unchanged.
		for (int i=0; i<3; i++) {
			if (!(tSeq.GetItem(i) instanceof AsnInteger)) {
				throw new AsnDecodingException("Wrong sequence element type for DSA parameters");
			}
		}
		
		AsnInteger tN = (AsnInteger)tSeq.GetItem(0);
		mP = tN.GetBigIntegerValue();
		tN = (AsnInteger)tSeq.GetItem(1);
		mQ = tN.GetBigIntegerValue();
		tN = (AsnInteger)tSeq.GetItem(2);
		mG = tN.GetBigIntegerValue();
	}
}
