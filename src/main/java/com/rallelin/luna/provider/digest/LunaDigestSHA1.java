/*
 * Binds the buffered token digest to mechanism code 544L and reports a 20-byte output, which is
 * checked against output buffer sizes.
 */
package com.rallelin.luna.provider.digest;

/**
 * A concrete implementation of MessageDigestSpi for SHA-1.
 */
public class LunaDigestSHA1 extends LunaDigest
{
	/**
	* Default constructor.
	*/
	public LunaDigestSHA1()
	{
		super(544L);
	}

	/**
	* Get the digest length for this mechanism.
	*
	* @return The length of the output of the digest algorithm used. 
	*/
	protected int engineGetDigestLength()
	{
		return 20;
	}
}
