/*
 * Both public methods go through run, which builds a new cipher on every call, so a kisa object
 * holds no state of its own. sencrypt and sdecrypt only add the UTF-8 and Base64 conversion around
 * it.
 */
package com.bellatro.bpu_abookn;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The cipher of the app's protocol: SEED in CBC mode with PKCS#7 padding, UTF-8 text and Base64
 * cipher text. Every request body and every answer goes through it.
 */
public class kisa {
	/**
	 * Both arrays are 16 bytes: SEED takes a 128-bit key, and the CBC IV must be one 16-byte
	 * block.
	 */
	private static final byte[] KEY = {0x6C, 0x7C, 0x2C, 0x47, 0x35, 0x72, 0x1a, 0x06, 0x31, 0x6e, 0x66, 0x20, 0x46, 0x10, 0x47, 0x07};
	private static final byte[] IV = {0x31, 0x76, 0x2d, 0x78, 0x69, 0x64, 0x2d, 0x61, 0x74, 0x74, 0x65, 0x6e, 0x64, 0x2d, 0x30, 0x39};

	private static byte[] run(boolean encrypt, byte[] in) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
		// Sized for the worst case: encrypting 16 bytes gives 32, since PKCS#7 always adds between
		// 1 and 16 bytes.
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int n = cipher.processBytes(in, 0, in.length, out, 0);
		n += cipher.doFinal(out, n);
		// After decryption n is below the buffer length because the padding was removed, so the
		// copy keeps only the n real bytes.
		return Arrays.copyOf(out, n);
	}

	public String sencrypt(String plain) throws UnsupportedEncodingException {
		try {
			return Base64.getEncoder().encodeToString(run(true, plain.getBytes("UTF-8")));
		} catch (InvalidCipherTextException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns "" when the text is not cipher text of this key. */
	public String sdecrypt(String cipherText) throws UnsupportedEncodingException {
		try {
			// trim drops whitespace around the Base64, such as a trailing newline. Bad Base64
			// raises IllegalArgumentException, which is caught together with the padding error.
			return new String(run(false, Base64.getDecoder().decode(cipherText.trim())), "UTF-8");
		} catch (InvalidCipherTextException | IllegalArgumentException e) {
			return "";
		}
	}
}
