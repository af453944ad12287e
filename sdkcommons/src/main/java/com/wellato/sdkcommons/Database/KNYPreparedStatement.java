/*
 * Holds a query and its bound values exactly as given. The list is kept by reference, so a
 * caller's later changes to it show through getValues.
 */
package com.wellato.sdkcommons.Database;

import android.util.Pair;

import java.util.ArrayList;

/**
 * A SQL statement with ? placeholders and the values to bind to them, in order.
 */
public abstract class KNYPreparedStatement {

    private final String query;
    private final ArrayList<Pair<KNYSQLType, Object>> values;

    protected KNYPreparedStatement(String query, ArrayList<Pair<KNYSQLType, Object>> values) {
        this.query = query;
        this.values = values;
    }

    public String getQuery() {
        return query;
    }

    public ArrayList<Pair<KNYSQLType, Object>> getValues() {
        return values;
    }
}
