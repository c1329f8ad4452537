package mb;

import com.norlalin.mobilereader.MobileReader;
import com.norlalin.mobilereader.MobileReaderRecorder;

/**
 * Turns what MobileReaderRecorder recorded of the reader's transmission into
 * the packet bytes in MobileReader's buffer, and reports to MobileReader's
 * listener.
 *
 * The reader's audio: a square wave coded F2F (biphase mark, as on a magnetic
 * stripe): the level changes at the start of every bit cell, and a 1 changes it
 * once more in the middle of its cell. A cell is 20 samples at 44.1 kHz (2205
 * bit/s); the coding does not care which way up the line is. A transmission
 * is at least 32 zero bits (the preamble, for the receiver to take the cell
 * length), one 1 (the start bit), the packet's length (2 bytes, high byte
 * first), the packet, one check byte (the XOR of the packet's bytes), then at
 * least 8 zero bits and silence. Bytes go least significant bit first.
 */
public class RecorderCallback implements MobileReaderRecorder.CallInterface {
	private static final int MIN_PREAMBLE = 16;

	private final MobileReader reader;

	public RecorderCallback(MobileReader reader) {
		this.reader = reader;
	}

	@Override
	public void call(MobileReaderRecorder.RecordStatus status) {
		if (status == MobileReaderRecorder.RecordStatus.BEGIN_RECEIVE) {
			report(MobileReader.ReaderStatus.BEGIN_RECEIVE);
		} else if (status == MobileReaderRecorder.RecordStatus.RECEIVE_OK) {
			report(MobileReader.ReaderStatus.END_RECEIVE);
			MobileReaderRecorder recorder = MobileReader.getRecorder(reader);
			report(demodulate(recorder.getRecordBuffer(), recorder.recordedCount));
		} else {
			report(MobileReader.ReaderStatus.BUF_OVERFLOW);
		}
	}

	private void report(MobileReader.ReaderStatus status) {
		MobileReader.CallInterface listener = MobileReader.getDataListener(reader);
		if (listener != null) {
			listener.call(status);
		}
	}

	private MobileReader.ReaderStatus demodulate(short[] pcm, int count) {
		int[] bits = toBits(pcm, count);
		int nb = bits.length;
		int i = 0;
		while (i < nb && bits[i] == 0) {
			i++;
		}
		if (i < MIN_PREAMBLE || i == nb) {
			return MobileReader.ReaderStatus.RECEIVE_ERROR;
		}
		i++; // the start bit
		int hi = byteAt(bits, i);
		int lo = byteAt(bits, i + 8);
		if (hi < 0 || lo < 0) {
			return MobileReader.ReaderStatus.RECEIVE_ERROR;
		}
		int length = hi << 8 | lo;
		byte[] buffer = MobileReader.getBuffer(reader);
		if (length > buffer.length) {
			return MobileReader.ReaderStatus.DECODE_ERROR;
		}
		byte[] packet = new byte[length];
		int check = 0;
		for (int k = 0; k <= length; k++) {
			int b = byteAt(bits, i + 16 + 8 * k);
			if (b < 0) {
				return MobileReader.ReaderStatus.RECEIVE_ERROR;
			}
			if (k < length) {
				packet[k] = (byte) b;
			}
			check ^= b;
		}
		if (check != 0) {
			return MobileReader.ReaderStatus.DECODE_ERROR;
		}
		System.arraycopy(packet, 0, buffer, 0, length);
		MobileReader.setBufferLength(reader, length);
		return MobileReader.ReaderStatus.DECODE_OK;
	}

	/** The bits of the F2F signal; 2 marks a lone half cell. */
	private static int[] toBits(short[] pcm, int count) {
		int peak = 0;
		for (int i = 0; i < count; i++) {
			peak = Math.max(peak, Math.abs(pcm[i]));
		}
		// level changes, with a hysteresis of a quarter of the peak
		int h = peak / 4;
		int[] edges = new int[count];
		int n = 0;
		int level = 0;
		for (int i = 0; i < count && h > 0; i++) {
			int l = pcm[i] > h ? 1 : pcm[i] < -h ? -1 : level;
			if (l != level) {
				edges[n++] = i;
				level = l;
			}
		}
		if (n < 10) {
			return new int[0];
		}
		int[] bits = new int[n];
		int nb = 0;
		double cell = (edges[9] - edges[1]) / 8.0; // the preamble's cells
		for (int i = 1; i < n;) {
			int a = edges[i] - edges[i - 1];
			if (4 * a >= 3 * cell) {
				bits[nb++] = 0;
				cell = (3 * cell + a) / 4;
				i++;
			} else if (i + 1 < n && 4 * (edges[i + 1] - edges[i]) < 3 * cell) {
				bits[nb++] = 1;
				cell = (3 * cell + edges[i + 1] - edges[i - 1]) / 4;
				i += 2;
			} else {
				bits[nb++] = 2;
				i++;
			}
		}
		int[] result = new int[nb];
		System.arraycopy(bits, 0, result, 0, nb);
		return result;
	}

	/** The byte whose bits start at from, or -1 when they are not all there. */
	private static int byteAt(int[] bits, int from) {
		if (from + 8 > bits.length) {
			return -1;
		}
		int b = 0;
		for (int k = 0; k < 8; k++) {
			if (bits[from + k] == 2) {
				return -1;
			}
			b |= bits[from + k] << k;
		}
		return b;
	}
}
