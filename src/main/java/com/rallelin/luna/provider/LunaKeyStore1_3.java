package com.rallelin.luna.provider;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.LunaTokenObject;
import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaSecretKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * This class handles the loading and storage of keys, certificates and
 * trusted certificates into Luna protected storage. It is invoked by the
 * KeyStore.load and KeyStore.store methods.
 * 
 */
@Deprecated
public class LunaKeyStore1_3 extends KeyStoreSpi {
	private LunaAPI mLunaAPI = null;

	/**
	 * Bytes kept from the last engineLoad with a non-null stream, written back unchanged by
	 * engineStore. Null until such a load happens.
	 */
	private ByteArrayOutputStream mInput = null;

	public LunaKeyStore1_3() {
		mLunaAPI = LunaSlotManager.getInstance().getLunaAPI();
	}

    /**
     * Determines if this is an entry associated with a certificate chain for a
     * private allocated key
     * 
     * @param sName
     *            The name to use for the query
     * @return True if this is a chain entry, false if not
     */
    private boolean CertChainEntry(String sName) {
        // Drops trailing digits, then requires the rest to end in "--cert". For example
        // "k--cert12" becomes "k--cert" and matches; "k--cert" with no digits also matches;
        // "cert5" does not match because the dashes are missing; "123" becomes empty and does not
        // match.
        boolean bIndex = true;
        // Get the integer suffix, if any
        while (sName.length() > 0 && bIndex) {
            String sLast = sName.substring(sName.length() - 1);
            if (Character.isDigit(sLast.charAt(0))) {
                // Strip the last character as it is an integer
                sName = sName.substring(0, sName.length() - 1);
            } else {
                bIndex = false;
            }
        }
        // We have hit a character now
        // Now check for "cert"
        bIndex = (sName.length() > 0 && sName.endsWith("--cert"));
        return bIndex;
    }

	/**
	 * Returns the aliases of the keys on the Luna HSM, excluding certificate
	 * chain entries
	 * 
	 * @return The list of aliases
	 */
	private Collection<String> GetAliasNames() {
		// Search for all keys
		LunaSession cSession = LunaSession.GetNewInstance();
		// Get the list of keys in the database.
		int[] xKeys = mLunaAPI.GetKeyList(cSession.GetSessionHandle());
		// Freed right after the key list is fetched; the per-handle lookups below take no session.
		cSession.Free();
		// A set, so objects sharing one label give a single alias, and engineSize counts distinct
		// labels, not objects.
		Set<String> xStrings = new HashSet<String>(xKeys.length);
		for (int i : xKeys) {
			String sLabel = LunaTokenObject.LocateObjectByHandle(i).GetAlias();
			// Chain-entry labels are hidden so a private key's certificates do not appear as
			// separate aliases.
			if (!CertChainEntry(sLabel))
				xStrings.add(sLabel);
		}
		return xStrings;
	}

	/**
	 * Lists all the alias names of this keystore.
	 * 
	 * @return enumeration of the alias names
	 */
	@Override
	public Enumeration<String> engineAliases() {
		Collection<String> cNames = GetAliasNames();
		return Collections.enumeration(cNames);
	}

	/**
	 * Checks if the given alias exists in this keystore.
	 * 
	 * @param alias
	 *            the alias name
	 * @return true if the alias exists, false otherwise
	 */
	@Override
	public boolean engineContainsAlias(String sAlias) {
		// Any object class counts, so this is also true for the chain-entry labels that
		// engineAliases leaves out.
		return (LunaTokenObject.LocateObjectByAlias(sAlias) != null);
	}

	/**
	 * Deletes the entry identified by the given alias from this keystore.
	 * 
	 * @param alias
	 *            the alias name
	 * @exception KeyStoreException
	 *                if the entry cannot be removed.
	 */
	@Override
	public void engineDeleteEntry(String sAlias) throws KeyStoreException {
		LunaTokenObject cObject = LunaTokenObject.LocateObjectByAlias(sAlias);
		// An unknown alias is silently ignored; no exception is thrown.
		if (cObject == null)
			return;
		// The class is read before the object is destroyed, because the check below depends on it.
		long lClass = cObject.GetClassAndType()[0];
		cObject.DestroyObject();
		// 3 is the private key object class
		if (lClass == 3L) {
			// Delete the subsidiary certificates
			// Delete all the certificates associated with this key
			int nInt = 0;
			// Chain entries are removed at indexes 0, 1, 2 and so on, stopping at the first
			// missing index. Entries after a gap are left on the token.
			do {
				cObject = LunaTokenObject
						.LocateObjectByAlias(LunaCertificateX509
								.GetCertChainEntryName(sAlias, nInt));
				if (cObject != null) {
					cObject.DestroyObject();
					nInt++;
				}
			} while (cObject != null);
		}
	}

