/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import java.util.List;
import java.util.Vector;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * Fills the SelectQueryStatement tree from JSqlParser's. Columns, functions, CASE, sub-queries
 * and conditions become objects; any other expression is kept as its SQL text. A statement
 * whose tables could not be reached through the tree (WITH, SELECT INTO, a parenthesised join,
 * a table function, a set operation inside a set operation) is refused.
 */
public final class SelectQueryConverter
{
    private SelectQueryConverter()
    {
    }

    public static SelectQueryStatement parse(String sql) throws JSQLParserException
    {
        Statement statement;
        try
        {
            statement = CCJSqlParserUtil.parse(sql);
        }
        catch (JSQLParserException e)
        {
            // SQL Server's [bracketed] names.
            statement = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
        }
        if (!(statement instanceof Select))
        {
            throw new JSQLParserException("Only a SELECT statement can be parsed: " + sql);
        }
        return toStatement((Select) statement);
    }

    private static SelectQueryStatement toStatement(Select select) throws JSQLParserException
    {
        if (select.getWithItemsList() != null)
        {
            throw new JSQLParserException("WITH is not supported: " + select);
        }
        if (select instanceof ParenthesedSelect)
        {
            ParenthesedSelect parenthesed = (ParenthesedSelect) select;
            if (parenthesed.getOrderByElements() != null || parenthesed.getLimit() != null || parenthesed.getOffset() != null || parenthesed.getFetch() != null)
            {
                throw new JSQLParserException("ORDER BY or LIMIT after a parenthesised query is not supported: " + select);
            }
            return toStatement(parenthesed.getSelect());
        }
        if (select instanceof SetOperationList)
        {
            return toStatement((SetOperationList) select);
        }
        if (select instanceof PlainSelect)
        {
            return toStatement((PlainSelect) select);
        }
        throw new JSQLParserException("Not supported: " + select);
    }

    private static SelectQueryStatement toStatement(SetOperationList list) throws JSQLParserException
    {
        SelectQueryStatement first = null;
        SelectQueryStatement last = null;
        for (int i = 0; i < list.getSelects().size(); i++)
        {
            Select select = list.getSelect(i);
            boolean braced = select instanceof ParenthesedSelect;
            if (braced && !(((ParenthesedSelect) select).getSelect() instanceof PlainSelect) || select instanceof SetOperationList)
            {
                throw new JSQLParserException("A set operation inside a set operation is not supported: " + list);
            }
            SelectQueryStatement query = toStatement(select);
            query.braced = braced;
            if (first == null)
            {
                first = query;
            }
            else
            {
                SetOperatorClause clause = new SetOperatorClause();
                clause.setClause = list.getOperation(i - 1).toString();
                clause.setSelectQueryStatement(query);
                last.setSetOperatorClause(clause);
            }
            last = query;
        }
        StringBuilder tail = new StringBuilder();
        if (list.getOrderByElements() != null)
        {
            tail.append(Select.orderByToString(list.getOrderByElements()));
        }
        for (Object part : new Object[] {list.getLimit(), list.getOffset(), list.getFetch()})
        {
            if (part != null)
            {
                tail.append(part);
            }
        }
        if (tail.length() > 0)
        {
            first.setOperationTail = tail.toString();
        }
        return first;
    }

    private static SelectQueryStatement toStatement(PlainSelect plainSelect) throws JSQLParserException
    {
        if (plainSelect.getIntoTables() != null)
        {
            throw new JSQLParserException("SELECT INTO is not supported: " + plainSelect);
        }
        SelectQueryStatement query = new SelectQueryStatement();
        SelectStatement selectStatement = new SelectStatement();
        String qualifier = (plainSelect.getDistinct() == null ? "" : plainSelect.getDistinct() + " ") + (plainSelect.getTop() == null ? "" : plainSelect.getTop());
        selectStatement.selectQualifier = qualifier.isEmpty() ? null : qualifier.trim();
        Vector items = new Vector();
        for (SelectItem<?> item : plainSelect.getSelectItems())
        {
            SelectColumn column = toSelectColumn(item.getExpression());
            column.aliasName = item.getAlias() == null ? null : item.getAlias().getName();
            items.add(column);
        }
        selectStatement.setSelectItemList(items);
        query.setSelectStatement(selectStatement);
        if (plainSelect.getFromItem() != null)
        {
            Vector fromItems = new Vector();
            fromItems.add(toFromTable(plainSelect.getFromItem()));
            if (plainSelect.getJoins() != null)
            {
                for (Join join : plainSelect.getJoins())
                {
                    fromItems.add(toFromTable(join));
                }
            }
            FromClause fromClause = new FromClause();
            fromClause.setFromItemList(fromItems);
            query.setFromClause(fromClause);
        }
        if (plainSelect.getWhere() != null)
        {
            query.setWhereExpression(toWhereExpression(plainSelect.getWhere()));
        }
        query.tail = tail(plainSelect);
        return query;
    }

