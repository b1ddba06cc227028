/*
 * Holds an MGF1 algorithm identifier whose parameter is itself a SHA-family digest identifier. The
 * parameter constructor and DecodeValue both turn an ASN.1 NULL parameter into a SHA1 identifier
 * with a NULL parameter. Both reject anything that is not one of the five SHA identifier
 * subclasses, so the isSHA methods can report the digest from the parameter's type alone.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierMGF1 extends AsnAlgorithmIdentifier
{
	private final String mSubclassAlgorithm = "MGF1";
	
	public AsnAlgorithmIdentifierMGF1()
	{
		mAlgorithm = null;
		mOID = null;
		mParameters = null;
	}

	/**
	 * @param pParameter
	 */
	public AsnAlgorithmIdentifierMGF1(AsnBase pParameter)
	{
		// params must be a SHA digest identifier, or NULL for the SHA1 default
		if((pParameter instanceof AsnAlgorithmIdentifierSHA1) ||
		   (pParameter instanceof AsnAlgorithmIdentifierSHA224) ||
		   (pParameter instanceof AsnAlgorithmIdentifierSHA256) ||
		   (pParameter instanceof AsnAlgorithmIdentifierSHA384) ||
		   (pParameter instanceof AsnAlgorithmIdentifierSHA512)){
			mAlgorithm = mSubclassAlgorithm;
			mOID = new AsnOID(AsnOID.idMGF1);
			mParameters = pParameter;
			
			// fill in DER
			this.EncodeValue();
		}else if(pParameter instanceof AsnNull){
			mAlgorithm = mSubclassAlgorithm;
			mOID = new AsnOID(AsnOID.idMGF1);
			// The NULL is replaced, so the stored and encoded parameter is the SHA1 identifier,
			// never the NULL itself.
			mParameters = new AsnAlgorithmIdentifierSHA1(new AsnNull());
			
			// fill in DER
			this.EncodeValue();
		}else{
			// Any other type ends here, including a Java null, because instanceof is false for
			// null.
			throw new AsnDecodingException("Invalid parameters for MFG1 algorithm identifier");
		}
	}

	public AsnAlgorithmIdentifierMGF1(byte[] pBytes, int pStart, int pLength)
	{
		super(pBytes, pStart, pLength);
	}
	
	public AsnAlgorithmIdentifierMGF1(byte[] pBytes)
	{
		super(pBytes, 0, pBytes.length);
	}
	
/* BEGIN used for easy string printout */
	public String toString()
	{
		return "AsnAlgorithmIdentifierMGF1()";
	}
/* END used for easy string printout */
	
	public boolean isSHA1(){
		// All five checks return false while mParameters is null, as after the no-argument
		// constructor.
		return(mParameters instanceof AsnAlgorithmIdentifierSHA1);
	}
	
	public boolean isSHA224(){
		return(mParameters instanceof AsnAlgorithmIdentifierSHA224);
	}
	
	public boolean isSHA256(){
		return(mParameters instanceof AsnAlgorithmIdentifierSHA256);
	}
	
	public boolean isSHA384(){
		return(mParameters instanceof AsnAlgorithmIdentifierSHA384);
	}
	
	public boolean  isSHA512(){
		return(mParameters instanceof AsnAlgorithmIdentifierSHA512);
	}
	
	protected void DecodeValue(byte[] pData, AsnBase pDER)
	{
		super.DecodeValue(pData, pDER);
		
        if (!mOID.Equals(AsnOID.idMGF1))
            throw new AsnDecodingException("Wrong OID for an MFG1 algorithm identifier");
        
        // Runs before the type check so that an encoded NULL passes it as SHA1.
        if(mParameters instanceof AsnNull){
        	mParameters = new AsnAlgorithmIdentifierSHA1(new AsnNull());
        }
        
        if((mParameters instanceof AsnAlgorithmIdentifierSHA1) ||
		   (mParameters instanceof AsnAlgorithmIdentifierSHA224) ||
		   (mParameters instanceof AsnAlgorithmIdentifierSHA256) ||
		   (mParameters instanceof AsnAlgorithmIdentifierSHA384) ||
		   (mParameters instanceof AsnAlgorithmIdentifierSHA512)){
        	//Do-Nothing
        }else{
        	throw new AsnDecodingException("Wrong parameters for MFG1 AlgorithmIdentifier");
        }
	}
}
