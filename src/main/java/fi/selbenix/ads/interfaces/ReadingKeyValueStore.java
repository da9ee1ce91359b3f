/*
 * Read-only key-value access: get returns the value stored under a name.
 */
package fi.selbenix.ads.interfaces;

public interface ReadingKeyValueStore {
    String get(String name);
}