    /**
     * GROUP BY, HAVING, ORDER BY, LIMIT and whatever else follows WHERE, as JSqlParser prints it:
     * the query printed again with its leading clauses replaced, less its leading "SELECT * FROM T".
     */
    private static String tail(PlainSelect plainSelect) throws JSQLParserException
    {
        String sql = plainSelect.toString();
        plainSelect.setDistinct(null);
        plainSelect.setTop(null);
        plainSelect.setSelectItems(List.of(new SelectItem<>(new AllColumns())));
        plainSelect.setFromItem(new Table("T"));
        plainSelect.setJoins(null);
        plainSelect.setWhere(null);
        String tail = plainSelect.toString();
        if (!tail.startsWith("SELECT * FROM T"))
        {
            throw new JSQLParserException("Not supported: " + sql);
        }
        tail = tail.substring("SELECT * FROM T".length());
        return tail.isEmpty() ? null : tail;
    }

    private static FromTable toFromTable(Join join) throws JSQLParserException
    {
        if (join.isApply() || join.isWindowJoin())
        {
            throw new JSQLParserException("Not supported: " + join);
        }
        FromTable fromTable = toFromTable(join.getRightItem());
        if (!join.isSimple())
        {
            StringBuilder clause = new StringBuilder();
            if (join.isNatural())
            {
                clause.append("NATURAL ");
            }
            clause.append(join.isLeft() ? "LEFT " : join.isRight() ? "RIGHT " : join.isFull() ? "FULL " : "");
            clause.append(join.isOuter() ? "OUTER " : join.isInner() ? "INNER " : join.isCross() ? "CROSS " : join.isSemi() ? "SEMI " : "");
            fromTable.joinClause = join.isStraight() ? "STRAIGHT_JOIN" : clause.append("JOIN").toString();
        }
        Vector joinExpression = new Vector();
        if (!join.getOnExpressions().isEmpty())
        {
            for (Expression on : join.getOnExpressions())
            {
                joinExpression.add(toWhereExpression(on));
            }
            fromTable.setOnOrUsingJoin("ON");
            fromTable.setJoinExpression(joinExpression);
        }
        else if (join.getUsingColumns() != null && !join.getUsingColumns().isEmpty())
        {
            joinExpression.add(Select.getStringList(join.getUsingColumns(), true, true));
            fromTable.setOnOrUsingJoin("USING");
            fromTable.setJoinExpression(joinExpression);
        }
        return fromTable;
    }

    private static FromTable toFromTable(FromItem fromItem) throws JSQLParserException
    {
        FromTable fromTable = new FromTable();
        if (fromItem instanceof Table)
        {
            fromTable.setTableName(((Table) fromItem).getFullyQualifiedName());
        }
        else if (fromItem instanceof ParenthesedSelect)
        {
            fromTable.setTableName(toStatement((Select) fromItem));
        }
        else
        {
            throw new JSQLParserException("Not supported in FROM: " + fromItem);
        }
        if (fromItem.getAlias() != null)
        {
            fromTable.setAliasName(fromItem.getAlias().getName());
        }
        return fromTable;
    }

    private static WhereExpression toWhereExpression(Expression expression) throws JSQLParserException
    {
        WhereExpression whereExpression = new WhereExpression();
        addCondition(whereExpression, expression);
        return whereExpression;
    }

