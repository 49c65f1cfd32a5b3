/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A condition: a column compared with a value (a constant, an array or collection for IN, another
 * column, or a {@link DerivedColumn} sub-query), or two conditions joined by AND or OR, possibly
 * negated. A null value with EQUAL or NOT_EQUAL means IS NULL or IS NOT NULL. LIKE matches text
 * that holds the value anywhere (MFAConfigurationUtil reads every portal's "OPERATION_TFA_n" rule
 * with LIKE "OPERATION_TFA"), STARTS_WITH text that begins with it. Criteria never
 * change once made: and, or and negate return new ones.
 */
public class Criteria implements QueryConstants
{
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
    {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    /** This AND the other; a null other leaves this as it is. */
    public Criteria and(Criteria criteria)
    {
        return criteria == null ? this : new Criteria(this, " AND ", criteria);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    /** This OR the other; a null other leaves this as it is. */
    public Criteria or(Criteria criteria)
    {
        return criteria == null ? this : new Criteria(this, " OR ", criteria);
    }

    public Criteria negate()
    {
        Criteria criteria = leftCriteria == null ? new Criteria(column, value, comparator, caseSensitive) : new Criteria(leftCriteria, operator, rightCriteria);
        criteria.negated = !negated;
        return criteria;
    }

    public Criteria getLeftCriteria()
    {
        return leftCriteria;
    }

    public Criteria getRightCriteria()
    {
        return rightCriteria;
    }

    /** " AND " or " OR " for a compound condition, else null. */
    public String getOperator()
    {
        return operator;
    }

    public Column getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }

    public int getComparator()
    {
        return comparator;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * The condition as SQL. With a params list, each constant becomes a ? and is added to it in
     * order; with null, constants are written into the text.
     */
    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder();
        appendSQL(sql, params);
        return sql.toString();
    }

    void appendSQL(StringBuilder sql, List<Object> params)
    {
        if (negated)
        {
            sql.append("NOT ");
        }
        sql.append('(');
        if (leftCriteria != null)
        {
            leftCriteria.appendSQL(sql, params);
            sql.append(operator);
            rightCriteria.appendSQL(sql, params);
        }
        else
        {
            appendLeafSQL(sql, params);
        }
        sql.append(')');
    }

    private void appendLeafSQL(StringBuilder sql, List<Object> params)
    {
        if (value == null && (comparator == EQUAL || comparator == NOT_EQUAL))
        {
            column.appendSQL(sql, params);
            sql.append(comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
            return;
        }
        if (comparator == IN || comparator == NOT_IN)
        {
            if (value instanceof DerivedColumn || value instanceof SelectQuery)
            {
                appendColumn(sql, params);
                sql.append(comparator == IN ? " IN " : " NOT IN ");
                appendValue(sql, params, value);
                return;
            }
            List<Object> values = toList(value);
            if (values.isEmpty())
            {
                sql.append(comparator == IN ? "1 = 0" : "1 = 1");
                return;
            }
            appendColumn(sql, params);
            sql.append(comparator == IN ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.size(); i++)
            {
                sql.append(i == 0 ? "" : ", ");
                appendValue(sql, params, values.get(i));
            }
            sql.append(')');
            return;
        }
        if (comparator == BETWEEN || comparator == NOT_BETWEEN)
        {
            List<Object> values = toList(value);
            appendColumn(sql, params);
            sql.append(comparator == BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
            appendValue(sql, params, values.get(0));
            sql.append(" AND ");
            appendValue(sql, params, values.get(1));
            return;
        }
        appendColumn(sql, params);
        switch (comparator)
        {
            case EQUAL: sql.append(" = "); break;
            case NOT_EQUAL: sql.append(" <> "); break;
            case LIKE:
            case NOT_LIKE:
                sql.append(comparator == LIKE ? " LIKE " : " NOT LIKE ");
                appendValue(sql, params, "%" + escapeLike(String.valueOf(value)) + "%");
                return;
            case GREATER_EQUAL: sql.append(" >= "); break;
            case GREATER_THAN: sql.append(" > "); break;
            case LESS_EQUAL: sql.append(" <= "); break;
            case LESS_THAN: sql.append(" < "); break;
            case STARTS_WITH:
                sql.append(" LIKE ");
                appendValue(sql, params, escapeLike(String.valueOf(value)) + "%");
                return;
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
        appendValue(sql, params, value);
    }

    private void appendColumn(StringBuilder sql, List<Object> params)
    {
        if (!caseSensitive)
        {
            sql.append("UPPER(");
            column.appendSQL(sql, params);
            sql.append(')');
        }
        else
        {
            column.appendSQL(sql, params);
        }
    }

    private void appendValue(StringBuilder sql, List<Object> params, Object v)
    {
        if (v instanceof Column)
        {
            if (!caseSensitive && !(v instanceof DerivedColumn))
            {
                sql.append("UPPER(");
                ((Column) v).appendSQL(sql, params);
                sql.append(')');
            }
            else
            {
                ((Column) v).appendSQL(sql, params);
            }
            return;
        }
        if (v instanceof SelectQuery)
        {
            ((SelectQueryImpl) v).appendSubQuerySQL(sql, params);
            return;
        }
        if (v instanceof Character)
        {
            v = v.toString();
        }
        if (!caseSensitive && v instanceof String)
        {
            v = ((String) v).toUpperCase(Locale.ROOT);
        }
        appendConstant(sql, params, v);
    }

    /** " WHERE " and the criteria, when there are criteria. */
    static void appendWhere(StringBuilder sql, List<Object> params, Criteria criteria)
    {
        if (criteria != null)
        {
            sql.append(" WHERE ");
            criteria.appendSQL(sql, params);
        }
    }

    /** A constant: a ? added to params, or, with no params, a literal. */
    static void appendConstant(StringBuilder sql, List<Object> params, Object v)
    {
        if (params != null)
        {
            sql.append('?');
            params.add(v);
        }
        else if (v == null)
        {
            sql.append("NULL");
        }
        else if (v instanceof Number || v instanceof Boolean)
        {
            sql.append(v);
        }
        else
        {
            sql.append('\'').append(v.toString().replace("'", "''")).append('\'');
        }
    }

    private static String escapeLike(String s)
    {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static List<Object> toList(Object v)
    {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection)
        {
            list.addAll((Collection<?>) v);
        }
        else if (v != null && v.getClass().isArray())
        {
            for (int i = 0; i < Array.getLength(v); i++)
            {
                list.add(Array.get(v, i));
            }
        }
        else
        {
            list.add(v);
        }
        return list;
    }

    /**
     * Whether the row meets this condition, compared as the database would: by the row's values of
     * the named columns (a column value on the right is read from the same row). A sub-query value
     * can't be judged in memory.
     */
    public boolean matches(Row row)
    {
        boolean result;
        if (leftCriteria != null)
        {
            result = " AND ".equals(operator) ? leftCriteria.matches(row) && rightCriteria.matches(row) : leftCriteria.matches(row) || rightCriteria.matches(row);
        }
        else
        {
            result = matchesLeaf(row);
        }
        return negated != result;
    }

    private boolean matchesLeaf(Row row)
    {
        if (value instanceof DerivedColumn || value instanceof SelectQuery)
        {
            throw new UnsupportedOperationException("A sub-query criteria can't be matched in memory: " + this);
        }
        Object actual = row.get(column.getColumnName());
        Object v = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        if (v == null && (comparator == EQUAL || comparator == NOT_EQUAL))
        {
            return (actual == null) == (comparator == EQUAL);
        }
        if (actual == null)
        {
            return false;
        }
        switch (comparator)
        {
            case EQUAL: return compare(actual, v) == 0;
            case NOT_EQUAL: return v != null && compare(actual, v) != 0;
            case GREATER_EQUAL: return v != null && compare(actual, v) >= 0;
            case GREATER_THAN: return v != null && compare(actual, v) > 0;
            case LESS_EQUAL: return v != null && compare(actual, v) <= 0;
            case LESS_THAN: return v != null && compare(actual, v) < 0;
            case LIKE: return like(actual, "%" + escapeLike(String.valueOf(v)) + "%");
            case NOT_LIKE: return !like(actual, "%" + escapeLike(String.valueOf(v)) + "%");
            case STARTS_WITH: return like(actual, escapeLike(String.valueOf(v)) + "%");
            case IN:
            case NOT_IN:
                boolean found = false;
                for (Object each : toList(v))
                {
                    found = found || (each != null && compare(actual, each) == 0);
                }
                return found == (comparator == IN);
            case BETWEEN:
            case NOT_BETWEEN:
                List<Object> bounds = toList(v);
                boolean within = compare(actual, bounds.get(0)) >= 0 && compare(actual, bounds.get(1)) <= 0;
                return within == (comparator == BETWEEN);
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    /**
     * Numbers by value, text by text (ignoring case when asked), other values by their order; two
     * other values that are not equal (such as the keys of two new rows) never compare as 0.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(Object a, Object b)
    {
        if (a.equals(b))
        {
            return 0;
        }
        if (a instanceof Number || b instanceof Number)
        {
            try
            {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
            catch (NumberFormatException e)
            {
                // not both numbers: compared as below
            }
        }
        if (a instanceof String || b instanceof String)
        {
            return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b))
        {
            return ((Comparable) a).compareTo(b);
        }
        int c = a.toString().compareTo(b.toString());
        return c != 0 ? c : 1;
    }

    /** SQL LIKE: % any text, _ one character, \ escapes the next one. */
    private boolean like(Object actual, String pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length())
            {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            }
            else if (c == '%')
            {
                regex.append(".*");
            }
            else if (c == '_')
            {
                regex.append('.');
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(regex.toString(), flags).matcher(actual.toString()).matches();
    }

    @Override
    public String toString()
    {
        return toSQL(null);
    }
}