	/**
	 * Returns the certificate associated with the given alias.
	 * 
	 * <p>
	 * If the given alias name identifies an entry created by a call to
	 * <code>setCertificateEntry</code>, or created by a call to
	 * <code>setEntry</code> with a <code>TrustedCertificateEntry</code>, then
	 * the trusted certificate contained in that entry is returned.
	 * 
	 * <p>
	 * If the given alias name identifies an entry created by a call to
	 * <code>setKeyEntry</code>, or created by a call to <code>setEntry</code>
	 * with a <code>PrivateKeyEntry</code>, then the first element of the
	 * certificate chain in that entry is returned.
	 * 
	 * @param alias
	 *            the alias name
	 * @return the certificate, or null if the given alias does not exist or
	 *         does not contain a certificate.
	 */
	@Override
	public Certificate engineGetCertificate(String sAlias) {
		LunaTokenObject k = LunaTokenObject.LocateObjectByAlias(sAlias);
		if (k == null)
			return null;
		LunaCertificateX509 cCert = null;

		// 1 is the certificate object class
		if (k.GetClassAndType()[0] == 1L)
			cCert = new LunaCertificateX509(k);
		else {
			// locate certificate chain element 0
			cCert = LunaCertificateX509.LocateCertByAlias(LunaCertificateX509
					.GetCertChainEntryName(sAlias, 0));
		}
		return cCert;
	}

	/**
	 * Returns the (alias) name of the first keystore entry whose certificate
	 * matches the given certificate.
	 * 
	 * <p>
	 * This method attempts to match the given certificate with each keystore
	 * entry. If the entry being considered was created by a call to
	 * <code>setCertificateEntry</code>, or created by a call to
	 * <code>setEntry</code> with a <code>TrustedCertificateEntry</code>, then
	 * the given certificate is compared to that entry's certificate.
	 * 
	 * <p>
	 * If the entry being considered was created by a call to
	 * <code>setKeyEntry</code>, or created by a call to <code>setEntry</code>
	 * with a <code>PrivateKeyEntry</code>, then the given certificate is
	 * compared to the first element of that entry's certificate chain.
	 * 
	 * @param cert
	 *            the certificate to match with.
	 * @return the alias name of the first entry with a matching certificate, or
	 *         null if no such entry exists in this keystore.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cCert) {
		byte[] xCert = null;
		try {
			// A certificate that cannot be encoded matches nothing, so the result is null rather
			// than an exception.
			xCert = cCert.getEncoded();
		} catch (CertificateEncodingException e) {
			return null;
		}

		// Aliases come from a HashSet, so if several entries match, which alias is returned first
		// is not fixed.
		Enumeration<String> eNames = engineAliases();
		while (eNames.hasMoreElements()) {
			String sAlias = eNames.nextElement();
			byte[] xTestCert = null;
			Certificate cTestCert = null;
			// The first chain element is compared when a chain exists; otherwise the entry's own
			// certificate is used.
			Certificate[] xCerts = engineGetCertificateChain(sAlias);
			if (xCerts != null) {
				cTestCert = xCerts[0];
			} else
				cTestCert = engineGetCertificate(sAlias);
			try {
				if (cTestCert != null)
					xTestCert = cTestCert.getEncoded();
				else
					xTestCert = null;
				if (Arrays.equals(xTestCert, xCert))
					return sAlias;

			} catch (CertificateEncodingException e) {
				// Certificate encoding is bad, keep looking
			}
		}
		return null;
	}

	/**
	 * Returns the certificate chain associated with the given alias. The
	 * certificate chain must have been associated with the alias by a call to
	 * <code>setKeyEntry</code>, or by a call to <code>setEntry</code>
	 * with a <code>PrivateKeyEntry</code>.
	 * 
	 * @param alias
	 *            the alias name
	 * @return the certificate chain (ordered with the user's certificate first
	 *         and the root certificate authority last), or null if the given
	 *         alias does not exist or does not contain a certificate chain
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String sAlias) {
		LunaKey k = LunaKey.LocateKeyByAlias(sAlias);
		Certificate[] xCerts = null;
		// Only private keys (class 3) have chains. The first pass counts consecutive entries from
		// index 0, and the second pass loads them.
		if (k != null && k.GetKeyClass() == 3L) {
			// Count the number of subsidiary certificates
			int nInt = 0;
			LunaTokenObject cObject = null;
			do {
				cObject = LunaTokenObject
						.LocateObjectByAlias(LunaCertificateX509
								.GetCertChainEntryName(sAlias, nInt));
				if (cObject != null)
					nInt++;
			} while (cObject != null);
			// No chain entries gives null, not an empty array.
			if (nInt != 0) {
				xCerts = new Certificate[nInt];
				for (int i = 0; i < xCerts.length; i++) {
					xCerts[i] = LunaCertificateX509
							.LocateCertByAlias(LunaCertificateX509
									.GetCertChainEntryName(sAlias, i));
				}
			}
		}
		return xCerts;
	}

	/**
	 * Returns the creation date of the entry identified by the given alias.
	 * 
	 * @param alias
	 *            the alias name
	 * @return the creation date of this entry, or null if the given alias does
	 *         not exist
	 */
	@Override
	public java.util.Date engineGetCreationDate(String sAlias) {
		LunaTokenObject cObject = LunaTokenObject.LocateObjectByAlias(sAlias);
		return (cObject == null) ? null : cObject.GetDateMadePersistent();
	}

