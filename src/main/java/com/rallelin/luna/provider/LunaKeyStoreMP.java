/*
 * Implements a KeyStoreSpi whose keys and certificates live as token objects, while the stream
 * holds only a header, an entry count, one record of handles and fingerprints per entry, and a
 * trailer. engineLoad must run before any other method, since it creates the alias map and the
 * deletion list that every other method uses. Setting or deleting an entry changes only the
 * in-memory map and queues any replaced entry. engineStore makes new entries persistent under
 * their alias, writes every record, and only then destroys the token objects of queued entries.
 * Loading finds each object again by fingerprint, or by handle for the older header, and drops
 * certificate entries whose fingerprint no longer matches.
 */
package com.rallelin.luna.provider;

import com.rallelin.luna.LunaCryptokiException;
import com.rallelin.luna.LunaException;
import com.rallelin.luna.LunaTokenObject;
import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaSecretKey;
import com.rallelin.luna.provider.key.LunaSecretKeyPBE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;

public class LunaKeyStoreMP extends KeyStoreSpi {

	/**
	 * Holds one alias: a key entry has a key and an optional chain, a certificate entry has a
	 * one-element chain. mNewEntry is true until engineStore has made the objects persistent;
	 * loaded entries start as false.
	 */
	private class StoreEntry {
		boolean mIsKeyEntry;
		String mAlias;
		LunaKey mKey;
		LunaCertificateX509[] mCertChain;
		byte[] mFingerprint;
		boolean mNewEntry;

		public StoreEntry(String alias, boolean isKeyEntry, LunaKey key,
				LunaCertificateX509[] chain, byte[] fingerprint,
				boolean newEntry) {
			this.mIsKeyEntry = isKeyEntry;
			this.mAlias = alias;
			this.mKey = key;
			this.mCertChain = chain;
			this.mFingerprint = fingerprint;
			this.mNewEntry = newEntry;
		}

		/**
		 * Called by engineStore after persisting. Clearing mNewEntry means that if this entry is
		 * later deleted, destroyOldEntries will destroy its token objects.
		 */
		void update(LunaKey key, LunaCertificateX509[] chain, byte[] fingerprint) {
			this.mKey = key;
			this.mCertChain = chain;
			this.mFingerprint = fingerprint;
			this.mNewEntry = false;
		}

		boolean isKeyEntry() {
			return mIsKeyEntry;
		}

		String getAlias() {
			return mAlias;
		}

		LunaKey getKey() {
			return mKey;
		}

		/**
		 * A null chain is replaced by an empty array and kept, so callers can loop or read length
		 * without null checks.
		 */
		LunaCertificateX509[] getCertChain() {
			if (mCertChain == null)
				mCertChain = new LunaCertificateX509[0];
			return mCertChain;
		}

		byte[] getFingerprint() {
			return mFingerprint;
		}

		boolean isNewEntry() {
			return mNewEntry;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("entry " + mAlias + ": ");
			if (mIsKeyEntry) {
				buf.append("key entry " + mAlias + ": ");
				buf.append(mKey.toString());
				if (mCertChain != null && mCertChain.length > 0) {
					buf.append(", certs");
					for (int i = 0; i < mCertChain.length; i++) {
						buf.append(" " + mCertChain[i].toString());
					}
				}
			}
			else {
				buf.append("cert entry " + mAlias + ": ");
				// Certificate entries are only added with a one-element chain whose first element
				// is set, so index 0 exists.
				buf.append(mCertChain[0].toString());
			}
			return buf.toString();
		}
	}

	/**
	 * The older header marks files whose records carry no fingerprint after each certificate
	 * handle; engineStore always writes FixedHeader_1_1.
	 */
	private final String FixedHeader = "LunaMP Key Store data file";
	private final String FixedHeader_1_1 = "LunaMP KeyStore data file";
	private final String FixedTrailer = "<end>";

	/**
	 * Keyed by alias. Both collections stay null until engineLoad creates them.
	 */
	private HashMap<String, StoreEntry> mEntries;
	/**
	 * Entries removed or replaced since the last store, waiting for destroyOldEntries.
	 */
	private ArrayList<StoreEntry> mEntriesToDelete;

	public LunaKeyStoreMP() {
		mEntries = null;
		mEntriesToDelete = null;
	}

