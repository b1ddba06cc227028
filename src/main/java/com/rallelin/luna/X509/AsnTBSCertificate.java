/*
 * Holds the to-be-signed body of an X.509 certificate and converts it both ways between field
 * values and an ASN.1 sequence. Building from values runs EncodeValue(), which derives the version
 * from the optional parts that are set and fills mList in the fixed certificate order. Parsing
 * runs DecodeValue(), which walks the content octets one element at a time, filling the same
 * fields and rebuilding mList. The extension getters read mExtensions, which only decoding sets in
 * this class, and return null, -1 or 0 when it is absent.
 */
package com.rallelin.luna.X509;

import java.util.Arrays;

public class AsnTBSCertificate extends AsnSequence {
	//
	// Members
	//
	
	private int mVersion;
	
	/**
	 * Wrapped in an AsnInteger when encoding and read back from one when decoding.
	 */
	private java.math.BigInteger mSerialNumber;
	/**
	 * Decoding accepts only the RSA, RSA-PSS, DSA and ECDSA identifier classes listed in
	 * DecodeValue, and this identifier's parameters are also handed to the subject key info
	 * decoder.
	 */
	private AsnAlgorithmIdentifier mSignatureAlgId;
	
	/**
	 * Issuer and subject names are kept as X500Principal and pass through AsnName in both
	 * directions.
	 */
	private javax.security.auth.x500.X500Principal mIssuerDN;
	private java.util.Date mNotBefore;
	private java.util.Date mNotAfter;
	private javax.security.auth.x500.X500Principal mSubjectDN;
	
	/**
	 * Objects built from values carry the key itself and leave mSubjectKeyInfo null; decoded
	 * objects set mSubjectKey to null and keep only mSubjectKeyInfo. GetSubjectKey, toString and
	 * EncodeValue each test mSubjectKey first to choose between the two.
	 */
	private java.security.PublicKey mSubjectKey;
	private AsnSubjectPublicKeyInfo mSubjectKeyInfo;
	
	// V2 extension fields
	private AsnBitString mIssuerUniqueId;
	/**
	 * Set only while decoding, when a tuple with the matching context tag follows the key info; a
	 * non-null value makes EncodeValue count an extra element and report version at least 2.
	 */
	private AsnBitString mSubjectUniqueId;
	
	// V3 extension token
	private AsnX509ExtensionSequence mExtensions;

	//
	// Constructors
	//
	
	public AsnTBSCertificate()
	{
		// Leaves every field null and makes no encoding, so the getters return null until the
		// object is filled.
		mVersion = 1;
		
		mSubjectKey = null;
		mSubjectKeyInfo = null;
		mSignatureAlgId = null;
		mSubjectDN = null;
		mIssuerDN = null;
		mSerialNumber = null;
		mNotBefore = null;
		mNotAfter = null;
	}
	
    /**
     * Builds a version 1 body from values and encodes it at once, so a key that is not RSA, DSA or
     * EC makes construction throw. The subject name comes before the issuer name in the argument
     * list.
     */
    public AsnTBSCertificate(java.security.PublicKey key,
		      AsnAlgorithmIdentifier sigAlg,
		      java.lang.String subjectDN,
		      java.lang.String issuerDN,
		      java.math.BigInteger serialNumber,
		      java.util.Date notBefore,
		      java.util.Date notAfter) {
		mVersion = 1;
		mSubjectKey = key;
		mSubjectKeyInfo = null;		
		mSignatureAlgId = sigAlg;
		// X500Principal parses the string form of each name and throws IllegalArgumentException if
		// it is malformed.
		mSubjectDN = new javax.security.auth.x500.X500Principal (subjectDN);
		mIssuerDN = new javax.security.auth.x500.X500Principal (issuerDN);
		mSerialNumber = serialNumber;
		mNotBefore = notBefore;
		mNotAfter = notAfter;
	    // Must run after every field above is assigned, since it reads them all to fill mList.
	    EncodeValue ();
	}
    
