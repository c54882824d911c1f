/*
 * Fills its template with the generic datasource from getOrderDatasource, building a new one on
 * every call and adding nothing of its own.
 */
package order.output;

import common.db.Conn;

import core.forms.Form;

import java.sql.SQLException;

import report.model.Datasource;

public class PrintExcelDocument extends OrderPrint {

    public PrintExcelDocument(String templateName, int orderId, Conn conn, Form form) {
        super(templateName, orderId, conn, form);
    }

    @Override
    public Datasource getDatasource() throws SQLException {
        return getOrderDatasource();
    }
}
