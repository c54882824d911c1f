/*
 * Prints an order through OrderPrint in Word format, using the generic datasource from
 * getOrderDatasource.
 */
package order.output;

import common.db.Conn;

import core.forms.Form;

import java.sql.SQLException;

import report.OutputFormat;
import report.model.Datasource;

public class PrintWordDocument extends OrderPrint {
    
    /**
     * Stays null until the first getDatasource call, then is kept for the life of this instance,
     * so later changes to the order are not picked up.
     */
    private Datasource ds;
    
    public PrintWordDocument(String templateName, int orderId, Conn conn, Form form) {
        super(templateName, orderId, conn, form);
    }
    
    @Override
    protected OutputFormat getFormat() {
        return OutputFormat.WORD;
    }

    @Override
    public Datasource getDatasource() throws SQLException {
        if (ds == null) { // built once, then reused
            ds = getOrderDatasource();
        }
        return ds;
    }
    
}
