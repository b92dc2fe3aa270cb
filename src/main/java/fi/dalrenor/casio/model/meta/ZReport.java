package fi.dalrenor.casio.model.meta;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.summary.AnalysisConsolidation;
import fi.dalrenor.casio.model.summary.ClerkConsolidation;
import fi.dalrenor.casio.model.summary.CustomerGroupConsolidation;
import fi.dalrenor.casio.model.summary.DepartmentConsolidation;
import fi.dalrenor.casio.model.summary.FixedTotalConsolidation;
import fi.dalrenor.casio.model.summary.GroupConsolidation;
import fi.dalrenor.casio.model.summary.HourlyConsolidation;
import fi.dalrenor.casio.model.summary.ItemClassified1Consolidation;
import fi.dalrenor.casio.model.summary.ItemClassified2Consolidation;
import fi.dalrenor.casio.model.summary.ItemConsolidation;
import fi.dalrenor.casio.model.summary.MixNMatchConsolidation;
import fi.dalrenor.casio.model.summary.SalesTotalConsolidation;
import fi.dalrenor.casio.model.summary.TableAnalysisConsolidation;
import fi.dalrenor.casio.model.summary.TransactionKeyConsolidation;
import fi.dalrenor.casio.model.summary.backup.AnalysisConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.ClerkConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.CustomerGroupConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.DepartmentConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.FixedTotalConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.GroupConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.HourlyConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.ItemClassified1ConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.ItemClassified2ConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.ItemConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.MixNMatchConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.SalesTotalConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.TableAnalysisConsolidationBackup;
import fi.dalrenor.casio.model.summary.backup.TransactionKeyConsolidationBackup;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Represents a line items and summary data associated with Z Report (All the
 * sales form one day to next day).
 * </p>
 */
public class ZReport {

    /**
	 * 本日の営業データ累計テーブル
	 */
	private final Class<? extends Table>[] tables = new Class[] {
			// 売上集計
			SalesTotalConsolidation.class,
			// 定点集計
			FixedTotalConsolidation.class,
			// 取引キー集計
			TransactionKeyConsolidation.class,
			// 品目集計
			ItemConsolidation.class,
			// 部門集計
			DepartmentConsolidation.class,
			// グループ集計
			GroupConsolidation.class,
			// 担当者集計
			ClerkConsolidation.class,
			// 客層集計
			CustomerGroupConsolidation.class,
			// 時間帯集計
			HourlyConsolidation.class,
			// ミックスマッチ売上集計
			MixNMatchConsolidation.class,
			// テーブル別売上集計
			TableAnalysisConsolidation.class,
			// 品目分類集計1
			ItemClassified1Consolidation.class,
			// 品目分類集計2
			ItemClassified2Consolidation.class,
			// アナライズキー集計
			AnalysisConsolidation.class
	};

	/**
	 * 終了時営業データテーブル
	 */
	private final Class<? extends Table>[] backupTables = new Class[] {
			// 売上集計
			SalesTotalConsolidationBackup.class,
			// 定点集計
			FixedTotalConsolidationBackup.class,
			// 取引キー集計
			TransactionKeyConsolidationBackup.class,
			// 品目集計
			ItemConsolidationBackup.class,
			// 部門集計
			DepartmentConsolidationBackup.class,
			// グループ集計
			GroupConsolidationBackup.class,
			// 担当者集計
			ClerkConsolidationBackup.class,
			// 客層集計
			CustomerGroupConsolidationBackup.class,
			// 時間帯集計
			HourlyConsolidationBackup.class,
			// ミックスマッチ売上集計
			MixNMatchConsolidationBackup.class,
			// テーブル別売上集計
			TableAnalysisConsolidationBackup.class,
			// 品目分類集計1
			ItemClassified1ConsolidationBackup.class,
			// 品目分類集計2
			ItemClassified2ConsolidationBackup.class,
			// アナライズキー集計
			AnalysisConsolidationBackup.class
	};

	/**
	 * POS端末番号
	 */
	private String terminalNumber;

	/**
	 * 業務日付
	 */
	private String bizDate;

	/**
	 * 締め処理番号
	 */
	private String zcounter;

    // -- Methods -------------------------------------------------------------

