/* Stand-in for the relocated CSV strategy of the reporting-server upload tool: hands on to solr-commons-csv 1.4.1. */
package zr.org.apache.commons.csv;

public class CSVStrategy extends org.apache.commons.csv.CSVStrategy
{
    public CSVStrategy(char delimiter, char encapsulator, char commentStart)
    {
        super(delimiter, encapsulator, commentStart);
    }
}
