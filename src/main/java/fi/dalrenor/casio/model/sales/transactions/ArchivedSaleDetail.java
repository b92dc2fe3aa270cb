/*
 * Keeps DailySaleDetail's field layout unchanged and only points it, through @TableInfo, at table
 * CST012 in ARCHIVE. The key is the same as the daily detail table's: terminal, consecutive
 * number, line number and creation time.
 */
package fi.dalrenor.casio.model.sales.transactions;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Version;

@TableInfo(tablename = "CST012", database = "ARCHIVE", primaryKey = { "TERMINALNUMBER", "CONSECNUMBER", "LINENUMBER", "CREATEDATETIME" } )
public class ArchivedSaleDetail extends DailySaleDetail {

	public ArchivedSaleDetail(Version.VERSION version) {
		super(version);
	}

	public ArchivedSaleDetail(Version.VERSION version, Cursor cursor) throws CasioException {
		super(version);
		parse(cursor);
	}
}
