/*
 * Checks two helper rules directly: ScratchFile.isTimestampValid accepts a timestamp just made by
 * getCurrTs and rejects one twenty minutes old, and PayloadEncryptionDecryption.decrypt returns
 * null rather than throwing when given a key other than the one used to encrypt.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** The rules the menu options rest on. */
public class RulesTest {

	@Test
	void timestampIsValidWithinFifteenMinutesOnly() {
		assertTrue(ScratchFile.isTimestampValid(ScratchFile.getCurrTs()));

		Calendar twentyMinutesAgo = Calendar.getInstance();
		twentyMinutesAgo.add(Calendar.MINUTE, -20);
		assertFalse(ScratchFile.isTimestampValid(
				new SimpleDateFormat("ddMMyyyyHHmmssSS").format(twentyMinutesAgo.getTime())));
	}

	@Test
	void decryptWithWrongKeyGivesNull() {
		PayloadEncryptionDecryption aes = new PayloadEncryptionDecryption();
		String encrypted = aes.encrypt("AAECAwQFBgcICQoLDA0ODw==", "report data", Boolean.TRUE, Boolean.TRUE);

		assertNull(aes.decrypt("DwAODQwLCgkIBwYFBAMCAQ==", encrypted, Boolean.TRUE, Boolean.FALSE));
	}
}
