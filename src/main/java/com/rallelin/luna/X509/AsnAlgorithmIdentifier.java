/*
 * Maps between algorithm names, object identifiers and optional parameters for the DER
 * AlgorithmIdentifier sequence, which holds an OID followed by at most one parameter. GetInstance
 * picks a concrete subclass from a name, and DecodeAlgId picks one from parsed bytes. In both
 * cases the chosen subclass constructor checks the parameter, sets mAlgorithm, mOID and
 * mParameters, and then calls EncodeValue. EncodeValue rebuilds the inherited mList from those
 * fields before the sequence is encoded, while DecodeValue goes the other way and reads mList back
 * into mOID and mParameters.
 */
package com.rallelin.luna.X509;

public abstract class AsnAlgorithmIdentifier extends AsnSequence
{
	/**
	 * Algorithm name, which the shown constructors leave null and subclasses set, so GetAlgorithm
	 * returns null until a subclass fills it.
	 */
	protected String mAlgorithm;
	protected AsnOID mOID;
	/**
	 * Optional second element; null means the sequence is encoded and decoded with the OID alone.
	 */
	protected AsnBase mParameters;
	
	// constructors

	public AsnAlgorithmIdentifier()
	{
		mAlgorithm = null;
		mOID = null;
		mParameters = null;		
	}
	
	/**
	 * Constructs an AlgorithmIdentifier over a sequence of bytes in DER format.
	 * @param pBytes the bytes containing the encoding
	 * @param pStart the start of the structure
	 * @param pLength the length of the structure
	 */
	public AsnAlgorithmIdentifier(byte[] pBytes, int pStart, int pLength)
	{
		super(pBytes, pStart, pLength);
	}
	
