/*
 * Binds the buffered token digest to mechanism code 608L and reports a 48-byte output, which is
 * checked against output buffer sizes.
 */
package com.rallelin.luna.provider.digest;

/**
 * A concrete implementation of MessageDigestSpi for SHA-384.
 */
public class LunaDigestSHA384 extends LunaDigest
{
	/**
	* Default constructor.
	*/
	public LunaDigestSHA384()
	{
		super(608L);
	}

	/**
	* Get the digest length for this mechanism.
	*
	* @return The length of the output of the digest algorithm used. 
	*/
	protected int engineGetDigestLength()
	{
		return 48;
	}
}
