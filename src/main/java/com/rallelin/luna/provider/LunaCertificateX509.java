package com.rallelin.luna.provider;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaException;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.LunaTokenObject;
import com.rallelin.luna.X509.AsnAlgorithmIdentifier;
import com.rallelin.luna.X509.AsnAlgorithmIdentifierParametersRSAandPSS;
import com.rallelin.luna.X509.AsnAlgorithmIdentifierRSAandPSS;
import com.rallelin.luna.X509.AsnBase;
import com.rallelin.luna.X509.AsnBitString;
import com.rallelin.luna.X509.AsnCertificate;
import com.rallelin.luna.X509.AsnInteger;
import com.rallelin.luna.X509.AsnName;
import com.rallelin.luna.X509.AsnNull;
import com.rallelin.luna.X509.AsnOID;
import com.rallelin.luna.X509.AsnTBSCertificate;
import com.rallelin.luna.X509.AsnX509Extension;

import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate backed by an HSM object. mObject is the token object, and mCert is the
 * parsed ASN.1 form that every accessor reads. Instances built from a token object are shared
 * through a fingerprint-keyed cache.
 */
@SuppressWarnings("all")
public class LunaCertificateX509 extends X509Certificate implements LunaCertificate {
    
    static final long serialVersionUID = 0;
    
    private final LunaTokenObject mObject;
    private final AsnCertificate  mCert;
    /**
     * verify remembers the last key, provider and result. A repeat call with an equal key and the
     * same provider answers from these without running the signature again. verify is
     * synchronized, so the three are always read and written together.
     */
    private PublicKey cachedKey;
    private boolean                 cachedResult;
    private String                  cachedSigProvider;
    
    /**
     * Maps a token object's fingerprint to the certificate built for it. Soft references let
     * unused entries be reclaimed under memory pressure, after which the certificate is parsed
     * again from the token.
     */
    private static final Map<CertKey, SoftReference<LunaCertificateX509>> cachedCerts = new HashMap<CertKey, SoftReference<LunaCertificateX509>>();
    

    @Deprecated
    public LunaCertificateX509() {
        mObject = null;
        mCert = null;        
    }
    
    public LunaCertificateX509(X509Certificate cert) throws CertificateEncodingException {
        this(cert.getEncoded());
    }

    public LunaCertificateX509(X509Certificate cert, int slot) throws CertificateEncodingException {
        this(cert.getEncoded(), slot);
    }

    public LunaCertificateX509(byte[] bytes) {
        this(bytes, LunaSlotManager.getInstance().getDefaultSlot());
    }

    /**
     * Parses the DER bytes and stores them on the HSM as a new certificate object in the given
     * slot. The subject, issuer and DER-encoded serial are passed as separate values alongside the
     * full encoding.
     */
    public LunaCertificateX509(byte[] bytes, int slot) {
        mCert = new AsnCertificate(bytes);
        
        // Get the things we need to stick this bad boy on the HSM
        byte[] subjName = mCert.GetTbsCertificate().GetSubjectDN().getEncoded();
        byte[] issuerName = mCert.GetTbsCertificate().GetIssuerDN().getEncoded();
        byte[] serial = new AsnInteger(mCert.GetTbsCertificate().GetSerialNumber()).getEncoded();
        
        LunaAPI api = LunaSlotManager.getInstance().getLunaAPI();
        LunaSession session = LunaSessionManager.getSession(slot);
        // The session is freed whether or not the store succeeds. If StoreCertificate throws,
        // construction fails and no instance exists.
        try {
            int handle = api.StoreCertificate(session.GetSessionHandle(), subjName, issuerName, serial, mCert.getEncoded());
            mObject = LunaTokenObject.LocateObjectByHandle(handle, slot);
        } finally {
            session.Free();
        }
        
        
    }
    
