package ua.renlalix.decoder;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import evvato.server.CardServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the audio the card readers give (16-bit mono PCM, 44.1 kHz), the line that plays it, and a listener. */
final class Swipes {

    /** A swipe of a magnetic stripe holding track (";..?" track 2, "%..?" track 1); brokenParity >= 0 flips that character's parity bit. */
    static short[] magstripe(String track, boolean reverse, int brokenParity) {
        int width = track.charAt(0) == ';' ? 5 : 7;
        StringBuilder bits = new StringBuilder("0000000000000000000000000");
        int lrc = 0;
        for (int i = 0; i <= track.length(); i++) {
            int v = i < track.length() ? track.charAt(i) - (width == 5 ? 0x30 : 0x20) : lrc;
            lrc ^= v;
            for (int k = 0; k < width - 1; k++)
                bits.append((v >> k) & 1);
            bits.append((Integer.bitCount(v) % 2 == 0) != (i == brokenParity) ? 1 : 0);
        }
        bits.append("0000000000000000000000000");
        if (reverse)
            bits.reverse();
        // a peak at each flux reversal, alternating; the swipe speeds up from 30 to 22 samples a bit
        double[] wave = new double[bits.length() * 30 + 8820];
        double t = 4410;
        int sign = 1;
        for (int i = 0; i < bits.length(); i++) {
            double cell = 30 - 8.0 * i / bits.length();
            sign = pulse(wave, t, sign);
            if (bits.charAt(i) == '1')
                sign = pulse(wave, t + cell / 2, sign);
            t += cell;
        }
        pulse(wave, t, sign);
        Random noise = new Random(7);
        short[] pcm = new short[wave.length];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) (wave[i] + noise.nextGaussian() * 150);
        return pcm;
    }

    private static int pulse(double[] wave, double t, int sign) {
        for (int i = (int) t - 10; i <= (int) t + 10; i++)
            wave[i] += sign * 8000 * Math.exp(-(i - t) * (i - t) / 9);
        return -sign;
    }

    /** The 0x60 packet a secure reader sends for a track-2 card, its data encrypted with the key of the reader's base key and ksn. */
    static byte[] gsPacket(String track2, String name, byte[] baseKey, byte[] ksn) {
        String pan = track2.substring(1, track2.indexOf('='));
        byte[] p = new byte[129];
        p[0] = 0x60;
        p[1] = 1;
        p[3] = (byte) 0xFE;
        p[4] = (byte) pan.length();
        bcd(p, 5, pan.substring(0, 6) + pan.substring(pan.length() - 4) + track2.substring(pan.length() + 2, pan.length() + 6));
        for (int i = 0; i < 26; i++)
            p[12 + i] = (byte) (i < name.length() ? name.charAt(i) : ' ');
        System.arraycopy(ksn, 0, p, 38, 10);
        byte[] tracks = new byte[80];
        for (int i = 0; i < track2.length(); i++)
            tracks[i] = (byte) track2.charAt(i);
        System.arraycopy(CardServer.des3(CardServer.transactionKey(baseKey, ksn), tracks, Cipher.ENCRYPT_MODE), 0, p, 48, 80);
        p[128] = 2;
        return p;
    }

    private static void bcd(byte[] p, int offset, String digits) {
        for (int i = 0; i < digits.length(); i++)
            p[offset + i / 2] |= (digits.charAt(i) - '0') << (i % 2 == 0 ? 4 : 0);
    }

    /** The secure reader's transmission of a packet: F2F, 20 samples a bit (see mb.RecorderCallback). */
    static short[] transmission(byte[] packet) {
        StringBuilder bits = new StringBuilder("00000000000000000000000000000000000000001");
        int check = 0;
        for (int i = -2; i <= packet.length; i++) {
            int b = i == -2 ? packet.length >> 8 : i == -1 ? packet.length & 0xff : i < packet.length ? packet[i] & 0xff : check;
            if (i >= 0)
                check ^= b;
            for (int k = 0; k < 8; k++)
                bits.append((b >> k) & 1);
        }
        bits.append("0000000000000000");
        short[] pcm = new short[bits.length() * 20];
        short level = 12000;
        for (int i = 0; i < pcm.length; i++) {
            if (i % 20 == 0 || (i % 20 == 10 && bits.charAt(i / 20) == '1'))
                level = (short) -level;
            pcm[i] = level;
        }
        return pcm;
    }

    /** The line from the reader into the microphone input: plays what it is given, four times faster than real time, silence between. */
    static final class Line implements ShadowAudioRecord.AudioRecordSource {
        private final LinkedList<short[]> queue = new LinkedList<short[]>();
        private short[] playing;
        private int at;

        synchronized void play(short[] pcm) {
            queue.add(pcm);
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            try {
                Thread.sleep(size / 176);
            } catch (InterruptedException e) {
                return 0;
            }
            synchronized (this) {
                for (int i = 0; i < size; i++) {
                    if (playing == null || at == playing.length) {
                        playing = queue.poll();
                        at = 0;
                    }
                    data[offset + i] = playing == null ? 0 : playing[at++];
                }
            }
            return size;
        }
    }

    /** Writes down what a decoder reports. */
    static final class Listener implements Decoder.EventListener {
        final List<String> events = new ArrayList<String>();
        final List<MaskedCard> cards = new ArrayList<MaskedCard>();

        public void onDecodeEnable() { events.add("enable"); }
        public void onDecodeDisable() { events.add("disable"); }
        public void onDecodeStart() { events.add("start"); }
        public void onDecodeFail() { events.add("fail"); }
        public void onDecodeWait() { events.add("wait"); }

        public void onDecodeSuccess(MaskedCard card) {
            events.add("success");
            cards.add(card);
        }

        /** Runs the main looper until count events of that name came (10 s at most). */
        void await(String event, int count) throws InterruptedException {
            for (int i = 0; i < 1000 && count(event) < count; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }

        int count(String event) {
            int n = 0;
            for (String e : events)
                if (e.equals(event))
                    n++;
            return n;
        }
    }
}
