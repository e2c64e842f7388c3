/*
 * Unit tests that fill CalculateGhost's package-visible fields and frames of 256 equal samples,
 * then check the ring position and the values its getters derive.
 */
package rhpa.searchghost;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CalculateGhostTest {
	static short[] frame(int value) {
		short[] frame = new short[256];
		Arrays.fill(frame, (short) value);
		return frame;
	}

	@Test
	public void keepsOneFramePerTurnInARingOf24() {
		CalculateGhost calculate = new CalculateGhost();
		calculate.setTurn(1);
		calculate.setfrequency(frame(1));
		assertEquals(0, calculate.nowdeps);
		calculate.setTurn(2);
		calculate.setfrequency(frame(2));
		// A second frame in the same turn is expected to leave slot 0 and nowdeps unchanged.
		calculate.setfrequency(frame(9));
		assertEquals(1, calculate.nowdeps);
		assertEquals(2, calculate.db[0][0]);
		// Turns 3 to 26 are 24 frames: turn 26 lands back in slot 0 while turn 3 stays in slot 1.
		for (int turn = 3; turn <= 26; turn++) {
			calculate.setTurn(turn);
			calculate.setfrequency(frame(turn));
		}
		assertEquals(1, calculate.nowdeps);
		assertEquals(26, calculate.db[0][0]);
		assertEquals(3, calculate.db[1][0]);
	}

	@Test
	public void seldbScalesTheLatestFrameToItsSpan() {
		CalculateGhost calculate = new CalculateGhost();
		short[] latest = frame(0);
		latest[0] = -100;
		latest[1] = 50;
		latest[2] = 100;
		calculate.setfrequency(latest);
		assertEquals(200, calculate.getMaxdb());
		// The span is 100 − (−100) = 200, and sample 1 sits (50 + 100) / 200 = 75% of the way up
		// it.
		assertEquals(75, calculate.getSeldb(1));
		calculate.setTurn(1);
		calculate.setfrequency(frame(7));
		assertEquals(0, calculate.getSeldb(1));
	}

	@Test
	public void seldepsdbCountsFromTheOldestSlotAndWraps() {
		CalculateGhost calculate = new CalculateGhost();
		calculate.db[3][0] = 1250;
		calculate.nowdeps = 22;
		// Depth 5 from nowdeps 22 wraps to slot (22 + 5) mod 24 = 3, which the test seeds; while
		// maxdb is 0 the result stays 0.
		assertEquals(0, calculate.getSeldepsdb(5, 0));
		calculate.maxdb = 1;
		assertEquals(12, calculate.getSeldepsdb(5, 0));
	}

	@Test
	public void countdbCountsSamplesNotBelowTheNextOne() {
		CalculateGhost calculate = new CalculateGhost();
		short[] samples = {5, 4, 4, 6, 0, 3, 2};
		System.arraycopy(samples, 0, calculate.db[0], 0, samples.length);
		assertEquals(0, calculate.getCountdb());
		calculate.maxdb = 6;
		assertEquals(3, calculate.getCountdb());
	}
}
