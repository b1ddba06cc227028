/*
 * Builds, decodes and checks the RSASSA-PSS parameter sequence, held in the inherited mList as
 * four context-tagged items: hash algorithm [0], MGF1 mask generator [1], salt length [2] and
 * trailer field [3]. Constructors either fill the list from defaults through
 * buildDefaultParameters, optionally replacing the salt, or take it from a decoded sequence or
 * from bytes and pass it through validateParameters, which also adds a missing trailer field. The
 * getters read the hash OID and the salt straight from the list positions that validation has
 * checked.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierParametersRSAandPSS class encapsulates an ASN.1
 * AlgorithmIdentifier parameters type for X.509 RSAandMGF1 public key algorithm
 * 
 *  RSASSA-PSS-params ::= SEQUENCE {
 * 		hashAlgorithm      [0] HashAlgorithm DEFAULT sha1Identifier,
 * 		maskGenAlgorithm   [1] MaskGenAlgorithm DEFAULT mgf1SHA1Identifier,
 * 		saltLength         [2] INTEGER DEFAULT 20,
 * 		trailerField       [3] TrailerField DEFAULT trailerFieldBC }
 *  
 * TrailerField ::= INTEGER { trailerFieldBC(1) }
 */
public class AsnAlgorithmIdentifierParametersRSAandPSS extends AsnSequence {

