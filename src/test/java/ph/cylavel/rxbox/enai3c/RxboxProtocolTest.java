/*
 * Checks RxboxProtocol's static packet length table and its bit seven restore against fixed
 * packets. Neither check needs Android or a device.
 */
package ph.cylavel.rxbox.enai3c;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** RxboxProtocol's framing rules, as ModuleReceiverInterface relies on them. */
public class RxboxProtocolTest {

    @Test
    public void eachTypeCoversTheBytesTheDecoderReadsAndFitsItsBuffer() {
        // type, highest packet index the decoder reads
        int[][] reads = {{1, 4}, {2, 4}, {4, 5}, {9, 2}, {14, 1}, {17, 4}, {18, 6}, {19, 2}, {33, 6},
                {50, 2}, {51, 5}, {52, 8}, {53, 8}, {54, 8}, {55, 8}, {56, 8}, {57, 8}, {64, 6}};
        for (int[] read : reads) {
            // A type's length is the highest index read plus one. For example, type 52 is read up
            // to index 8, so its length is 9.
            assertEquals("type " + read[0], read[1] + 1, RxboxProtocol.lengthOfPacket(read[0]));
        }
        for (int type = 0; type < 128; type++) {
            // No type from 0 to 127 may be longer than 10.
            assertTrue(RxboxProtocol.lengthOfPacket(type) <= 10);
        }
        // Type 3 has length 0.
        assertEquals(0, RxboxProtocol.lengthOfPacket(3));
    }

    @Test
    public void restoreBitSevenTakesEachDataBytesBitSevenFromTheSecondByteAndIsStable() {
        // type 33: data bytes 2..6; bits 0 and 3 of packet[1] mark packet[2] and packet[5]; the
        // byte past the packet's end is left alone
        int[] packet = {33, 0x80 | 0x09, 0x81, 0x80, 0x90, 0x96, 0x80 | 98, 0x85, 0, 0};
        int[] expected = {33, 0x89, 0x81, 0x00, 0x10, 0x96, 98, 0x85, 0, 0};
        // Calling it twice on the same array must give the same result. For example, bits 0 and 3
        // of 0x89 keep bit seven on packet[2] and packet[5], while 0x80, 0x90 and 0x80|98 lose it;
        // packet[1] and packet[7] are untouched.
        assertArrayEquals(expected, RxboxProtocol.restoreBitSeven(packet));
        assertArrayEquals(expected, RxboxProtocol.restoreBitSeven(packet));
    }
}