    /**
     * Wraps an existing token object and parses the certificate it holds. A null object or a
     * handle below 1 is rejected before any attribute is read.
     */
    protected LunaCertificateX509(LunaTokenObject object) {
        if (object == null || object.GetHandle() < 1)
            throw new LunaException("Invalid token object");
        mObject = object;

        // attribute 17: the encoded certificate value
        byte[] encodedCert = mObject.GetLargeAttribute(17L);
        mCert = new AsnCertificate(encodedCert);
    }

    /**
     * Takes both values as given. Nothing checks that cert matches what the object holds.
     */
    protected LunaCertificateX509(LunaTokenObject object, AsnCertificate cert) {
        mObject = object;
        mCert = cert;
    }


    /**
     * Generate and return a self-signed X.509v3 certificate with the specified parameters,
     * in the default slot.
     * 
     * @param sigAlg The signature algorithm to use.
     * @param keyPair The key to be associated with the cert.
     * @param subject The subject (and issuer) name of the cert.
     * @param serialNo The cert's serial number.
     * @param notBefore The start of the validity period.
     * @param notAfter The end of the validity period.
     * @param saltLen The salt length used for RSAandMGF1 algorithms.
     * @return The certificate that was created.
     * @throws InvalidKeyException if the key type and signature algorithm are incompatible.
     * @throws CertificateEncodingException if there were any problems encoding the cert, like an unusual alg
     */
    public static LunaCertificateX509 SelfSign(String sigAlg, KeyPair keyPair, String subject, BigInteger serialNo, 
					        				   Date notBefore, Date notAfter, int saltLen)
    							throws InvalidKeyException, CertificateEncodingException {
        return SelfSign(sigAlg, keyPair, subject, serialNo, notBefore, notAfter, saltLen, LunaSlotManager.getInstance().getDefaultSlot());
    }
    
