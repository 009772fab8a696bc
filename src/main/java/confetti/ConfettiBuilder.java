/*
 * Wraps one Konfetti PartyFactory made from the given emitter config. Each setter passes its value
 * straight to that factory, and build() turns the settings made so far into a Party. The builder
 * holds no state of its own beyond the factory.
 */
package confetti;

import java.util.List;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Size;

/**
 * Builds one Konfetti party: the direction, speed, colours, piece sizes and start point of the
 * pieces its emitter sends out.
 */
public class ConfettiBuilder {
    private final PartyFactory factory;

    public ConfettiBuilder(EmitterConfig emitterConfig) {
        factory = new PartyFactory(emitterConfig);
    }

    public void setAngle(int angle) {
        factory.angle(angle);
    }

    public void setSpeed(float speed) {
        factory.setSpeed(speed);
    }

    public void setColors(List<Integer> colors) {
        factory.colors(colors);
    }

    /**
     * Pieces of the smallest and of the largest size, in dp.
     */
    public void setSizeRange(float min, float max) {
        // The float bounds are cut to whole numbers, so 7.9f becomes size 7. Both sizes get the
        // same mass of 5f and mass variance of 0.2f, so only the size differs between the two.
        factory.sizes(new Size((int) min, 5f, 0.2f), new Size((int) max, 5f, 0.2f));
    }

    /**
     * A start point as fractions of the view's width and height.
     */
    public void setPosition(Position.Relative position) {
        factory.position(position);
    }

    public Party build() {
        return factory.build();
    }
}
