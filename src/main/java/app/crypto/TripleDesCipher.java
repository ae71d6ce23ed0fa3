/*
 * Encrypts and decrypts byte arrays with Triple DES in ECB mode with PKCS5 padding, deriving the
 * cipher key from a string passphrase on every call. Both directions hash the passphrase bytes
 * with MD5 and use the digest as the DESede key, so the same passphrase always yields the same
 * key. encrypt and encryptString return Base64 text, but decrypt takes and returns raw bytes. A
 * caller must therefore Base64-decode ciphertext before passing it to decrypt.
 */
package app.crypto;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for do 3DES encryption / decryption
 * 
 */
public class TripleDesCipher
{

	/*
	 * 3des key to encrypt / decypt
	 */
	private String key;

	/**
	 * Constructor with key
	 * 
	 * @param key
	 *            is used for encrypution and decryption.
	 */
	public TripleDesCipher(String key)
	{
		// Stored as given and hashed again on every encrypt or decrypt, so a null key only fails
		// there, with a NullPointerException from getBytes.
		this.key = key;
	}

	/**
	 * Function to decrypt data
	 * 
	 * @param data
	 *            to be decrypted
	 * @return decrypted data
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		// Must match the transformation used in encrypt, or doFinal fails or yields the wrong
		// bytes.
		String ecb_encoding = "DESede/ECB/PKCS5Padding";

		// get 3des key bytes.
		final byte[] keyBytes = key.getBytes();
		// create md5 message digest object
		MessageDigest md = MessageDigest.getInstance("md5");
		// digest 3des key content with md5 digest object
		byte[] digestOfPassword = md.digest(keyBytes);
		// create DESEde key specification with digested key contents.
		SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");
		// create decipher object
		Cipher cipher = Cipher.getInstance(ecb_encoding);
		// init with existing key
		cipher.init(Cipher.DECRYPT_MODE, key);
		// decrypt data
		byte[] plainTextBytes = cipher.doFinal(data);
		return plainTextBytes;
	}

	/**
	 * Function to encrypt data
	 * 
	 * @param data
	 *            to be encrypted
	 * @return encrypted data
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public String encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		// getBytes uses the platform default charset, so both sides must turn the passphrase into
		// the same bytes. MD5 always produces a 16-byte digest, whatever the passphrase length.
		final byte[] keyBytes = key.getBytes();
		MessageDigest md = MessageDigest.getInstance("md5");
		byte[] digestOfPassword = md.digest(keyBytes);
		// This local SecretKey shadows the String field for the rest of the method.
		SecretKey key = new SecretKeySpec(digestOfPassword, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding rounds up to the next 8-byte block and always adds at least one byte: 10
		// input bytes give 16 ciphertext bytes, and empty input gives 8.
		byte[] cipherText = cipher.doFinal(data);
		// Base64 output string.
		String output = Base64.encodeToString(cipherText, Base64.DEFAULT);
		// Sixteen ciphertext bytes become 24 Base64 characters. Base64.DEFAULT also wraps long
		// output and ends it with a newline.
		return output;
	}

	/**
	 * Function to encrypt data
	 * 
	 * @param data
	 *            to be encrypted
	 * @return encrypted data
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public String encryptString(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		// The string is converted with the platform default charset before it is encrypted.
		return this.encrypt(data.getBytes());
	}

}
