/*
 * Binds the buffered token digest to mechanism code 597L and reports a 28-byte output, which is
 * checked against output buffer sizes.
 */
package com.rallelin.luna.provider.digest;

/**
 * A concrete implementation of MessageDigestSpi for SHA-224.
 * 
 **/
public class LunaDigestSHA224 extends LunaDigest {
	
	/**
	* Default constructor.
	*/
	public LunaDigestSHA224()
	{
		super(597L);
	}

	/**
	* Get the digest length for this mechanism.
	*
	* @return The length of the output of the digest algorithm used. 
	*/
	protected int engineGetDigestLength()
	{
		return 28;
	}
}