    /**
     * Builds a TBS certificate with subject as both subject and issuer, signs it through
     * LunaProvider and stores the result in the given slot. RSA defaults to SHA1withRSA and
     * accepts PKCS#1 or SHA-2 RSAandMGF1 names. DSA accepts only SHA1withDSA, which is also its
     * default. EC requires one of the listed ECDSA names and has no default.
     */
    public static LunaCertificateX509 SelfSign(String sigAlg, KeyPair keyPair, String subject, BigInteger serialNo, 
                                               Date notBefore, Date notAfter, int saltLen, int slot)
                                throws InvalidKeyException, CertificateEncodingException {

    	Signature sig = null;
        PublicKey pubKey = keyPair.getPublic();
        PrivateKey privKey = keyPair.getPrivate();        
        
        AsnBitString bitSignature = null;
        AsnAlgorithmIdentifier algoSelfSign = null;
        AsnTBSCertificate tbs = null;
    	byte[] signature = null;

    	try
        {
        	if (pubKey instanceof RSAPublicKey) {
              
        		try {
            		if (sigAlg == null) {
            	       sigAlg = "SHA1withRSA";
            		}
            	    // PKCS#1 names get explicit NULL parameters. MGF1 names get PSS parameters
            	    // built from the hash and saltLen.
            	    AsnBase algParams = null;
            	    if (sigAlg.equals("SHA1withRSA")
            	        || sigAlg.equals("SHA224withRSA")
            	        || sigAlg.equals("SHA256withRSA")
            	        || sigAlg.equals("SHA384withRSA")
            	        || sigAlg.equals("SHA512withRSA")) {
            	      algParams = new AsnNull();
            	    }
            	    else if (sigAlg.equals("SHA224withRSAandMGF1")) {
            	      algParams = new AsnAlgorithmIdentifierParametersRSAandPSS("SHA224", saltLen);
            	    }
            	    else if (sigAlg.equals("SHA256withRSAandMGF1")) {
            	      algParams = new AsnAlgorithmIdentifierParametersRSAandPSS("SHA256", saltLen);
            	    }
            	    else if (sigAlg.equals("SHA384withRSAandMGF1")) {
            	      algParams = new AsnAlgorithmIdentifierParametersRSAandPSS("SHA384", saltLen);
            	    }
            	    else if (sigAlg.equals("SHA512withRSAandMGF1")) {
            	      algParams = new AsnAlgorithmIdentifierParametersRSAandPSS("SHA512", saltLen);
            	    }
            	    else {
            	      throw new SignatureException("Invalid algorithm for self sign RSA (" + sigAlg + ")");
            	    }
            	    algoSelfSign = AsnAlgorithmIdentifier.GetInstance(sigAlg, algParams);  // hash+RSA
            	
            		sig = Signature.getInstance(sigAlg, "LunaProvider");
            	    // Only the MGF1 branches leave non-NULL parameters. The same saltLen is set on
            	    // the Signature so the produced signature matches the encoded identifier.
            	    if (!(algParams instanceof AsnNull)) {
            	      sig.setParameter(new PSSParameterSpec(saltLen));
            	    }
        		} catch (InvalidAlgorithmParameterException e) {
        	        throw new SignatureException("Invalid algorithm parameter for algorithm " + sigAlg);
        	    }
        	    
        	} else if (pubKey instanceof DSAPublicKey) {
                if ((sigAlg == null) || sigAlg.equals("SHA1withDSA")) {
                    // self-sign
                    algoSelfSign = AsnAlgorithmIdentifier.GetInstance("SHA1withDSA", new AsnNull()); // sha1+DSA
                    sig = Signature.getInstance("SHA1withDSA", "LunaProvider");
                }
                else {
                    throw new SignatureException("Discrepancy between algorithm and keypair type.");
                }
                
            } else if (pubKey instanceof ECPublicKey) {
            	
            	if ("SHA1withECDSA".equals(sigAlg)
                        || "SHA224withECDSA".equals(sigAlg)
                        || "SHA256withECDSA".equals(sigAlg)
                        || "SHA384withECDSA".equals(sigAlg)
                        || "SHA512withECDSA".equals(sigAlg)) {
                      algoSelfSign = AsnAlgorithmIdentifier.GetInstance(sigAlg, new AsnNull());
                }
                else {
                      throw new SignatureException("Invalid algorithm for self sign ECDSA (" + sigAlg + ")");
                }
            	
            	sig = Signature.getInstance(sigAlg, "LunaProvider");
                
            
            } else {
                throw new SignatureException("Invalid algorithm for self sign (" + sigAlg + ")");
            }        

            // The TBS carries the same algoSelfSign later used as the outer identifier, so the
            // inner and outer algorithms always agree.
            tbs = new AsnTBSCertificate(keyPair.getPublic(),
                                        algoSelfSign,
                                        subject,
                                        subject,    // self signed
                                        serialNo,
                                        notBefore, notAfter);
                    
            byte[] certBytes = tbs.getEncoded();
            
        	sig.initSign(privKey); 
            sig.update(certBytes);
            signature = sig.sign();

        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException("Couldn't sign with key " + privKey.getClass().getName());
        } catch (NoSuchProviderException e) {  
            throw new LunaException("Couldn't find LunaProvider");  // unlikely
        } catch (SignatureException e) {
            throw new CertificateEncodingException("Problems with signature: " + e);
        }
        
        // The BIT STRING length is in bits. For example, a 256-byte RSA-2048 signature gives 2048
        // bits, with no unused bits.
        bitSignature = new AsnBitString(signature, 8 * signature.length);
        AsnCertificate cert = new AsnCertificate(tbs, algoSelfSign, bitSignature);
        
        // Get the things we need to stick this bad boy on the HSM
        byte[] name = new AsnName(subject).getEncoded();
        
        LunaAPI api = LunaSlotManager.getInstance().getLunaAPI();
        LunaSession session = LunaSessionManager.getSession(slot);
        int handle = -1;
        try {
            handle = api.StoreCertificate(session.GetSessionHandle(), name, name, (new AsnInteger(serialNo)).getEncoded(), cert.getEncoded());
        } finally {
            session.Free();
        }
        
        // Only a positive handle counts as stored. Zero or a negative value is treated as failure.
        if (handle <= 0)
            throw new LunaException("Unable to save certificate on the HSM");
        
        return new LunaCertificateX509(LunaTokenObject.LocateObjectByHandle(handle, slot), cert);
        
    }