    private static void addCondition(WhereExpression whereExpression, Expression expression) throws JSQLParserException
    {
        if (expression instanceof AndExpression || expression instanceof OrExpression)
        {
            BinaryExpression binary = (BinaryExpression) expression;
            addCondition(whereExpression, binary.getLeftExpression());
            whereExpression.addOperator(expression instanceof AndExpression ? "AND" : "OR");
            addCondition(whereExpression, binary.getRightExpression());
        }
        else if (expression instanceof Parenthesis)
        {
            WhereExpression nested = toWhereExpression(((Parenthesis) expression).getExpression());
            nested.addOpenBrace("(");
            nested.addCloseBrace(")");
            whereExpression.addWhereExpression(nested);
        }
        else
        {
            whereExpression.addWhereItem(toWhereItem(expression));
        }
    }

    private static WhereItem toWhereItem(Expression expression) throws JSQLParserException
    {
        WhereItem whereItem = new WhereItem();
        Expression left = expression;
        Vector right = null;
        if (expression instanceof IsNullExpression)
        {
            IsNullExpression isNull = (IsNullExpression) expression;
            left = isNull.getLeftExpression();
            whereItem.setOperator(isNull.isNot() ? "IS NOT" : "IS");
            right = tokens("NULL");
        }
        else if (expression instanceof InExpression)
        {
            InExpression in = (InExpression) expression;
            left = in.getLeftExpression();
            whereItem.setOperator(in.isNot() ? "NOT IN" : "IN");
            if (in.getRightExpression() instanceof ParenthesedSelect)
            {
                whereItem.setRightWhereSubQuery(toStatement((Select) in.getRightExpression()));
            }
            else
            {
                right = tokens(in.getRightExpression().toString());
            }
        }
        else if (expression instanceof Between)
        {
            Between between = (Between) expression;
            left = between.getLeftExpression();
            whereItem.setOperator(between.isNot() ? "NOT BETWEEN" : "BETWEEN");
            right = toTokens(between.getBetweenExpressionStart());
            right.add("AND");
            right.addAll(toTokens(between.getBetweenExpressionEnd()));
        }
        else if (expression instanceof ExistsExpression && ((ExistsExpression) expression).getRightExpression() instanceof ParenthesedSelect)
        {
            ExistsExpression exists = (ExistsExpression) expression;
            left = null;
            whereItem.setOperator(exists.isNot() ? "NOT EXISTS" : "EXISTS");
            whereItem.setRightWhereSubQuery(toStatement((Select) exists.getRightExpression()));
        }
        else if (expression instanceof LikeExpression)
        {
            LikeExpression like = (LikeExpression) expression;
            left = like.getLeftExpression();
            whereItem.setOperator((like.isNot() ? "NOT " : "") + like.getLikeKeyWord());
            right = toTokens(like.getRightExpression());
            if (like.getEscape() != null)
            {
                right.add("ESCAPE");
                right.add(like.getEscape().toString());
            }
        }
        else if (expression instanceof ComparisonOperator)
        {
            ComparisonOperator comparison = (ComparisonOperator) expression;
            left = comparison.getLeftExpression();
            whereItem.setOperator(comparison.getStringExpression());
            right = toTokens(comparison.getRightExpression());
        }
        if (left != null)
        {
            WhereColumn leftColumn = new WhereColumn();
            leftColumn.setColumnExpression(toTokens(left));
            whereItem.setLeftWhereExp(leftColumn);
        }
        if (right != null)
        {
            WhereColumn rightColumn = new WhereColumn();
            rightColumn.setColumnExpression(right);
            whereItem.setRightWhereExp(rightColumn);
        }
        return whereItem;
    }

    private static SelectColumn toSelectColumn(Expression expression) throws JSQLParserException
    {
        SelectColumn selectColumn = new SelectColumn();
        selectColumn.setColumnExpression(toTokens(expression));
        return selectColumn;
    }

    private static Vector tokens(Object... tokens)
    {
        Vector vector = new Vector();
        for (Object token : tokens)
        {
            vector.add(token);
        }
        return vector;
    }

