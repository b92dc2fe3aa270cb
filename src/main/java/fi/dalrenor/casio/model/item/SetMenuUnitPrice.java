/*
 * Maps one row of table CIB003 in the SETTING database. The row is keyed by item code plus price
 * code and holds three set prices, three alternate item codes, remarks and create and update
 * times. Each constructor passes the version to Table. The cursor and JSON constructors then fill
 * the fields through parse, and defineFields declares the columns that parse works on.
 */
package fi.dalrenor.casio.model.item;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Field;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.fields.CharacterField;
import fi.dalrenor.casio.model.fields.DateTimeField;
import fi.dalrenor.casio.model.fields.NumberField;

import org.json.JSONObject;

/**
 * 商品情報マスターのセット構成商品単価マスタ\n
 */
@TableInfo(database = "SETTING", tablename = "CIB003", primaryKey = {"ITEMCODE", "PRICECODE"})
public final class SetMenuUnitPrice extends Table {
    /**
     * インスタンスを生成する。
     */
    public SetMenuUnitPrice(Version.VERSION version) {
        // Only the version is set here, so every field keeps its default until a caller sets or
        // parses values.
        super(version);
    }

    /**
     * インスタンスを生成する。
     *
     * @param cur Cursor
     * @throws CasioException データベース処理に例外が発生した場合
     */
    public SetMenuUnitPrice(Version.VERSION version, Cursor cur) throws CasioException {
        super(version);
        // parse runs only after super(version) has returned, so the fields are read from the
        // cursor after the base class is built.
        this.parse(cur);
    }

    /**
     * Jsonを変換する。
     *
     * @param j Json
     */
    public SetMenuUnitPrice(Version.VERSION version, JSONObject j) throws CasioException {
        super(version);
        // Builds the same row from JSON instead of a cursor, after the same super(version) call.
        this.parse(j);
    }

    @Override
    protected void defineFields() {
        // Only the two primary key columns, ITEMCODE and PRICECODE, pass false as the third
        // argument; every other character and number column passes true.
        this.addField(new CharacterField(Fields.ITEMCODE, 16, false));
        // A price code that is not given falls back to "00".
        this.addField(new CharacterField(Fields.PRICECODE, 2, false, "00"));
        // All three set prices default to 0.
        this.addField(new NumberField(Fields.SETPRICE1, 13, true, 0L));
        this.addField(new NumberField(Fields.SETPRICE2, 13, true, 0L));
        this.addField(new NumberField(Fields.SETPRICE3, 13, true, 0L));
        this.addField(new CharacterField(Fields.ALTITEMCODE1, 16, true));
        this.addField(new CharacterField(Fields.ALTITEMCODE2, 16, true));
        this.addField(new CharacterField(Fields.ALTITEMCODE3, 16, true));
        this.addField(new CharacterField(Fields.REMARKS, 128, true));
        // REMARKS, CREATEDATETIME and UPDATEDATETIME are not declared in Fields, so they come from
        // Field.CommonFields.
        this.addField(new DateTimeField(Fields.CREATEDATETIME));
        this.addField(new DateTimeField(Fields.UPDATEDATETIME));
    }

    // Column names used in defineFields, alongside the inherited common columns.
    public interface Fields extends Field.CommonFields {
        /**
         * 項目名：商品コード
         */
        public final String ITEMCODE = "ITEMCODE";
        /**
         * 項目名：価格コード
         */
        public final String PRICECODE = "PRICECODE";
        /**
         * 項目名：参考単価１
         */
        public final String SETPRICE1 = "SETPRICE1";
        /**
         * 項目名：参考単価２
         */
        public final String SETPRICE2 = "SETPRICE2";
        /**
         * 項目名：参考単価３
         */
        public final String SETPRICE3 = "SETPRICE3";
        /**
         * 項目名：代替商品コード１
         */
        public final String ALTITEMCODE1 = "ALTITEMCODE1";
        /**
         * 項目名：代替商品コード２
         */
        public final String ALTITEMCODE2 = "ALTITEMCODE2";
        /**
         * 項目名：代替商品コード３
         */
        public final String ALTITEMCODE3 = "ALTITEMCODE3";
    }
}
