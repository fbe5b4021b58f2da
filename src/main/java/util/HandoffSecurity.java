/*
 * Provides static helpers for a device-pairing handshake: Diffie-Hellman key agreement over
 * hex-encoded numbers, AES-GCM and AES-CBC encryption, SHA-256, strong random bytes and hex
 * conversion. The pairing state lives in public static fields that every caller reads and
 * overwrites. Hex strings are the exchange format: parseHexBigInteger and hexToBytes read it,
 * while toHex and BigInteger.toString(16) write it. Public keys are padded to an even length so
 * hexToBytes can decode them. setSessionKey must store a hex AES key before encryptChallenge or
 * verifyChallenge can succeed, because both decode sessionKey as their AES key.
 */
package util;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HandoffSecurity
{

	/**
	 * Tag passed to every Log call in this class and to the debug log in setSessionKey.
	 */
	public static final String	logTag				= TextHelper.appendSimpleName(HandoffSecurity.class,
			  TextHelper.startBuilder("Handoff-"));
	public static boolean enabled;

	public static String pcName = "";

	public static String phoneName = "";

	public static String deviceName = "";

	/**
	 * Hex-encoded AES key used by encryptChallenge and verifyChallenge; it must decode to 16, 24
	 * or 32 bytes or the cipher rejects it.
	 */
	public static String sessionKey;

	public static String peerRandom;

	/**
	 * Written by setPcPublicKey as even-length hex.
	 */
	public static String pcPublicKeyHex;

	/**
	 * Written as a side effect of each generateDhKeyPair call, so a later call replaces the value
	 * from an earlier one.
	 */
	public static String localPublicKeyHex;

	public static int handoffPort;

	/**
	 * Hex plaintext that encryptChallenge encrypts under sessionKey.
	 */
	public static String challengePcRandom;

	/**
	 * Compared with the lowercase hex produced by decrypting in verifyChallenge, so it must itself
	 * be lowercase hex to match.
	 */
	public static String expectedChallenge;

	public static String userPhoneLabel = "UserPhone";

	/**
	 * Six-digit PIN shown for the current pairing.
	 */
	public static String pinCode;

	/**
	 * Password the peer sent for the current pairing.
	 */
	public static String password;

	/**
	 * First eight characters of the scanned pairing code.
	 */
	public static String scanCode;

	/**
	 * Writes the first byteNum bytes as two lowercase hex digits each; for example {0x0A, (byte)
	 * 0xFF} with byteNum 2 gives "0aff". Null or empty input, or a byteNum larger than the array,
	 * yields an empty string.
	 */
	public static String toHex(byte[] ba, int byteNum)
	{
		String hex = "";
		if (ba == null || ba.length == 0)
		{
			return hex;
		}
		else if (byteNum > ba.length)
		{
			return hex;
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteNum; i++)
			{
				// Masking turns a signed byte such as -1 into 255, so toHexString gives "ff" and
				// not "ffffffff".
				int value = ba[i] & 0xFF;
				// Single-digit values need a leading '0' to keep every byte at two characters, so
				// 0x0A becomes "0a" and not "a".
				if (value < 0x10)
				{
					sb.append('0');
				}
				sb.append(Integer.toHexString(value));
			}
			return sb.toString();
		}
	}

	/**
	 * Decodes the peer's hex reply, decrypts it with AES-GCM under sessionKey and returns true
	 * only when the plaintext, written back as hex, equals expectedChallenge. Any null input or
	 * crypto failure returns false.
	 */
	public static boolean verifyChallenge(String challengeResPcRandom)
	{
		boolean result = false;
		if (challengeResPcRandom == null || sessionKey == null || expectedChallenge == null)
		{
			Log.e(logTag, "encryptContent or sessionKey or challengeResPhoneRandom is null");
			return result;
		}
		try{
			// Both strings are decoded over their full length; hexToBytes returns an empty array
			// instead of throwing for odd-length or non-hex input.
			byte[] ts = HandoffSecurity.hexToBytes(challengeResPcRandom, challengeResPcRandom.length());
			byte[] sk = HandoffSecurity.hexToBytes(sessionKey, sessionKey.length());
			byte[] tmpRandoms = HandoffSecurity.aesGcmDecrypt(ts, sk);
			if (tmpRandoms == null)
			{

				return result;
			}
			// String.equals is case-sensitive, and toHex always writes lowercase digits.
			String challengeReqPcRandom = toHex(tmpRandoms, tmpRandoms.length);
			if (expectedChallenge.equals(challengeReqPcRandom))
			{
				result = true;
			}
		}catch (CryptoException ex){
			Log.e(logTag, TextHelper.startBuilder("challengeResDecrypt SecurityUtilsException:").append(ex.getMessage()).toString());
			return result;
		}

		return result;
	}

	/**
	 * Encrypts the bytes of challengePcRandom under sessionKey and returns the IV, ciphertext and
	 * tag as hex. A 16-byte challenge gives 16 + 16 + 16 = 48 bytes, which is 96 hex characters. A
	 * fresh IV each call makes repeated results differ. The method returns an empty string when a
	 * field is null or encryption fails.
	 */
	public static String encryptChallenge()
	{
		String result = "";
		if (sessionKey == null || challengePcRandom == null)
		{
			Log.e(logTag, "sessionKey or challengeResPcRandom is null");
			return result;
		}
		try{
			byte[] pcRandom = HandoffSecurity.hexToBytes(challengePcRandom, challengePcRandom.length());
			byte[] sk = HandoffSecurity.hexToBytes(sessionKey, sessionKey.length());
			byte[] pcRandomEncry = HandoffSecurity.aesGcmEncrypt(pcRandom, sk);
			result = toHex(pcRandomEncry, pcRandomEncry.length);
		}catch (CryptoException ex){
			Log.e(logTag, TextHelper.startBuilder("challengeResEncrypt SecurityUtilsException:").append(ex.getMessage()).toString());
			return result;
		}
		return result;
	}

	/**
	 * Generates a new local key pair on the hex prime and generator, agrees with the peer's hex
	 * public value and returns the raw shared secret. Through generateDhKeyPair it also stores the
	 * local public key in localPublicKeyHex for the caller to send to the peer. The private key is
	 * not kept after this call.
	 */
	public static byte[] computeDhSecret(String prime, String generator, String otherPublicKey)
			throws CryptoException
	{

		try
		{
			KeyPair dhkeyAgreement = generateDhKeyPair(prime, generator);
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			KeyAgreement keyAgreement = KeyAgreement.getInstance(keyFactory.getAlgorithm());
			PrivateKey privateKey = dhkeyAgreement.getPrivate();
			if (privateKey instanceof DHPrivateKey)
			{
				keyAgreement.init((DHPrivateKey) privateKey);
			}

			DHPublicKeySpec publicSpec = buildDhPublicKeySpec(prime, generator, otherPublicKey);
			java.security.Key otherKeys = keyFactory.generatePublic(publicSpec);
			if (otherKeys instanceof DHPublicKey)
			{
				DHPublicKey other = (DHPublicKey)otherKeys;
				keyAgreement.doPhase(other, true);
			}
			return keyAgreement.generateSecret();
		}
		catch (InvalidAlgorithmParameterException | InvalidKeyException
				| InvalidKeySpecException | NoSuchAlgorithmException | CryptoException e)
		{
			// The message is joined to toString with "|" so the cause's class name survives in the
			// CryptoException text.
			throw new CryptoException(e.getMessage() + "|" + e.toString());
		}
	}

	/**
	 * Agrees using a key pair the caller already holds rather than generating one. The peer's
	 * value is read against the fixed prime and generator 2 written in the call below, so the
	 * caller's pair must be from that same group. A non-DH private key yields an empty array
	 * instead of an exception.
	 */
	public static byte[] computeSharedSecret(String otherPublicKeyHex, KeyPair privateKey)
			throws CryptoException
	{
		byte[] secret = null;

		try
		{
			PrivateKey tmpKey = privateKey.getPrivate();
			if (!(tmpKey instanceof DHPrivateKey))
			{
				Log.e(logTag, "generateDhComputerKey instanceof error!");
				return new byte[0];
			}
			DHPrivateKey dhPrivateKey = (DHPrivateKey) tmpKey;
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			KeyAgreement keyAgreement = KeyAgreement.getInstance(keyFactory
					.getAlgorithm());
			keyAgreement.init(dhPrivateKey);

			DHPublicKeySpec publicSpec = buildDhPublicKeySpec(
					"A17B8A72221E567D902DF3F0039B67F22B59B0568EDB57C8138E568CD3540F46C6B0F1FF5737DC4E551FD02995D24486061486625E61AB7B0FABC7B6B57A037FA44BE8EF558400286A3EEF6DF90EEE43B59853ACC08F5DFD6EE259E2C07F05DC6762D5CA4701BAC95B4C3DC89C5FCFEE4A524BE661263F0A059850F3B1230F2973BEF7AABA0FAC48C1F408C009FF5ABF74D014436946197D976FE9363AADF1371CD61C083BAD2964E524B4D2DD78DE5A14F1C3C5142C5B1CE80B6AD69B7BAFBC11480A9AB2D7A9BB426EA04AE6BB0C4E1FB6BFCB13B1C2DB4209C27E0E5D4CCC9E8725DC2E8C4D8365265D861EB6C07764DC390C08F05F03AF7152CB56F707AB",
					"02", otherPublicKeyHex);
			PublicKey otherKeys = keyFactory.generatePublic(publicSpec);
			if (otherKeys instanceof DHPublicKey)
			{
				DHPublicKey other = (DHPublicKey) otherKeys;
				keyAgreement.doPhase(other, true);
			}
			secret = keyAgreement.generateSecret();
		}
		catch (InvalidAlgorithmParameterException | InvalidKeyException
				| InvalidKeySpecException | NoSuchAlgorithmException e)
		{
			throw new CryptoException(e.getMessage() + "|" + e.toString());
		}

		return secret;
	}

	/**
	 * Pairs the local hex public key with the agreed secret; the constructor stores a copy of the
	 * secret.
	 */
	public static final class SharedResult
	{
		public String publicKey;

		public byte[] secret;

		public SharedResult(String publicKey, byte[] secret)
		{
			this.publicKey = publicKey;
			if (secret != null)
				this.secret = secret.clone();
		}

		/**
		 * Returns a fresh copy each call, so a caller changing the returned array leaves the
		 * stored secret intact. It returns an empty array when no secret was given.
		 */
		public final byte[] getSharedKey()
		{
			if (secret != null)
			{
				return secret.clone();
			}
			else
			{
				return new byte[0];
			}
		}
	}

	/**
	 * Same agreement as computeDhSecret, but it returns the local public key inside the result and
	 * does not write localPublicKeyHex.
	 */
	public static SharedResult computeSharedResult(String prime, String generator, String otherPublicKey)
			throws CryptoException
	{

		try
		{
			KeyPairResult keyPairResult = generateKeyPairResult(prime, generator);
			KeyPair keyPair = keyPairResult.keyPair;
			if (keyPair == null)
			{
				return null;
			}
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			KeyAgreement keyAgreement = KeyAgreement.getInstance(keyFactory.getAlgorithm());
			PrivateKey privateKey = keyPair.getPrivate();
			if (privateKey instanceof DHPrivateKey)
			{
				keyAgreement.init((DHPrivateKey) privateKey);
			}

			DHPublicKeySpec publicSpec = buildDhPublicKeySpec(prime, generator, otherPublicKey);
			java.security.Key otherKeys = keyFactory.generatePublic(publicSpec);
			if (otherKeys instanceof DHPublicKey)
			{
				DHPublicKey other = (DHPublicKey) otherKeys;
				keyAgreement.doPhase(other, true);
			}
			byte[] secret = keyAgreement.generateSecret();
			return new SharedResult(keyPairResult.publicKeyHex, secret);
		}
		catch (InvalidAlgorithmParameterException | InvalidKeyException
				| InvalidKeySpecException | NoSuchAlgorithmException | CryptoException e)
		{
			// Unlike the other wrappers, only the message is kept, without the "|" and toString
			// suffix.
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * Creates a random DH pair for the hex prime and generator and records its public value Y in
	 * localPublicKeyHex.
	 */
	public static KeyPair generateDhKeyPair(String prime, String generator)
			throws CryptoException
	{
		try
		{
			KeyPairGenerator keyPairGenerator = KeyPairGenerator
					.getInstance("DH");
			DHParameterSpec dhSpec = buildDhParams(prime, generator);
			keyPairGenerator.initialize(dhSpec);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			PublicKey pubKey = keyPair.getPublic();
			if (pubKey instanceof DHPublicKey)
			{
				DHPublicKey dp = (DHPublicKey) pubKey;
				localPublicKeyHex = dp.getY().toString(16);
				// toString(16) drops leading zeros, so Y = 0xABC gives "abc". A "0" is joined in
				// front to make "0abc", because hexToBytes rejects odd lengths.
				if (localPublicKeyHex.length() % 2 != 0)
				{
					localPublicKeyHex = SinkLogHelper.concatStrings("0", localPublicKeyHex);
				}
			}
			return keyPair;
		}
		catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e)
		{

			throw new CryptoException(e.getMessage() + "|" + e.toString());
		}
	}

	public static final class KeyPairResult
	{
		public String publicKeyHex;

		public KeyPair keyPair;

		public KeyPairResult(String publicKeyHex, KeyPair keyPair)
		{
			this.publicKeyHex = publicKeyHex;
			this.keyPair = keyPair;
		}
	}

	/**
	 * Same generation as generateDhKeyPair, but the hex public key is returned rather than stored.
	 * It stays "" if the public key is not a DHPublicKey.
	 */
	public static KeyPairResult generateKeyPairResult(String prime, String generator)
			throws CryptoException
	{
		String publicKeyHex = "";
		KeyPair keyPair;
		try
		{
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DH");
			DHParameterSpec dhSpec = buildDhParams(prime, generator);
			keyPairGenerator.initialize(dhSpec);
			keyPair = keyPairGenerator.generateKeyPair();
			PublicKey pubKey = keyPair.getPublic();
			if (pubKey instanceof DHPublicKey)
			{
				DHPublicKey dp = (DHPublicKey) pubKey;
				publicKeyHex = dp.getY().toString(16);
				if (publicKeyHex.length() % 2 != 0)
				{
					publicKeyHex = SinkLogHelper.concatStrings("0", publicKeyHex);
				}
			}
			return new KeyPairResult(publicKeyHex, keyPair);
		}
		catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e)
		{
			throw new CryptoException(e.getMessage() + "|" + e.toString());
		}
	}

	/**
	 * Fills the array from the platform's strong SecureRandom. A negative length, or no strong
	 * algorithm available, returns an empty array, so callers that need a fixed size must check
	 * the length.
	 */
	public static byte[] generateRandomBytes(int byteArrayLength)
	{
		try
		{	if(byteArrayLength < 0){
				return new byte[0];
			}

			SecureRandom srand = SecureRandom.getInstanceStrong();
			byte[] ret = new byte[byteArrayLength];
			srand.nextBytes(ret);
			return ret;
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException
				| UnsupportedOperationException | NoSuchAlgorithmException e)
		{
			Log.e(logTag, "generateRandom : Exception");
			return new byte[0];
		}
	}

	/**
	 * Both numbers are read as hex through parseHexBigInteger, whose
	 * InvalidAlgorithmParameterException passes straight through.
	 */
	public static DHParameterSpec buildDhParams(String prime, String generator)
			throws InvalidAlgorithmParameterException
	{
		try
		{
			BigInteger pVal = null;
			BigInteger gVal = null;
			pVal = parseHexBigInteger(prime);
			gVal = parseHexBigInteger(generator);
			return new DHParameterSpec(pVal, gVal);
		}
		catch (NullPointerException | NumberFormatException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage() + "|" + e.toString());
		}
	}

	public static DHPublicKeySpec buildDhPublicKeySpec(String prime,
			String generator, String otherPublicKey)
					throws InvalidAlgorithmParameterException
	{

		try
		{
			BigInteger pVal = parseHexBigInteger(prime);
			BigInteger gVal = parseHexBigInteger(generator);
			BigInteger otherPublicVal = parseHexBigInteger(otherPublicKey);
			// DHPublicKeySpec takes (y, p, g), an order different from this method's parameters
			// (p, g, y).
			return new DHPublicKeySpec(otherPublicVal, pVal, gVal);
		}
		catch (NullPointerException | NumberFormatException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage() + "|" + e.toString());
		}
	}

	/**
	 * Returns the 32-byte digest, or null when SHA-256 is not available.
	 */
	public static byte[] sha256(byte[] byteData)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(byteData);
			return messageDigest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(logTag, "getSHA256StrJava , NoSuchAlgorithmException");
		}
		return null;
	}

	/**
	 * Decodes the first dataLen characters two at a time; for example ("0aff", 4) gives {0x0A,
	 * (byte) 0xFF}. Empty input, an odd dataLen, a dataLen past the end, or a non-hex pair all
	 * return an empty array after logging.
	 */
	public static byte[] hexToBytes(String data, int dataLen)
	{
		if (TextUtils.isEmpty(data))
		{
			Log.e(logTag, "hexStringToByte data is null");
			return new byte[0];
		}
		if (dataLen > data.length() || dataLen % 2 != 0)
		{
			return new byte[0];
		}
		try
		{
			int dataLenTemp = dataLen;
			byte[] buf = new byte[dataLenTemp / 2];
			int position = 0;
			int i = 0;
			final int valueOf16 = 16;
			while (dataLenTemp > 0)
			{
				String num = data.substring(position, position + 2);
				// The value is between 0 and 255, and the cast to byte wraps 255 to -1.
				int intValue = Integer.parseInt(num, valueOf16) & 0xFF;
				buf[i] = (byte) intValue;
				i++;
				position += 2;
				dataLenTemp -= 2;
			}
			return buf;
		}
		catch (NumberFormatException e)
		{
			Log.e(logTag, "hexStringToByte: NumberFormatException occur");
			return new byte[0];
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(logTag, "hexStringToByte: IndexOutOfBoundsException");
			return new byte[0];
		}
	}

	/**
	 * Accepts between 1 and 4096 hex characters, which means at most 16384 bits. Anything outside
	 * that range, or anything unparsable, raises InvalidAlgorithmParameterException.
	 */
	public static BigInteger parseHexBigInteger(String intValue)
			throws InvalidAlgorithmParameterException
	{
		BigInteger check = null;
		if (intValue == null || intValue.length() < 1
				|| intValue.length() > 8192 / 2)
		{
			throw new InvalidAlgorithmParameterException("Invalid parameter");
		}
		try
		{
			check = new BigInteger(intValue, 16);
		}
		catch (NullPointerException | NumberFormatException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage() + "|" + e.toString());
		}
		return check;
	}

	/**
	 * AES-CBC with PKCS5 padding. The key must be 16, 24 or 32 bytes and the IV 16 bytes. A wrong
	 * key or corrupted data usually shows up as BadPaddingException, which is rethrown as
	 * CryptoException carrying only the message.
	 */
	public static byte[] aesCbcDecrypt(byte[] data, byte[] keyValue, byte[] iv)
			throws CryptoException
	{
		try
		{
			Cipher cipher = Cipher
					.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | InvalidAlgorithmParameterException
				| IllegalBlockSizeException | BadPaddingException
				| IllegalArgumentException e)
		{
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * PKCS5 always adds padding, so the output is the next multiple of 16 above the input length;
	 * 16 input bytes give 32.
	 */
	public static byte[] aesCbcEncrypt(byte[] data, byte[] keyValue, byte[] iv)
			throws CryptoException
	{

		try
		{
			Cipher cipher = Cipher
					.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | InvalidAlgorithmParameterException
				| IllegalBlockSizeException | BadPaddingException
				| IllegalArgumentException e)
		{
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * Expects the layout that aesGcmEncrypt writes: a 16-byte IV, then the ciphertext with its
	 * 128-bit tag. Input of 16 bytes or fewer returns an empty array instead of throwing.
	 */
	public static byte[] aesGcmDecrypt(byte[] data, byte[] keyValue)
			throws CryptoException
	{

		final int IV_BYTES_SIZE = 16;
		try
		{	if(data.length <= IV_BYTES_SIZE){
				Log.e(logTag, "secAesGcmDecrypt data length is error");
				return new byte[0];
			}
			// the data is in format of iv | data
			int ivLen =  IV_BYTES_SIZE;
			byte[] ivData = new byte[ivLen];
			System.arraycopy(data, 0, ivData, 0, ivLen);
			int cipherLen = data.length - ivLen;
			byte[] cipherData = new byte[cipherLen];
			System.arraycopy(data, ivLen, cipherData, 0, cipherLen);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
			// The 128-bit tag length must match the one used by aesGcmEncrypt.
			cipher.init(Cipher.DECRYPT_MODE, key,
					new GCMParameterSpec(128, ivData));
			return cipher.doFinal(cipherData);
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | InvalidAlgorithmParameterException
				| IllegalBlockSizeException | BadPaddingException
				| IllegalArgumentException e)
		{
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * Encrypts with a new random 16-byte IV and prepends it to the output; 10 data bytes give 16 +
	 * 10 + 16 = 42 bytes.
	 */
	public static byte[] aesGcmEncrypt(byte[] data, byte[] keyValue)
			throws CryptoException
	{
		try
		{
			byte[] IV = generateRandomBytes(16);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, IV));
			byte[] cipherBytes = cipher.doFinal(data);
			byte[] ciphertext = new byte[IV.length + cipherBytes.length];
			System.arraycopy(IV, 0, ciphertext, 0, IV.length);
			System.arraycopy(cipherBytes, 0, ciphertext, IV.length, cipherBytes.length);
			return ciphertext;
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidKeyException | InvalidAlgorithmParameterException
				| IllegalBlockSizeException | BadPaddingException
				| IllegalArgumentException e)
		{
			throw new CryptoException(e.getMessage());
		}
	}

    /**
     * Logs only whether the key is non-null, never the key itself.
     */
    public static void setSessionKey(String sessionKey)
    {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("setSessionKey: "), sessionKey != null, logTag);
        HandoffSecurity.sessionKey = sessionKey;
    }

    /**
     * Reads only the public half of the given pair and stores its Y value as even-length hex. A
     * null argument throws NullPointerException. A non-DH key is logged and leaves pcPublicKeyHex
     * unchanged.
     */
    public static void setPcPublicKey(KeyPair otherPublicKey)
    {
        PublicKey pubKey = otherPublicKey.getPublic();
        if (pubKey instanceof DHPublicKey)
        {
			DHPublicKey dp = (DHPublicKey) pubKey;
			String pcPublicKeyHexTmp = dp.getY().toString(16);
			if (pcPublicKeyHexTmp.length() % 2 != 0)
			{
				pcPublicKeyHexTmp = SinkLogHelper.concatStrings("0", pcPublicKeyHexTmp);
			}
			pcPublicKeyHex = pcPublicKeyHexTmp;
			return;
        }
        Log.e(logTag, "getpublic type error!");
    }

    /**
     * Reads the public enabled field, which callers can also set directly.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
