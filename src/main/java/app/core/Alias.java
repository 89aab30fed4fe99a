package app.core;

/**
 * Represents an alias of an index.
 */
public final class Alias {

    private final Index index;
    private final String name;

    /**
     * Creates an alias without a name.
     *
     * @param index the index the alias belongs to
     */
    public Alias(Index index) {
        this.index = index;
        // Unnamed aliases cannot go into Index.addAlias, whose sort calls getName(); toString also
        // returns null for them.
        this.name = null;
    }

    /**
     * Creates a named alias for the given index.
     *
     * @param index the target index
     * @param name  the alias name
     */
    public Alias(Index index, String name) {
        this.index = index;
        // The name is stored as given, with no check for null or empty.
        this.name = name;
    }

    /**
     * Returns the alias name.
     *
     * @return alias name, or null if unnamed
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the index this alias points to.
     *
     * @return the target index
     */
    public Index getIndex() {
        return index;
    }

    /**
     * Returns the alias name for display.
     *
     * @return alias name
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }
}
