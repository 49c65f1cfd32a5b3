/*
 * Turns every row of a query DataSet into a JSON object keyed by column name and returns the rows
 * as {"data": [...]}. String cells pass through StringUtil's un-HTML trimming. Null cells become
 * JSON null only when the Query_Reports_API / Display_Null_Columns report parameter reads "true".
 * Otherwise they are put as a plain null, which org.json treats as leaving the key out.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryAPITransformer implements SDQueryExecutor.SDDataSetTransformer<JSONObject> {

    private static QueryAPITransformer transformer=null;

    /**
     * Lazily creates the shared instance; the private constructor leaves this as the only way to
     * obtain one.
     */
    public static QueryAPITransformer getTransformer(){
        if(transformer==null){
            transformer = new QueryAPITransformer();
        }
        return transformer;
    }

    private QueryAPITransformer(){
    }

    @Override
    public JSONObject transform(DataSet ds) throws SQLException {
        JSONArray reportArray = new JSONArray();
        int count = ds.getColumnCount();
        boolean renderNullColumns = false;
        try{
            // Boolean.parseBoolean gives false for null or any value other than a case-insensitive
            // "true", and a failed lookup also leaves the flag false.
            renderNullColumns = Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("Query_Reports_API","Display_Null_Columns"));
        } catch (Exception exception){
            exception.printStackTrace();
        }
        while (ds.next()) {
            JSONObject columnJson = new JSONObject();
            // DataSet columns are 1-based, so this runs from 1 through count inclusive.
            for (int i = 1; i <= count; i++){
                if(ds.getValue(i) != null && ds.getValue(i) instanceof String){
                    columnJson.put(ds.getColumnName(i), StringUtil.getInstance().getUnHTMLTrimmedString((String)ds.getValue(i),-1));
                } else {
                    Object value = ds.getValue(i);
                    columnJson.put(ds.getColumnName(i), (value == null && renderNullColumns)? JSONObject.NULL : value);
                }
            }
            reportArray.put(columnJson);
        }
        return new JSONObject().put("data", reportArray);
    }
}
