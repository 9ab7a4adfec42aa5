package zalderex.transfer.client.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password-based encryption (PBEWithMD5AndDES) of parameters written as hex and of the
 * preferences file. A null password stands for the "pbe.password" resource.
 */
public class PBE {
	private static final Log log = LogFactory.getLog(PBE.class);

	private static final String ALGORITHM = "PBEWithMD5AndDES";
	/**
	 * Salt and iteration count must match the ones used to cipher. Changing them makes existing
	 * data undecipherable.
	 */
	private static final byte[] SALT = { (byte) 0x5a, (byte) 0x61, (byte) 0x6c, (byte) 0x64, (byte) 0x65, (byte) 0x52, (byte) 0x65, (byte) 0x78 };
	private static final int ITERATIONS = 20;

	private Conf conf = null;

	public PBE(Conf conf) {
		this.conf = conf;
	}

	public byte[] cipher(char[] password, byte[] data, int offset, int length) {
		return run(Cipher.ENCRYPT_MODE, password, data, offset, length);
	}

	/**
	 * Returns null when the data cannot be deciphered.
	 */
	public byte[] decipher(char[] password, byte[] data, int offset, int length) {
		return run(Cipher.DECRYPT_MODE, password, data, offset, length);
	}

	/**
	 * Deciphers a hex string of ciphered bytes into plain text. Returns null on bad input.
	 */
	public String decipherHexString(String hex) {
		String ret = null;
		try {
			// Two hex digits per byte, so an odd last digit is dropped: "0a1" gives one byte. A
			// non-hex pair ends in null through the catch.
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			byte[] plain = decipher(null, data, 0, data.length);
			if (plain != null) {
				// The plain bytes are read in the platform charset.
				ret = new String(plain);
			}
		} catch (NumberFormatException e) {
			log.error(e);
		}
		return ret;
	}

	private byte[] run(int mode, char[] password, byte[] data, int offset, int length) {
		byte[] ret = null;
		try {
			if (password == null) {
				// A null password means the "pbe.password" resource, for both ciphering and
				// deciphering.
				password = conf.getResource("pbe.password").toCharArray();
			}
			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, factory.generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(SALT, ITERATIONS));
			// A wrong password or bad padding throws here. It is logged, and null is returned.
			ret = cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			log.error(e);
		}
		return ret;
	}
}