    private static Vector toTokens(Expression expression) throws JSQLParserException
    {
        if (expression instanceof AllTableColumns)
        {
            TableColumn tableColumn = new TableColumn();
            tableColumn.setTableName(((AllTableColumns) expression).getTable().getFullyQualifiedName());
            tableColumn.setColumnName("*");
            return tokens(tableColumn);
        }
        if (expression instanceof AllColumns)
        {
            return tokens("*");
        }
        if (expression instanceof Column && ((Column) expression).getArrayConstructor() == null)
        {
            Column column = (Column) expression;
            TableColumn tableColumn = new TableColumn();
            String table = column.getTable() == null ? null : column.getTable().getFullyQualifiedName();
            tableColumn.setTableName(table == null || table.isEmpty() ? null : table);
            tableColumn.setColumnName(column.getColumnName());
            return tokens(tableColumn);
        }
        if (expression != null && expression.getClass() == Function.class && isPlainCall((Function) expression))
        {
            return tokens(toFunctionCalls((Function) expression));
        }
        if (expression instanceof CaseExpression)
        {
            CaseStatement caseStatement = toCaseStatement((CaseExpression) expression);
            return ((CaseExpression) expression).isUsingBrackets() ? tokens("(", caseStatement, ")") : tokens(caseStatement);
        }
        if (expression instanceof ParenthesedSelect)
        {
            return tokens(toStatement((Select) expression));
        }
        if (expression instanceof Parenthesis)
        {
            Vector tokens = tokens("(");
            tokens.addAll(toTokens(((Parenthesis) expression).getExpression()));
            tokens.add(")");
            return tokens;
        }
        if (expression instanceof CastExpression && ((CastExpression) expression).getColumnDefinitions() == null)
        {
            CastExpression cast = (CastExpression) expression;
            Vector tokens = cast.isUseCastKeyword() ? tokens(cast.keyword + "(") : new Vector();
            tokens.addAll(toTokens(cast.getLeftExpression()));
            tokens.add(cast.isUseCastKeyword() ? "AS " + cast.getColDataType() + ")" : "::" + cast.getColDataType());
            return tokens;
        }
        if (expression instanceof BinaryExpression && !(expression instanceof LikeExpression))
        {
            BinaryExpression binary = (BinaryExpression) expression;
            Vector tokens = toTokens(binary.getLeftExpression());
            tokens.add(binary.getStringExpression());
            tokens.addAll(toTokens(binary.getRightExpression()));
            return tokens;
        }
        return tokens(String.valueOf(expression));
    }

    private static boolean isPlainCall(Function function)
    {
        return function.getKeep() == null && function.getNamedParameters() == null && function.getAttribute() == null && function.getOrderByElements() == null
                && !function.isIgnoreNulls() && !function.isEscaped() && !function.isUnique();
    }

    private static FunctionCalls toFunctionCalls(Function function) throws JSQLParserException
    {
        FunctionCalls functionCalls = new FunctionCalls();
        functionCalls.setFunctionName(function.getName());
        functionCalls.setArgumentQualifier(function.isDistinct() ? "DISTINCT" : null);
        Vector arguments = new Vector();
        if (function.isAllColumns())
        {
            arguments.add("*");
        }
        else if (function.getParameters() != null)
        {
            for (Expression parameter : function.getParameters())
            {
                arguments.add(parameter instanceof AllColumns && !(parameter instanceof AllTableColumns) ? "*" : toSelectColumn(parameter));
            }
        }
        functionCalls.setFunctionArguments(arguments);
        return functionCalls;
    }

    private static CaseStatement toCaseStatement(CaseExpression caseExpression) throws JSQLParserException
    {
        CaseStatement caseStatement = new CaseStatement();
        if (caseExpression.getSwitchExpression() != null)
        {
            caseStatement.setCaseCondition(toWhereExpression(caseExpression.getSwitchExpression()));
        }
        Vector whenStatements = new Vector();
        for (WhenClause whenClause : caseExpression.getWhenClauses())
        {
            WhenStatement whenStatement = new WhenStatement();
            whenStatement.setWhenCondition(toWhereExpression(whenClause.getWhenExpression()));
            whenStatement.setThenStatement(toSelectColumn(whenClause.getThenExpression()));
            whenStatements.add(whenStatement);
        }
        caseStatement.setWhenStatementList(whenStatements);
        if (caseExpression.getElseExpression() != null)
        {
            caseStatement.elseStatement = toSelectColumn(caseExpression.getElseExpression());
        }
        return caseStatement;
    }
}
