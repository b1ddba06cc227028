/*
 * Binds the buffered token digest to mechanism code 624L and reports a 64-byte output, which is
 * checked against output buffer sizes.
 */
package com.rallelin.luna.provider.digest;

/**
 * A concrete implementation of MessageDigestSpi for SHA-512.
 */

public class LunaDigestSHA512 extends LunaDigest 
{
	/**
	* Default constructor.
	*/
	public LunaDigestSHA512()
	{
		super(624L);
	}

	/**
	* Get the digest length for this mechanism.
	*
	* @return The length of the output of the digest algorithm used. 
	*/
	protected int engineGetDigestLength()
	{
		return 64;
	}
}
