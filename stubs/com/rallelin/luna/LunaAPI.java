/*
 * Every instance works on one static Device that holds the slot settings, the open sessions, each
 * slot's login and the handle-ordered object map, and shared state is touched under a lock on it.
 * Callers open a session on a present slot and log in before object, key, cipher or signature
 * calls, since those find the session's slot through loggedInSlot. CipherInit and DigestInit leave
 * a per-session operation that the update calls reuse and the final calls clear. Adding, changing
 * or deleting a token object rewrites the store file of all token objects.
 */
package com.rallelin.luna;

/*
 * STAND-IN FOR THE HSM DEVICE AND ITS NATIVE LIBRARY.
 *
 * The real LunaAPI is the bridge to a hardware security module, which can't be had here. This
 * class plays the device in software: slots and tokens come from stubs/hsm.properties (or the file
 * named by -Dluna.hsm.config), objects are attribute sets with handles, token objects are kept in
 * the file named by "store" (or -Dluna.hsm.store), and the cryptography is done by the JDK's own
 * providers, named each time so that LunaProvider is never used, whatever the provider order.
 * Failures come back as LunaCryptokiException with the PKCS#11 return code.
 * It is not a JCA provider and registers nothing.
 */

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LunaAPI {

    // == PKCS#11 return codes ==
    private static final int CKR_SLOT_ID_INVALID = 0x3;
    private static final int CKR_ATTRIBUTE_READ_ONLY = 0x10;
    private static final int CKR_ATTRIBUTE_SENSITIVE = 0x11;
    private static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
    private static final int CKR_DATA_INVALID = 0x20;
    private static final int CKR_DATA_LEN_RANGE = 0x21;
    private static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;
    private static final int CKR_KEY_TYPE_INCONSISTENT = 0x63;
    private static final int CKR_MECHANISM_INVALID = 0x70;
    private static final int CKR_MECHANISM_PARAM_INVALID = 0x71;
    private static final int CKR_OBJECT_HANDLE_INVALID = 0x82;
    private static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
    private static final int CKR_PIN_INCORRECT = 0xA0;
    private static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
    private static final int CKR_TEMPLATE_INCONSISTENT = 0xD1;
    private static final int CKR_TOKEN_NOT_PRESENT = 0xE0;
    private static final int CKR_USER_NOT_LOGGED_IN = 0x101;
    private static final int CKR_USER_TYPE_INVALID = 0x103;
    private static final int CKR_BUFFER_TOO_SMALL = 0x150;
    private static final int CKR_PARTITION_FULL = 0x8000001B;

    // == Attributes ==
    private static final long CKA_CLASS = 0x0L;
    private static final long CKA_TOKEN = 0x1L;
    private static final long CKA_LABEL = 0x3L;
    private static final long CKA_VALUE = 0x11L;
    private static final long CKA_ISSUER = 0x81L;
    private static final long CKA_SERIAL_NUMBER = 0x82L;
    private static final long CKA_KEY_TYPE = 0x100L;
    private static final long CKA_SUBJECT = 0x101L;
    private static final long CKA_ID = 0x102L;
    private static final long CKA_MODULUS = 0x120L;
    private static final long CKA_VALUE_LEN = 0x161L;
    private static final long CKA_FINGERPRINT = 0x80000002L;

    private static final long CKU_USER = 0x1L;
    private static final long CKU_CRYPTO_USER = 0x80000001L;

    /** One device per JVM, shared by every LunaAPI instance. */
    private static final Device device = new Device();

    public void Initialize() {
    }

    public void Finalize() {
        synchronized (device) {
            device.save();
        }
    }

    // ============================== Slots and tokens ========================================

    public int GetNumberOfSlots() {
        return device.slotCount;
    }

    public int IsTokenPresent(int slot) {
        return device.present(slot) ? 1 : 0;
    }

    public String GetTokenLabel(int slot) {
        // Padded to 32 blanks, as the PKCS#11 token info holds it
        return String.format("%-32s", device.token(slot, "label"));
    }

    public String GetTokenSerialNumber(int slot) {
        return String.format("%-16s", device.token(slot, "serial"));
    }

    public boolean IsFipsMode(int slot) {
        return Boolean.parseBoolean(device.token(slot, "fips"));
    }

    /**
     * @return {members of the slot's HA group, members up}
     */
    public int[] GetHAStatus(int slot) {
        return new int[] {Integer.parseInt(device.token(slot, "haMembers")),
            Integer.parseInt(device.token(slot, "haMembersUp"))};
    }

    /**
     * Application ids let several processes share one login on the device. The stand-in's state
     * belongs to one JVM, so there is nothing for them to share.
     */
    public void SetAppIDs(int appId1, int appId2) {
    }

    public int GetObjectCount(int slot) {
        synchronized (device) {
            device.token(slot, "label");
            int count = 0;
            for (Obj o : device.objects.values()) {
                if (o.slot == slot) {
                    count++;
                }
            }
            return count;
        }
    }

    // ============================== Sessions and login ======================================

    public int OpenSession(int slot) {
        synchronized (device) {
            device.token(slot, "label");
            int handle = device.nextSession++;
            device.sessions.put(handle, new Session(slot));
            return handle;
        }
    }

    public void CloseSession(int sh) {
        synchronized (device) {
            device.sessions.remove(sh);
        }
    }

    public void Login(int sh, long userType, String pin) {
        synchronized (device) {
            Session s = device.session(sh);
            String expected;
            if (userType == CKU_USER) {
                expected = device.token(s.slot, "coPin");
            } else if (userType == CKU_CRYPTO_USER) {
                expected = device.token(s.slot, "cuPin");
            } else {
                throw new LunaCryptokiException("User type invalid", CKR_USER_TYPE_INVALID);
            }
            if (pin == null || !pin.equals(expected)) {
                throw new LunaCryptokiException("PIN incorrect", CKR_PIN_INCORRECT);
            }
            device.loggedIn.put(s.slot, userType);
        }
    }

    /**
     * Ends the slot's login; the session objects of that slot go with it.
     */
    public void Logout(int sh) {
        synchronized (device) {
            int slot = device.session(sh).slot;
            if (device.loggedIn.remove(slot) == null) {
                throw new LunaCryptokiException("User not logged in", CKR_USER_NOT_LOGGED_IN);
            }
            device.objects.values().removeIf(o -> o.slot == slot && !o.token);
        }
    }

    /**
     * @return the PKCS#11 session state: 3 (read/write user functions) for user type 0x1, 1 for
     *         the crypto user, 2 (read/write public session) when the slot is not logged in
     */
    public int CheckSessionState(int sh) {
        synchronized (device) {
            Long type = device.loggedIn.get(device.session(sh).slot);
            if (type == null) {
                return 2;
            }
            return type == CKU_USER ? 3 : 1;
        }
    }

    // ============================== Objects =================================================

    public int LocateKeyByAlias(int sh, String alias) {
        return locate(sh, o -> Arrays.equals(o.attrs.get(CKA_LABEL), alias.getBytes()));
    }

    public int LocateKeyOnlyByAlias(int sh, String alias) {
        return locate(sh, o -> o.objClass() != 1L && Arrays.equals(o.attrs.get(CKA_LABEL), alias.getBytes()));
    }

    public int LocateKeyByFingerprint(int sh, byte[] fingerprint, int len) {
        byte[] fp = Arrays.copyOf(fingerprint, len);
        return locate(sh, o -> Arrays.equals(o.fingerprint(), fp));
    }

    /**
     * @return {token flag, class, key type (-1 for certificates)}
     */
    public long[] GetInitialAttributes(int sh, int handle) {
        synchronized (device) {
            Obj o = device.object(sh, handle);
            byte[] type = o.attrs.get(CKA_KEY_TYPE);
            return new long[] {o.token ? 1 : 0, o.objClass(), type == null ? -1 : longFromHsm(type)};
        }
    }

    public byte[] GetLargeAttribute(int sh, int handle, long attribute) {
        synchronized (device) {
            Obj o = device.object(sh, handle);
            if (attribute == CKA_FINGERPRINT) {
                return o.fingerprint();
            }
            if (attribute == CKA_TOKEN) {
                return new byte[] {(byte) (o.token ? 1 : 0)};
            }
            if (attribute == CKA_VALUE && (o.objClass() == 3L || o.objClass() == 4L)) {
                throw new LunaCryptokiException("Attribute sensitive", CKR_ATTRIBUTE_SENSITIVE);
            }
            byte[] value = o.attrs.get(attribute);
            if (value == null) {
                throw new LunaCryptokiException("Attribute type invalid", CKR_ATTRIBUTE_TYPE_INVALID);
            }
            return value.clone();
        }
    }

    public long SetLargeAttribute(int sh, int handle, long attribute, byte[] value) {
        synchronized (device) {
            Obj o = device.object(sh, handle);
            if (attribute == CKA_CLASS || attribute == CKA_TOKEN || attribute == CKA_KEY_TYPE
                    || attribute == CKA_FINGERPRINT) {
                throw new LunaCryptokiException("Attribute read only", CKR_ATTRIBUTE_READ_ONLY);
            }
            o.attrs.put(attribute, value.clone());
            if (o.token) {
                device.save();
            }
            return 0;
        }
    }

    public long SetSmallAttribute(int sh, int handle, long attribute, long value) {
        return SetLargeAttribute(sh, handle, attribute, longToBytes(value));
    }

    public long SetBooleanAttribute(int sh, int handle, long attribute, boolean value) {
        return SetLargeAttribute(sh, handle, attribute, new byte[] {(byte) (value ? 1 : 0)});
    }

    /**
     * Makes the object persistent under the alias, keeping the date in CKA_ID. A session object is
     * copied to a new token object, whose handle is returned; the caller deletes the old one.
     */
    public int AssignAlias(int sh, int handle, String alias, byte[] date) {
        synchronized (device) {
            Obj o = device.object(sh, handle);
            if (!o.token) {
                long tokenObjects = device.objects.values().stream().filter(t -> t.slot == o.slot && t.token).count();
                if (tokenObjects >= Long.parseLong(device.token(o.slot, "maxObjects"))) {
                    throw new LunaCryptokiException("Partition full", CKR_PARTITION_FULL);
                }
                Obj copy = new Obj(o.slot, true);
                copy.attrs.putAll(o.attrs);
                handle = device.add(copy);
            }
            Obj persistent = device.objects.get(handle);
            persistent.attrs.put(CKA_LABEL, alias.getBytes());
            persistent.attrs.put(CKA_ID, date.clone());
            device.save();
            return handle;
        }
    }

    public String GetKeyAlias(int sh, int handle) {
        synchronized (device) {
            return new String(device.object(sh, handle).attrs.get(CKA_LABEL));
        }
    }

    public void DeleteKeys(int sh, int[] handles) {
        for (int handle : handles) {
            DeleteKey(sh, handle);
        }
    }

    public void DeleteKey(int sh, int handle) {
        synchronized (device) {
            Obj o = device.object(sh, handle);
            device.objects.remove(handle);
            if (o.token) {
                device.save();
            }
        }
    }

    public int StoreCertificate(int sh, byte[] subject, byte[] issuer, byte[] serial, byte[] encoded) {
        synchronized (device) {
            Obj o = new Obj(device.loggedInSlot(sh), false);
            o.attrs.put(CKA_CLASS, longToBytes(1L));
            o.attrs.put(CKA_SUBJECT, subject.clone());
            o.attrs.put(CKA_ISSUER, issuer.clone());
            o.attrs.put(CKA_SERIAL_NUMBER, serial.clone());
            o.attrs.put(CKA_VALUE, encoded.clone());
            return device.add(o);
        }
    }

    /**
     * @return the handles of the token objects of the session's slot
     */
    public int[] GetKeyList(int sh) {
        synchronized (device) {
            int slot = device.loggedInSlot(sh);
            return device.objects.values().stream().filter(o -> o.slot == slot && o.token)
                .mapToInt(o -> o.handle).toArray();
        }
    }

    // ============================== Keys ====================================================

    /**
     * Creates a session key object from key material: raw bytes for a secret key (class 4), PKCS#8
     * for a private key (3), X.509 SubjectPublicKeyInfo for a public key (2).
     */
    public int CreateKey(int sh, long objClass, long keyType, byte[] material) {
        synchronized (device) {
            Obj o = new Obj(device.loggedInSlot(sh), false);
            o.attrs.put(CKA_CLASS, longToBytes(objClass));
            o.attrs.put(CKA_KEY_TYPE, longToBytes(keyType));
            o.attrs.put(CKA_VALUE, material.clone());
            try {
                if (objClass == 4L) {
                    if (keyType == 0x1FL && material.length != 16 && material.length != 24 && material.length != 32) {
                        throw new LunaCryptokiException("Key size out of range", 0x62);
                    }
                    o.attrs.put(CKA_VALUE_LEN, longToBytes(material.length));
                } else {
                    java.security.Key key = (objClass == 3L) ? o.privateKey() : o.publicKey();
                    if (key instanceof RSAKey) {
                        o.attrs.put(CKA_MODULUS, ((RSAKey) key).getModulus().toByteArray());
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new LunaCryptokiException("Template inconsistent: " + e.getMessage(), CKR_TEMPLATE_INCONSISTENT);
            }
            return device.add(o);
        }
    }

    /**
     * Generates a secret key of the given length with a key generation mechanism.
     */
    public int GenerateKey(int sh, long mech, int lengthBytes) {
        Long keyType = LunaUtils.CKM2CKK_MAP.get(mech);
        if (keyType == null) {
            throw new LunaCryptokiException("Mechanism invalid", CKR_MECHANISM_INVALID);
        }
        byte[] value = new byte[lengthBytes];
        device.random.nextBytes(value);
        return CreateKey(sh, 4L, keyType, value);
    }

    public byte[] WrapKey(int sh, int wrappingKey, long mech, byte[] params, int keyToWrap) {
        Cipher cipher;
        byte[] material;
        synchronized (device) {
            cipher = newCipher(1, sh, mech, wrappingKey, params);
            material = device.object(sh, keyToWrap).attrs.get(CKA_VALUE);
        }
        try {
            return cipher.doFinal(material);
        } catch (GeneralSecurityException e) {
            throw cipherError(e, 1);
        }
    }

    public long UnwrapKey(int sh, int unwrappingKey, long mech, byte[] params, byte[] wrapped, long keyType,
            long objClass) {
        Cipher cipher;
        synchronized (device) {
            cipher = newCipher(0, sh, mech, unwrappingKey, params);
        }
        try {
            return CreateKey(sh, objClass, keyType, cipher.doFinal(wrapped));
        } catch (GeneralSecurityException e) {
            throw cipherError(e, 0);
        }
    }

    // ============================== Ciphers =================================================

    public void CipherInit(int mode, int sh, long mech, int keyHandle, byte[] params) {
        synchronized (device) {
            device.session(sh).cipher = newCipher(mode, sh, mech, keyHandle, params);
        }
    }

    public int Cipher(int mode, int sh, byte[] in, int off, int len, byte[] out, int outOff) {
        Cipher cipher = activeCipher(sh, true);
        try {
            return copyOut(cipher.doFinal(in, off, len), out, outOff);
        } catch (GeneralSecurityException e) {
            throw cipherError(e, mode);
        }
    }

    public int CipherUpdate(int mode, int sh, byte[] in, int off, int len, byte[] out, int outOff) {
        byte[] result = activeCipher(sh, false).update(in, off, len);
        return result == null ? 0 : copyOut(result, out, outOff);
    }

    public int CipherFinal(int mode, int sh, byte[] out, int outOff) {
        Cipher cipher = activeCipher(sh, true);
        try {
            return copyOut(cipher.doFinal(), out, outOff);
        } catch (GeneralSecurityException e) {
            throw cipherError(e, mode);
        }
    }

    private Cipher activeCipher(int sh, boolean ending) {
        synchronized (device) {
            Session s = device.session(sh);
            Cipher cipher = s.cipher;
            if (cipher == null) {
                throw new LunaCryptokiException("Operation not initialized", CKR_OPERATION_NOT_INITIALIZED);
            }
            if (ending) {
                s.cipher = null;
            }
            return cipher;
        }
    }

    private static int copyOut(byte[] result, byte[] out, int outOff) {
        if (out.length - outOff < result.length) {
            throw new LunaCryptokiException("Buffer too small", CKR_BUFFER_TOO_SMALL);
        }
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }

    private static LunaCryptokiException cipherError(GeneralSecurityException e, int mode) {
        if (e instanceof BadPaddingException) {
            return new LunaCryptokiException("Data invalid: " + e.getMessage(), CKR_DATA_INVALID);
        }
        return new LunaCryptokiException("Data length out of range: " + e.getMessage(),
            mode == 1 ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
    }

    /**
     * The AES mechanisms. IV modes take the DER OCTET STRING of the IV; GCM takes the "Luna"
     * encoding of its parameters: IV length and IV, AAD length and AAD, tag bits, as big-endian
     * ints and bytes.
     */
    private Cipher newCipher(int mode, int sh, long mech, int keyHandle, byte[] params) {
        Obj key = device.object(sh, keyHandle);
        if (key.objClass() != 4L || key.keyType() != 0x1FL) {
            throw new LunaCryptokiException("Key type inconsistent", CKR_KEY_TYPE_INCONSISTENT);
        }
        String transformation;
        if (mech == 0x1081L) {
            transformation = "AES/ECB/NoPadding";
        } else if (mech == 0x1082L) {
            transformation = "AES/CBC/NoPadding";
        } else if (mech == 0x1085L) {
            transformation = "AES/CBC/PKCS5Padding";
        } else if (mech == 0x80000118L) {
            transformation = "AES/CFB8/NoPadding";
        } else if (mech == 0x80000119L) {
            transformation = "AES/CFB128/NoPadding";
        } else if (mech == 0x8000011CL) {
            transformation = "AES/GCM/NoPadding";
        } else {
            throw new LunaCryptokiException("Mechanism invalid", CKR_MECHANISM_INVALID);
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
            SecretKeySpec spec = new SecretKeySpec(key.attrs.get(CKA_VALUE), "AES");
            int jceMode = mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (mech == 0x1081L) {
                cipher.init(jceMode, spec);
            } else if (mech == 0x8000011CL) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(params));
                byte[] iv = in.readNBytes(in.readInt());
                byte[] aad = in.readNBytes(in.readInt());
                cipher.init(jceMode, spec, new GCMParameterSpec(in.readInt(), iv));
                cipher.updateAAD(aad);
            } else {
                if (params == null || params.length < 2 || params[0] != 4 || params[1] != params.length - 2) {
                    throw new LunaCryptokiException("Mechanism parameter invalid", CKR_MECHANISM_PARAM_INVALID);
                }
                cipher.init(jceMode, spec, new IvParameterSpec(params, 2, params.length - 2));
            }
            return cipher;
        } catch (GeneralSecurityException | IOException e) {
            throw new LunaCryptokiException("Mechanism parameter invalid: " + e.getMessage(), CKR_MECHANISM_PARAM_INVALID);
        }
    }

    // ============================== Digests =================================================

    public void DigestInit(int sh, long mech) {
        String name = DIGESTS.get(mech);
        if (name == null) {
            throw new LunaCryptokiException("Mechanism invalid", CKR_MECHANISM_INVALID);
        }
        try {
            MessageDigest md = MessageDigest.getInstance(name, "SUN");
            synchronized (device) {
                device.session(sh).digest = md;
            }
        } catch (GeneralSecurityException e) {
            throw new LunaCryptokiException("Mechanism invalid", CKR_MECHANISM_INVALID);
        }
    }

    public void DigestUpdate(int sh, byte[] in, int off, int len) {
        activeDigest(sh, false).update(in, off, len);
    }

    public byte[] DigestFinal(int sh) {
        return activeDigest(sh, true).digest();
    }

    private MessageDigest activeDigest(int sh, boolean ending) {
        synchronized (device) {
            Session s = device.session(sh);
            MessageDigest md = s.digest;
            if (md == null) {
                throw new LunaCryptokiException("Operation not initialized", CKR_OPERATION_NOT_INITIALIZED);
            }
            if (ending) {
                s.digest = null;
            }
            return md;
        }
    }

    private static final Map<Long, String> DIGESTS = Map.of(0x200L, "MD2", 0x220L, "SHA-1",
        0x255L, "SHA-224", 0x250L, "SHA-256", 0x260L, "SHA-384", 0x270L, "SHA-512");

    // ============================== Signatures ==============================================

    /** Signature mechanisms: PKCS#1 v1.5, PSS (with the digest named), DSA and ECDSA. */
    private static final Map<Long, String> SIGNATURES = new HashMap<>();

    static {
        SIGNATURES.put(0x4L, "MD2withRSA");
        SIGNATURES.put(0x5L, "MD5withRSA");
        SIGNATURES.put(0x6L, "SHA1withRSA");
        SIGNATURES.put(0x46L, "SHA224withRSA");
        SIGNATURES.put(0x40L, "SHA256withRSA");
        SIGNATURES.put(0x41L, "SHA384withRSA");
        SIGNATURES.put(0x42L, "SHA512withRSA");
        SIGNATURES.put(0xEL, "PSS:SHA-1");
        SIGNATURES.put(0x47L, "PSS:SHA-224");
        SIGNATURES.put(0x43L, "PSS:SHA-256");
        SIGNATURES.put(0x44L, "PSS:SHA-384");
        SIGNATURES.put(0x45L, "PSS:SHA-512");
        SIGNATURES.put(0x12L, "SHA1withDSA");
        SIGNATURES.put(0x1042L, "SHA1withECDSA");
        SIGNATURES.put(0x1043L, "SHA224withECDSA");
        SIGNATURES.put(0x1044L, "SHA256withECDSA");
        SIGNATURES.put(0x1045L, "SHA384withECDSA");
        SIGNATURES.put(0x1046L, "SHA512withECDSA");
    }

    /**
     * @param params for PSS, the salt length as a 4-byte big-endian int; otherwise empty
     */
    public byte[] Sign(int sh, long mech, byte[] params, int keyHandle, byte[] data) {
        try {
            PrivateKey key;
            synchronized (device) {
                Obj o = device.object(sh, keyHandle);
                if (o.objClass() != 3L) {
                    throw new LunaCryptokiException("Key type inconsistent", CKR_KEY_TYPE_INCONSISTENT);
                }
                key = o.privateKey();
            }
            Signature sig = newSignature(mech, params);
            sig.initSign(key, device.random);
            sig.update(data);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new LunaCryptokiException("Sign failed: " + e.getMessage(), CKR_KEY_TYPE_INCONSISTENT);
        }
    }

    public boolean Verify(int sh, long mech, byte[] params, int keyHandle, byte[] data, byte[] signature) {
        try {
            PublicKey key;
            synchronized (device) {
                Obj o = device.object(sh, keyHandle);
                if (o.objClass() != 2L) {
                    throw new LunaCryptokiException("Key type inconsistent", CKR_KEY_TYPE_INCONSISTENT);
                }
                key = o.publicKey();
            }
            Signature sig = newSignature(mech, params);
            sig.initVerify(key);
            sig.update(data);
            return sig.verify(signature);
        } catch (java.security.SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new LunaCryptokiException("Verify failed: " + e.getMessage(), CKR_KEY_TYPE_INCONSISTENT);
        }
    }

    private static Signature newSignature(long mech, byte[] params) throws GeneralSecurityException {
        String name = SIGNATURES.get(mech);
        if (name == null) {
            throw new LunaCryptokiException("Mechanism invalid", CKR_MECHANISM_INVALID);
        }
        if (!name.startsWith("PSS:")) {
            return Signature.getInstance(name,
                name.endsWith("ECDSA") ? "SunEC" : name.endsWith("DSA") ? "SUN" : "SunRsaSign");
        }
        String digest = name.substring(4);
        Signature sig = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        sig.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest),
            ByteBuffer.wrap(params).getInt(), 1));
        return sig;
    }

    public byte[] GenerateRandom(int sh, int length) {
        synchronized (device) {
            device.session(sh);
        }
        byte[] bytes = new byte[length];
        device.random.nextBytes(bytes);
        return bytes;
    }

    private int locate(int sh, java.util.function.Predicate<Obj> match) {
        synchronized (device) {
            int slot = device.loggedInSlot(sh);
            // Token objects are preferred, then the lowest handle
            Obj found = null;
            for (Obj o : device.objects.values()) {
                if (o.slot == slot && match.test(o) && (found == null || (o.token && !found.token))) {
                    found = o;
                }
            }
            return found == null ? 0 : found.handle;
        }
    }

    // ============================== Native byte order =======================================

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array();
    }

    public static int intFromHsm(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getInt();
    }

    public static long longFromHsm(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getLong();
    }

    // ============================== Device state ============================================

    private static final class Session {
        final int slot;
        Cipher cipher;
        MessageDigest digest;

        Session(int slot) {
            this.slot = slot;
        }
    }

    private static final class Obj implements Serializable {
        private static final long serialVersionUID = 1L;
        final int slot;
        final boolean token;
        int handle;
        final Map<Long, byte[]> attrs = new HashMap<>();

        Obj(int slot, boolean token) {
            this.slot = slot;
            this.token = token;
            attrs.put(CKA_LABEL, new byte[0]);
            attrs.put(CKA_ID, new byte[0]);
        }

        long objClass() {
            return longFromHsm(attrs.get(CKA_CLASS));
        }

        long keyType() {
            byte[] type = attrs.get(CKA_KEY_TYPE);
            return type == null ? -1 : longFromHsm(type);
        }

        /** Computed by the device from the object's value. */
        byte[] fingerprint() {
            try {
                return MessageDigest.getInstance("SHA-1", "SUN").digest(attrs.get(CKA_VALUE));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private String algorithm() {
            long type = keyType();
            if (type < 0 || type > 3) {
                throw new LunaCryptokiException("Key type inconsistent", CKR_KEY_TYPE_INCONSISTENT);
            }
            return new String[] {"RSA", "DSA", "DH", "EC"}[(int) type];
        }

        private KeyFactory keyFactory() throws GeneralSecurityException {
            String algorithm = algorithm();
            return KeyFactory.getInstance(algorithm,
                Map.of("RSA", "SunRsaSign", "DSA", "SUN", "DH", "SunJCE", "EC", "SunEC").get(algorithm));
        }

        PrivateKey privateKey() throws GeneralSecurityException {
            return keyFactory().generatePrivate(new PKCS8EncodedKeySpec(attrs.get(CKA_VALUE)));
        }

        PublicKey publicKey() throws GeneralSecurityException {
            return keyFactory().generatePublic(new X509EncodedKeySpec(attrs.get(CKA_VALUE)));
        }
    }

    private static final class Device {
        final Properties settings = new Properties();
        final int slotCount;
        final File store;
        final SecureRandom random;
        final Map<Integer, Session> sessions = new HashMap<>();
        final Map<Integer, Long> loggedIn = new HashMap<>();
        /** Sorted by handle. */
        TreeMap<Integer, Obj> objects = new TreeMap<>();
        int nextSession = 1;
        /** Handles are never reused, so a stale reference can't reach a newer object. */
        int nextHandle = 1;

        @SuppressWarnings("unchecked")
        Device() {
            try {
                random = SecureRandom.getInstance("DRBG", "SUN");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            String config = System.getProperty("luna.hsm.config");
            try (InputStream in = config != null ? new FileInputStream(config)
                    : LunaAPI.class.getResourceAsStream("/hsm.properties")) {
                if (in == null) {
                    throw new IOException("hsm.properties not on the class path");
                }
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the HSM stand-in settings: " + e.getMessage(), e);
            }
            slotCount = Integer.parseInt(settings.getProperty("slots", "0"));
            store = new File(System.getProperty("luna.hsm.store", settings.getProperty("store")));
            if (store.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
                    objects = (TreeMap<Integer, Obj>) in.readObject();
                    nextHandle = objects.isEmpty() ? 1 : objects.lastKey() + 1;
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read the token object store " + store, e);
                }
            }
        }

        boolean present(int slot) {
            if (slot < 1 || slot > slotCount) {
                throw new LunaCryptokiException("Slot id invalid", CKR_SLOT_ID_INVALID);
            }
            return Boolean.parseBoolean(settings.getProperty("slot." + slot + ".present"));
        }

        /** A setting of a slot whose token is present. */
        String token(int slot, String name) {
            if (!present(slot)) {
                throw new LunaCryptokiException("Token not present", CKR_TOKEN_NOT_PRESENT);
            }
            return settings.getProperty("slot." + slot + "." + name, "1");
        }

        Session session(int sh) {
            Session s = sessions.get(sh);
            if (s == null) {
                throw new LunaCryptokiException("Session handle invalid", CKR_SESSION_HANDLE_INVALID);
            }
            return s;
        }

        int loggedInSlot(int sh) {
            int slot = session(sh).slot;
            if (!loggedIn.containsKey(slot)) {
                throw new LunaCryptokiException("User not logged in", CKR_USER_NOT_LOGGED_IN);
            }
            return slot;
        }

        Obj object(int sh, int handle) {
            Obj o = objects.get(handle);
            if (o == null || o.slot != loggedInSlot(sh)) {
                throw new LunaCryptokiException("Object handle invalid", CKR_OBJECT_HANDLE_INVALID);
            }
            return o;
        }

        int add(Obj o) {
            o.handle = nextHandle++;
            objects.put(o.handle, o);
            if (o.token) {
                save();
            }
            return o.handle;
        }

        /** Writes the token objects to the store file. */
        void save() {
            TreeMap<Integer, Obj> tokenObjects = new TreeMap<>();
            for (Obj o : objects.values()) {
                if (o.token) {
                    tokenObjects.put(o.handle, o);
                }
            }
            if (store.getParentFile() != null) {
                store.getParentFile().mkdirs();
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
                out.writeObject(tokenObjects);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write the token object store " + store, e);
            }
        }
    }
}
