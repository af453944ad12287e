/*
 * A concrete subclass of KNYPreparedStatement that adds nothing;
 * KNYBasePreparedStatementBuilder.build returns one for every statement kind it makes.
 */
package com.wellato.sdkcommons.Database;

import android.util.Pair;

import java.util.ArrayList;

/**
 * A prepared statement that creates, updates or deletes rows.
 */
public class KNYCUDPreparedStatement extends KNYPreparedStatement {

    public KNYCUDPreparedStatement(String query, ArrayList<Pair<KNYSQLType, Object>> values) {
        super(query, values);
    }
}