	/**
	 * Returns the key associated with the given alias. The key must have been
	 * associated with the alias by a call to <code>setKeyEntry</code>, or by a
	 * call to <code>setEntry</code> with a <code>PrivateKeyEntry</code> or
	 * <code>SecretKeyEntry</code>.
	 * 
	 * @param alias
	 *            the alias name
	 * @param password
	 *            the password for recovering the key (ignored)
	 * @return the requested key
	 * @exception NoSuchAlgorithmException
	 *                if the algorithm for recovering the key cannot be found
	 * @exception UnrecoverableKeyException
	 *                if the given alias does not exist or does not identify a
	 *                private or secret key
	 */
	@Override
	public Key engineGetKey(String sAlias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// The password is ignored. Any class other than 4 or 3, such as a public key, is rejected
		// the same way as a missing alias.
		LunaKey k = LunaKey.LocateKeyByAlias(sAlias);
		// 4 is the secret key class, 3 the private key class
		if (k != null && k.GetKeyClass() != 4L
				&& k.GetKeyClass() != 3L)
			k = null;
		if (k == null)
			throw new UnrecoverableKeyException("Couldn't find key '" + sAlias
					+ "'");
		return k;
	}

	/**
	 * Returns true if the entry identified by the given alias was created by a
	 * call to <code>setCertificateEntry</code>, or created by a call to
	 * <code>setEntry</code> with a <code>TrustedCertificateEntry</code>.
	 * 
	 * @param alias
	 *            the alias name
	 * @return true if the entry identified by the given alias is a trusted
	 *         certificate entry, false otherwise.
	 */
	@Override
	public boolean engineIsCertificateEntry(String sAlias) {
		LunaTokenObject cObject = LunaTokenObject.LocateObjectByAlias(sAlias);
		if (cObject == null)
			return false;
		// Only class 1 (certificate) counts as a certificate entry.
		return (cObject.GetClassAndType()[0] == 1L);
	}

	/**
	 * Returns true if the entry identified by the given alias was created by a
	 * call to <code>setKeyEntry</code>, or created by a call to
	 * <code>setEntry</code> with a <code>PrivateKeyEntry</code> or a
	 * <code>SecretKeyEntry</code>.
	 * 
	 * @param alias
	 *            the alias name
	 * @return true if the entry identified by the given alias is a key-related,
	 *         false otherwise.
	 */
	@Override
	public boolean engineIsKeyEntry(String sAlias) {
		LunaTokenObject cObject = LunaTokenObject.LocateObjectByAlias(sAlias);
		if (cObject == null)
			return false;
		long lClass = cObject.GetClassAndType()[0];
		// Secret (4) and private (3) keys count as key entries.
		return (lClass == 4L || lClass == 3L);
	}

