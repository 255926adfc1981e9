/*
 * Turns greenDAO conditions into the selection text and string arguments that a ContentResolver
 * query takes. Every add re-renders both from the full list, so the getters always reflect all
 * conditions added so far.
 */
package com.fentedex.netmaster.dao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects greenDAO conditions (such as Properties.ssid.eq(value)) into a selection and its
 * arguments for a ContentResolver call. The conditions are joined with AND; with none the
 * selection is null, which matches every row.
 */
public class WhereBuilder {

    private final List<WhereCondition> conditions = new ArrayList<WhereCondition>();
    private String selection;
    private String[] selectionArgs;

    public void add(WhereCondition condition) {
        conditions.add(condition);
        build();
    }

    /**
     * Renders the conditions added so far. add already does this, so the call is only needed to
     * pass the builder on in one expression.
     */
    public WhereBuilder build() {
        if (conditions.isEmpty()) {
            selection = null;
            selectionArgs = null;
            return this;
        }
        StringBuilder builder = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (WhereCondition condition : conditions) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            // The null prefix leaves column names unqualified. Values are appended in the same
            // loop, so each condition's ? placeholders line up with its own arguments.
            condition.appendTo(builder, null);
            condition.appendValuesTo(values);
        }
        selection = builder.toString();
        selectionArgs = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            // Each argument is sent as text, so an Integer 3 becomes "3".
            selectionArgs[i] = String.valueOf(values.get(i));
        }
        return this;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }
}
