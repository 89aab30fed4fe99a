package app.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Collectors;

/**
 * Represents a database table or view.
 */
public final class Table {

    private final String name;
    private final boolean view;

    /**
     * Table columns.
     */
    private final ArrayList<Column> columns = new ArrayList<>();

    /**
     * Creates a table entry.
     *
     * @param name the table name
     * @param view true if this is a view
     */
    public Table(String name, boolean view) {
        this.name = name;
        this.view = view;
    }

    /**
     * Adds a column to this table.
     *
     * @param column the column to add
     */
    public void addColumn(Column column) {
        columns.add(column);
    }

    /**
     * Returns columns matching the given name.
     *
     * @param name the column name
     *
     * @return matching columns sorted by position
     */
    public ArrayList<Column> getColumnsByName(String name) {
        return columns.stream()
                .filter(column -> column.getName().equals(name))
                .sorted(Comparator.comparingInt(Column::getPosition))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns whether this table is a database view.
     *
     * @return true if view
     */
    public boolean isView() {
        return view;
    }

    /**
     * Returns the table name.
     *
     * @return the table name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the table name for display.
     *
     * @return table name
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }
}