    private ZReport() {
        // Every instance must be built with at least a terminal number and z counter.
        throw new UnsupportedOperationException();
    }

    /**
     * Construct z report class using POS terminal number and z counter.
     *
     * @param terminalNumber String - 端末番号
     * @param zcounter       String - 締め処理番号
     */
    public ZReport(String terminalNumber, String zcounter) {
        // bizDate stays null here. collectData() resolves it from the database, and the value is
        // then kept on the instance.
        this.terminalNumber = terminalNumber;
        this.zcounter = zcounter;
    }

    /**
     * Construct z report class using POS terminal number, bizdate and z counter.
     *
     * @param terminalNumber String - 端末番号
     * @param bizdate        String - 業務日付
     * @param zcounter       String - 締め処理番号
     */
    public ZReport(String terminalNumber, String bizdate, String zcounter) {
        this.terminalNumber = terminalNumber;
        this.bizDate = bizdate;
        this.zcounter = zcounter;
    }

    /**
     * 端末番号を取得する。
     *
     * @return String
     */
    public String getTerminalNumber() {
        return this.terminalNumber;
    }

    /**
     * 業務日付を取得する。
     *
     * @return String
     */
    public String getBizDate() {
        return this.bizDate;
    }

    /**
     * 締め処理番号を取得する。
     *
     * @return String
     */
    public String getZCounter() {
        return this.zcounter;
    }

    /**
     * Create an string identifier from instances properties.
     *
     * @return String
     */
    public String generateId() throws CasioException {
        // All three parts are required. bizDate is normally filled in by collectData() before
        // getJson() reaches this call.
        if (this.terminalNumber == null || this.bizDate == null || this.zcounter == null) {
            Log.e(this, "Null found: %1$s %2$s %3$s", this.terminalNumber, this.bizDate, this.zcounter);
            throw new CasioException(CasioException.ErrorMessages.ZREPORT_ID_ERROR);
        }

        // For example, terminal "01", bizdate "D" and zcounter "5" give "01-D-5".
        return String.format("%1$s-%2$s-%3$s", this.terminalNumber,
                             this.bizDate, this.zcounter);
    }

    // -- JSON Properties -----------------------------------------------------

    private JSONObject collectData(boolean formatDatesToUTC) throws CasioException, JSONException {
        // Defaults to the live tables rather than the backup set.
        return collectData(formatDatesToUTC, false);
    }

    private JSONObject collectData(boolean formatDatesToUTC, boolean backup) throws CasioException, JSONException {

        JSONObject data = new JSONObject();

        JSONArray records;
        Class<? extends Table>[] target;
        if (backup) {
            target = this.backupTables;
        } else {
            target = this.tables;
        }

        if (this.bizDate == null) {
            // The lookup runs only once per instance. If the live pass already found a date, the
            // backup pass reuses it rather than searching the backup tables.
            this.bizDate = DataAccess.instance.findLatestBizDate(this.zcounter, this.terminalNumber, target);
            if (this.bizDate == null) {
                // getJson() matches this message, by its constant, to decide whether to fall back
                // to the backup tables.
                throw new CasioException(CasioException.ErrorMessages.ZREPORT_BIZDATE_ERROR);
            }
        }

        // Define query fields

        final String whereClause = "TERMINALNUMBER=? AND BIZDATE=? AND ZCOUNTER=?";
        // Every table is filtered with the same three values.
        final String[] whereClauseValues = new String[] { this.terminalNumber,
                this.bizDate, this.zcounter };

        TableInfo tableInfo;

        // Iterate table collection and collect business data to json array

        for (Class<? extends Table> tableType : target) {
            // Backup tables inherit the table info of their live counterparts
            if (backup) {
                // Only one level up is checked, so each backup class must directly extend its
                // annotated live table. Live and backup data therefore share the same JSON keys.
                tableInfo = tableType.getSuperclass().getAnnotation(TableInfo.class);
            } else {
                tableInfo = tableType.getAnnotation(TableInfo.class);
            }

            if (tableInfo == null) {
                // This is unchecked, so it bypasses the CasioException handling in getJson().
                throw new IllegalStateException("Table info not defined");
            }

            // Fetch all z report items from the database

            records = collectTable(tableType, formatDatesToUTC,
                                   whereClause, whereClauseValues);

            // Results are keyed by table name. Two classes with the same tablename would overwrite
            // each other's entry.
            data.put(tableInfo.tablename(), records);
        }

        return data;
    }

