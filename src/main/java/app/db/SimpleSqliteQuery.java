/*
 * Holds a SQL string with an optional argument array and binds those arguments onto a
 * SqliteProgram according to each one's Java type. bindTo passes the stored array to bindAll,
 * which walks it in order and calls bindArgument for each element with its position.
 */
package app.db;

public final class SimpleSqliteQuery implements SqliteQuery {
    private final Object[] bindArgs;
    private final String query;

    public SimpleSqliteQuery(String query) {
        this(query, (Object[]) null);
    }

    public SimpleSqliteQuery(String query, Object[] bindArgs) {
        this.query = query;
        this.bindArgs = bindArgs;
    }


    /**
     * Maps each boxed value to one of the program's bind calls. Float is widened to double.
     * Integer, Short and Byte are widened to long. Boolean becomes 1 or 0. Any other type throws
     * IllegalArgumentException.
     */
    private static void bindArgument(SqliteProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof byte[]) {
            program.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(index, ((Float) arg).floatValue());
        } else if (arg instanceof Double) {
            program.bindDouble(index, ((Double) arg).doubleValue());
        } else if (arg instanceof Long) {
            program.bindLong(index, ((Long) arg).longValue());
        } else if (arg instanceof Integer) {
            program.bindLong(index, ((Integer) arg).intValue());
        } else if (arg instanceof Short) {
            program.bindLong(index, ((Short) arg).shortValue());
        } else if (arg instanceof Byte) {
            program.bindLong(index, ((Byte) arg).byteValue());
        } else if (arg instanceof String) {
            program.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            program.bindLong(index, ((Boolean) arg).booleanValue() ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }


    /**
     * A null array binds nothing. Otherwise {"a", 5} yields bindString(1, "a") and then
     * bindLong(2, 5).
     */
    public  static void bindAll(SqliteProgram program, Object[] arguments) {
        if (arguments == null) {
            return;
        }
        // Bind indices are 1-based
        int index = 0;
        for (Object obj : arguments) {
            index++;
            bindArgument(program, index, obj);
        }
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public void bindTo(SqliteProgram program) {
        bindAll(program, this.bindArgs);
    }
}
