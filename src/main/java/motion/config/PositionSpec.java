package motion.config;

/**
 * Base of the position kinds nested below; each subclass passes null to the marker-taking
 * constructor.
 */
public abstract class PositionSpec {
   
	private PositionSpec(){}

	public PositionSpec(kotlin.jvm.internal.DefaultConstructorMarker marker) {
		// The marker argument is ignored; this only chains to the private no-argument constructor.
		this();
	}
	
    public static final class AbsolutePosition  extends PositionSpec {
       

		/**
		 * Absolute coordinates are float while RelativePosition uses double, and each equals
		 * accepts only its own kind.
		 */
		private final float x;
        private final float y;

        public AbsolutePosition
        (
            float x,
            float y
        )
        {
            super(null);
            this.x = x;
            this.y = y;
        }

        public final float getX() { return x; }
        public final float getY() { return y; }

    	@Override
        public boolean equals(Object other) {
            if ((this) == other) return true;
            // An Absolute and a Relative with the same coordinates are never equal, because the
            // type check fails first.
            if (!(other instanceof PositionSpec.AbsolutePosition)) return false;
            PositionSpec.AbsolutePosition aboutThisType = (PositionSpec.AbsolutePosition) other;
            if(!java.util.Objects.equals(x,aboutThisType.x)) return false;
            if(!java.util.Objects.equals(y,aboutThisType.y)) return false;
            return true;
        }
        @Override
        public int hashCode() {
            int result = 0;
            // x is folded in before y with factor 31, so swapping them usually changes the hash.
            // Example: x=0, y=0 gives 0*31+0 = 0, then 0*31+0 = 0.
            result = (result * 31) + Float.hashCode(x);
            result = (result * 31) + Float.hashCode(y);
            return result;
        }
        @Override
        public String toString() {
            return new StringBuilder()
                .append("Absolute(")
                .append("x=").append(x).append(", ")
                .append("y=").append(y)
                .append(")")
                .toString();
        }
    }
    /**
     * Relative coordinates keep double precision and are hashed with Double.hashCode to match.
     */
    public static final class RelativePosition extends PositionSpec {
        private final double x;
        private final double y;

        public RelativePosition
        (
            double x,
            double y
        )
        {
            super(null);
            this.x = x;
            this.y = y;
        }

        public final double getX() { return x; }
        public final double getY() { return y; }

        @Override
        public boolean equals(Object other) {
            if ((this) == other) return true;
            if (!(other instanceof PositionSpec.RelativePosition)) return false;
            PositionSpec.RelativePosition aboutThisType = (PositionSpec.RelativePosition) other;
            if(!java.util.Objects.equals(x,aboutThisType.x)) return false;
            if(!java.util.Objects.equals(y,aboutThisType.y)) return false;
            return true;
        }
        @Override
        public int hashCode() {
            int result = 0;
            result = (result * 31) + Double.hashCode(x);
            result = (result * 31) + Double.hashCode(y);
            return result;
        }
        @Override
        public String toString() {
            return new StringBuilder()
                .append("Relative(")
                .append("x=").append(x).append(", ")
                .append("y=").append(y)
                .append(")")
                .toString();
        }
    }
    public static final  class BetweenPosition extends PositionSpec {
        /**
         * Either bound may be any PositionSpec, including another BetweenPosition, and toString
         * then prints the bounds nested.
         */
        private PositionSpec min;
        private PositionSpec max;
        public final PositionSpec getMax() { return max; }
        public final PositionSpec getMin() { return min; }

          
        @Override
        public boolean equals(Object other) {
            if ((this) == other) return true;
            if (!(other instanceof PositionSpec.BetweenPosition)) return false;
            PositionSpec.BetweenPosition aboutThisType = (PositionSpec.BetweenPosition) other;
            if(!java.util.Objects.equals(min,aboutThisType.min)) return false;
            if(!java.util.Objects.equals(max,aboutThisType.max)) return false;
            return true;
        }
        @Override
        public int hashCode() {
            int result = 0;
            result = (result * 31) + java.util.Objects.hashCode(this.min);
            result = (result * 31) + java.util.Objects.hashCode(this.max);
            return result;
        }
        @Override
        public String toString() {
            return new StringBuilder()
                .append("between")
                .append("(min=").append(min).append(", ")
                .append("max=").append(max)
                .append(")")
                .toString();
        }

        /**
         * The constructor is protected, so a BetweenPosition can be created only here, in this
         * package or in a subclass.
         */
        protected BetweenPosition() {
            super(null);
        }
    }
}
