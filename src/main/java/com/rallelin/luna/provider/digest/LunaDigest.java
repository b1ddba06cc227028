/*
 * Buffers all digest input in memory and hands it to the token only when the digest is finished.
 * Single bytes, array slices and ByteBuffers all append to one growing array. engineDigest opens a
 * token digest with the subclass's mechanism code, feeds the array in chunks and finishes it, then
 * frees the session and empties the buffer. Subclasses supply only the mechanism code and the
 * output length.
 */
package com.rallelin.luna.provider.digest;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * An implementation of Digest from Java Security
 * see java.security.MessageDigestSpi
 */
public abstract class LunaDigest extends MessageDigestSpi {

	//! Holds the data to be hashed
	protected byte[] mByteArray;

	//! Holds the digest mechanism to use
	protected long mMechType;
	
	/**
	 * Largest number of bytes passed to the token in one DigestUpdate call.
	 */
	private static final int BLOCKSIZE = 1024;

	/**
	 *  Contructor.
	 *
	 * @param mechType The mechanism to use for the digest operation.
	 */
	protected LunaDigest(long mechType)
	{
		super();
		this.mMechType = mechType;
		// Starting with an empty array rather than null lets engineUpdate and engineDigest use its
		// length without a check.
		mByteArray = new byte[0];
	}

	/**
	 * Reset internal state. Not required to call this.
	 */
	protected void engineReset()
	{
		mByteArray = new byte[0];
	}

	/**
	 * Update with a single byte.
	 *
	 * @param input The byte used to update the Digest.
	 */
	protected void engineUpdate(byte input)
	{
		byte in_array[] = { input };
		engineUpdate(in_array, 0, 1);
	}

	/**
	 * Update the digest using the specified array of bytes.
	 *
	 * @param input The array of bytes used to update the digest.
	 */
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		// Every call copies the whole buffer into a new array one slice longer, so the cost grows
		// with the total input; for example, 3 buffered bytes plus a 2-byte slice give a 5-byte
		// array with the old bytes first.
		byte[] temp = new byte[len + mByteArray.length];
		if (mByteArray.length > 0) {
			System.arraycopy(mByteArray, 0, temp, 0, mByteArray.length);
			System.arraycopy(input, offset, temp, mByteArray.length, len);
		} else {
			System.arraycopy(input, offset, temp, 0, len);
		}
		mByteArray = temp;
	}

	/**
	 * Update with a ByteBuffer
	 * @param buffer
	 */
	protected void engineUpdate(ByteBuffer buffer)
	{
		// Reading the bytes moves the buffer's position up to its limit.
		byte[] array = new byte[buffer.remaining()];
		buffer.get(array);
		engineUpdate(array, 0, array.length);
	}
	
	
	/**
	 * Complete the digest and return the output.
	 *
	 * @return The output of the digest.
	 */
	protected byte[] engineDigest()
	{
		LunaAPI lunaAPI = LunaSlotManager.getInstance().getLunaAPI();
		LunaSession session = LunaSessionManager.getSession();

		try
		{
			lunaAPI.DigestInit(session.GetSessionHandle(), mMechType);
			int step = 0;
			// Feed the buffered data to the token in chunks of at most BLOCKSIZE bytes
			for(int i = 0; i < mByteArray.length; i+=BLOCKSIZE) {
				// step is the number of bytes left after a full chunk at i; for 2500 bytes, i=0
				// and 1024 give 1476 and 452, so full chunks are sent, and i=2048 gives -572, so
				// the last 452 bytes are sent; an empty buffer skips the loop and only DigestFinal
				// runs.
				step = mByteArray.length - (i + BLOCKSIZE);
				if(step > 0) {
					lunaAPI.DigestUpdate(session.GetSessionHandle(), mByteArray, i, BLOCKSIZE);
				}
				else {
					lunaAPI.DigestUpdate(session.GetSessionHandle(), mByteArray, i, (mByteArray.length - i));
				}
			}
			
			return lunaAPI.DigestFinal(session.GetSessionHandle());
		}
		finally
		{
			// Runs whether the token calls return or throw, so the session is freed and the
			// buffered input is dropped even when the digest fails.
			session.Free();
			engineReset();
		}
	}
	
	/**
	 * Complete the digest and return the output.
	 *
	 * @return The output of the digest.
	 */
	protected int engineDigest(byte[] buf, int offset, int len)
	  throws DigestException
	{
	  // Both the caller's length and the room after offset are checked before any token work, so a
	  // short buffer fails without losing the buffered input.
	  if((len < engineGetDigestLength())||(((buf.length - offset) < engineGetDigestLength())))
		  throw new DigestException("Buffer too small");
	  byte[] result = engineDigest();
	  System.arraycopy(result, 0, buf, offset, result.length);
	  return result.length;
	}
	
	/**
	* Retrieve the length of the digest in bytes; it varies with the mechanism.
	*/
	protected abstract int engineGetDigestLength();

	/**
	 * Clone this digest.
	 *
	 * @return A copy of this digest.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Cloning is refused, so a digest in progress cannot be copied.
		throw new CloneNotSupportedException();
	}
}
