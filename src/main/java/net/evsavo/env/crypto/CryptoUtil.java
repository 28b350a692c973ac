package net.evsavo.env.crypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Functions for password->key generation and AES encryption / decryption.
 *
 */
public final class CryptoUtil {
	/**
	 * Every derived key depends on this count, so changing it changes the key produced for the
	 * same password and salt.
	 */
	private static final int ITERATIONS = 50000;
	
	/**
	 * Must equal the AES block size: the loops step by this value but copy aes.getBlockSize()
	 * bytes per step.
	 */
	private static final int BLOCK_SIZE = 16;
	private static final int SHA1_DIGEST_LENGTH = 20;
	
	/**
	 * With NoPadding the cipher only takes whole 16-byte blocks; encrypt and decrypt zero-pad the
	 * input themselves.
	 */
	private static final String TRANSFORMATION = "AES/ECB/NoPadding";
	private static final String ALGORITHM = "AES";
	/**
	 * JCA algorithm names are matched case-insensitively, so the lower-case name resolves to
	 * SHA-1.
	 */
	private static final String SHA1_ALGORITHM = "sha-1";
	private static final String UTF16LE_CHARSET = "UTF-16LE";
	
	/**
	 * AES (ECB, no padding) encryption. The input is zero padded to a 
	 *  multiple of the block size.
	 *
	 * @param input
	 *            The input data to encrypt.
	 * @param keyLength
	 *            Not used.
	 * @param key
	 *            The encryption key to use for encryption.
	 * @return The encrypted data.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeyException 
	 * @throws ShortBufferException 
	 * @throws IOException 
	 */
	public static byte[] encrypt(final byte[] input, final int keyLength, final byte key[])
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, ShortBufferException, IOException {
		// A new Cipher per call, so no cipher state is shared between calls or threads.
		final Cipher aes = Cipher.getInstance(TRANSFORMATION);
		
		// The AES key size comes from key.length (16, 24 or 32 bytes); keyLength plays no part.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
		// Rounds up to the next multiple of 16, e.g. 20 bytes -> 32, 32 -> 32, an empty input ->
		// empty output.
		final byte[] output = new byte[input.length + ((input.length%BLOCK_SIZE == 0) 
				? 0 
				: BLOCK_SIZE - (input.length%BLOCK_SIZE))];
		for(int i = 0; i<input.length; i+=BLOCK_SIZE) {
			// Each block is copied into a fresh zero-filled 16-byte buffer, so a short last block
			// is padded with zeros before it is encrypted at offset i.
			aes.update(
					ByteBuffer.allocate(aes.getBlockSize())
						.put(input, i, (aes.getBlockSize() < input.length - i) 
								? aes.getBlockSize() 
								: input.length - i)
						.array(),
					0,
					aes.getBlockSize(),
					output,
					i
			);
		}
		
		return output;		
	}
	
	/**
	 * AES (ECB, no padding) decryption.
	 *
	 * @param input
	 *            The encrypted data.
	 * @param keyLength
	 *            Not used.
	 * @param key
	 *            The encryption key to use for decryption.
	 * @param length
	 *            The number of decrypted bytes to return.
	 * @return The first length bytes of the decrypted data.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeyException 
	 * @throws UnsupportedEncodingException 
	 * @throws ShortBufferException 
	 */
	public static byte[] decrypt(final byte[] input, final int keyLength, final byte key[], 
			final int length) 
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, 
	UnsupportedEncodingException, ShortBufferException {
		final Cipher aes = Cipher.getInstance(TRANSFORMATION);
		
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
		// Same rounding as encrypt; a ciphertext tail shorter than a block is zero-padded before
		// decryption.
		final byte[] output = new byte[input.length + ((input.length%BLOCK_SIZE == 0) 
				? 0 
				: BLOCK_SIZE - (input.length%BLOCK_SIZE))];
		for(int i = 0; i<input.length; i+=BLOCK_SIZE) {						
			aes.update(
					ByteBuffer.allocate(aes.getBlockSize())
						.put(input, i, (aes.getBlockSize() < input.length - i) 
								? aes.getBlockSize() 
								: input.length - i)
						.array(),
					0,
					aes.getBlockSize(),
					output,
					i
			);
		}
		
		// Drops the zero padding added by encrypt; a length larger than the padded output throws
		// IndexOutOfBoundsException.
		return ByteBuffer.allocate(length)
				.put(output, 0, length)
				.array();		
	}
	
	/**
	 * Generate a SHA-1 hash.
	 * 
	 * @param input Block of data to hash.
	 * @return The SHA-1 hash of the specified input.
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] sha1(final byte[] input) 
	throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(SHA1_ALGORITHM).digest(input);
	}
	
	/**
	 * Derives an AES key from a password and salt using iterated SHA-1 hashing.
	 * 
	 * @param password The password to use for key generation.
	 * @param salt The 16 byte salt of the encryption secret.
	 * @param keyLength The length of the resulting key in bits; must be 
	 *            128 or 256.
	 * @return The derived key.
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] deriveKey(final String password, final byte[] salt, final int keyLength) 
	throws NoSuchAlgorithmException, UnsupportedEncodingException {
	    if( keyLength!=128 && keyLength!=256 ) {
	      throw new IllegalArgumentException("Key length must be 128 or 256 bits. Recieved: "+keyLength);
	    }
	    
	    if( salt.length!=16 ) {
	      throw new IllegalArgumentException(
	          "Length of parameter 'salt' is incorrect length should be 16 bytes");
	    }
	    final MessageDigest sha1hash = MessageDigest.getInstance(SHA1_ALGORITHM);
	    // Layout: a 4-byte little-endian counter, then the 20-byte hash. The buffer is reused for
	    // every round.
	    byte[] hashInput = new byte[SHA1_DIGEST_LENGTH + 4];
	    // The password is hashed as UTF-16LE bytes with no terminator, after the salt.
	    final byte[] passwrdBuf = password.getBytes(UTF16LE_CHARSET);
	    
	    /*
	     * 1. h = Hash(salt + password), stored after the 4 byte counter
	     */	    
	    System.arraycopy(
	        sha1hash.digest(ByteBuffer // Hash(salt+password)
	            .allocate(salt.length + passwrdBuf.length)
	            .order(ByteOrder.LITTLE_ENDIAN)
	            .put(salt)
	            .put(passwrdBuf)
	            .array()),
	        0, hashInput, 4, SHA1_DIGEST_LENGTH);          
	    
