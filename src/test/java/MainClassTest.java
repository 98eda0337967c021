/*
 * Drives MainClass.main end to end: each test swaps System.in for a TerminalInput holding the
 * typed menu answers and captures System.out in a buffer. It then checks the printed lines with
 * the same primitives the program uses, Bouncy Castle CMS verification and AES/ECB/PKCS5Padding
 * with a random 16-byte key. Tests for options C and D first write a response file with a status
 * line followed by the Base64 ciphertext. The console streams are process-wide state, so
 * restoreConsole puts the originals back after every test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each menu option through MainClass.main, typing one line per read as a terminal does. */
public class MainClassTest {

	/**
	 * Passed to keytool as both the store and key password when the test keystore is created.
	 */
	private static final String KEYSTORE_PASSWORD = "CHANGE_ME_KEYSTORE_PASSWORD";

	/**
	 * Taken when the test instance is built, before any test replaces the streams.
	 */
	private final InputStream originalIn = System.in;
	private final PrintStream originalOut = System.out;

	@TempDir
	Path dir;

	@AfterEach
	void restoreConsole() {
		// Without this, later tests and JUnit's own output would read from or print into this
		// test's streams.
		System.setIn(originalIn);
		System.setOut(originalOut);
	}

	/** Hands over one typed line per read, so that each Scanner takes only the lines it asks for. */
	private static final class TerminalInput extends InputStream {
		/**
		 * Lines still to hand over, each already ending in a newline; current is the line being
		 * read and position the next byte in it.
		 */
		private final Deque<byte[]> lines = new ArrayDeque<>();
		private byte[] current = new byte[0];
		private int position;

		TerminalInput(String... typed) {
			for (String line : typed) {
				lines.add((line + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			// Masking with 0xff maps the byte to 0..255, so a 0xff byte is not taken as -1, the
			// end of stream.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			// A new line is taken only when the current one is used up, so one call never spans
			// two lines; for "A" then "BANK01", an 8192-byte read returns just the 2 bytes of
			// "A\n".
			if (position == current.length) {
				if (lines.isEmpty()) {
					// After the last typed line every read reports end of stream, so a prompt
					// beyond the given answers finds no input.
					return -1;
				}
				current = lines.poll();
				position = 0;
			}
			int count = Math.min(length, current.length - position);
			System.arraycopy(current, position, buffer, offset, count);
			position += count;
			return count;
		}
	}

	private List<String> run(String... typed) throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new TerminalInput(typed));
		// Autoflush and UTF-8 make every println land in the buffer in the same encoding used to
		// read it back.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		MainClass.main(new String[0]);
		// Splitting on \R handles both \n and \r\n line separators.
		return Arrays.asList(printed.toString(StandardCharsets.UTF_8).split("\\R"));
	}

	/**
	 * Returns the rest of the first line starting with prefix; if none matches, the AssertionError
	 * shows the whole output.
	 */
	private static String valueAfter(List<String> printed, String prefix) {
		return printed.stream().filter(line -> line.startsWith(prefix)).findFirst()
				.orElseThrow(() -> new AssertionError("no line starts with " + prefix + " in " + printed))
				.substring(prefix.length());
	}

	private static byte[] newKey() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return key;
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	private Path encryptedResponse(byte[] key, String text) throws Exception {
		String encrypted = Base64.getEncoder()
				.encodeToString(aes(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
		Path file = dir.resolve("response.txt");
		// The ciphertext sits on the last line, after an HTTP status line.
		Files.writeString(file, "HTTP/1.1 200 OK\n" + encrypted + "\n");
		return file;
	}

	@Test
	void optionASignsBankIdAndTimestamp() throws Exception {
		Path keystore = dir.resolve("bank.jks");
		// keytool from the running JDK creates a fresh JKS keystore with an RSA 2048 key pair;
		// waiting for exit code 0 ensures the file exists before the program reads it.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "bank", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test Bank",
				"-validity", "30", "-storetype", "JKS", "-keystore", keystore.toString(),
				"-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());

		List<String> printed = run("A", "BANK01", keystore.toString());

		// The Base64 CMS data is the line printed right after this banner.
		String signed = printed.get(printed.indexOf("=============Generated Signed Content==============") + 1);
		String timestamp = valueAfter(printed, "Timestamp::");
		CMSSignedData data = new CMSSignedData(Base64.getDecoder().decode(signed));
		// The signed content must be the bank id, a hyphen and the printed timestamp, such as
		// BANK01- followed by that timestamp.
		assertEquals("BANK01-" + timestamp,
				new String((byte[]) data.getSignedContent().getContent(), StandardCharsets.UTF_8));
		SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
		// The signer's certificate is looked up inside the signed data by signer id, and verifying
		// with it checks the signature over the content.
		X509CertificateHolder holder = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	}

	@Test
	void optionBEncryptsBankSecretAndPayload() throws Exception {
		byte[] key = newKey();
		String payload = "{\"reportType\": \"daily\", \"date\": \"12-12-2026\"}";

		List<String> printed = run("B", Base64.getEncoder().encodeToString(key), "BankSecret123", payload);

		byte[] secret = aes(Cipher.DECRYPT_MODE, key,
				Base64.getDecoder().decode(valueAfter(printed, "Enc Bank_Secret_Key : ")));
		byte[] request = aes(Cipher.DECRYPT_MODE, key,
				Base64.getDecoder().decode(valueAfter(printed, "encrypted rquest payload : ")));
		assertEquals("BankSecret123", new String(secret, StandardCharsets.UTF_8));
		assertEquals(payload, new String(request, StandardCharsets.UTF_8));
	}

	@Test
	void optionCDecryptsLastLineOfResponseFile() throws Exception {
		byte[] key = newKey();
		Path response = encryptedResponse(key, "{\"status\": \"accepted\"}");

		List<String> printed = run("C", Base64.getEncoder().encodeToString(key), response.toString());

		assertEquals("{\"status\": \"accepted\"}", valueAfter(printed, "Decrypted Response of RequestReportAPI :"));
	}

	@Test
	void optionDWritesDecodedReportBytes() throws Exception {
		byte[] key = newKey();
		// Includes 0xff, 0x80, NUL, LF and CR so that any text conversion or line handling on the
		// way would alter the bytes.
		byte[] report = { 'P', 'K', 3, 4, 0, (byte) 0xff, (byte) 0x80, 10, 13, 0 };
		Path response = encryptedResponse(key, Base64.getEncoder().encodeToString(report));
		Path reportFile = dir.resolve("report.zip");

		run("D", Base64.getEncoder().encodeToString(key), response.toString(), reportFile.toString());

		assertArrayEquals(report, Files.readAllBytes(reportFile));
	}

	@Test
	void optionsCAndDReportAWrongKeyInsteadOfDecrypting() throws Exception {
		Path response = encryptedResponse(Base64.getDecoder().decode("AAECAwQFBgcICQoLDA0ODw=="), "report data");
		Path reportFile = dir.resolve("report.zip");

		// The file is encrypted with one key and each option is given a different one, so both
		// must print their own error line instead of output.
		assertTrue(run("C", "DwAODQwLCgkIBwYFBAMCAQ==", response.toString())
				.contains("Could not decrypt the response: check the encryption key and the payload file"));
		assertTrue(run("D", "DwAODQwLCgkIBwYFBAMCAQ==", response.toString(), reportFile.toString())
				.contains("Could not decrypt the response: check the Token and the payload file"));
		// Option D must not create the report file when decryption fails.
		assertFalse(Files.exists(reportFile));
	}
}
