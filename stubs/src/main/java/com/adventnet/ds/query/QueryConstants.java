/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

/** The comparator codes of {@link Criteria} and the join types of {@link Join}. */
public interface QueryConstants
{
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;
    int STARTS_WITH = 20;

    int LEFT_JOIN = 1;
    int INNER_JOIN = 2;
}