	/**
	 * Fills all four slots for a hash name, where null means SHA1; the same hash is placed inside
	 * MGF1, and salt 20 and trailer 1 are always set, so callers that want another salt overwrite
	 * slot 2 afterwards. Any other name, such as "MD5", throws AsnDecodingException.
	 */
	public void buildDefaultParameters(String algorithm) {
		mList = new AsnBase[4];
		if (algorithm == null || algorithm.equals("SHA1")) {
			// Build  default sha1Identifier
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA1(new AsnNull()));
			// Build sha1Identifier mgf1SHA1Identifier
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA1(new AsnNull())));
		}
		else if (algorithm.equals("SHA224")) {
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA224(new AsnNull()));
			// Build sha224Identifier mgf1SHA224Identifier
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA224(new AsnNull())));
		}
		else if (algorithm.equals("SHA256")) {
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA256(new AsnNull()));
			// Build sha256Identifier mgf1SHA256Identifier
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA256(new AsnNull())));
		}
		else if (algorithm.equals("SHA384")) {
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA384(new AsnNull()));
			// Build sha384Identifier mgf1SHA384Identifier
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA384(new AsnNull())));
		}
		else if (algorithm.equals("SHA512")) {
			mList[0] = new AsnConstructedContextSpecific0(new AsnAlgorithmIdentifierSHA512(new AsnNull()));
			// Build sha512Identifier mgf1SHA512Identifier
			mList[1] = new AsnConstructedContextSpecific1(new AsnAlgorithmIdentifierMGF1(new AsnAlgorithmIdentifierSHA512(new AsnNull())));
		}
		else throw new AsnDecodingException("Invalid hash algorithm for RSAandMGF1 algorithm identifier parameters");

		// Build default saltLength
		mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(20));
		// Build default trailerFieldBC
		mList[3] = new AsnConstructedContextSpecific3(new AsnInteger(1));
	}

	public AsnAlgorithmIdentifierParametersRSAandPSS() {
		super();
	}
	
	public AsnAlgorithmIdentifierParametersRSAandPSS(AsnBase parameters) {
		super();
		// A null or NULL parameter field yields the SHA1 defaults: SHA1 hash, MGF1 over SHA1, salt
		// 20 and trailer 1.
		if (parameters == null || parameters instanceof AsnNull) {
			// DER encoding may omit this field. Use default parameters
			buildDefaultParameters(null);
		}
		else if (parameters instanceof AsnSequence) {
			// The given sequence's items become this object's list; validation then checks them
			// and may swap in a four-item list that adds the trailer field.
			this.mList = ((AsnSequence)parameters).GetSequence();
			validateParameters();
		}
		else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");

		// Encoding comes after validation so it sees the completed list; any other parameter type
		// has already thrown before this point.
		this.EncodeValue();
	}
	
	/**
	 * Example: ("SHA256", 32) takes SHA256 in slot 0 and MGF1 over SHA256 in slot 1 from the
	 * defaults, then replaces slot 2 with salt 32 while the trailer stays 1.
	 */
	public AsnAlgorithmIdentifierParametersRSAandPSS(String hashAlgorithm, int saltLength) {
		super();
		buildDefaultParameters(hashAlgorithm);
		this.mList[2] = new AsnConstructedContextSpecific2(new AsnInteger(saltLength));
		this.EncodeValue();
	}
	
	/**
	 * Same as the int form, but the caller's AsnInteger is wrapped as the salt.
	 */
	public AsnAlgorithmIdentifierParametersRSAandPSS(String hashAlgorithm, AsnInteger saltLength) {
		super();
		buildDefaultParameters(hashAlgorithm);
		this.mList[2] = new AsnConstructedContextSpecific2(saltLength);
		this.EncodeValue();
	}
	
	/**
	 * The superclass decodes the bytes into mList first; validateParameters then rejects anything
	 * that is not a PSS parameter list.
	 */
	public AsnAlgorithmIdentifierParametersRSAandPSS(byte[] EncodedData) {
		super(EncodedData);
		validateParameters();
	}
	
	/**
	 * Decodes only length bytes starting at offset, then validates as the whole-array form does.
	 */
	public AsnAlgorithmIdentifierParametersRSAandPSS(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
		validateParameters();
	}
	
	/**
	 * Returns item 0 of the AlgorithmIdentifier sequence inside tag [0], or null when the list was
	 * never set, as after the no-argument constructor.
	 */
	public AsnOID getHashAlgorithmOID() {
		AsnOID hashAlg = null;
		
		if (this.mList != null) {
			 hashAlg = (AsnOID) ((AsnSequence)((AsnConstructedContextSpecific0)this.mList[0]).getContents()).GetItem(0);
		}

		return hashAlg;
	}
	
	/**
	 * Returns the integer inside tag [2]; when the list is unset it falls back to a new zero
	 * integer rather than null.
	 */
	public AsnInteger getSaltValue() {
		AsnInteger saltValue = new AsnInteger(0);
		
		if (this.mList != null) {
			saltValue = (AsnInteger)((AsnConstructedContextSpecific2)this.mList[2]).getContents();
		}
		
		return saltValue;
	}
	
	/**
	 * Accepts only the five SHA-1 and SHA-2 hash OIDs that buildDefaultParameters can produce.
	 */
	private boolean isValidHashAlg(AsnOID oid) {
		if (oid.Equals(AsnOID.idSHA1) || oid.Equals(AsnOID.idSHA224) ||
			oid.Equals(AsnOID.idSHA256) || oid.Equals(AsnOID.idSHA384) ||
			oid.Equals(AsnOID.idSHA512)) {
			return true;
		}
		else return false;
	}
	
	/**
	 * Walks the list in order and throws AsnDecodingException at the first mismatch: 3 or 4 items;
	 * [0] holding a two-item sequence of a supported hash OID and NULL; [1] holding the MGF1 OID
	 * and a hash sequence of the same shape; both hash OIDs equal; [2] a non-negative integer; and
	 * [3], when present, the integer 1. For example, a SHA256 hash with MGF1 over SHA1 fails the
	 * equality check.
	 */
	public void validateParameters() {
		// Only the trailer field may be missing; the first three slots are required.
		if (this.mList != null && (this.mList.length == 3 || this.mList.length == 4)) {
			if (this.mList[0] instanceof AsnConstructedContextSpecific0 && ((AsnConstructedContextSpecific0)this.mList[0]).getContents() instanceof AsnSequence) {
				AsnSequence hashAlg = (AsnSequence)((AsnConstructedContextSpecific0)this.mList[0]).getContents();
				if (hashAlg.GetSequenceSize() == 2 && hashAlg.GetItem(0) instanceof AsnOID && isValidHashAlg((AsnOID)hashAlg.GetItem(0)) && hashAlg.GetItem(1) instanceof AsnNull) {
					AsnOID hashAlgOid = (AsnOID)hashAlg.GetItem(0);
					
					if (this.mList[1] instanceof AsnConstructedContextSpecific1 && ((AsnConstructedContextSpecific1)this.mList[1]).getContents() instanceof AsnSequence) {
						AsnSequence mgf1 = (AsnSequence)((AsnConstructedContextSpecific1)this.mList[1]).getContents();
						if (mgf1.GetSequenceSize() == 2 && mgf1.GetItem(0) instanceof AsnOID && ((AsnOID)mgf1.GetItem(0)).Equals(AsnOID.idMGF1) && mgf1.GetItem(1) instanceof AsnSequence) {
							AsnSequence mgf1hashAlg = (AsnSequence)mgf1.GetItem(1);
							if (mgf1hashAlg.GetSequenceSize() == 2 && mgf1hashAlg.GetItem(0) instanceof AsnOID && isValidHashAlg((AsnOID)mgf1hashAlg.GetItem(0)) && mgf1hashAlg.GetItem(1) instanceof AsnNull) {
								// Check that the hash OID and the mgf1 hash OID are equal
								if (hashAlgOid.Equals(((AsnOID)mgf1hashAlg.GetItem(0)).GetOID())) {
									// Check the salt value
									if (this.mList[2] instanceof AsnConstructedContextSpecific2 && ((AsnConstructedContextSpecific2)this.mList[2]).getContents() instanceof AsnInteger) {
										// Validate the salt; should never be less than 0
										if (((AsnInteger)((AsnConstructedContextSpecific2)this.mList[2]).getContents()).GetIntValue() < 0) {
											// Invalid salt value
											throw new AsnDecodingException("PSS Salt Value cannot be negative for an RSAandMGF1 algorithm identifier parameter");
										}
										// A three-item list gets trailer 1 appended in a new
										// array, so a validated list has four items, matching what
										// buildDefaultParameters builds.
										if (this.mList.length == 3) {
											// Set optional trailer field to default value
											AsnBase[] temp = new AsnBase[4];
											temp[0] = this.mList[0];
											temp[1] = this.mList[1];
											temp[2] = this.mList[2];
											temp[3] = new AsnConstructedContextSpecific3(new AsnInteger(1));
											this.mList = temp;
										}
										else // Check for Trailer Field must be equal to 1
											if (this.mList[3] instanceof AsnConstructedContextSpecific3 && ((AsnConstructedContextSpecific3)this.mList[3]).getContents() instanceof AsnInteger) {
												// Only trailerFieldBC, the value 1, is accepted.
												if (((AsnInteger)((AsnConstructedContextSpecific3)this.mList[3]).getContents()).GetIntValue() != 1) {
													throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
												}
											}
											else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
									}
									else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
								}
								else throw new AsnDecodingException("Hash algorithm does not match the MGF1 hash algorithm");
							}
							else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
						}
						else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
					}
					else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
				}
				else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
			}
			else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
		}
		else throw new AsnDecodingException("Wrong parameters for an RSAandMGF1 algorithm identifier");
	}
	
	/**
	 * Joins each item's text with commas; it expects mList to be set, as it is after every
	 * constructor except the no-argument one.
	 */
	@Override public String toString() {
		String toReturn = "AsnAlgorithmIdentiferParametersRSAandPSS(";
		for(int x = 0; x < this.mList.length; x++) {
			toReturn += this.mList[x].toString();
			if (x+1 < this.mList.length) toReturn += ", ";
		}
		
		toReturn += ")";
		return toReturn;
	}
}
