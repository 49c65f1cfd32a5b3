package com.calvodex.mdh;

public class MDHConstants
{
    /** The size of one block of ids (ESMSequenceConfig) that a servicedesk instance is given. */
    public static final long MAX_NO_OF_ROWS_PER_HELPDESK = 1000000L;
}