    /**
     * Generate and return a self-signed X.509v3 certificate with the specified parameters.
     * The SHA1 signature algorithm matching the public key type is used.
     * 
     * @param keyPair The key to be associated with the cert.
     * @param subject The subject (and issuer) name of the cert.
     * @param serialNo The cert's serial number.
     * @param notBefore The start of the validity period.
     * @param notAfter The end of the validity period.
     * @return The certificate that was created.
     * @throws InvalidKeyException if the key type and signature algorithm are incompatible.
     * @throws CertificateEncodingException if there were any problems encoding the cert, like an unusual alg
     */
    public static LunaCertificateX509 SelfSign(KeyPair keyPair, String subject, BigInteger serialNo, 
                                               Date notBefore, Date notAfter)
                                throws InvalidKeyException, CertificateEncodingException {
        return SelfSign(keyPair, subject, serialNo, notBefore, notAfter, LunaSlotManager.getInstance().getDefaultSlot());
    }
    
    /**
     * Picks the SHA-1 algorithm for the key type and passes saltLen 0. Only the MGF1 branches read
     * saltLen, and none is chosen here.
     */
    public static LunaCertificateX509 SelfSign(KeyPair keyPair, String subject, BigInteger serialNo, 
                                               Date notBefore, Date notAfter, int slot)
                                throws InvalidKeyException, CertificateEncodingException {
        
        // Determine the default signature from the public key type
        String defaultSig = null;
        if (keyPair.getPublic() instanceof RSAPublicKey) {
            defaultSig = "SHA1withRSA";
        } else if (keyPair.getPublic() instanceof DSAPublicKey) {
            defaultSig = "SHA1withDSA";
        }
        else if (keyPair.getPublic() instanceof ECPublicKey) {
            defaultSig = "SHA1withECDSA";
        }else {
            throw new InvalidKeyException("Invalid key pair algorithm: " + keyPair.getPublic().getAlgorithm());
        }
        
        return SelfSign(defaultSig, keyPair, subject, serialNo, notBefore, notAfter, 0, slot);
    }

    /**
     * Locate the certificate with a given alias in the default slot and return it.
     * 
     * @param alias The alias of the cert to find.
     * @return The certificate with the given alias, or null if it can't be found.
     */
    public static LunaCertificateX509 LocateCertByAlias(String alias) {
        return LocateCertByAlias(alias, LunaSlotManager.getInstance().getDefaultSlot());
    }


    /**
     * Locate the certificate with a given alias in a particular slot and return it.
     * 
     * @param alias The alias of the cert to find.
     * @param slot The slot to look in.
     * @return The certificate with the given alias, or null if it can't be found.
     */
    public static LunaCertificateX509 LocateCertByAlias(String alias, int slot) {

        // Returns null, rather than throwing, when no object has the alias or the object is not a
        // certificate.
        LunaCertificateX509 cert = null;

        LunaTokenObject obj = LunaTokenObject.LocateObjectByAlias(alias, slot);
        // object class 1: certificate
        if (obj != null && obj.GetClassAndType()[0] == 1L) {
            cert = getCachedCert(obj);
        }
        
        return cert;
    }


    public static LunaCertificateX509 LocateCertByHandle(int handle) {
        return LocateCertByHandle(handle, LunaSlotManager.getInstance().getDefaultSlot());
    }

    /**
     * Unlike LocateCertByAlias, a non-certificate object raises LunaException instead of yielding
     * null.
     */
    public static LunaCertificateX509 LocateCertByHandle(int handle, int slot) {
        LunaTokenObject obj = LunaTokenObject.LocateObjectByHandle(handle, slot);

        if (obj.GetClassAndType()[0] != 1L) {
            throw new LunaException("Object handle " + handle + " is not a certificate");
        }
            
        return getCachedCert(obj);
    }

