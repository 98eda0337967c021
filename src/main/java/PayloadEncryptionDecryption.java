/*
 * Console helpers for AES in ECB mode with PKCS5 padding, keyed by a Base64 string that the user
 * types. Each static entry method prompts for its inputs, creates an instance and calls the
 * instance encrypt or decrypt. The String overloads turn their arguments into bytes and delegate
 * to the byte-array overloads. Those decode the key, build a new Cipher on every call and return
 * null on any exception, so every entry method checks for null before printing.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PayloadEncryptionDecryption {

	/**
	 * Key algorithm for SecretKeySpec; these are instance fields, which is why the static entry
	 * methods construct an object first.
	 */
	public final String AES_ALGORITHM = "AES";

	/**
	 * PKCS5 padding rounds ciphertext up to whole 16-byte blocks: 20 plaintext bytes become 32
	 * cipher bytes, which is 44 Base64 characters.
	 */
	public final String AES_ENCRYPTION_ALGORITHM = "AES/ECB/PKCS5Padding";

	/**
	 * Encrypts the bank secret key and the payload under the same key, both times Base64-decoding
	 * the key and Base64-encoding the output.
	 */
	public static void payloadEncrypdecrypt()
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		PayloadEncryptionDecryption aes = new PayloadEncryptionDecryption();

		Scanner sc = new Scanner(System.in);
		System.out.println("Please enter encryption key recieved in GVSGetKeyAPI :: ");
		String decryptedEncryptionKey = sc.next();

		System.out.println("Please enter bank secret key provided by NSDL :: ");
		String bankSecretKey = sc.next();

		System.out.println("Please enter request payload :: ");
		// The payload is read as a whole line so that spaces inside it are kept, unlike the single
		// tokens taken by Scanner.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String requestPayload = br.readLine();

		String encBankSecretKey = aes.encrypt(decryptedEncryptionKey, bankSecretKey, Boolean.TRUE, Boolean.TRUE);
		String encRequestPayload = aes.encrypt(decryptedEncryptionKey, requestPayload, Boolean.TRUE, Boolean.TRUE);
		// A null here stands for any caught failure, for example a key that is not valid Base64 or
		// does not decode to 16, 24 or 32 bytes.
		if (encBankSecretKey == null || encRequestPayload == null) {
			System.out.println("Could not encrypt: check the encryption key");
			return;
		}

		System.out.println("Enc Bank_Secret_Key : " + encBankSecretKey);
		System.out.println("encrypted rquest payload : " + encRequestPayload);

	}

	public static void decryptRequestReportResponse() throws IOException {
		PayloadEncryptionDecryption aes = new PayloadEncryptionDecryption();

		Scanner sc = new Scanner(System.in);
		System.out.println("Please enter encryption key recieved in GVSGetKeyAPI :: ");
		String encryptionKey = sc.next();

		System.out.println("Please enter encrypted response payload :: ");
		// This token is a file path; str is then overwritten by each line, so only the last line
		// of the file is decrypted, and an empty file leaves the path itself in str.
		String str = sc.next();

		BufferedReader br = new BufferedReader(new FileReader(new File(str)));
		String encRequestReportResponse = null;
		while ((encRequestReportResponse = br.readLine()) != null) {
			str = encRequestReportResponse;
		}
		br.close();

		// The plaintext is not re-encoded, so the response is printed as UTF-8 text.
		String de = aes.decrypt(encryptionKey, str, Boolean.TRUE, Boolean.FALSE);
		if (de == null) {
			System.out.println("Could not decrypt the response: check the encryption key and the payload file");
			return;
		}

		System.out.println("Decrypted Response of RequestReportAPI :" + de);
   

	}

	/**
	 * The token is used as a Base64 AES key, and the decrypted text is itself Base64 that decodes
	 * to the report bytes.
	 */
	public static void decryptDownloadReportResponse() throws IOException {
		PayloadEncryptionDecryption aes = new PayloadEncryptionDecryption();

		Scanner sc = new Scanner(System.in);
		System.out.println("Please enter Token :: ");
		String encryptionKey = sc.next();

		System.out.println("Please enter encrypted response payload :: ");
		String str = sc.next();

		BufferedReader br = new BufferedReader(new FileReader(new File(str)));
		String encDownloadReportResponse = null;
		while ((encDownloadReportResponse = br.readLine()) != null) {
			str = encDownloadReportResponse;
		}
		br.close();

		System.out.println("Please enter directory to keep the report files :: ");
		// The value goes straight to FileOutputStream, so it must name a file rather than a
		// directory; an existing file is overwritten.
		String dir = sc.next();

		String de = aes.decrypt(encryptionKey, str, Boolean.TRUE, Boolean.FALSE);
		System.err.println("De::"+de);
		if (de == null) {
			System.out.println("Could not decrypt the response: check the Token and the payload file");
			return;
		}

		// Throws IllegalArgumentException, which is not caught, if the decrypted text is not valid
		// Base64.
		byte[] decodedBytes = Base64.getDecoder().decode(de);
		FileOutputStream output = new FileOutputStream(dir);
		
		output.write(decodedBytes);
		output.close();

		System.out.println("Decrypted Response of DownloadReportAPI written to :" + dir);

	}

	/**
	 * Byte-array encryption: useKeyDecoder Base64-decodes the key first, and useDataEncoder
	 * Base64-encodes the ciphertext.
	 */
	public synchronized String encrypt(final byte[] key, final byte[] plainText, final Boolean useKeyDecoder,
			final Boolean useDataEncoder) {
		try {
			// A new Cipher is made on every call, so no cipher state is shared between calls.
			final WeakReference<Cipher> encryptionCipherWeakReference = new WeakReference<>(
					Cipher.getInstance(AES_ENCRYPTION_ALGORITHM));
			byte[] keyBytes = null;
			byte[] dataBytes = null;
			byte[] encryptedDataBytes = null;
			String encryptedData = null;
			if (useKeyDecoder) {
				// A 24-character Base64 key ending in "==" decodes to 16 bytes and selects
				// AES-128; other lengths make init throw, and the result is then null.
				keyBytes = Base64.getDecoder().decode(key);
			} else {
				keyBytes = key;
			}
			// keyBytes can be null only when decoding is off and the caller passes a null key, in
			// which case null is returned.
			if (keyBytes != null) {
				final SecretKeySpec sk = new SecretKeySpec(keyBytes, AES_ALGORITHM);
				encryptionCipherWeakReference.get().init(Cipher.ENCRYPT_MODE, sk);
				encryptedDataBytes = encryptionCipherWeakReference.get().doFinal(plainText);
				if (useDataEncoder) {
					dataBytes = Base64.getEncoder().encode(encryptedDataBytes);
				} else {
					dataBytes = encryptedDataBytes;
				}
				encryptedData = new String(dataBytes, StandardCharsets.UTF_8);
				encryptionCipherWeakReference.clear();
			}
			return encryptedData;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decryption always Base64-decodes encryptedText, whatever the flags; useDataEncoder only
	 * decides whether the plaintext is Base64-encoded again.
	 */
	public synchronized String decrypt(final byte[] key, final byte[] encryptedText, final Boolean useKeyDecoder,
			final Boolean useDataEncoder) {
		try {
			final WeakReference<Cipher> decryptionCipherWeakReference = new WeakReference<>(
					Cipher.getInstance(AES_ENCRYPTION_ALGORITHM));
			byte[] keyBytes = null;
			byte[] dataBytes = null;
			byte[] decryptedDataBytes = null;
			String decryptedData = null;
			if (useKeyDecoder) {
				keyBytes = Base64.getDecoder().decode(key);
			} else {
				keyBytes = key;
			}
			if (keyBytes != null) {
				final SecretKeySpec sk = new SecretKeySpec(keyBytes, AES_ALGORITHM);
				decryptionCipherWeakReference.get().init(Cipher.DECRYPT_MODE, sk);
				// The decoded input must be a multiple of 16 bytes, and a wrong key usually makes
				// the padding check fail; both cases end in the catch and return null.
				decryptedDataBytes = decryptionCipherWeakReference.get()
						.doFinal(Base64.getDecoder().decode(encryptedText));
				if (useDataEncoder) {
					dataBytes = Base64.getEncoder().encode(decryptedDataBytes);
				} else {
					dataBytes = decryptedDataBytes;
				}
				decryptedData = new String(dataBytes, StandardCharsets.UTF_8);
				decryptionCipherWeakReference.clear();
			}
			return decryptedData;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * getBytes uses the platform default charset, which does not alter Base64 text because it is
	 * ASCII.
	 */
	public synchronized String decrypt(final String key, final String encryptedText, final Boolean useKeyDecoder,
			final Boolean useDataEncoder) {
		return decrypt(key.getBytes(), encryptedText.getBytes(), useKeyDecoder, useDataEncoder);

	}

	/**
	 * The plaintext is turned into bytes with the platform default charset before encryption.
	 */
	public synchronized String encrypt(final String key, final String plainText, final Boolean useKeyDecoder,
			final Boolean useDataEncoder) {
		return encrypt(key.getBytes(), plainText.getBytes(), useKeyDecoder, useDataEncoder);

	}

}