	/**
	 * Builds the object from an existing encoding held in a slice of the array, not from field
	 * values.
	 */
	public AsnTBSCertificate(byte[] encoding, int offset, int len)
	{
		super (encoding, offset, len);
	}

	public AsnTBSCertificate(byte[] encoding)
	{
		// A null array fails here with NullPointerException before the superclass is reached.
		super (encoding, 0, encoding.length);
	}

	//
	// Methods
	//
	
	public java.math.BigInteger GetSerialNumber()
	{ return mSerialNumber; }
	
	public AsnAlgorithmIdentifier GetSignatureAlgId()
	{ return mSignatureAlgId; }
	
	public javax.security.auth.x500.X500Principal GetIssuerDN()
	{ return mIssuerDN; }
	
	public javax.security.auth.x500.X500Principal GetSubjectDN()
	{ return mSubjectDN; }
	
	public java.util.Date GetNotBefore()
	{ return mNotBefore; }
	
	public java.util.Date GetNotAfter()
	{ return mNotAfter; }
	
	/**
	 * Returns the constructor's key when there is one; otherwise asks the decoded key info to
	 * produce the key.
	 */
	public java.security.PublicKey GetSubjectKey()
	{ 
		if (mSubjectKey != null) {
			return mSubjectKey;
		}
		else {
			return mSubjectKeyInfo.GetKey();
		}
	}
	
	public int GetVersion() {
		return mVersion;
	}

	public AsnBitString GetIssuerUniqueId()
	{ return mIssuerUniqueId; }
	
	public AsnBitString GetSubjectUniqueId()
	{ return mSubjectUniqueId; }
	
	/**
	 * Returns the key usage flags, or null when there is no extension sequence, no key usage
	 * extension or no value. The cast assumes the value was decoded as AsnExtensionKeyUsage; any
	 * other type throws ClassCastException.
	 */
	public boolean[]
	GetKeyUsage() {
		AsnX509Extension ext;
		boolean[] retval;

		retval = null;
		
		if (mExtensions != null) {
			ext = mExtensions.GetExtension(AsnOID.idCeKeyUsage);
			if (ext != null) {
				AsnExtensionKeyUsage extVal;
				
				extVal = (AsnExtensionKeyUsage) ext.GetExtnValue();
				if (extVal != null) {
					retval = extVal.GetKeyUsage();
				}
			}
		}

		return retval;
	}
	
	/**
	 * Follows the same lookup steps as GetKeyUsage for the extended key usage extension, returning
	 * its list of strings or null.
	 */
	public java.util.List<java.lang.String> 
	GetExtKeyUsage() {
		AsnX509Extension ext;
		java.util.List<java.lang.String> retval;

		retval = null;
		
		if (mExtensions != null) {
			ext = mExtensions.GetExtension(AsnOID.idCeExtKeyUsage);
			if (ext != null) {
				AsnExtensionExtKeyUsage extVal;
				
				extVal = (AsnExtensionExtKeyUsage) ext.GetExtnValue();
				if (extVal != null) {
					retval = extVal.GetExtKeyUsage();
				}
			}
		}

		return retval;
	}
	
	/**
	 * Returns -1 rather than null when the basic constraints extension or its value is missing, so
	 * callers must read -1 as absent; otherwise returns what the extension reports.
	 */
	public int
	GetBasicConstraints() {
		AsnX509Extension ext;
		int retval;

		retval = -1;
		
		if (mExtensions != null) {
			ext = mExtensions.GetExtension(AsnOID.idCeBasicConstraints);
			if (ext != null) {
				AsnExtensionBasicConstraints extVal;
				
				extVal = (AsnExtensionBasicConstraints) ext.GetExtnValue();
				if (extVal != null) {
					retval = extVal.GetBasicConstraints();
				}
			}
		}

		return retval;
	}

	public AsnX509Extension
	GetExtension(AsnOID oid) {
	    AsnX509Extension retval = null;
	    
	    if (mExtensions != null) {
			retval = mExtensions.GetExtension (oid);
	    }
	    
	    return retval;
	}
	
