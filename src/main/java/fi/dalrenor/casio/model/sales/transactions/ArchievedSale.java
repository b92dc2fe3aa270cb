/*
 * Reuses DailySale's whole field layout and getters, but its @TableInfo maps it to table CST011 in
 * the ARCHIVE database under the same three-column key.
 */
package fi.dalrenor.casio.model.sales.transactions;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;

@TableInfo(tablename = "CST011", database = "ARCHIVE", primaryKey = { "TERMINALNUMBER", "CONSECNUMBER", "CREATEDATETIME" } )
public class ArchievedSale extends DailySale {
	public ArchievedSale(Version.VERSION version) {
		super(version);
	}

	public ArchievedSale(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}
}