	/**
	 * Constructs an AlgorithmIdentifier over an array of bytes in DER format.
	 * @param pBytes the bytes containing the encoding
	 */
	public AsnAlgorithmIdentifier(byte[] pBytes)
	{
		super(pBytes, 0, pBytes.length);
	}
	

	
	/**
	 * Creates an AsnAlgorithmIdentifier from a string and a parameter.
	 * @param pAlgorithmName the name of the algorithm
	 * @param pParameter the parameter for the algorithm
	 * @exception AsnEncodingException on a encoding error
	 */
	public static AsnAlgorithmIdentifier GetInstance(String pAlgorithmName, AsnBase pParameter)
	{
		// Matching uses String.equals, so it is exact and case-sensitive: "rsa" or "SHA-256"
		// reaches the final exception, and a null name throws NullPointerException here.
		if (pAlgorithmName.equals("RSA")) {
			return new AsnAlgorithmIdentifierRSA(pParameter);						
		}
		else if (pAlgorithmName.equals("DSA")) {
			return new AsnAlgorithmIdentifierDSA(pParameter);						
		}
		else if (pAlgorithmName.equals("DH") || pAlgorithmName.equals("DiffieHellman")) {
			// Both "DH" and "DiffieHellman" land here, just as "ECDSA" and "EC" share the next
			// branch.
			return new AsnAlgorithmIdentifierDH(pParameter);
		}
		else if (pAlgorithmName.equals("ECDSA") || pAlgorithmName.equals("EC")) {
			return new AsnAlgorithmIdentifierECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA1withRSA")) {
			// Each signature and digest name maps to its own subclass, which gets pParameter
			// unchanged and may reject it; the MD2withRSA and MD5withRSA subclasses, for example,
			// throw unless it is an AsnNull.
			return new AsnAlgorithmIdentifierSHA1withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA224withRSA")) {
			return new AsnAlgorithmIdentifierSHA224withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA256withRSA")) {
			return new AsnAlgorithmIdentifierSHA256withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA384withRSA")) {
			return new AsnAlgorithmIdentifierSHA384withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA512withRSA")) {
			return new AsnAlgorithmIdentifierSHA512withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA1withECDSA")) {
			return new AsnAlgorithmIdentifierSHA1withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA224withECDSA")) {
			return new AsnAlgorithmIdentifierSHA224withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA256withECDSA")) {
			return new AsnAlgorithmIdentifierSHA256withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA384withECDSA")) {
			return new AsnAlgorithmIdentifierSHA384withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA512withECDSA")) {
			return new AsnAlgorithmIdentifierSHA512withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("MD2withRSA")) {
			return new AsnAlgorithmIdentifierMD2withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("MD5withRSA")) {
			return new AsnAlgorithmIdentifierMD5withRSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA1withECDSA")) {
			return new AsnAlgorithmIdentifierSHA1withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA224withECDSA")) {
			return new AsnAlgorithmIdentifierSHA224withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA256withECDSA")) {
			return new AsnAlgorithmIdentifierSHA256withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA384withECDSA")) {
			return new AsnAlgorithmIdentifierSHA384withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA512withECDSA")) {
			return new AsnAlgorithmIdentifierSHA512withECDSA(pParameter);
		}
		else if (pAlgorithmName.equals("SHA1withDSA")) {
			return new AsnAlgorithmIdentifierSHA1withDSA(pParameter);
		}
		else if (pAlgorithmName.equals("MD2")) {
			return new AsnAlgorithmIdentifierMD2(pParameter);
		}
		else if (pAlgorithmName.equals("MD5")) {
			return new AsnAlgorithmIdentifierMD5(pParameter);
		}
		else if (pAlgorithmName.equals("SHA1")) {
			return new AsnAlgorithmIdentifierSHA1(pParameter);
		}
		else if (pAlgorithmName.equals("SHA224")) {
			return new AsnAlgorithmIdentifierSHA224(pParameter);
		}
		else if (pAlgorithmName.equals("SHA256")) {
			return new AsnAlgorithmIdentifierSHA256(pParameter);
		}
		else if (pAlgorithmName.equals("SHA384")) {
			return new AsnAlgorithmIdentifierSHA384(pParameter);
		}
		else if (pAlgorithmName.equals("SHA512")) {
			return new AsnAlgorithmIdentifierSHA512(pParameter);
		}
		else if(pAlgorithmName.equals("SHA1withRSAandMGF1")){
			// Each of the five RSAandMGF1 names builds the same AsnAlgorithmIdentifierRSAandPSS
			// from pParameter alone, so the digest in the name has no effect on the result.
			return new AsnAlgorithmIdentifierRSAandPSS(pParameter);
		}
		else if(pAlgorithmName.equals("SHA224withRSAandMGF1")){
			return new AsnAlgorithmIdentifierRSAandPSS(pParameter);
		}
		else if(pAlgorithmName.equals("SHA256withRSAandMGF1")){
			return new AsnAlgorithmIdentifierRSAandPSS(pParameter);
		}
		else if(pAlgorithmName.equals("SHA384withRSAandMGF1")){
			return new AsnAlgorithmIdentifierRSAandPSS(pParameter);
		}
		else if(pAlgorithmName.equals("SHA512withRSAandMGF1")){
			return new AsnAlgorithmIdentifierRSAandPSS(pParameter);
		}
		else {
			// The method has no throws clause, so AsnEncodingException is unchecked and reaches
			// the caller as a runtime exception.
			throw new AsnEncodingException("Don't understand algorithm '" + pAlgorithmName + "'");
		}
	}
	