	    /*
	     * 2. i = 0 to ITERATIONS-2:
	     *   h = Hash(i + h)
	     */
	    for( int i=0; i<ITERATIONS-1; i++ ) {
	      // The counter is little-endian, e.g. i = 1 is written as 01 00 00 00.
	      System.arraycopy(
	          ByteBuffer // Write i into the first 4 bytes
	              .allocate(4) //  of hashInput
	              .order(ByteOrder.LITTLE_ENDIAN)
	              .putInt(i).array(), 
	          0, hashInput, 0, 4);
	      System.arraycopy(// h = Hash(i + h)
	          sha1hash.digest(hashInput),
	          0, hashInput, 4, SHA1_DIGEST_LENGTH);
	    }
	    // The last round is unrolled because its digest goes to offset 0, not offset 4. Counters 0
	    // to ITERATIONS-1 are used in all, so there are ITERATIONS rounds after the initial hash.
	    System.arraycopy(
	        ByteBuffer // Write ITERATIONS-1 into the first 4 bytes
	            .allocate(4) //  of hashInput
	            .order(ByteOrder.LITTLE_ENDIAN)
	            .putInt(ITERATIONS-1).array(),
	        0, hashInput, 0, 4);
	      
	    // Bytes 20-23 still hold the last counter until step 3 overwrites them with the block
	    // number.
	    System.arraycopy(// final h stored at the start of hashInput
	        sha1hash.digest(hashInput),
	        0, hashInput, 0, SHA1_DIGEST_LENGTH);
	    
	    /*
	     * 3. x1 = Hash(h + block number (0))
	     */
	    System.arraycopy(// Append 0x00000000 after the hash
	        ByteBuffer
	          .allocate(4)
	          .order(ByteOrder.LITTLE_ENDIAN)
	          .putInt(0).array(),
	          0, hashInput, 20, 4);        
	    /* (Note: hashInput is 24 bytes (SHA1_DIGEST_LENGTH + 4))
	     *    so digest has appended 0x00000000 to it
	     */
	    hashInput = sha1hash.digest(hashInput); //Hash(hash+0x00000000)

	    /*
	     * 4. Extend hash value: XOR it into 64 byte blocks of 0x36 and 0x5c
	     *   and hash each block.
	     */
	    final byte[] derivationArray = new byte[64];
	    final byte[] derivationArray2 = new byte[64];
	    Arrays.fill(derivationArray, (byte)0x36);
	    Arrays.fill(derivationArray2, (byte)0x5c);
	    // Only the first 20 bytes of each 64-byte block are mixed with the hash; the other 44 keep
	    // 0x36 or 0x5c.
	    for( int i=0; i<SHA1_DIGEST_LENGTH; i++ ) {
	      derivationArray[i] ^= hashInput[i];
	      derivationArray2[i] ^= hashInput[i];
	    }
	    
	    // 40 bytes are available. A 128-bit key uses the first 16 bytes of the 0x36 digest; a
	    // 256-bit key uses all 20 of them plus the first 12 of the 0x5c digest.
	    final byte[] intermediateKeyArray = new byte[SHA1_DIGEST_LENGTH*2];
	    System.arraycopy(sha1hash.digest(derivationArray), 0,
	        intermediateKeyArray, 0, SHA1_DIGEST_LENGTH);      
	    System.arraycopy(sha1hash.digest(derivationArray2), 0,
	        intermediateKeyArray, SHA1_DIGEST_LENGTH, SHA1_DIGEST_LENGTH);
	    
	    final byte[] key = new byte[keyLength/Byte.SIZE];
	    System.arraycopy(intermediateKeyArray, 0, key, 0, keyLength/Byte.SIZE);	          
	    return key;	    
	  }
	
	/**
	 * Generate random bytes.
	 * 
	 * @param length Number of bytes to generate.
	 * @return The random bytes.
	 */
	public static byte[] randomBytes(final int length) {
		// Uses a new SecureRandom on each call; an argument of 0 returns an empty array.
		return new SecureRandom().generateSeed(length);
	}
	
	/**
	 * Encode the specified string as a UTF-16LE byte array.
	 * 
	 * @param input
	 * @return The UTF-16LE bytes.
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] toUtf16Bytes(final String input) 
	throws UnsupportedEncodingException {
		return input.getBytes(UTF16LE_CHARSET);    
	}
	
	/**
	 * Encode the specified string as a UTF-8 byte array.
	 * 
	 * @param input
	 * @return The UTF-8 bytes.
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] toUtf8Bytes(final String input) 
  throws UnsupportedEncodingException {
    return input.getBytes("UTF-8");    
  }
}
