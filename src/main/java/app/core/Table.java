package app.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Collectors;

/**
 * Represents a node of the cluster with the shards it holds.
 */
public final class Table {

    private final String name;
    private final boolean master;

    /**
     * Shards on this node.
     */
    private final ArrayList<Column> columns = new ArrayList<>();

    /**
     * Creates a node entry.
     *
     * @param name   the node name
     * @param master true if this is the master node
     */
    public Table(String name, boolean master) {
        this.name = name;
        this.master = master;
    }

    /**
     * Adds a shard to this node.
     *
     * @param column the shard to add
     */
    public void addColumn(Column column) {
        // There is no duplicate check, and entries keep insertion order until queried.
        columns.add(column);
    }

    /**
     * Returns the shards of the index of the given name.
     *
     * @param name the index name
     *
     * @return matching shards sorted by shard number
     */
    public ArrayList<Column> getColumnsByName(String name) {
        // Exact, case-sensitive match on name. The result is a new list sorted by getPosition(),
        // so callers can change it without affecting this node.
        return columns.stream()
                .filter(column -> column.getName().equals(name))
                .sorted(Comparator.comparingInt(Column::getPosition))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns whether this node is the master node.
     *
     * @return true if master
     */
    public boolean isMaster() {
        return master;
    }

    /**
     * Returns the node name.
     *
     * @return the node name
     */
    public String getName() {
        // Cluster.addTable uses it as the case-insensitive sort key, so it must not be null.
        return name;
    }

    /**
     * Returns the node name for display.
     *
     * @return node name
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }
}
