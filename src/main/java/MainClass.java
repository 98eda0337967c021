/*
 * Reads one token from standard input and runs the matching console tool: A signs a bank id with a
 * timestamp, B encrypts a request payload, C decrypts a request-report response and D decrypts a
 * download-report response into a file. Letters are matched ignoring case. D is accepted even
 * though the menu lists only A to C, and any other token ends the program without output.
 */
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MainClass {

	public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		
		Scanner sc=new Scanner(System.in);
		
		System.out.println("please select the options");
		System.out.println("Type A for Generate SignContent");
		System.out.println("Type B for Encrypt the request payload:: ");
		System.out.println("Type C for Decrypt the ReuestReportAPI response");
		String input=sc.next();
		if(input.equalsIgnoreCase("A")) {
			
			ScratchFile.finalGenerateSignature();
		}
		
		
		if(input.equalsIgnoreCase("B")) {
			PayloadEncryptionDecryption.payloadEncrypdecrypt();
		}
		
		if(input.equalsIgnoreCase("C")) {
			PayloadEncryptionDecryption.decryptRequestReportResponse();
		}
		
		
		
		if(input.equalsIgnoreCase("D")) {
               PayloadEncryptionDecryption.decryptDownloadReportResponse();
		}
		
	}
	
	
}