	/**
	 * Assigns the given certificate to the given alias.
	 * 
	 * <p>
	 * If the given alias already exists in this keystore, the existing entry
	 * is replaced by the given certificate.
	 * 
	 * @param alias
	 *            the alias name
	 * @param cert
	 *            the certificate
	 * @exception KeyStoreException
	 *                if the certificate is not an X.509 certificate or cannot
	 *                be encoded.
	 */
	@Override
	public void engineSetCertificateEntry(String sAlias, Certificate cert)
			throws KeyStoreException {
		LunaCertificateX509 c;
		if (cert instanceof LunaCertificateX509)
			c = (LunaCertificateX509) cert;
		else if (cert instanceof X509Certificate) {
			try {
				c = new LunaCertificateX509((X509Certificate) cert);
			} catch (CertificateEncodingException e) {
				throw new KeyStoreException("LunaKeyStore1_3- bad certificate encoding");
			}
		} else {
			throw new KeyStoreException("LunaKeyStore1_3- bad certificate class: "
					+ cert.getClass().getName());
		}
		LunaTokenObject kName = LunaTokenObject.LocateObjectByAlias(sAlias);
		// The same handle means the certificate already is the stored object, so nothing is
		// deleted. A different object goes through engineDeleteEntry, which also removes the chain
		// entries if the old object was a private key.
		if (kName != null && kName.GetHandle() != c.GetCertHandle()) {
			// Remove the different object stored under this alias
			engineDeleteEntry(sAlias);
		}
		// Stored under the alias even if the alias was unused before.
		c.MakePersistent(sAlias);
	}

	/**
	 * Not supported by this keystore.
	 * 
	 * @param alias
	 *            the alias name
	 * @param key
	 *            the key (in protected format)
	 * @param chain
	 *            the certificate chain
	 * @exception KeyStoreException
	 *                always.
	 */
	@Override
	public void engineSetKeyEntry(String sAlias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
		// Only the Key overload below stores keys.
		throw new KeyStoreException("Unsupported engineSetKeyEntry method");
	}

	/**
	 * Assigns the given key to the given alias.
	 * 
	 * <p>
	 * If the given key is of type <code>java.security.PrivateKey</code>, it must
	 * be accompanied by a certificate chain certifying the corresponding public
	 * key.
	 * 
	 * <p>
	 * If the given alias already exists, the keystore information associated
	 * with it is overridden by the given key (and possibly certificate chain).
	 * 
	 * @param alias
	 *            the alias name
	 * @param key
	 *            the key to be associated with the alias
	 * @param password
	 *            the password to protect the key ignored
	 * @param chain
	 *            the certificate chain for the corresponding public key (only
	 *            useful if the given key is of type
	 *            <code>java.security.PrivateKey</code>).
	 * @exception KeyStoreException
	 *                if this operation fails.
	 */
	@Override
	public void engineSetKeyEntry(String sAlias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		// First, ensure this is of the correct type
		LunaKey kKey = null;
		// Keys that are not Luna keys are injected onto the token first. An injection failure is
		// rethrown as KeyStoreException with the original message.
		if (!(key instanceof LunaKey)) {
			try {
				if (key instanceof SecretKey) {
					kKey = LunaSecretKey.InjectSecretKey((SecretKey) key);
				} else if (key instanceof PrivateKey) {
					kKey = (LunaKey) LunaKey.InjectPrivateKey((PrivateKey) key);
				} else
					throw new KeyStoreException("LunaKeyStore1_3- Unsupported key class: "
							+ key.getClass().getName());
			} catch (InvalidKeyException e) {
				throw new KeyStoreException("LunaKeyStore1_3- " + e.getMessage());
			}
		} else
			kKey = (LunaKey) key;

		LunaKey kOldKey = LunaKey.LocateKeyByAlias(sAlias);
		if (kKey.GetKeyClass() == 4L) {
			// The same handle means this key is already the stored entry; it is only persisted
			// again under the alias.
			if (kOldKey != null && kOldKey.GetKeyHandle() != kKey.GetKeyHandle()) {
				// Delete the old entry if it is a different key
				engineDeleteEntry(sAlias);
			}
			kKey.MakePersistent(sAlias);
		} else if (kKey.GetKeyClass() == 3L) {
			// Turn array into Luna certificates
			LunaCertificateX509[] xCert = new LunaCertificateX509[chain.length];
			// The whole chain is converted before anything on the token changes, so a bad
			// certificate leaves the existing entry in place.
			for (int i = 0; i < chain.length; i++) {
				if (chain[i] instanceof LunaCertificateX509)
					xCert[i] = (LunaCertificateX509) chain[i];
				else if (chain[i] instanceof X509Certificate) {
					try {
						xCert[i] = new LunaCertificateX509(
								(X509Certificate) chain[i]);
					} catch (CertificateEncodingException e) {
						throw new KeyStoreException("LunaKeyStore1_3- bad certificate encoding");
					}
				} else
					throw new KeyStoreException("LunaKeyStore1_3- bad certificate class: "
							+ chain[i].getClass().getName());
			}
			// Try to destroy the old key if it has a different handle
			if (kOldKey != null && kOldKey.GetKeyHandle() != kKey.GetKeyHandle()) {
				// Destroy the old key
				kOldKey.DestroyKey();
			}
			// The old key was removed with DestroyKey, not engineDeleteEntry, so its chain entries
			// remain. The loop below overwrites them index by index.
			kKey.MakePersistent(sAlias);
			// Store the chain, replacing any different object under each chain entry name
			for (int i = 0; i < xCert.length; i++) {
				LunaTokenObject cObject = LunaTokenObject
						.LocateObjectByAlias(LunaCertificateX509
								.GetCertChainEntryName(sAlias, i));
				// An object with the same handle as the new certificate is kept; it is only
				// persisted again under the same name.
				if (cObject != null
						&& cObject.GetHandle() != xCert[i].GetCertHandle()) {
					// Destroy
					cObject.DestroyObject();
				}
				// Create new object
				xCert[i]
						.MakePersistent(LunaCertificateX509.GetCertChainEntryName(sAlias, i));
			}
			// Now delete subsequent certificates if they happen to exist
			int nInt = xCert.length;
			// Removes stale entries past the new chain's end. For example, an old chain of 3
			// replaced by a chain of 1 destroys entries 1 and 2.
			LunaTokenObject cObject = null;
			do {
				cObject = LunaTokenObject
						.LocateObjectByAlias(LunaCertificateX509
								.GetCertChainEntryName(sAlias, nInt));
				if (cObject != null) {
					cObject.DestroyObject();
					nInt++;
				}
			} while (cObject != null);
		} else
			throw new KeyStoreException("LunaKeyStore1_3- Unsupported key entry class");
	}

