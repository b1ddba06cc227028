/*
 * Binds the buffered token digest to mechanism code 512L and reports a 16-byte output, which is
 * checked against output buffer sizes.
 */
package com.rallelin.luna.provider.digest;

/**
 * A concrete implementation of MessageDigestSpi for MD2.
 */
public class LunaDigestMD2 extends LunaDigest
{
	/**
	* Default constructor.
	*/
	public LunaDigestMD2()
	{
		super(512L);
	}

	/**
	* Get the digest length for this mechanism.
	*
	* @return The length of the output of the digest algorithm used. 
	*/
	public int engineGetDigestLength()
	{
		return 16;
	}
}