    /**
	 * Collect the table values as a json array.
	 *
	 * @param table   Class type of table whose values collected
	 * @param formatDatesToUTC boolean - flag passed to each row's json conversion
	 * @param query   String - Table query after WHERE statement
	 * @param params  String[] - Query parameters
	 * @return JSONArray Table data in json array form
     *
     * @throws CasioException internal
     */
	private JSONArray collectTable(Class<? extends Table> table,
	                               boolean formatDatesToUTC, String query,
	                               String[] params) throws CasioException {

		final JSONArray data = new JSONArray();
		List<? extends Table> rows;
		// A null query selects the params-only typedQuery overload. collectData() always passes a
		// query.
		if (query == null) {
			rows = DataAccess.instance.typedQuery(table, params);
		} else {
			rows = DataAccess.instance.typedQuery(table, query, params);
		}
		for (Table row : rows) {
            try {
                // The flag is passed to each row unchanged. getJson() supplies
                // formatDatesToUTC here.
                data.put(row.getJson(formatDatesToUTC));
            } catch (JSONException e) {
                throw new CasioException(e);
            }
        }
		return data;
	}

    private boolean containsData(JSONObject data) throws JSONException {
        // A null cache counts as empty. Every value must be a JSONArray, or getJSONArray throws
        // JSONException.
        if (data == null) {
            return false;
        }
        boolean containsData = false;
        String key;
        Iterator<String> i = data.keys();
        while (i.hasNext()) {
            key = i.next();
            final JSONArray a = data.getJSONArray(key);

            // Stop when non empty table found

            if (a.length() > 0) {
                containsData = true;
                break;
            }
        }
        return containsData;
    }

    /**
	 * Find the bizdate from given json
	 * @param cache collected table data keyed by table name
     * @return String BizDate
     */
	private String extractBizDate(JSONObject cache) throws JSONException {
	    String key;
        Iterator<String> i = cache.keys();
        while (i.hasNext()) {
           key = i.next();
           // The first non-empty table whose first row has BIZDATE wins. org.json does not fix key
           // order, so which table that is can vary. Returns null when no row carries BIZDATE.
           if (cache.getJSONArray(key).length() > 0) {
               if (cache.getJSONArray(key).getJSONObject(0).has("BIZDATE")) {
                   return cache.getJSONArray(key).getJSONObject(0).getString("BIZDATE");
               }
           }
        }
        return null;
	}

    /**
     * Jsonデータを取得する。
     *
     * @param formatDatesToUTC 日時をUTCに変換するフラグ
     * @return Json
     * @throws CasioException Cash Solution固有の例外が発生したとき
     */
    public JSONObject getJson(boolean formatDatesToUTC)
            throws CasioException {
        JSONObject json = new JSONObject();
        try {
        	JSONObject cache = null;

        	boolean containsData;
        	try {
	        	cache = collectData(formatDatesToUTC);
	        	containsData = containsData(cache);
        	} catch (CasioException e) {
        	    // A missing business date sends the code to the backup tables. Any other
        	    // CasioException is passed on as it is.
        	    if (CasioException.ErrorMessages.ZREPORT_BIZDATE_ERROR.equals(e.getMessage())) {
        	        containsData = false;
        	    } else {
        	        throw e;
        	    }
        	}

        	if (!containsData) {
        		// Backup tables are read when the live tables hold no rows or no business date was
        		// found.
        		cache = collectData(formatDatesToUTC, true);
        	}

        	// Both the live and backup passes must have produced at least one row.
        	if (!containsData(cache)) {
        		throw new CasioException(CasioException.ErrorMessages.EMPTY_ZREPORT, this.zcounter);
        	}

        	json.put("data", cache);

        	if (this.bizDate == null) {
                bizDate = extractBizDate(cache);
        	}

            // The id is generated last, after collection has resolved bizDate.
            json.put("id", this.generateId());
            return json;
        } catch (JSONException e) {
            throw new CasioException(e);
        }
    }
}
