/*
 * Holds five immutable rotation settings (an on/off flag, speed, variance and two multipliers)
 * with value equality, hashing and a readable text form. The mask-taking constructor substitutes
 * built-in defaults for the chosen arguments, then delegates to the plain five-argument
 * constructor. The no-argument constructor passes mask 31, so it yields every default.
 */
package motion.config;

public final class RotationConfig {
    /**
     * DEFAULT holds an instance of the nested Companion class, not a RotationConfig.
     */
    public static final Companion DEFAULT = new Companion(null);
    private final boolean enabled;
    private final float speed;
    private final float variance;
    private final float multiplier2D;
    private final float multiplier3D;

    public RotationConfig
    ()
    {
        // Mask 31 sets all five bits, giving enabled true, speed 1.0, variance 0.5, multiplier2D
        // 8.0 and multiplier3D 1.5; the argument values passed here are ignored.
        this(false, 0.0F, 0.0F, 0.0F, 0.0F, 31, (kotlin.jvm.internal.DefaultConstructorMarker)null);
    }

    public RotationConfig
    (
        boolean enabled,
        float speed,
        float variance,
        float multiplier2D,
        float multiplier3D
    )
    {
        this.enabled = enabled;
        this.speed = speed;
        this.variance = variance;
        this.multiplier2D = multiplier2D;
        this.multiplier3D = multiplier3D;
    }

    // Each set bit of defaultsMask replaces the matching argument with its default value.
    public RotationConfig
    (
        boolean enabled,
        float speed,
        float variance,
        float multiplier2D,
        float multiplier3D,
        int defaultsMask,
        kotlin.jvm.internal.DefaultConstructorMarker marker
    )
    {
        // Bits map in parameter order: 1 enabled, 2 speed, 4 variance, 8 multiplier2D, 16
        // multiplier3D. For example, mask 6 keeps enabled and both multipliers as passed but sets
        // speed 1.0 and variance 0.5.
        this((defaultsMask & 1) != 0 ? true : enabled,
            (defaultsMask & 2) != 0 ? 1.0F : speed,
            (defaultsMask & 4) != 0 ? 0.5F : variance,
            (defaultsMask & 8) != 0 ? 8.0F : multiplier2D,
            (defaultsMask & 0x10) != 0 ? 1.5F : multiplier3D);
    }

    public final boolean isEnabled() { return this.enabled; }
    public final float getMultiplier2D() { return this.multiplier2D; }
    public final float getMultiplier3D() { return this.multiplier3D; }
    public final float getSpeed() { return this.speed; }
    public final float getVariance() { return this.variance; }

    @Override
    public boolean equals(Object other) {
        if ((this) == other) return true;
        if (!(other instanceof RotationConfig)) return false;
        RotationConfig aboutThisType = (RotationConfig) other;
        if(this.enabled != aboutThisType.enabled) return false;
        // Objects.equals boxes the floats and compares them with Float.equals, so NaN matches NaN
        // and 0.0 differs from -0.0, which agrees with Float.hashCode below.
        if(!java.util.Objects.equals(this.speed,aboutThisType.speed)) return false;
        if(!java.util.Objects.equals(this.variance,aboutThisType.variance)) return false;
        if(!java.util.Objects.equals(this.multiplier2D,aboutThisType.multiplier2D)) return false;
        if(!java.util.Objects.equals(this.multiplier3D,aboutThisType.multiplier3D)) return false;
        return true;
    }
    @Override
    public int hashCode() {
        int result = 0;
        // Starting from 0, each field is folded in as result times 31 plus its hash, in
        // declaration order, so equal configs hash equally.
        result = (result * 31) + (this.enabled ? 1 : 0);
        result = (result * 31) + Float.hashCode(this.speed);
        result = (result * 31) + Float.hashCode(this.variance);
        result = (result * 31) + Float.hashCode(this.multiplier2D);
        result = (result * 31) + Float.hashCode(this.multiplier3D);
        return result;
    }
    @Override
    public String toString() {
        return new StringBuilder()
            .append("Rotation")
            .append("(")
            .append("enabled=").append(this.enabled).append(", ")
            .append("speed=").append(this.speed).append(", ")
            .append("variance=").append(this.variance).append(", ")
            .append("multiplier2D=").append(this.multiplier2D).append(", ")
            .append("multiplier3D=").append(this.multiplier3D)
            .append(")")
            .toString();
    }

    public static final  class Companion {
        private Companion() {}

        /**
         * The marker argument is ignored; this constructor only delegates to the private one.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