	/**
	 * Retrieves the number of entries in this keystore.
	 * 
	 * @return the number of entries in this keystore
	 */
	@Override
	public int engineSize() {
		// Counts distinct aliases, leaving out chain entries.
		return GetAliasNames().size();
	}

	/**
	 * This method does not affect the token's entries. The stream contents are
	 * only kept so that engineStore can write them back.
	 * 
	 * @param stream
	 *            the input stream from which the keystore is loaded, or null if
	 *            no keystore is to be loaded
	 * @param password
	 *            the password used to check the integrity of the keystore, the
	 *            password used to unlock the keystore, or null (ignored)
	 * @exception IOException
	 *                if there is an I/O or format problem with the keystore data
	 * @exception NoSuchAlgorithmException
	 *                if the algorithm used to check the integrity of the
	 *                keystore cannot be found
	 * @exception CertificateException
	 *                if any of the certificates in the keystore could not be
	 *                loaded
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// A null stream leaves any bytes kept from an earlier load unchanged.
		if (stream != null) {
			// Read in the data, up to the end of the stream, and ignore
			int nAvailable = stream.available();
			mInput = new ByteArrayOutputStream(nAvailable);
			byte[] buffer = new byte[1024];
			int nRead;
			while ((nRead = stream.read(buffer)) != -1) {
				mInput.write(buffer, 0, nRead);
			}
			mInput.flush();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still works in
			// engineStore.
			mInput.close();
		}

	}

	/**
	 * Stores this keystore to the given output stream, and protects its
	 * integrity with the given password.
	 * 
	 * @param stream
	 *            the output stream to which this keystore is written.
	 * @param password
	 *            the password to generate the keystore integrity check
	 *            (ignored).
	 * @exception IOException
	 *                if there was an I/O problem with data
	 * @exception NoSuchAlgorithmException
	 *                if the appropriate data integrity algorithm could not be
	 *                found
	 * @exception CertificateException
	 *                if any of the certificates included in the keystore data
	 *                could not be stored
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// A null stream writes nothing.
		if (stream != null) {
			// Without an earlier load, a fixed text marker is written instead.
			if (mInput != null)
				stream.write(mInput.toByteArray());
			else
				stream.write("Default LunaProvider keystore".getBytes());
			stream.flush();
			// The caller's stream is closed here.
			stream.close();
		}
	}
}
