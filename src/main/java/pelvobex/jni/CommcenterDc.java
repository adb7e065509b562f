/*
 * Frames byte packets for a communication link: a payload is wrapped between a start byte 126 and
 * an end byte 127, and a framed packet is unwrapped again. The _mini variants escape 126, 94 and
 * 127 inside the payload as two-byte pairs that begin with 94. The _sw variants copy the payload
 * unchanged. The public TransferredMeaning and ReverseTransferredMeaning delegate to the _sw
 * variants. CRC, XOR and encryption come from native routines in a library loaded when the class
 * is first used.
 */
package pelvobex.jni;

import java.util.ArrayList;

public class CommcenterDc
{

    static {
        // If the library cannot be loaded, class initialization fails, so even the pure-Java
        // methods below become unusable.
        System.loadLibrary("syd_comm");
    }
    /**
     * Lengths are passed as char, an unsigned 16-bit value, so they range from 0 to 65535.
     */
    public static native byte[] CalcCrc16(byte[] s, char uiLen);

    public static native byte[] XORCRC(byte[] s, char uiLen);

    public static native byte[] Encrypt(byte[] s);

    public static native byte[] Decrypt(byte[] s);

    /**
     * For example, {1,126,2} becomes {126,1,94,125,2,127} and piPackLen[0] is set to 6. piPackLen
     * must have at least one element.
     */
    public static byte[] TransferredMeaning_mini(byte[] btPack, int[] piPackLen)
    {
        int i = 0;
        int j = btPack.length;
        ArrayList<Byte> Packet = new ArrayList<Byte>(100);
        Packet.add(Byte.valueOf((byte)126));
        for (i = 0; i < j; i++)
        {
            if (btPack[i] == 126)
            {
                Packet.add(Byte.valueOf((byte)94));
                Packet.add(Byte.valueOf((byte)125));
            }
            else if (btPack[i] == 94)
            {
                Packet.add(Byte.valueOf((byte)94));
                Packet.add(Byte.valueOf((byte)93));
            }
            else if (btPack[i] == 127)
            {
                Packet.add(Byte.valueOf((byte)94));
                Packet.add(Byte.valueOf((byte)95));
            }
            else
            {
                Packet.add(Byte.valueOf(btPack[i]));
            }
        }
        Packet.add(Byte.valueOf((byte)127));
        j = Packet.size();
        byte[] btOutput = new byte[j];
        for (i = 0; i < j; i++)
        {
            btOutput[i] = Packet.get(i);
        }
        piPackLen[0] = j;
        return btOutput;
    }

    /**
     * Copies the payload without escaping, so {1,126,2} becomes {126,1,126,2,127} with length 5.
     */
    public static byte[] TransferredMeaning_sw(byte[] btPack, int[] piPackLen)
    {
        int i = 0;
        int j = btPack.length;
        ArrayList<Byte> Packet = new ArrayList<Byte>(100);
        Packet.add(Byte.valueOf((byte)126));
        for (i = 0; i < j; i++) {
            Packet.add(Byte.valueOf(btPack[i]));
        }
        Packet.add(Byte.valueOf((byte)127));
        j = Packet.size();
        byte[] btOutput = new byte[j];
        for (i = 0; i < j; i++)
        {
            btOutput[i] = Packet.get(i);
        }
        piPackLen[0] = j;
        return btOutput;
    }

    public static byte[] TransferredMeaning(byte[] btPack, int[] piPackLen)
    {
        return TransferredMeaning_sw(btPack, piPackLen);
    }

    /**
     * Drops the first and last input bytes, turns each pair back into its single byte, and re-adds
     * 126 and 127. For example, {126,1,94,125,2,127} gives {126,1,126,2,127}. The byte at j-2 is
     * always copied as it is, so no pair can begin there. Input shorter than 3 bytes yields
     * {126,127}.
     */
    public static byte[] ReverseTransferredMeaning_mini(byte[] btPack)
    {
        int i = 0;
        int j = btPack.length;
        ArrayList<Byte> Packet = new ArrayList<Byte>(100);
        Packet.add(Byte.valueOf((byte)126));
        for (i = 1; i < j - 1; i++)
        {
            // Stops before reading btPack[i + 1], which would be the trailing frame byte.
            if (i == j - 2)
            {
                Packet.add(Byte.valueOf(btPack[i]));
                break;
            }
            if ((btPack[i] == 94) && (btPack[(i + 1)] == 125))
            {
                Packet.add(Byte.valueOf((byte)126));
                i++;
            }
            else if ((btPack[i] == 94) && (btPack[(i + 1)] == 93))
            {
                Packet.add(Byte.valueOf((byte)94));
                i++;
            }
            else if ((btPack[i] == 94) && (btPack[(i + 1)] == 95))
            {
                Packet.add(Byte.valueOf((byte)127));
                i++;
            }
            else
            {
                Packet.add(Byte.valueOf(btPack[i]));
            }
        }
        Packet.add(Byte.valueOf((byte)127));
        j = Packet.size();
        byte[] btOutput = new byte[j];
        for (i = 0; i < j; i++)
        {
            btOutput[i] = Packet.get(i);
        }
        return btOutput;
    }

    /**
     * Copies the inner bytes unchanged between new 126 and 127 bytes, so a well-framed packet
     * comes back with the same content.
     */
    public static byte[] ReverseTransferredMeaning_sw(byte[] btPack)
    {
        int i = 0;
        int j = btPack.length;
        ArrayList<Byte> Packet = new ArrayList<Byte>(100);
        Packet.add(Byte.valueOf((byte)126));
        for (i = 1; i < j - 1; i++) {
            if (i == j - 2)
            {
                Packet.add(Byte.valueOf(btPack[i]));
                break;
            }
            Packet.add(Byte.valueOf(btPack[i]));
        }
        Packet.add(Byte.valueOf((byte)127));
        j = Packet.size();
        byte[] btOutput = new byte[j];
        for (i = 0; i < j; i++)
        {
            btOutput[i] = Packet.get(i);
        }
        return btOutput;
    }

    public static byte[] ReverseTransferredMeaning(byte[] btPack)
    {
        return ReverseTransferredMeaning_sw(btPack);
    }
}
