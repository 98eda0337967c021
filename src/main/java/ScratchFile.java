/*
 * Builds a CMS signature over "bankId-timestamp", printing it and then parsing it back.
 * generateSignature loads a JKS keystore from a path the user enters and stores the keystore,
 * alias, certificate and keys in static fields. MakeSignature reads ks and alias from those
 * fields, so it must run after them. It signs with SHA256withRSA, embeds the signer certificate
 * and the content, and returns single-line Base64. verifySignedContent decodes that Base64, reads
 * back the embedded content and takes the CN from each signer certificate's issuer.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

public class ScratchFile {

	/**
	 * The same password opens the keystore and each private-key entry.
	 */
	private static final char[] JKSPassword = "CHANGE_ME_KEYSTORE_PASSWORD".toCharArray();

	public static void finalGenerateSignature() {
		Scanner sc=new Scanner(System.in);
		System.out.println("please enter bank id::");
		String aspId=sc.next();
		// The milliseconds field prints at least two digits, so 5 ms gives "05" and 123 ms gives
		// "123", and the timestamp is 16 or 17 characters long.
		String ts = getCurrTs();
		// For bank id "B1" the signed data is "B1-" followed by the timestamp.
		String aspData = aspId + "-" + ts;
		String sign = null;
		try {
			System.out.println("=============Generating Signed Content==============");
			sign = generateSignature(aspData);
			System.out.println("=============Generated Signed Content==============");
			System.out.println(sign);
			System.out.println("Timestamp::" + ts);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		System.out.println("\n=============Getting Signed Content Information==============");
		verifySignedContent(sign);
		Calendar cal1 = Calendar.getInstance();
		cal1.add(Calendar.MINUTE, -15);
		SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyyHHmmssSS");
		String tmpstmp2 = format1.format(cal1.getTime());
	}

	private static KeyStore ks = null;
	private static String alias = null;
	private static X509Certificate UserCert = null;
	private static PrivateKey UserCertPrivKey = null;
	private static PublicKey UserCertPubKey = null;
	private static X509Certificate myPubCert = null;

	/**
	 * Generate Current TS
	 */
	public static String getCurrTs() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyyHHmmssSS");
		return format1.format(cal.getTime());
	}

	/**
	 * Validate TS with within 15 mins
	 */
	public static boolean isTimestampValid(final String timestamp) {
		boolean isValid = false;
		// Fifteen minutes is 900000 ms.
		final long maxDuration = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
		final SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmmssSS");
		try {
			final Date sourceTimestamp = format.parse(timestamp);
			// The current time is formatted and parsed with the same pattern, so both sides have
			// the same precision and time zone.
			final Date now = format.parse(getCurrTs());
			final long difference = now.getTime() - sourceTimestamp.getTime();
			// Only an upper bound is checked; a timestamp later than now gives a negative
			// difference and is accepted too.
			if (difference <= maxDuration) {
				isValid = true;
			}
		} catch (final ParseException e) {
		}
		return isValid;
	}

	public static String generateSignature(final String data) throws Exception {
		System.out.println("@@inside generateSignature: " + data);
		
		Scanner sc=new Scanner(System.in);
		System.out.println("pleasse enter certificate path :: ");
		String jksFilepath=sc.next();
		
		try {

			// Registers the BC provider that MakeSignature asks for by name; adding it again on a
			// later call has no effect.
			Security.addProvider(new BouncyCastleProvider());
			ks = KeyStore.getInstance("jks");
			try (FileInputStream fileInputStream = new FileInputStream(jksFilepath)) {
				ks.load(fileInputStream, JKSPassword);
			}
			Enumeration<String> e = ks.aliases();
			// Each alias overwrites the fields, so with several entries the last one enumerated is
			// used.
			while (e.hasMoreElements()) {
				alias = e.nextElement();
				UserCert = (X509Certificate) ks.getCertificate(alias);
				UserCertPubKey = ks.getCertificate(alias).getPublicKey();
				UserCertPrivKey = (PrivateKey) ks.getKey(alias, JKSPassword);
			}

			return MakeSignature(data);

		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("generateSignature" + e.getCause());
			// The original exception is printed, then replaced by a bare Exception, which
			// finalGenerateSignature catches and prints before returning.
			throw new Exception();
		}
	}

	private static String MakeSignature(final String data) {
		try {
			final PrivateKey privateKey = (PrivateKey) ks.getKey(alias, JKSPassword);
			myPubCert = (X509Certificate) ks.getCertificate(alias);
			final Store certs = new JcaCertStore(Arrays.asList(myPubCert));
			final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			final SignerInfoGenerator sha256Signer = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
					.build("SHA256withRSA", privateKey, myPubCert);
			generator.addSignerInfoGenerator(sha256Signer);
			generator.addCertificates(certs);
			final CMSTypedData data1 = new CMSProcessableByteArray(data.getBytes());
			// Passing true encapsulates the content inside the signature, which is what lets
			// verifySignedContent read it back.
			final CMSSignedData signed = generator.generate(data1, true);
			final String envelopedData = new String(Base64.getEncoder().encode(signed.getEncoded()));
			// Java's basic Base64 encoder writes no line breaks, so this leaves the string
			// unchanged.
			return envelopedData.replaceAll("[\r\n]+", "");
		} catch (final Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	public static boolean verifySignedContent(final String bytes) {
		boolean verify = false;
		try {
			final CMSSignedData signedData = new CMSSignedData(Base64.getDecoder().decode(bytes));
			byte[] byte_out = null;
			ByteArrayOutputStream out = null;
			out = new ByteArrayOutputStream();
			// The content is present because MakeSignature encapsulates it.
			signedData.getSignedContent().write(out);
			byte_out = out.toByteArray();
			final String OriginalMsg = new String(byte_out);
			final Store store = signedData.getCertificates();
			final SignerInformationStore signers = signedData.getSignerInfos();
			final Collection c = signers.getSigners();
			final Iterator it = c.iterator();
			while (it.hasNext()) {
				final SignerInformation signer = (SignerInformation) it.next();
				final Collection certCollection = store.getMatches(signer.getSID());
				final Iterator certIt = certCollection.iterator();
				// The first matching certificate is used; if none matches, next throws
				// NoSuchElementException, which is not caught here.
				final X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				final X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);
				String ca = "";
				final String serialnumber = cert.getSerialNumber() + "";

				final String issuerDetails = cert.getIssuerDN() + "";
				// The DN is split on commas and the last CN part wins: "CN=Test CA, O=Org" gives
				// "Test CA".
				final String[] temp = issuerDetails.split(",");
				for (int i = 0; i < temp.length; ++i) {
					if (temp[i].trim().startsWith("CN")) {
						final String[] temp2 = temp[i].split("=");
						ca = temp2[1];
					}
				}

			}
		} catch (final IOException e) {
			e.printStackTrace();
			System.out.println(e.getCause());
			verify = false;
		} catch (final CertificateException e) {
			e.printStackTrace();
			System.out.println(e.getCause());
			verify = false;
		} catch (final CMSException e) {
			e.printStackTrace();
			System.out.println(e.getCause());
			verify = false;
		}
		return verify;
	}
}