	/**
	 * Reports 0 both when the extension sequence is absent and when it holds no entries.
	 */
	public int
	GetExtensionCount() {
		int retval = 0;
		
		if (mExtensions != null) {
			retval = mExtensions.GetExtensionCount();
		}
		
		return retval;
	}
	
	/**
	 * Passes the index straight to the extension sequence, which handles its range; null comes
	 * back here only when there is no sequence.
	 */
	public AsnX509Extension
	GetExtension(int n) {
		AsnX509Extension retval = null;
		
		if (mExtensions != null) {
			retval = mExtensions.GetExtension(n);
		}
		
		return retval;
	}

	public java.lang.String
	toString() {
		StringBuffer str = new StringBuffer();
		
		str.append ("AsnTBSCertificate(");
		str.append ("version=" + mVersion);
		str.append (",sn=" + mSerialNumber);
		str.append (",sigAlgId=" + mSignatureAlgId);
		str.append (",issuerDN=" + mIssuerDN);
		str.append (",notBefore=" + mNotBefore);
		str.append (",notAfter=" + mNotAfter);
		str.append (",subjectDN=" + mSubjectDN);
		// Decoded objects have no PublicKey, so the key info object is printed instead.
		if (mSubjectKey != null)
			str.append (",subjectKey=" + mSubjectKey);
		else
			str.append (",subjectKey=" + mSubjectKeyInfo);
		if (mIssuerUniqueId != null)
			str.append (",uniqueId=" + mIssuerUniqueId);
		if (mSubjectUniqueId != null)
			str.append (",uniqueId=" + mSubjectUniqueId);
		if (mExtensions != null)
			str.append (",uniqueId=" + mExtensions);
		str.append (")");
		
		return str.toString();
	}

	//
	// Internal methods
	//
    
	protected void
	EncodeValue() {
		// Counts the seven mandatory elements plus one per optional part and derives the version:
		// unique IDs give 2 and extensions give 3, with extensions winning because they are
		// checked last. Example: a subject unique ID plus extensions gives nElements 9 and version
		// 3.
		int nElements, certPos;
		
		nElements = 7;
		mVersion = 1;
		if (mIssuerUniqueId != null) {
		    ++nElements;
		    mVersion = 2;
		}
		if (mSubjectUniqueId != null) {
		    ++nElements;
		    mVersion = 2;
		}
		if (mExtensions != null) {
		    ++nElements;
		    mVersion = 3;
		}
		
		mList = new AsnBase[nElements];
		mList[0] = new AsnVersion (mVersion);
		mList[1] = new AsnInteger (mSerialNumber);
		mList[2] = mSignatureAlgId;
		mList[3] = new AsnName (mIssuerDN);
		mList[4] = new AsnValidity (mNotBefore, mNotAfter);
		mList[5] = new AsnName (mSubjectDN);
		// A decoded object re-encodes its key info as it was read, without rebuilding it from a
		// key.
		if (mSubjectKey == null) {
			mList[6] = mSubjectKeyInfo;
		}
		else {
			if (mSubjectKey instanceof java.security.interfaces.RSAPublicKey) {
				// RSA keys get an ASN.1 NULL as algorithm parameters, while DSA and EC keys get
				// parameters encoded from the key itself.
				mList[6] = new AsnSubjectPublicKeyInfo (mSubjectKey, new AsnNull());
			}
			else if (mSubjectKey instanceof java.security.interfaces.DSAPublicKey) {
				AsnSubjectPublicKeyInfo spki;
				spki = new AsnSubjectPublicKeyInfo (mSubjectKey, AsnDsaPublicKey.EncodeAlgorithmParameters ((java.security.interfaces.DSAPublicKey) mSubjectKey));
				mList[6] = spki;
			}
			else if (mSubjectKey instanceof java.security.interfaces.ECPublicKey) {
				mList[6] = new AsnSubjectPublicKeyInfo (mSubjectKey, 
				        AsnEcdsaPublicKey.EncodeAlgorithmParameters (((java.security.interfaces.ECPublicKey) mSubjectKey).getParams()));
			}
			else {
				throw new AsnEncodingException ("Can't handle keys of type :" + mSubjectKey.getClass().getName());
			}
		}
		// Optional parts follow the seven fixed ones in the order issuer ID, subject ID,
		// extensions, filling slots from index 7 so that the array has no gaps.
		certPos = 7;
		if (mIssuerUniqueId != null) {
			mList[certPos++] = mIssuerUniqueId;
		}
		if (mSubjectUniqueId != null) {
			mList[certPos++] = mSubjectUniqueId;
		}
		if (mExtensions != null) {
			mList[certPos++] = mExtensions;
		}
		
		// Called only after every slot of mList is filled.
		super.EncodeValue ();
	}
	
