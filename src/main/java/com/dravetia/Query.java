package com.dravetia;

/**
 * Queries for retrieving data from the server
 */
public class Query {

    /**
     * Every setter returns this, so calls chain and each one overwrites its earlier value.
     */
    transient DraveTia client;

    /**
     * 'v' orders by value and 'k' by key; the char default '\0' means no ordering was chosen.
     */
    char orderMode;

    String orderPath;

    /**
     * A null filter field means that bound was never set.
     */
    Object equalValue;
    Object greaterEqualValue;
    Object lessEqualValue;

    Object greaterThanValue;

    Object lessThanValue;

    /**
     * Zero, the int default, means no limit was set.
     */
    int limitFirst;
    int limitLast;

    public Query(DraveTia client) {
        this.client = client;
    }

    /**
     * <p>Order by value and specific object path in the JSON tree</pre>
     *
     * @param orderPath The box path by which to order
     * @return Returns a Query object with the value of ordering set
     */
    public Query orderByValue(String orderPath) {
        // Slashes become dots, so "users/age" is stored as "users.age". A null orderPath throws
        // NullPointerException here.
        orderMode = 'v';
        this.orderPath = orderPath.replace('/', '.');
        return this;
    }

    /**
     * Order by value
     *
     * @return Returns a Query object with the value of ordering set
     */
    public Query orderByValue() {
        // Leaves any orderPath set by an earlier call as it is.
        orderMode = 'v';
        return this;
    }

    /**
     * Order by key
     *
     * @return Returns a Query object with the value of ordering set
     */
    public Query orderByKey() {
        orderMode = 'k';
        return this;
    }

    /**
     * Sets an equal value to filter
     *
     * @param equalValue An object to compare with
     * @return Returns a Query object with the value of equalValue set
     */
    public Query equalTo(Object equalValue) {
        this.equalValue = equalValue;
        return this;
    }

    /**
     * Sets a greater or equal to value to filter
     *
     * @param greaterEqualValue An object to compare with
     * @return Returns a Query object with the value of greaterEqualValue set
     */
    public Query greaterEqual(Object greaterEqualValue) {
        this.greaterEqualValue = greaterEqualValue;
        return this;
    }

    /**
     * Sets a lesser of equal to value to filter
     *
     * @param lessEqualValue An object to compare with
     * @return Returns a Query object with the value of lessEqualValue set
     */
    public Query lessEqual(Object lessEqualValue) {
        this.lessEqualValue = lessEqualValue;
        return this;
    }

    /**
     * Sets a greater than value to filter
     *
     * @param greaterThanValue An object to compare with
     * @return Returns a Query object with the value of greaterThanValue set
     */
    public Query greaterThan(Object greaterThanValue) {
        this.greaterThanValue = greaterThanValue;
        return this;
    }

    /**
     * Sets a lesser than value to filter
     *
     * @param lessThanValue An object to compare with
     * @return Returns a Query object with the value of lessThanValue set
     */
    public Query lessThan(Object lessThanValue) {
        this.lessThanValue = lessThanValue;
        return this;
    }

    /**
     * Limit the query to the first n objects
     *
     * @param limitFirst The number by which to limit the first objects
     * @return Returns a Query object with the value of limitFirst set
     */
    public Query limitToFirst(int limitFirst) {
        this.limitFirst = limitFirst;
        return this;
    }

    /**
     * Limit the query to the last n objects
     *
     * @param limitLast The number by which to limit the last objects
     * @return Returns a Query object with the value of limitLast set
     */
    public Query limitToLast(int limitLast) {
        this.limitLast = limitLast;
        return this;
    }

    /**
     * Runs the query through the client
     *
     * @param listener       A <code>{@link GetListener}</code> callback function
     */
    public void get(GetListener listener) {
        // The whole Query object is handed to the client, which sends its fields but the client.
        client.get(this, listener);
    }
}
