package se.jalrizo.mobile.lock.util;

/**
 * MD2 (RFC 1319) as TBDN uses it for the login challenge reply: Bouncy Castle's digest under the
 * lock layer's name.
 */
public class MD2Digest extends org.bouncycastle.crypto.digests.MD2Digest {

	/**
	 * Adds nothing to Bouncy Castle's digest; update and doFinal come from there.
	 */
	public MD2Digest() {
		super();
	}
}