	/**
	 * Parses an encoded AlgorithmIdentifier and returns the subclass for its OID, passing the
	 * optional second element to that subclass's constructor, which checks it again and re-encodes
	 * it. Example: a sequence of sha256WithRSAEncryption and NULL has size 2, so tParameter is the
	 * NULL and the result is an AsnAlgorithmIdentifierSHA256withRSA.
	 */
	public static AsnAlgorithmIdentifier DecodeAlgId(byte[] pData, int pStart, int pLength)
	{
		AsnSequence tSequence = new AsnSequence(pData, pStart, pLength);
		if (tSequence.GetSequenceSize() == 0) {
			throw new AsnDecodingException("Couldn't find a sequence for the algorithm identifier");
		}
		else if (tSequence.GetSequenceSize() > 2) {
			// At most one parameter after the OID is allowed, and a third element is rejected
			// rather than ignored.
			throw new AsnDecodingException("Sequence for algorithm identifier too long");
		}
		else if (!(tSequence.GetItem(0) instanceof AsnOID)) {
			throw new AsnDecodingException("First element of algorithm identifier sequence isn't an OID");
		}
		AsnOID tOID = (AsnOID)tSequence.GetItem(0);
		
		// Stays null for a one-element sequence; subclass constructors that require an AsnNull,
		// such as MD2withRSA, then throw, because null is never an instance of AsnNull.
		AsnBase tParameter = null;
		if (tSequence.GetSequenceSize() == 2)
			tParameter = tSequence.GetItem(1);
		
		// OIDs are compared with AsnOID.Equals, branch by branch; an OID that matches no branch
		// falls through to the exception, which carries its text form.
		if (tOID.Equals(AsnOID.rsaEncryption)) {
			return new AsnAlgorithmIdentifierRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.idDSA)) {
			return new AsnAlgorithmIdentifierDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.idECDSA)) {
			return new AsnAlgorithmIdentifierECDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha1WithECDSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA1withECDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha224WithECDSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA224withECDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha256WithECDSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA256withECDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha384WithECDSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA384withECDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha512WithECDSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA512withECDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.dhKeyAgreement)) {
			return new AsnAlgorithmIdentifierDH(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha1WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA1withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha224WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA224withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha256WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA256withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha384WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA384withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.sha512WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierSHA512withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.md2WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierMD2withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.md5WithRSAEncryption)) {
			return new AsnAlgorithmIdentifierMD5withRSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.idDSAWithSHA1)) {
			return new AsnAlgorithmIdentifierSHA1withDSA(tParameter);
		}
		else if (tOID.Equals(AsnOID.idMd2)) {
			return new AsnAlgorithmIdentifierMD2(tParameter);
		}
		else if (tOID.Equals(AsnOID.idMd5)) {
			return new AsnAlgorithmIdentifierMD5(tParameter);
		}
		else if (tOID.Equals(AsnOID.idSHA1)) {
			return new AsnAlgorithmIdentifierSHA1(tParameter);
		}
		else if (tOID.Equals(AsnOID.idSHA224)) {
			return new AsnAlgorithmIdentifierSHA224(tParameter);
		}
		else if (tOID.Equals(AsnOID.idSHA256)) {
			return new AsnAlgorithmIdentifierSHA256(tParameter);
		}
		else if (tOID.Equals(AsnOID.idSHA384)) {
			return new AsnAlgorithmIdentifierSHA384(tParameter);
		}
		else if (tOID.Equals(AsnOID.idSHA512)) {
			return new AsnAlgorithmIdentifierSHA512(tParameter);
		}
		else if(tOID.Equals(AsnOID.idRSAwithPSS)){
			return new AsnAlgorithmIdentifierRSAandPSS(tParameter);
		} 
		else {
			throw new AsnDecodingException("Couldn't recognize OID in algorithm identifier sequence: " + tOID.toString());
		}
		
	}
	
	/**
	 * Returns the name of the algorithm.
	 * @return the name of the algorithm
	 */
	public String GetAlgorithm()
	{
		return mAlgorithm;
	}
	
	/**
	 * @return the OID of the algorithm
	 */
	public AsnOID GetOID()
	{
		return mOID;		
	}
	
	/**
	 * @return the parameter for the algorithm
	 */
	public AsnBase GetParameters()
	{
		return mParameters;		
	}

/* BEGIN used for easy string printout */
	public String toString()
	{
		String s = "AsnAlgorithmIdentifier(" + mAlgorithm + ", " + mParameters + ")";
		return s;
	}
/* END used for easy string printout */

	protected void EncodeValue()
	{
	// mList is rebuilt from the current fields on every call, so mOID and mParameters must be set
	// first; a null mParameters gives a one-element sequence, not an explicit NULL.
	if (mParameters == null) {
		mList = new AsnBase[1];
		mList[0] = mOID;
	} else {
		mList = new AsnBase[2];
		mList[0] = mOID;
		mList[1] = mParameters;
	}
	super.EncodeValue();
	}


	/**
	 * Decodes a sequence of bytes in DER format to internal format.
	 */
	protected void DecodeValue(byte[] pBytes, AsnBase pDER)
	{
		// The superclass parses the bytes into mList first; the checks below read that list and
		// apply the same size and first-element rules as DecodeAlgId.
		super.DecodeValue(pBytes, pDER);

        if (mList == null || mList.length == 0)
            throw new AsnDecodingException("AlgorithmIdentifier sequence empty");
        else if (mList.length > 2)
            throw new AsnDecodingException("AlgorithmIdentifier sequence has too many elements");
        else if (!(mList[0] instanceof AsnOID))
            throw new AsnDecodingException("AlgorithmIdentifier sequence has wrong first element");
		else {
			// now for some checking
           mOID = (AsnOID)mList[0];

           // Setting null when there is no second element clears any parameter kept from an
           // earlier value of this object.
           if (mList.length == 2) {
			   // the optional second element is the parameter
			   mParameters = mList[1];
           } else {
			   mParameters = null;
           }
        }
	}


}
