/*
 * Supplies the RSA public key used to check XML signatures, without looking at any key information
 * the signed document carries. The modulus and exponent come from Base64 strings held in the
 * class, unless the "scout-public-key" and "scout-public-key-exp" properties replace them at class
 * load. Each select call decodes both strings and builds a new key wrapped in a PublicKeyResult.
 */
package net.evsavo.env.license;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * Used to yield the public key used to verify a signature in
 *  an xml document.
 *
 */
public class ScoutKeySelector extends KeySelector {
   // License public key modulus and exponent
   private static String modulusBase64 = "sJi3PvNTUm1W7sySwroCW/05SzoGo9V6VaUub3AvYccRNPvkcT7GSAL/Ai1HInWvwNb8cfG/Jhg+XUVDH/fMEXJJhlcx/5oZlYdHHHlFT1ukiPHzhNHYhd0YFxEL+9+JTEY5b62RJQMsqwXW6vGPiAJfKdCImj9cg4wm85PmDdU=";
   private static String exponentBase64 = "AQAB";

   static {
       // Values are trimmed; an absent or empty property keeps the built-in string.
       String str = EvsavoWrapper.getProperty("scout-public-key");
       if (!StringUtils.isNullOrEmpty(str))
           modulusBase64 = str.trim();

       str = EvsavoWrapper.getProperty("scout-public-key-exp");
       if (!StringUtils.isNullOrEmpty(str))
           exponentBase64 = str.trim();
   }

   public ScoutKeySelector() {
	   super();
   }

   @Override
   public KeySelectorResult select(final KeyInfo keyInfo,
                                   final Purpose purpose,
                                   final AlgorithmMethod method,
                                   final XMLCryptoContext context)
	  throws KeySelectorException {

	  try {
          byte[] modulusBytes = Base64.decodeBase64(modulusBase64.getBytes());
          byte[] exponentBytes = Base64.decodeBase64(exponentBase64.getBytes());
          // Signum 1 reads the decoded bytes as an unsigned big-endian number, so a leading byte
          // of 0x80 or above still gives a positive modulus.
          BigInteger modulus = new BigInteger(1, modulusBytes);
          BigInteger exponent = new BigInteger(1, exponentBytes);
          RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
          KeyFactory fact = KeyFactory.getInstance("RSA");
          final PublicKey pk = fact.generatePublic(rsaPubKey);
          return new PublicKeyResult(pk);
	  } catch (Exception ex) {
		  // Every failure, such as an invalid key spec or a missing RSA key factory, is reported
		  // as this single exception, and the cause is not attached.
		  throw new KeySelectorException("No KeyValue element found!");
	  }
  }
}