    /**
     * Returns the cached instance for the object's fingerprint if it is still reachable and stands
     * for the same token object (slot and handle). Otherwise it parses a new one from the token
     * and caches it, replacing the entry. Synchronized, as the cache is shared by all threads.
     */
    private static synchronized LunaCertificateX509 getCachedCert(LunaTokenObject obj) {

        LunaCertificateX509 result = null;
        
        byte[] fpBytes = obj.GetFingerprint();
            CertKey key = new CertKey(fpBytes);
            
            SoftReference<LunaCertificateX509> entry = cachedCerts.get(key);

            LunaCertificateX509 existingCert = null;
            if (entry != null) {
                existingCert = entry.get();
            }
            
        if (existingCert != null && existingCert.mObject.GetHandle() == obj.GetHandle()
                && existingCert.mObject.getSlot() == obj.getSlot()) {
                result = existingCert;
        } else {
            result = new LunaCertificateX509(obj);
            cachedCerts.put(key, new SoftReference<LunaCertificateX509>(result));
        }
        
        return result;
    }

    /**
     * Return the ASN.1 encoding of this certificate
     * 
     * @return ASN.1 DER encoded form of this certificate
     * @exception CertificateEncodingException if an encoding error occurs.
     */
    public byte[] getEncoded() throws CertificateEncodingException {
        return mCert.getEncoded();
    }

    public String toString() {
        return "LunaCertificateX509: handle " + mObject.GetHandle() + ", DN='" + mCert.GetTbsCertificate().GetSubjectDN() +"'";
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    public synchronized void verify(PublicKey key, String signProv) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        String          sigAlg = mCert.GetSignatureAlgorithmId().GetAlgorithm();

        // A null provider means LunaProvider, so a later explicit "LunaProvider" hits the same
        // cache entry.
        if (signProv == null) {
            signProv = "LunaProvider";
        }
        
        // A cache hit needs a key equal to the last one verified and a provider name matching it,
        // ignoring case. A remembered failure is rethrown without verifying again.
        if (cachedKey != null && cachedKey.equals(key) && signProv.equalsIgnoreCase(cachedSigProvider)) {
            if (cachedResult)
                return;
            throw new SignatureException("Verification failed");
        }
        
        Signature sig;
	    //Support for RSAandMGF1
	    if(mCert.GetSignatureAlgorithmId() instanceof AsnAlgorithmIdentifierRSAandPSS)
	    {
	        AsnOID hashAID = ((AsnAlgorithmIdentifierRSAandPSS)mCert.GetSignatureAlgorithmId()).getHashAlgorithmOID();
	        String newSigAlg = null;
	        if(hashAID == null)
	            throw new SignatureException("No hash algorithm found for RSAandMGF1 algorithm");
	        
	        if(Arrays.equals(hashAID.GetOID(), AsnOID.idSHA1))
	            newSigAlg = "SHA1withRSAandMGF1";
	        else if(Arrays.equals(hashAID.GetOID(), AsnOID.idSHA224))
	            newSigAlg = "SHA224withRSAandMGF1";
	        else if(Arrays.equals(hashAID.GetOID(), AsnOID.idSHA256))
	            newSigAlg = "SHA256withRSAandMGF1";
	        else if(Arrays.equals(hashAID.GetOID(), AsnOID.idSHA384))
	            newSigAlg = "SHA384withRSAandMGF1";
	        else if(Arrays.equals(hashAID.GetOID(), AsnOID.idSHA512))
	            newSigAlg = "SHA512withRSAandMGF1";
	        else
	            throw new SignatureException("Invalid hash algorithm for an RSAandMGF1 algorithm identifier");
	        sig = Signature.getInstance(newSigAlg, signProv);
	        AsnInteger saltLength = ((AsnAlgorithmIdentifierRSAandPSS)mCert.GetSignatureAlgorithmId()).getSaltValue();
	        try {
	            sig.setParameter(new PSSParameterSpec(saltLength.GetIntValue()));
	        } catch (InvalidAlgorithmParameterException e) {
	            throw new SignatureException("Invalid Algorithm Parameter Exception");
	        }
	    }
	    else {
            sig = Signature.getInstance(sigAlg, signProv);
	    }
        // The signature covers only the DER-encoded TBS part. The cache fields change only once
        // verify returns, so an exception from getInstance, initVerify or update leaves the
        // previous cache in place.
        sig.initVerify(key);
        sig.update(mCert.GetTbsCertificate().getEncoded());
        cachedResult = sig.verify(mCert.GetSignature());
        cachedKey = key;
        cachedSigProvider = signProv;

        if (!cachedResult) {
            throw new SignatureException("Verification failed");
        }
    }

