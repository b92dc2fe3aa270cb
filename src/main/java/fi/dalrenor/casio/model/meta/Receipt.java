/*
 * Finds one settled sale by terminal number and settlement number. The match also uses either the
 * create date-time or the z counter plus business date. collect() looks for the header first in
 * the daily sales table and, failing that, in the archived sales. It then loads line items from
 * whichever detail table matches the header's type, into the shared sale and lineitems state.
 * getJson() runs collect() once, guarded by collected, and builds an object with id, summary and
 * lineitems. ArchievedSale is assigned to a DailySale field and ArchivedSaleDetail is added to a
 * DailySaleDetail list, so each is a subtype of its daily type.
 */
package fi.dalrenor.casio.model.meta;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.sales.transactions.ArchievedSale;
import fi.dalrenor.casio.model.sales.transactions.ArchivedSaleDetail;
import fi.dalrenor.casio.model.sales.transactions.DailySale;
import fi.dalrenor.casio.model.sales.transactions.DailySaleDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Represents a line items and summary data associated with payed bill by
 * customer.
 * </p>
 */
public class Receipt {

    /**
     * POS端末番号
     */
    private final String terminalNumber;

    /**
     * 精算番号
     */
    private final String consecNumber;

    /**
     * 精算日時を追加しせいさん情報を取得する。
     */
    private final String createDateTime;

    /**
     * 締め処理番号を追加して精算情報を取得する。
     */
    private final String zcounter;

    /**
     * 業務日付
     */
    private final String bizDate;

    /**
     * 精算伝票情報
     */
    private DailySale sale;

    /**
     * 精算伝票明細情報
     */
    private final List<DailySaleDetail> lineitems;

    /**
     * 購買情報を収集した場合に設定される。
     */
    private boolean collected = false;

    /**
     * 精算伝票の情報を保持する
     *
     * @param terminalNumber String - 端末番号
     * @param consecNumber   String - 精算番号
     * @param createDateTime String - 精算日時
     */
    public Receipt(String terminalNumber, String consecNumber,
                   String createDateTime) {
        // zcounter and bizDate are left null, so collect() filters on CREATEDATETIME only when
        // createDateTime is not null.
        this.lineitems = new ArrayList<>();
        this.terminalNumber = terminalNumber;
        this.consecNumber = consecNumber;
        this.createDateTime = createDateTime;

        this.zcounter = null;
        this.bizDate = null;
    }

    /**
     * 精算伝票の情報を保持する
     *
     * @param terminalNumber 端末番号
     * @param consecNumber   String 精算番号
     * @param zcounter       String 締め処理番号
     * @param bizDate        String 業務日付
     */
    public Receipt(String terminalNumber, String consecNumber, String zcounter,
                   String bizDate) {
        this.lineitems = new ArrayList<>();
        this.terminalNumber = terminalNumber;
        this.consecNumber = consecNumber;
        this.zcounter = zcounter;
        this.bizDate = bizDate;

        // A null createDateTime makes every query in collect() filter on ZCOUNTER and BIZDATE
        // instead.
        this.createDateTime = null;
    }

    /**
     * Stays null until collect() finds a header.
     */
    public DailySale getSale() {
        return sale;
    }

    /**
     * Returns the live list; collect() appends to it without clearing it, which is why getJson()
     * relies on the collected flag to call collect() only once.
     */
    public List<DailySaleDetail> getLineitems() {
        return lineitems;
    }

