/*
 * Holds the packet rules of the module's serial stream. The length table tells a receiver how many
 * bytes make up each packet type, and a second step puts back bit 7 of each data byte once a
 * packet is complete. A receiver calls lengthOfPacket on the type byte to know where the packet
 * ends, then calls restoreBitSeven before reading its fields.
 */
package ph.cylavel.rxbox.enai3c;

/**
 * Framing of the RxBox module's serial stream (250000 baud, 8N1), as ModuleReceiverInterface
 * decodes it.
 *
 * A packet is [type, high bits, data...]. The type byte is the only byte with bit 7 clear, so it
 * marks the start of a packet; lengthOfPacket(type) is the whole length, type byte included. Every
 * following byte has bit 7 set. Bit i of the high-bits byte (packet[1]) holds bit 7 of data byte
 * packet[2 + i], so a packet carries at most 7 data bytes. For example, the bytes 33, 0x84, ...
 * start a type 33 packet whose data byte packet[4] has its own bit 7 set.
 *
 * Lengths follow the highest index the decoder reads for each type:
 * 1, 2 (ECG I, II, V1): packet[2..4], length 5.
 * 4 (heart and respiration rate): packet[2..5], length 6.
 * 9, 19 (read and ignored): packet[2], length 3.
 * 14 (ECG board reset): no data, length 2.
 * 17 (temperature): packet[2..4], length 5.
 * 18 (ECG V2..V6): packet[2..6], length 7.
 * 33 (SpO2 and pulse rate): packet[2..6], length 7.
 * 50 (BP cuff pressure): packet[2], length 3.
 * 51: packet[2..5], length 6.
 * 52 to 57 (BP message, seven characters each): packet[2..8], length 9.
 * 64 (FHR, toco, status): packet[2..6], length 7.
 * Any other type has length 0 and is never dispatched.
 *
 * Commands to the module are single chars. SET_ECG_DEFAULTS is 'K', a char no other command
 * uses: the ECG settings use a to o, F to J; the BP commands r, u to z, A to E; toco zero L; FHR
 * volume M to T; the answers p and q.
 */
public class RxboxProtocol {

    public static final char SET_ECG_DEFAULTS = 'K';

    /**
     * True when the given bit of value is set. Bit 0 is the least significant.
     */
    public static boolean readBit(int value, int bit) {
        // The shift moves the wanted bit to position 0. For value 0x84 and bit 2: 0x84 >> 2 is
        // 0x21, and 0x21 & 1 is 1, so the result is true. Java uses only the low five bits of an
        // int shift distance, so bit 32 reads bit 0.
        return ((value >> bit) & 1) == 1;
    }

    /**
     * Whole packet length, type byte included, or 0 for an unknown type. Never more than 10, the
     * size of the receiver's buffer.
     */
    public static int lengthOfPacket(int type) {
        // A caller must treat 0 as "no known packet". Adding a type means adding its length here,
        // or its packets are never dispatched.
        switch (type) {
            case 9:
            case 19:
            case 50:
                return 3;
            case 14:
                return 2;
            case 1:
            case 2:
            case 17:
                return 5;
            case 4:
            case 51:
                return 6;
            case 18:
            case 33:
            case 64:
                return 7;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Gives each data byte of a complete packet its own bit 7 back from the high-bits byte, in
     * place, and returns the same array. packet[0] and packet[1] are left as they are, so running
     * it twice gives the same result.
     */
    public static int[] restoreBitSeven(int[] packet) {
        // The length is looked up from the type again, so the array must hold at least that many
        // entries. An unknown type gives 0 and the loop does nothing.
        int length = lengthOfPacket(packet[0]);
        for (int i = 2; i < length; i++) {
            // Clears bit 7 first, then copies in bit i - 2 of the high-bits byte. With packet[1] =
            // 0x84 and i = 4, (0x84 >> 2) & 1 is 1, so 0x05 becomes 0x85. With i = 2, bit 0 of
            // 0x84 is 0, so 0x85 becomes 0x05.
            packet[i] = (packet[i] & 0x7F) | (((packet[1] >> (i - 2)) & 1) << 7);
        }
        return packet;
    }
}