	@Override
	public synchronized Enumeration<String> engineAliases() {
		List<String> list = new ArrayList<String>();
		for (StoreEntry entry : mEntries.values()) {
			list.add(entry.getAlias());
		}
		return Collections.enumeration(list);
	}

	@Override
	public synchronized boolean engineContainsAlias(String alias) {
		return mEntries.containsKey(alias);
	}

	@Override
	public synchronized Date engineGetCreationDate(String alias) {
		// The date comes from when the token object was made persistent: the key for key entries,
		// the certificate otherwise.
		StoreEntry entry = mEntries.get(alias);
		if (entry == null)
			return null;
		if (entry.isKeyEntry())
			return entry.getKey().GetDateMadePersistent();
		else
			return entry.getCertChain()[0].GetDateMadePersistent();
	}

	/**
	 * Moves the entry from the map to the pending list; its token objects are not touched until
	 * the next engineStore. An unknown alias is ignored.
	 */
	private void deleteEntry(String alias) {
		StoreEntry entry = mEntries.get(alias);
		if (entry != null) {
			mEntriesToDelete.add(entry);
			mEntries.remove(alias);
		}
	}

	@Override
	public synchronized void engineDeleteEntry(String alias)
			throws KeyStoreException {
		deleteEntry(alias);
	}

	@Override
	public synchronized Certificate engineGetCertificate(String alias) {
		StoreEntry entry = mEntries.get(alias);
		if (entry == null)
			return null;
		LunaCertificateX509[] chain = entry.getCertChain();
		if (chain.length < 1)
			return null;
		return chain[0];
	}

	@Override
	public synchronized String engineGetCertificateAlias(Certificate cert) {
		byte[] fingerprint;
		try {
			// Each entry's first certificate is compared by its full encoding. The first match in
			// HashMap order is returned, so with duplicate certificates the alias chosen is not
			// fixed.
			fingerprint = cert.getEncoded();
		}
		catch (CertificateEncodingException e) {
			return null;
		}
		for (StoreEntry entry : mEntries.values()) {
			byte[] fp = null;
			LunaCertificateX509 c = null;
			LunaCertificateX509[] chain = entry.getCertChain();
			if (entry.isKeyEntry()) {
				if (chain.length > 0)
					c = chain[0];
			}
			else
				c = chain[0];
			try {
				if (c != null)
					fp = c.getEncoded();
				if (Arrays.equals(fp, fingerprint))
					return entry.getAlias();
			}
			catch (CertificateEncodingException ignored) {
			}
		}
		return null;
	}

	@Override
	public synchronized Certificate[] engineGetCertificateChain(String alias) {
		StoreEntry entry = mEntries.get(alias);
		if (entry == null)
			return null;
		LunaCertificateX509[] chain = entry.getCertChain();
		// Returns a copy so callers cannot change the stored array; certificate entries give null.
		if (entry != null && entry.isKeyEntry())
			return chain.clone();
		else // not a key entry
			return null;
	}

