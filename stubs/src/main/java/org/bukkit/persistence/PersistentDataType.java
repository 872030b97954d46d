package org.bukkit.persistence;

/** Stand-in for the Paper API: how a value is kept in a PersistentDataContainer. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    /** A type kept as itself. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) { this.type = type; }

        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
    }
}