    /**
     * このクラスに渡されたパラメーターに検索をする。 明細行のリストオペレーションを提供する為、内部で行う
     *
     * @throws CasioException Cash Solution固有の例外が発生したとき
     */
    public void collect() throws CasioException {
        // Try daily sales

        Cursor cur = null;
        String whereClause;
        String[] whereClauseValues;

        // The same choice between the three-column and the four-column filter is repeated before
        // each query, so all lookups use identical criteria.
        if (this.createDateTime != null) {
            whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                    "CONSECNUMBER",
                                                    "CREATEDATETIME");
            whereClauseValues = new String[] { this.terminalNumber,
                                               this.consecNumber,
                                               this.createDateTime };
        } else {
            whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                    "CONSECNUMBER", "ZCOUNTER",
                                                    "BIZDATE");
            whereClauseValues = new String[] { this.terminalNumber,
                                               this.consecNumber,
                                               this.zcounter, this.bizDate };
        }

        cur = DataAccess.instance.query(DailySale.class, whereClause,
                                        whereClauseValues);

        // moveToFirst() is false on an empty result, and only the first matching daily row is
        // used.
        if (cur != null && cur.moveToFirst()) {
            this.sale = new DailySale(DataAccess.instance.version, cur);
        } else {
            // The daily cursor is done with before the archive lookup, which may throw
            if (cur != null) {
                cur.close();
            }

            List<ArchievedSale> sales;

            if (this.createDateTime != null) {
                whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                        "CONSECNUMBER",
                                                        "CREATEDATETIME");
                whereClauseValues = new String[] { this.terminalNumber,
                                                   this.consecNumber,
                                                   this.createDateTime };
            } else {
                whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                        "CONSECNUMBER",
                                                        "ZCOUNTER", "BIZDATE");
                whereClauseValues = new String[] { this.terminalNumber,
                                                   this.consecNumber,
                                                   this.zcounter,
                                                   this.bizDate };
            }

            // Reached only when the daily table had no match.
            sales = DataAccess.instance.typedQuery(ArchievedSale.class,
                                                   whereClause,
                                                   whereClauseValues);

            // The archive must hold exactly one match: with 0 rows RECEIPT_NOT_FOUND is thrown,
            // with 1 row it becomes the header, and with 2 or more UNEXPECTED_RESULT is thrown.
            if (sales.size() == 1) {
                this.sale = sales.get(0);
            } else if (sales.size() == 0) {
                throw new CasioException(CasioException.ErrorMessages.RECEIPT_NOT_FOUND);
            } else {
                throw new CasioException(CasioException.ErrorMessages.UNEXPECTED_RESULT,
                                         "multiple receipts found");
            }
        }

        // In the daily branch the cursor stays open until the DailySale has been built from its
        // current row, and it is closed here.
        if (cur != null) {
            cur.close();
        }

        // Ensures that the detail lookup and generateId() never work on a null header.
        if (this.sale == null) {
            throw new CasioException(CasioException.ErrorMessages.RECEIPT_NOT_FOUND);
        }

        // The detail table follows the header's source: a daily header reads daily details, and an
        // archived header reads archived details.
        if (!(this.sale instanceof ArchievedSale)) {
            // Try daily sales detail

            if (this.createDateTime != null) {
                whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                        "CONSECNUMBER",
                                                        "CREATEDATETIME");
                whereClauseValues = new String[] { this.terminalNumber,
                                                   this.consecNumber,
                                                   this.createDateTime };
            } else {
                whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                        "CONSECNUMBER",
                                                        "ZCOUNTER", "BIZDATE");
                whereClauseValues = new String[] { this.terminalNumber,
                                                   this.consecNumber,
                                                   this.zcounter,
                                                   this.bizDate };
            }

            cur = DataAccess.instance.query(DailySaleDetail.class, whereClause,
                                            whereClauseValues);

            if (cur != null) {
                // The cursor starts before the first row, so moveToNext() visits each row once; a
                // null cursor leaves the list empty.
                while (cur.moveToNext()) {
                    this.lineitems.add(new DailySaleDetail(
                            DataAccess.instance.version, cur));
                }
                cur.close();
            }
        } else {
            // Try archieved sales detail

            List<ArchivedSaleDetail> details;

            if (this.createDateTime != null) {
                whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                        "CONSECNUMBER",
                                                        "CREATEDATETIME");
                whereClauseValues = new String[] { this.terminalNumber,
                                                   this.consecNumber,
                                                   this.createDateTime };
            } else {
                whereClause = DataAccess.buildSelection("TERMINALNUMBER",
                                                        "CONSECNUMBER",
                                                        "ZCOUNTER", "BIZDATE");
                whereClauseValues = new String[] { this.terminalNumber,
                                                   this.consecNumber,
                                                   this.zcounter,
                                                   this.bizDate };
            }

            details = DataAccess.instance.typedQuery(ArchivedSaleDetail.class,
                                                 whereClause,
                                                 whereClauseValues);

            // Archived details go into the same list, so getJson() handles both sources the same
            // way.
            this.lineitems.addAll(details);
        }

        Log.d(this, "collect() found %1$d lineitems.", this.lineitems.size());

        // This is set only when collect() finishes without throwing, so a failed lookup is retried
        // on the next getJson().
        this.collected = true;
    }

    /**
     * 精算伝票のIDを生成する。
     *
     * @return String
     */
    public String generateId() {
        // Values come from the found header, not from the constructor arguments, so collect() must
        // run first; even a receipt built from zcounter and bizDate gets the record's
        // CREATEDATETIME, e.g. terminal 01, settlement 0042 and date-time T give "01-0042-T".
        return String
                .format(Locale.getDefault(), "%1$s-%2$s-%3$s",
                        this.sale.getField("TERMINALNUMBER").getValue(),
                        this.sale.getField("CONSECNUMBER").getValue(),
                        this.sale.getField("CREATEDATETIME").getValue());
    }

    // -- JSON Properties -----------------------------------------------------

    /**
     * Jsonデータを取得する。
     *
     * @param formatDatesToUTC 日時をUTCに変換するフラグ
     * @return Json
     * @throws CasioException Cash Solution固有の例外が発生したとき
     */
    public JSONObject getJson(boolean formatDatesToUTC)
            throws CasioException {

        final JSONObject json = new JSONObject();

        // Case: collect line items and sales summary data
        if (!this.collected) {
            // Lazy lookup: a receipt that has not been collected is collected here, and it may
            // throw RECEIPT_NOT_FOUND or UNEXPECTED_RESULT.
            this.collect();
        }

        try {
            json.put("id", this.generateId());
            // The same formatDatesToUTC flag goes to the summary and to every line item, so all
            // dates in the output share one format.
            json.put("summary", this.sale.getJson(formatDatesToUTC));

            final JSONArray array = new JSONArray();
            for (DailySaleDetail lineitem : this.lineitems) {
                array.put(lineitem.getJson(formatDatesToUTC));
            }

            json.put("lineitems", array);

            return json;

        } catch (JSONException e) {
            // JSON build failures are rethrown as CasioException, so callers handle a single
            // exception type.
            throw new CasioException(e);
        }
    }
}