	@Override
	public synchronized Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		StoreEntry entry = mEntries.get(alias);
		if (entry == null)
			return null;
		// The password is not checked, and the stored key object itself is returned.
		if (entry.isKeyEntry())
			return entry.getKey();
		return null;
	}

	@Override
	public synchronized boolean engineIsCertificateEntry(String alias) {
		StoreEntry entry = mEntries.get(alias);
		return (entry == null) ? false : !entry.isKeyEntry();
	}

	@Override
	public synchronized boolean engineIsKeyEntry(String alias) {
		StoreEntry entry = mEntries.get(alias);
		return (entry == null) ? false : entry.isKeyEntry();
	}

	@Override
	public synchronized void engineSetCertificateEntry(String alias,
			Certificate cert) throws KeyStoreException {
		if (cert == null) {
			throw new KeyStoreException("Can't store a null certificate");
		}
		// A foreign X509Certificate is wrapped before deleteEntry runs, so a failed conversion
		// leaves the existing entry untouched.
		LunaCertificateX509 lunaCert = null;
		if (cert instanceof LunaCertificateX509)
			lunaCert = (LunaCertificateX509) cert;
		else if (cert instanceof X509Certificate) {
			try {
				lunaCert = new LunaCertificateX509((X509Certificate) cert);
			}
			catch (CertificateEncodingException e) {
				throw new KeyStoreException("Bad certificate encoding", e);
			}
		}
		else {
			throw new KeyStoreException("Bad certificate class: " + cert.getClass().getName());
		}

		// Any entry under this alias is queued, and its token objects are destroyed at the next
		// store.
		deleteEntry(alias);
		LunaCertificateX509[] chain = new LunaCertificateX509[1];
		chain[0] = lunaCert;
		StoreEntry entry = new StoreEntry(alias, false, null, chain, lunaCert.GetFingerprint(), true);
		mEntries.put(alias, entry);
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException {
		// Encoded key bytes are always refused; only Key objects can be stored.
		throw new KeyStoreException("Unsupported engineSetKeyEntry method");
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, Key key,
			char[] password, Certificate[] chain) throws KeyStoreException {
		if (key == null) {
			throw new KeyStoreException("Can't store a null key");
		}

		LunaKey lunaKey = null;
		LunaCertificateX509[] lunaChain = null;
		byte[] fingerprint = null;
		// Keys that are not LunaKey are converted through the inject methods of the key classes;
		// other key types are refused.
		if (key instanceof LunaKey)
			lunaKey = (LunaKey) key;
		else {
			try {
				if (key instanceof PBEKey)
					lunaKey = LunaSecretKeyPBE.InjectPBEKey((PBEKey) key, null);
				else if (key instanceof SecretKey)
					lunaKey = LunaSecretKey.InjectSecretKey((SecretKey) key);
				else if (key instanceof PrivateKey)
					lunaKey = (LunaKey) LunaKey.InjectPrivateKey((PrivateKey) key);
				else throw new KeyStoreException("LunaKeyStore- Unsupported key class: " + key.getClass().getName());
			}
			catch (InvalidKeyException e) {
				throw new KeyStoreException(e);
			}
		}

		fingerprint = lunaKey.GetFingerprint();

		// The chain and key class are checked before any existing entry is touched, so a refused
		// call leaves that entry in place.
		if (lunaKey.GetKeyClass() == 3L) { // private key class
			// Only private keys keep a chain. For a secret key, lunaChain stays null and any chain
			// passed in is dropped.
			if (chain != null) {
				lunaChain = new LunaCertificateX509[chain.length];
				for (int i = 0; i < chain.length; i++) {
					if (chain[i] instanceof LunaCertificateX509)
						lunaChain[i] = (LunaCertificateX509) chain[i];
					else if (chain[i] instanceof X509Certificate) {
						try {
							lunaChain[i] = new LunaCertificateX509(
									(X509Certificate) chain[i]);
						}
						catch (CertificateEncodingException e) {
							throw new KeyStoreException("LunaKeyStore- bad certificate encoding");
						}
					}
					else {
						throw new KeyStoreException("LunaKeyStore- bad certificate class: "
								+ chain[i].getClass().getName());
					}
				}
			}
		}
		else if (lunaKey.GetKeyClass() != 4L) { // secret key class
			// just check: not a supported key entry class
			throw new KeyStoreException("LunaKeyStore- Unsupported key entry class");
		}

		// When a LunaKey with the same handle is already stored under the alias, the old entry
		// leaves the map without being queued, so the shared key is not destroyed at store time.
		if (key instanceof LunaKey) {
			// delete the current entry if necessary
			StoreEntry cur = mEntries.get(alias);
			if (cur == null
					|| cur.getKey() == null
					|| cur.getKey().GetKeyHandle() != ((LunaKey) key)
							.GetKeyHandle()) // delete non-matches
				deleteEntry(alias);
			else { // cur != null and keys match
				// Old certificates missing from the new chain are destroyed at once. Example: old
				// chain A,B and new chain B,C destroys A now and keeps B.
				mEntries.remove(alias);
				if (chain != null) {
					// reusing previous key, and the certs have changed
					LunaCertificateX509[] refs = cur.getCertChain();
					for (LunaCertificateX509 ref : refs) {
						boolean unreferenced = true;
						for (Certificate lref : chain) {
							if (ref.equals(lref))
								unreferenced = false;
						}
						if (unreferenced)
							ref.DestroyCert();
					}
				}
				else {
					// reusing previous key without a new chain: destroy all old certs
					LunaCertificateX509[] refs = cur.getCertChain();
					for (LunaCertificateX509 ref : refs)
						ref.DestroyCert();
				}
			}
		}
		else {
			// delete the old entry, if any
			deleteEntry(alias);
		}

		// Marked new so that engineStore makes the key and chain persistent.
		StoreEntry entry = new StoreEntry(alias, true, lunaKey, lunaChain, fingerprint, true);
		mEntries.put(alias, entry);
	}

	@Override
	public synchronized int engineSize() {
		return mEntries.size();
	}

	@Override
	public synchronized void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {

		// Any pending deletions from before are dropped without destroying their objects. A null
		// stream leaves an empty store.
		mEntries = new HashMap<String, StoreEntry>();
		mEntriesToDelete = new ArrayList<StoreEntry>();

		// true if records hold no per-certificate fingerprints
		boolean certsByHandle = false;

		if (stream != null) {
			DataInputStream dis = new DataInputStream(stream);
			String header = dis.readUTF();
			if (header.equals(FixedHeader))
				certsByHandle = true;
			else if (!header.equals(FixedHeader_1_1))
				throw new IOException("Corrupt LunaMP key store file");

			// Each record is read whether or not it is kept, so the map may end up smaller than
			// count.
			int count = dis.readInt();
			for (int i = 0; i < count; i++)
				readRecord(dis, certsByHandle);

			String trailer = dis.readUTF();
			if (!trailer.equals(FixedTrailer))
				throw new IOException("Corrupt LunaMP key store file");
		}
	}

	/**
	 * Record layout: key flag, alias, key handle, certificate count, then for each certificate a
	 * handle plus, in the newer format, a length-prefixed fingerprint, and finally the
	 * length-prefixed entry fingerprint.
	 */
	private void readRecord(DataInputStream dis, boolean certsByHandle) throws IOException {
		boolean isKeyEntry = dis.readBoolean();
		String alias = dis.readUTF();
		dis.readInt(); // key handle, not used
		// read the cert reference(s)
		int nCerts = dis.readInt();
		if (nCerts < 0)
			throw new IOException("Corrupt LunaMP key store file");
		List<Integer> certHandle = new ArrayList<Integer>();
		List<byte[]> certFingerprint = new ArrayList<byte[]>();
		for (int i = 0; i < nCerts; i++) {
			certHandle.add(dis.readInt());
			if (!certsByHandle) {
				byte[] cfprint = readBytes(dis);
				certFingerprint.add(cfprint);
			}
		}
		// read the fingerprint
		byte[] fprint = readBytes(dis);

		LunaKey key = null;
		LunaCertificateX509[] chain = null;
		byte[] entryFingerprint = null;

		if (isKeyEntry) {
			// translate handles to key and cert objects of the proper subclass
			key = LunaKey.LocateKeyByFingerprint(fprint);
			chain = new LunaCertificateX509[nCerts];
			for (int i = 0; i < nCerts; i++) {
				try {
					if (certsByHandle)
						chain[i] = new LunaCertificateX509(LunaTokenObject.LocateObjectByHandle(certHandle.get(i)));
					else
						chain[i] = new LunaCertificateX509(LunaTokenObject.LocateObjectByFingerprint(certFingerprint.get(i)));
				}
				catch (Exception e) {
					// A certificate that cannot be located ends the chain there, and the key
					// entry is still kept.
					chain[i] = null;
				}
			}
			// The chain is cut at the first certificate that was not found. Example: three
			// certificates where index 1 fails gives indexOf 1 and a chain of just the first
			// certificate.
			int missing = Arrays.asList(chain).indexOf(null);
			if (missing >= 0)
				chain = Arrays.copyOf(chain, missing);
			entryFingerprint = fprint;
		}
		else if (nCerts == 1) { // single certificate entry
			chain = new LunaCertificateX509[1];
			try {
				if (certsByHandle)
					chain[0] = new LunaCertificateX509(LunaTokenObject.LocateObjectByHandle(certHandle.get(0)));
				else
					chain[0] = new LunaCertificateX509(LunaTokenObject.LocateObjectByFingerprint(certFingerprint.get(0)));
			}
			catch (LunaException e) {
				chain[0] = null;
			}

			if (chain[0] != null)
				entryFingerprint = chain[0].GetFingerprint();
		}

		// the reconstituted fingerprint must match the stored one
		try {
			// For key entries entryFingerprint is fprint itself, so this test filters only
			// certificate entries. A later record with the same alias replaces an earlier one.
			if (Arrays.equals(fprint, entryFingerprint)) {
				StoreEntry entry = new StoreEntry(alias, isKeyEntry, key,
						chain, fprint, false);
				mEntries.put(alias, entry);
			}
		}
		catch (LunaCryptokiException e) {
		}
	}

	/**
	 * Reads a length-prefixed array in chunks of up to 1024 bytes, so a bogus large length ends in
	 * EOFException instead of a large allocation. Example: length 2500 reads 1024, 1024, then 452.
	 */
	private static byte[] readBytes(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		if (length < 0)
			throw new IOException("Corrupt LunaMP key store file");
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
		byte[] buf = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public synchronized void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		DataOutputStream dos = new DataOutputStream(stream);

		// Always writes the newer format, with a fingerprint after each certificate handle.
		dos.writeUTF(FixedHeader_1_1);
		// Every entry in the map is written below, so the loader reads exactly this many records.
		dos.writeInt(engineSize());

		for (StoreEntry entry : mEntries.values()) {
			LunaKey key = null;
			LunaCertificateX509[] chain = null;
			byte[] fprint = null;

			key = entry.getKey();
			chain = entry.getCertChain();
			// Persisting happens before the record is written, because the handles and
			// fingerprints written come from the persistent objects.
			if (entry.isNewEntry()) {
				if (entry.isKeyEntry()) {
					if (key != null) {
						key.MakePersistent(entry.getAlias());
						fprint = key.GetFingerprint();
					}
					else
						throw new LunaException("Can't store key entry with a null key");
				}
				for (int i = 0; i < chain.length; i++) {
					chain[i].MakePersistent(entry.getAlias());
					// A key entry is found again by its key's fingerprint
					if (!entry.isKeyEntry())
						fprint = chain[i].GetFingerprint();
				}

				// For key entries fprint is the key's fingerprint; for certificate entries it is
				// the certificate's.
				entry.update(key, chain, fprint);
			}

			dos.writeBoolean(entry.isKeyEntry());
			dos.writeUTF(entry.getAlias());
			if (entry.isKeyEntry()) {
				// This handle is written only for layout; readRecord skips it.
				dos.writeInt(key.GetKeyHandle());
				// getCertChain never returns null, so this test always passes.
				if (chain != null) {
					dos.writeInt(chain.length);
					for (LunaCertificateX509 element : chain) {
						dos.writeInt(element.GetCertHandle());
						byte[] cfprint = element.GetFingerprint();
						dos.writeInt(cfprint.length);
						dos.write(cfprint, 0, cfprint.length);
					}
				}
				else
					dos.writeInt(0); // cert count of 0
			}
			else {
				// write cert data for a cert only entry
				dos.writeInt(0); // no key handle
				dos.writeInt(1); // cert count is one
				dos.writeInt(chain[0].GetCertHandle());
				byte[] cfprint = chain[0].GetFingerprint();
				dos.writeInt(cfprint.length);
				dos.write(cfprint, 0, cfprint.length);
			}
			// Loaded entries keep the fingerprint read from the file; new ones get theirs from
			// update above.
			byte[] entryFingerprint = entry.getFingerprint();
			dos.writeInt(entryFingerprint.length);
			dos.write(entryFingerprint, 0, entryFingerprint.length);
		}

		dos.writeUTF(FixedTrailer);

		// Destruction runs only after the whole stream is written, so a write failure keeps the
		// queued objects.
		destroyOldEntries();
	}

	/**
	 * Entries never made persistent are skipped because there is nothing on the token to destroy;
	 * the list is emptied afterwards.
	 */
	private void destroyOldEntries() {
		for (StoreEntry entry : mEntriesToDelete) {
			if (!entry.isNewEntry()) {
				LunaKey key = entry.getKey();
				if (key != null)
					key.DestroyKey();
				LunaCertificateX509[] chain = entry.getCertChain();
				for (LunaCertificateX509 element : chain) {
					element.DestroyCert();
				}
			}
		}
		mEntriesToDelete.clear();
	}
}