    public PublicKey getPublicKey() {
        return mCert.GetTbsCertificate().GetSubjectKey();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    /**
     * Both bounds are inclusive: a date equal to notBefore or notAfter passes.
     */
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        Date notBefore = mCert.GetTbsCertificate().GetNotBefore();
        Date notAfter = mCert.GetTbsCertificate().GetNotAfter();
        if (notBefore.after(date)) {
            throw new CertificateNotYetValidException("Certificate becomes valid at " + notBefore.toString());
        }
        if (notAfter.before(date)) {
            throw new CertificateExpiredException("Certificate expired on " + notAfter.toString());
        }
    }

    public int getBasicConstraints() {
        return  mCert.GetTbsCertificate().GetBasicConstraints();
    }

    /**
     * @deprecated
     */
    public Principal getIssuerDN() {
        return getIssuerX500Principal();
    }

    public X500Principal getIssuerX500Principal() {
        return mCert.GetTbsCertificate().GetIssuerDN();
    }

    public boolean[] getIssuerUniqueID() {
        AsnBitString id = mCert.GetTbsCertificate().GetIssuerUniqueId();
        return id == null ? null : id.GetBitString();
    }

    public boolean[] getKeyUsage() {
        boolean[] keyUsage = mCert.GetTbsCertificate().GetKeyUsage();
        // X509Certificate promises an entry for each of the nine key usages
        return keyUsage == null || keyUsage.length >= 9 ? keyUsage : Arrays.copyOf(keyUsage, 9);
    }

    public List<String>  getExtendedKeyUsage() {
        return mCert.GetTbsCertificate().GetExtKeyUsage();
    }
    
    public Date getNotAfter() {
        return mCert.GetTbsCertificate().GetNotAfter();
    }

    public Date getNotBefore() {
        return mCert.GetTbsCertificate().GetNotBefore();
    }

    public BigInteger getSerialNumber() {
        return mCert.GetTbsCertificate().GetSerialNumber();
    }

    /**
     * The name is read from the identifier inside the TBS. getSigAlgOID reads the outer identifier
     * instead.
     */
    public String getSigAlgName() {
        return mCert.GetTbsCertificate().GetSignatureAlgId().GetAlgorithm();
    }

    public String getSigAlgOID() {
        return mCert.GetSignatureAlgorithmId().GetOID().GetOIDAsString();
    }

    public byte[] getSigAlgParams() {
        AsnBase params = mCert.GetTbsCertificate().GetSignatureAlgId().GetParameters();
        return params == null ? null : params.getEncoded();
    }

    public byte[] getSignature() {
        return mCert.GetSignature();
    }

    /**
     * @deprecated
     */
    public Principal getSubjectDN() {
        return getSubjectX500Principal();
    }

    public X500Principal getSubjectX500Principal() {
        return mCert.GetTbsCertificate().GetSubjectDN();
    }

