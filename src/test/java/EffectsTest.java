import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

/** The effects that a round plays (jobs J9, J11): the start rain, the bursts' angles and the floating labels. */
public class EffectsTest {

    @Test
    public void rainPairsFadeAThirdOfTheWayAtATime() {
        Confetti.startRain();
        for (int pair = 0; pair < 3; pair++) {
            int blend = GameEngine.blendColor(Confetti.startColor, 0xFFFFFF, pair * 33);
            assertEquals("upper bar of pair " + pair, blend, Confetti.barColors[2 * pair]);
            assertEquals("lower bar of pair " + pair, blend, Confetti.barColors[2 * pair + 1]);
        }
    }

    @Test
    public void sineAndCosineHoldTheirSignInEveryQuarter() {
        assertEquals(1000, GameEngine.cosDeg(0));
        assertEquals(985, GameEngine.sinDeg(100));
        assertEquals(-985, GameEngine.sinDeg(280));
        assertEquals(-866, GameEngine.cosDeg(150));
    }

    /** A label that expires leaves the particle packed into its slot alive when a later label replaces the last. */
    @Test
    public void aNewLabelEndsOnlyTheLastLiveLabel() {
        GameEngine.random = new Random(1);
        ParticleSystem.allocate();
        ParticleSystem.clearParticles();
        int expiring = ParticleSystem.addParticle(2, 50, 100);
        ParticleSystem.particles[expiring + 6] = ParticleSystem.particles[expiring + 7] = 1;
        ParticleSystem.addParticle(6, 60, 100); // a ring, no lifetime
        ParticleSystem.particles[ParticleSystem.addParticle(2, 70, 100) + 7] = 10;
        ParticleSystem.updateParticles();
        assertEquals(2, ParticleSystem.particleCount);
        assertEquals("the ring lives on", 6, ParticleSystem.particles[0]);
        assertEquals(2, ParticleSystem.particles[9]);
    }
}
