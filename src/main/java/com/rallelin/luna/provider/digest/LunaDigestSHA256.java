/*
 * Binds the buffered token digest to mechanism code 592L and reports a 32-byte output, which is
 * checked against output buffer sizes.
 */
package com.rallelin.luna.provider.digest;

/**
 * A concrete implementation of MessageDigestSpi for SHA-256.
 * 
 **/
public class LunaDigestSHA256 extends LunaDigest 
{
	/**
	* Default constructor.
	*/
	public LunaDigestSHA256()
	{
		super(592L);
	}

	/**
	* Get the digest length for this mechanism.
	*
	* @return The length of the output of the digest algorithm used. 
	*/
	protected int engineGetDigestLength()
	{
		return 32;
	}
}
