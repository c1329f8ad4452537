package mb;

/**
 * Finds where the reader's transmission starts and ends in the recorded PCM
 * (16-bit mono, 44.1 kHz): the transmission is a loud square wave that changes
 * level at least every bit cell (see RecorderCallback), the line is quiet before
 * and after it.
 */
public class SignalDetector {

	/** 10 ms of samples: the blocks the level is measured on */
	static final int BLOCK = 441;
	/** mean level of a block that carries the transmission */
	static final int START_LEVEL = 2000;
	/** mean level under which a block is quiet */
	static final int END_LEVEL = 600;
	/** level changes a transmitting block has at the least (it has 22 or more) */
	static final int MIN_CROSSINGS = 10;

	public static boolean detectStart(short[] data, int offset, int length) {
		for (int b = offset; b + BLOCK <= offset + length; b += BLOCK) {
			if (level(data, b) >= START_LEVEL && crossings(data, b) >= MIN_CROSSINGS) {
				return true;
			}
		}
		return false;
	}

	public static boolean detectEnd(short[] data, int offset, int length) {
		return length >= BLOCK && level(data, offset + length - BLOCK) < END_LEVEL;
	}

	private static int level(short[] data, int from) {
		long sum = 0;
		for (int i = from; i < from + BLOCK; i++) {
			sum += Math.abs(data[i]);
		}
		return (int) (sum / BLOCK);
	}

	private static int crossings(short[] data, int from) {
		int count = 0;
		for (int i = from + 1; i < from + BLOCK; i++) {
			if ((data[i - 1] < 0) != (data[i] < 0)) {
				count++;
			}
		}
		return count;
	}
}
