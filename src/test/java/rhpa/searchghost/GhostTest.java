/*
 * Checks that Ghost.strength clamps to the 0–255 alpha range, and that die deactivates a ghost and
 * zeroes its life only once its strength has dropped to 0.
 */
package rhpa.searchghost;

import static org.junit.Assert.*;

import org.junit.Test;

public class GhostTest {
	@Test
	public void strengthStaysWithinAlphaRange() {
		Ghost ghost = Ghost.Create(0.5, 10);
		ghost.strength(300);
		assertEquals(255, ghost.m_strength);
		ghost.strength(-400);
		assertEquals(0, ghost.m_strength);
	}

	@Test
	public void dieKeepsAVisibleGhostActive() {
		Ghost ghost = Ghost.Create(0.5, 10);
		ghost.m_life = 1;
		ghost.strength(10);
		ghost.die();
		assertTrue(ghost.m_active);
		ghost.strength(-10);
		ghost.die();
		assertFalse(ghost.m_active);
		assertEquals(0, ghost.m_life);
	}
}
