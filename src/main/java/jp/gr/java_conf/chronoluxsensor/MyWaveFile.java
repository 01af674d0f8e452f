/*
 * Builds a 16-bit mono PCM WAV file on disk in two steps. createFile stores the path and writes a
 * 44-byte header whose data size is zero. Each addBigEndianData call then reopens that path,
 * appends samples at the end and rewrites the two size fields. createFile must run first: the
 * append needs the stored path and assumes the header fills the first 44 bytes.
 */
package jp.gr.java_conf.chronoluxsensor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the recorder's WAV file: PCM, mono, 16-bit, MainActivity.SAMPLING_RATE. Nothing closes the
 * file after the last append, so every call leaves a complete, playable file behind.
 */
public class MyWaveFile {
    private static final int HEADER_SIZE = 44;
    private String path;

    /**
     * Creates or truncates the file and writes a header for no samples yet.
     */
    public void createFile(String path) {
        this.path = path;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the "RIFF" tag and this field, so an empty file
        // gets 44 - 8 = 36.
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is the sample rate times 2, because one mono 16-bit frame is 2 bytes; the
        // block align written next is that same 2.
        header.putInt(MainActivity.SAMPLING_RATE).putInt(MainActivity.SAMPLING_RATE * 2);
        header.putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(0);
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(0);
            file.write(header.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the samples in the little-endian order WAV wants and brings the RIFF and data sizes
     * in the header up to date.
     */
    public void addBigEndianData(short[] data) {
        ByteBuffer samples = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes the byte buffer's little-endian order, and it writes into the same
        // backing array that array() returns below.
        samples.asShortBuffer().put(data);
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            long end = file.length();
            file.seek(end);
            file.write(samples.array());
            // Data size is the old length minus the header plus the new bytes; a 44-byte file
            // given 100 samples yields 0 + 200 = 200 and a RIFF field of 236.
            int dataSize = (int) (end - HEADER_SIZE) + samples.capacity();
            file.seek(4);
            // RandomAccessFile.writeInt writes the high byte first, so reversing the bytes stores
            // the value little-endian as the header requires.
            file.writeInt(Integer.reverseBytes(dataSize + HEADER_SIZE - 8));
            file.seek(40);
            file.writeInt(Integer.reverseBytes(dataSize));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
