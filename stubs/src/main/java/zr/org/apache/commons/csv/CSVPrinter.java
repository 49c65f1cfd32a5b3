/* Stand-in for the relocated CSV printer of the reporting-server upload tool: hands on to solr-commons-csv 1.4.1. */
package zr.org.apache.commons.csv;

import java.io.Writer;

public class CSVPrinter extends org.apache.commons.csv.CSVPrinter
{
    public CSVPrinter(Writer out)
    {
        super(out);
    }
}
