/*
 * Immutable name and type entry, optionally tied to a Table with a position and primary flag;
 * Table.getColumnsByName filters entries by name and orders them by position.
 */
package app.core;

public final class Column {
    
    private final Table table;
    private final String name;
    private final boolean primary;
    private final String type;
    private final int position;
    
    public Column(Table table, String name, boolean primary, String type, int position) {
        this.table = table;
        this.name = name;
        this.primary = primary;
        this.type = type;
        this.position = position;
    }

    /**
     * Leaves table null, sets primary to true and position to 0, so entries built this way all tie
     * when sorted by position.
     */
    public Column(String name, String type) {
        this(null, name, true, type, 0);
    }
    
    public Table getTable() {
        return table;
    }
    
    public int getPosition() {
        return position;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isPrimary() {
        return primary;
    }
    
    public String getType() {
        return type;
    }
}
