package net.evsavo.env.license;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

/**
 * Used to yield the public key used to verify a signature in
 *  an xml document.
 *
 */
class PublicKeyResult implements KeySelectorResult {
	   /**
	    * getKey returns exactly the key given to the constructor.
	    */
	   private PublicKey publicKey;

	   PublicKeyResult(PublicKey pk) {
	      publicKey = pk;
	   } //end 1-arg ctor

	   @Override
	   public Key getKey() { return publicKey; }

}