	/**
	 * Reads the content octets from left to right. For each element, TupleLength gives the full
	 * tag-length-value size, which must fit in bytesLeft; the element is then decoded, stored in
	 * its field, appended to mList and skipped. mList is reset to null first and rebuilt in the
	 * order the elements are met.
	 */
	protected void
	DecodeValue(byte[] encVal, AsnBase content) {
		int offset, bytesLeft, elemLen;

		mList = null;
		bytesLeft = encVal.length;
		offset = 0;
		
		//
		// Note: Version is optional - if not present, version 1
		// is assumed.
		//
		
		mVersion = 1;
		// The first element counts as the version only if its tag matches AsnVersion's. Otherwise
		// it is left unconsumed and read as the serial number, and the version stays 1.
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		byte[] elemTag = ExtractTag (encVal, offset, elemLen);
		if (Arrays.equals (elemTag, (new AsnVersion()).SubclassTag())) {
			AsnVersion ver = new AsnVersion (encVal, offset, elemLen);
			mVersion = ver.GetVersion();
			mList = ExtendAsnBaseArray (mList, ver);
			offset += elemLen;
			bytesLeft -= elemLen;
		}
		
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		AsnInteger serNo = new AsnInteger (encVal, offset, elemLen);
		mSerialNumber = serNo.GetBigIntegerValue();
		mList = ExtendAsnBaseArray (mList, serNo);
		offset += elemLen;
		bytesLeft -= elemLen;
		
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		AsnAlgorithmIdentifier algid;
		algid = AsnAlgorithmIdentifier.DecodeAlgId (encVal, offset, elemLen);
		// Any identifier class not listed here is rejected, so a new signature algorithm must be
		// added to this list before certificates that use it will decode.
		if (!(algid instanceof AsnAlgorithmIdentifierSHA1withRSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA224withRSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA256withRSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA384withRSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA512withRSA)
			&& !(algid instanceof AsnAlgorithmIdentifierMD2withRSA)
			&& !(algid instanceof AsnAlgorithmIdentifierMD5withRSA)
			&& !(algid instanceof AsnAlgorithmIdentifierRSAandPSS)
            && !(algid instanceof AsnAlgorithmIdentifierSHA1withDSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA1withECDSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA224withECDSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA256withECDSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA384withECDSA)
            && !(algid instanceof AsnAlgorithmIdentifierSHA512withECDSA)
            
			) {
			throw new AsnDecodingException ("Can't handle algid of type " + algid.getClass().getName());
		}
		mSignatureAlgId = algid;
		mList = ExtendAsnBaseArray (mList, algid);
		offset += elemLen;
		bytesLeft -= elemLen;
		
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		AsnName name = new AsnName (encVal, offset, elemLen);
		mIssuerDN = name.GetName();
		mList = ExtendAsnBaseArray (mList, name);
		offset += elemLen;
		bytesLeft -= elemLen;
		
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		AsnValidity valid;
		valid = new AsnValidity (encVal, offset, elemLen);
		mNotBefore = valid.GetNotBefore();
		mNotAfter = valid.GetNotAfter();
		mList = ExtendAsnBaseArray (mList, valid);
		offset += elemLen;
		bytesLeft -= elemLen;
		
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		name = new AsnName (encVal, offset, elemLen);
		mSubjectDN = name.GetName();
		mList = ExtendAsnBaseArray (mList, name);
		offset += elemLen;
		bytesLeft -= elemLen;
		
		// The decoded AsnSubjectPublicKeyInfo is kept as is; the PublicKey
		// is obtained from it on demand in GetSubjectKey().
		mSubjectKey = null;
		elemLen = TupleLength (encVal, offset);
		if (elemLen > bytesLeft) {
			throw new AsnDecodingException ("Overran end of buffer");
		}
		// The signature algorithm's parameters are passed to the key info decoder along with the
		// key's own tuple.
		mSubjectKeyInfo = new AsnSubjectPublicKeyInfo (encVal, offset, elemLen, algid.GetParameters());
		mList = ExtendAsnBaseArray (mList, mSubjectKeyInfo);
		offset += elemLen;
		bytesLeft -= elemLen;
		
		//
		// We also support the V2 extensions of:
		//  Issuer Unique ID
		//  Subject Unique ID
		// And the V3 extension of:
		//  Extensions
		//
		// Each of these is optional.
		//
		
		if (bytesLeft != 0) {
			// Each optional part is tried only while bytes remain, and consumed only when its tag
			// matches; a mismatch leaves offset unchanged for the next check. Example: a version 3
			// body with no unique IDs fails the issuer and subject tag tests, then matches the
			// extension sequence and ends with bytesLeft at 0.
			elemLen = TupleLength (encVal, offset);
			if (elemLen > bytesLeft) {
				throw new AsnDecodingException ("Overran end of buffer");
			}
			elemTag = ExtractTag (encVal, offset, elemLen);
			if (Arrays.equals (elemTag, (new AsnUniqueIDIssuer()).SubclassTag())) {
				mIssuerUniqueId = new AsnUniqueIDIssuer (encVal, offset, elemLen);
				mList = ExtendAsnBaseArray (mList, mIssuerUniqueId);
				offset += elemLen;
				bytesLeft -= elemLen;
				// The version only ever rises, so an explicit version 3 stays 3 when unique IDs
				// also appear.
				if (mVersion < 2) {
				    mVersion = 2;
				}
			}
		}

		if (bytesLeft != 0) {
			elemLen = TupleLength (encVal, offset);
			if (elemLen > bytesLeft) {
				throw new AsnDecodingException ("Overran end of buffer");
			}
			elemTag = ExtractTag (encVal, offset, elemLen);
			if (Arrays.equals (elemTag, (new AsnUniqueIDSubject()).SubclassTag())) {
				mSubjectUniqueId = new AsnUniqueIDSubject (encVal, offset, elemLen);
				mList = ExtendAsnBaseArray (mList, mSubjectUniqueId);
				offset += elemLen;
				bytesLeft -= elemLen;
				if (mVersion < 2) {
				    mVersion = 2;
				}
			}
		}

		if (bytesLeft != 0) {
			elemLen = TupleLength (encVal, offset);
			if (elemLen > bytesLeft) {
				throw new AsnDecodingException ("Overran end of buffer");
			}
			elemTag = ExtractTag (encVal, offset, elemLen);
			if (Arrays.equals (elemTag, (new AsnX509ExtensionSequence()).SubclassTag())) {
				AsnX509ExtensionSequence exts = new AsnX509ExtensionSequence (encVal, offset, elemLen);
				mExtensions = exts;
				mList = ExtendAsnBaseArray (mList, exts);
				offset += elemLen;
				bytesLeft -= elemLen;
				if (mVersion < 3) {
				    mVersion = 3;
				}
			}
		}
		
		// Anything the three optional checks did not consume, such as an out-of-order or unknown
		// element, makes decoding fail.
		if (bytesLeft != 0)
			throw new AsnDecodingException ("TBSCertificate sequence has extra elements");
	}
}