    public boolean[] getSubjectUniqueID() {
        AsnBitString id = mCert.GetTbsCertificate().GetSubjectUniqueId();
        return id == null ? null : id.GetBitString();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return mCert.GetTbsCertificate().getEncoded();
    }

    public int getVersion() {
        return mCert.GetTbsCertificate().GetVersion();
    }

    /**
     * Returns the encoding of the extension's extnValue, or null when the certificate has no
     * extension with that OID.
     */
    public byte[] getExtensionValue(String oid) {
        AsnX509Extension ext = mCert.GetTbsCertificate().GetExtension(new AsnOID(oid));
        
        return ext == null ? null : ext.GetExtnValue().getEncoded();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return getExtensionOIDs(false);
    }

    public Set<String>    getCriticalExtensionOIDs() {
        return getExtensionOIDs(true);
    }

    /**
     * Collects the OIDs whose critical flag equals criticalExtsOnly, so false yields the
     * non-critical ones. Null entries are skipped. With no extensions the set is empty, never
     * null.
     */
    private Set<String>    getExtensionOIDs(boolean criticalExtsOnly) {
        Set<String> result = new HashSet<String>();
        int numExts = mCert.GetTbsCertificate().GetExtensionCount();
        for (int i = 0; i < numExts; ++i) {
            AsnX509Extension ext = mCert.GetTbsCertificate().GetExtension(i);
            if (ext != null && ext.IsCritical() == criticalExtsOnly) {
                result.add(ext.GetExtnID().GetOIDAsString());   
            }
        }

        return result;
    }

    /**
     * Always false: no critical extension is ever reported as unsupported.
     */
    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }

    int getSlot() {
        return mObject.getSlot();
    }

    /**
     * For example, ("root", 2) gives "root--cert2".
     */
    protected static String GetCertChainEntryName(String topCertName, int level) {
        return topCertName + "--cert" + level;
    }

    protected int GetCertHandle() {
        // A handle of -1 marks an unbound object and is rejected before the token is touched. The
        // same check guards the methods below.
        if (mObject.GetHandle() == -1)
            throw new LunaException("Certificate invalid: uninitialized.");
        return mObject.GetHandle();
    }

    /**
     * Set this certificate so that it's persistent on the token, with
     * a particular alias.
     */
     public void MakePersistent(String alias) {
         if (mObject.GetHandle() == -1)
            throw new LunaException("Certificate invalid: uninitialized.");
        mObject.MakePersistent(alias);
     }


    public boolean IsCertPersistent() {
        return mObject.IsObjectPersistent();
    }


     /**
      * Find out when this certificate was made persistent on the token.
      *
      * @return The date the certificate was made persistent.
      */
    public Date GetDateMadePersistent() {
        if (mObject.GetHandle() == -1)
            throw new LunaException("Certificate invalid: uninitialized.");
        return mObject.GetDateMadePersistent();
    }


     /**
      * Destroy the certificate on the token.
      */
     public void DestroyCert() {
        if (mObject.GetHandle() == -1)
           throw new LunaException("Certificate invalid: uninitialized.");
        mObject.DestroyObject();
     }


    public byte[] GetFingerprint() {
        return mObject.GetFingerprint();
    }

    /**
     * Map key for a fingerprint array. Arrays compare by identity, so equality here is by content
     * and the hash is precomputed. The array is held, not copied, and must not change once the key
     * is made.
     */
    private static class CertKey {
        private final byte[] fingerprint;
        private final int hash;
    
        CertKey(byte[] fingerprint) {
            this.fingerprint = fingerprint;
            // BigInteger needs a non-empty array, so an empty fingerprint throws here. Arrays such
            // as {0,1} and {1} share a hash yet stay unequal, which HashMap allows.
            this.hash = new BigInteger(fingerprint).hashCode();
        }
    
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CertKey)) return false;
            
            return Arrays.equals(fingerprint, ((CertKey) o).fingerprint);
        }
        
        public int hashCode() {
            return hash;
        }
    }

}
