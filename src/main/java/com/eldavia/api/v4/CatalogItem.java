package com.eldavia.api.v4;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an item in a catalog
 *
 */
public class CatalogItem {

    /**
     * Values are strings when set through the setters, but an item built from a map keeps whatever
     * objects that map held, so the typed getters cast and assume the right type.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    /**
     * Creates a new catalog item. The catalog item is still not part of a catalog. After the catalog item has been created,
     * add it to a CatalogUpdater, then issue an update to add the item to the catalog
     *
     * @param id the ID of the item
     */
    public CatalogItem(String id) {
        this.set("item_id", id);
    }

    /**
     * Constructor for a catalog item from a map.
     *
     *
     * @param map the map of values
     */
    CatalogItem(Map map) {
        // Copies entries one level deep, so nested values are shared with the source map. Every
        // key must be a String, or the cast throws ClassCastException.
        for (Object key : map.keySet()) {
            this.map.put((String) key, map.get(key));
        }
    }

    /**
     * Gets the ENID of this item or null
     *
     * @return the ID or null
     */
    public String getID() {
        return getString("item_id");
    }

    /**
     * Sets the given value
     *
     * @param name  the name of the attribute
     * @param value the value to set
     */
    public void set(String name, String value) {
        map.put(name, value);
    }

    /**
     * Sets the given value
     *
     * @param name  the name of the attribute
     * @param value the value to set
     */
    public void set(String name, int value) {
        // Stored as text, so 42 becomes "42": getString returns "42" and getInteger parses it back
        // to 42.
        map.put(name, Integer.toString(value));
    }

    /**
     * Gets the string value for the given attribute
     *
     * @param name the name of the attribute
     * @return the string value or null if the attirbute has not been set
     */
    public String getString(String name) {
        // A value that is present but not a String, such as a nested map, throws
        // ClassCastException rather than returning null.
        return map.containsKey(name) ? (String) map.get(name) : null;
    }

    /**
     * Gets the map value for the given attribute
     *
     * @param name the name of the attribute
     * @return the map value or null if the attirbute has not been set
     */
    public Map getMap(String name) {
        return map.containsKey(name) ? (Map) map.get(name) : null;
    }

    /**
     * Gets the integer value for the given attribute
     *
     * @param name the name of the attribute
     * @return the integer value or null if the attirbute has not been set
     */
    public Integer getInteger(String name) {
        String sval = getString(name);
        // Null only when the attribute is absent; text that is not a whole number throws
        // NumberFormatException.
        return sval != null ? Integer.parseInt(sval) : null;
    }

    /**
     * Returns the live backing map, so changes made through it show up in this item.
     */
    Map<String, Object> getMap() {
        return this.map;
    }
}
