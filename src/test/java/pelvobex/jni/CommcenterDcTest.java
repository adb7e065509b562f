/*
 * Checks CommcenterDc's framing helpers against fixed byte arrays and round-trips its CRC, XOR and
 * encrypt/decrypt calls.
 */
package pelvobex.jni;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommcenterDcTest {
    @Test
    public void miniFramingEscapesAndReverses() {
        int[] len = new int[1];
        byte[] framed = CommcenterDc.TransferredMeaning_mini(new byte[] {1, 0x7E, 0x5E, 0x7F, 2}, len);
        // Frame opens with 0x7E and closes with 0x7F; 0x7E, 0x5E and 0x7F become 0x5E 0x7D, 0x5E
        // 0x5D and 0x5E 0x5F, so 5 bytes grow to 10.
        assertArrayEquals(new byte[] {0x7E, 1, 0x5E, 0x7D, 0x5E, 0x5D, 0x5E, 0x5F, 2, 0x7F}, framed);
        assertEquals(10, len[0]);
        // Unescaping restores the payload but keeps both frame bytes.
        assertArrayEquals(new byte[] {0x7E, 1, 0x7E, 0x5E, 0x7F, 2, 0x7F}, CommcenterDc.ReverseTransferredMeaning_mini(framed));
    }

    @Test
    public void plainFramingDoesNotEscape() {
        int[] len = new int[1];
        byte[] framed = CommcenterDc.TransferredMeaning(new byte[] {1, 0x7E, 2}, len);
        // Only wrapped, so an inner 0x7E passes through unchanged.
        assertArrayEquals(new byte[] {0x7E, 1, 0x7E, 2, 0x7F}, framed);
        assertEquals(5, len[0]);
        assertArrayEquals(framed, CommcenterDc.ReverseTransferredMeaning(framed));
    }

    @Test
    public void nativesAnswer() {
        byte[] digits = "123456789".getBytes();
        assertArrayEquals(new byte[] {0x29, (byte) 0xB1}, CommcenterDc.CalcCrc16(digits, (char) 9));
        // 1 ^ 2 ^ 4 = 7.
        assertArrayEquals(new byte[] {7}, CommcenterDc.XORCRC(new byte[] {1, 2, 4}, (char) 3));
        byte[] secret = CommcenterDc.Encrypt(digits);
        // Encryption must change the bytes and decryption restore them exactly.
        assertFalse(java.util.Arrays.equals(digits, secret));
        assertArrayEquals(digits, CommcenterDc.Decrypt(secret));
    }
}
